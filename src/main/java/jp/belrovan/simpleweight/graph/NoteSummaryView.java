/*
 * Shows a summary box for one entry: date, weight, optional body fat, BMI, and differences from a
 * previous and a reference value, with a marker image. The marker's drawable and the active
 * panel's margins follow a MarkerPosition. The mode is fixed at construction: Info shows the
 * values, while Edit shows edit and delete buttons whose taps go to the listener passed to the
 * three-argument constructor. Callers fill each value through its setter. Weights and differences
 * arrive as integers in thousandths, which are converted to pounds when that unit is set and then
 * formatted through the shared AppSettings.
 */
package jp.belrovan.simpleweight.graph;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

import jp.belrovan.simpleweight.R;

import app.measure.DateUtils;
import app.measure.UiUtils;

import app.settings.AppSettings;

public class NoteSummaryView extends FrameLayout {

    public enum MarkerPosition {
        TopCenter,
        TopRight,
        TopLeft,
        BottomCenter,
        BottomRight,
        BottomLeft
    }

    public enum ViewMode {
        Info,
        Edit
    }

    /**
     * NoteSummaryViewのボタンで発生したイベントを発行するリスナ
     */
    public interface NoteSummaryListener {
        // Editボタンがタップされた
        void onEditRequested();
        // Deleteボタンがタップされた
        void onDeleteRequested();
    }

    private TextView dateText;
    private TextView weightText;
    private TextView weightUnitText;
    private TextView bodyFatLabel;
    private TextView bodyFatText;
    private TextView bmiText;
    private TextView refDiffLabel;
    private TextView refDiffText;
    private TextView prevDiffLabel;
    private TextView prevDiffText;
    private ImageView markerImage;
    private View infoView;
    private View editView;
    /**
     * Decides which of infoView and editView is visible, and which of them setImage adjusts.
     */
    private ViewMode mode;
    private NoteSummaryListener listener; // EditボタンとDeleteボタンが押された際にコールバック
    private AppSettings settings;


    public NoteSummaryView(Context context) {
        super(context);

        // This constructor leaves listener null, so the edit and delete buttons do nothing.
        initViews(context, ViewMode.Info);
    }


    private void initViews(Context                  context,
                           ViewMode                 mode) {
        this.mode = mode;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating into this FrameLayout makes the layout's children findable by the lookups
        // below.
        inflater.inflate(R.layout.note_summary_view, this);

        dateText = findViewById(R.id.date_text);
        weightText = findViewById(R.id.weight_text);
        weightUnitText = findViewById(R.id.weight_unit_text);
        bodyFatLabel = findViewById(R.id.body_fat_label);
        bodyFatText = findViewById(R.id.body_fat_text);
        bmiText = findViewById(R.id.bmi_text);
        prevDiffLabel = findViewById(R.id.prev_diff_label);
        refDiffLabel = findViewById(R.id.ref_diff_label);
        prevDiffText = findViewById(R.id.prev_diff_text);
        refDiffText = findViewById(R.id.ref_diff_text);
        markerImage = findViewById(R.id.marker_image);

        infoView = findViewById(R.id.note_summary_info_view);
        editView = findViewById(R.id.note_summary_edit_view);
        LinearLayout editButton = findViewById(R.id.edit_button);
        LinearLayout deleteButton = findViewById(R.id.delete_button);
        // Body fat stays hidden until setBodyFat receives an in-range value.
        bodyFatLabel.setVisibility(View.GONE);
        bodyFatText.setVisibility(View.GONE);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handlers read the field at tap time, so a null listener is ignored rather
                // than called.
                if (listener !=  null) {
                    listener.onEditRequested();
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener !=  null) {
                    listener.onDeleteRequested();
                }
            }
        });

        settings = AppSettings.getInstance(context);

        // INVISIBLE rather than GONE keeps the hidden panel's space in the layout.
        if (mode == ViewMode.Edit) {
            infoView.setVisibility(View.INVISIBLE);
            editView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.VISIBLE);
            editView.setVisibility(View.INVISIBLE);
        }

    }


    public void setBmi(float bmi) {
        // Values below 0.1, including 0 and negatives, show a placeholder. Locale.US forces a dot
        // separator, so 22.46 shows as "22.5".
        if (bmi < 0.1) {
            bmiText.setText(" - ");
        } else {
            bmiText.setText(String.format(Locale.US, "%.1f", bmi));
        }
    }

    public void setBodyFat(int bodyFatPercent) {
        String bodyFatStr;
        // Input is in thousandths of a percent: 1000..88999 covers 1% up to 88.999% before
        // formatting. Other values (0 for none) hide the views.
        if (1000 <= bodyFatPercent && bodyFatPercent < 89000) {
            // For example, 23500 becomes 23.5 before formatDecimal, and then a percent sign is
            // appended.
            bodyFatStr = settings.formatDecimal((float) bodyFatPercent / 1000) + "%";
            bodyFatText.setText(bodyFatStr);
            bodyFatLabel.setVisibility(View.VISIBLE);
            bodyFatText.setVisibility(View.VISIBLE);
        } else {
            bodyFatLabel.setVisibility(View.GONE);
            bodyFatText.setVisibility(View.GONE);
        }
    }

    public void setDate(long msEpoch) {
        Date date = new Date(msEpoch);
        dateText.setText(DateUtils.formatShortDateTime(date, this.getResources()));
        // Measures the text at its natural width and compares it with this view's last measured
        // width. Before the first layout that width is 0, so the smaller size is chosen.
        dateText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int width = dateText.getMeasuredWidth();
        if (getMeasuredWidth() < width) {
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        } else {
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        }
    }


    public void setImage(final MarkerPosition position) {

        // Only the panel shown in the current mode gets new margins.
        View activeView = (this.mode == ViewMode.Edit) ? editView : infoView;

        switch (position) {
            case TopCenter:
                markerImage.setImageResource(R.drawable.summary_box_opentop_bottom);
                break;
            case TopRight:
                markerImage.setImageResource(R.drawable.summary_box_opentop_bottomright);
                break;
            case TopLeft:
                markerImage.setImageResource(R.drawable.summary_box_opentop_bottomleft);
                break;
            case BottomCenter:
                markerImage.setImageResource(R.drawable.summary_box_openbottom_top);
                break;
            case BottomRight:
                markerImage.setImageResource(R.drawable.summary_box_openbottom_topright);
                break;
            case BottomLeft:
                markerImage.setImageResource(R.drawable.summary_box_openbottom_topleft);
                break;
        }

        // The cast requires activeView's layout params to be FrameLayout params.
        LayoutParams layoutParams = (LayoutParams)activeView.getLayoutParams();
        int topMargin;
        int bottomMargin = 0;
        // Top positions get the larger top margin and Bottom positions the larger bottom margin,
        // and Edit uses larger margins than Info.
        switch (position) {
            case TopCenter:
            case TopRight:
            case TopLeft:
                if (this.mode == ViewMode.Edit) {
                    topMargin = UiUtils.dpToPx(13, this.getContext());
                    bottomMargin = UiUtils.dpToPx(5, this.getContext());
                } else {
                    topMargin = UiUtils.dpToPx(7, this.getContext());
                    bottomMargin = UiUtils.dpToPx(3, this.getContext());
                }
                break;
            case BottomCenter:
            case BottomRight:
            case BottomLeft:
                if (this.mode == ViewMode.Edit) {
                    topMargin = UiUtils.dpToPx(4, this.getContext());
                    bottomMargin = UiUtils.dpToPx(14, this.getContext());
                } else {
                    topMargin = 0;
                    bottomMargin = UiUtils.dpToPx(10, this.getContext());
                }
                break;
            // Only reached with an unlisted value. bottomMargin keeps its initial 0.
            default:
                topMargin = 0;
                break;
        }
        layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = bottomMargin;
        activeView.setLayoutParams(layoutParams);
    }


    public void setPrevDiff(int prevDiff) {
        // Any value above 300000 hides both the label and the value.
        if (300000 < prevDiff) {
            prevDiffText.setVisibility(View.GONE);
            prevDiffLabel.setVisibility(View.GONE);
        } else {
            prevDiffText.setVisibility(View.VISIBLE);
            prevDiffLabel.setVisibility(View.VISIBLE);
            // Dividing by the kilograms-per-pound factor converts the value, and the int cast
            // truncates toward zero: 500 becomes 1102, shown as 1.102 in the unit text.
            int diff = settings.isWeightUnitPounds() ? (int)(prevDiff / 0.45359236f) : prevDiff;
            String diffStr = settings.formatDecimal((float) diff / 1000) + settings.getWeightUnit();
            // A plus sign is added only for positive values. Zero gets no sign, and negatives rely
            // on the formatted number's own minus.
            String diffSignStr = (diff > 0) ? "+" + diffStr : diffStr;
            prevDiffText.setText(diffSignStr);
        }

    }

    public void setRefDiff(int refDiff) {
        if (300000 < refDiff) {
            refDiffLabel.setVisibility(View.GONE);
            refDiffText.setVisibility(View.GONE);
        } else {
            // Uses the same hide threshold, conversion and sign rule as setPrevDiff.
            int diff = settings.isWeightUnitPounds() ? (int)(refDiff / 0.45359236f) : refDiff;
            refDiffLabel.setVisibility(View.VISIBLE);
            refDiffText.setVisibility(View.VISIBLE);
            String diffStr = settings.formatDecimal((float) diff / 1000) + settings.getWeightUnit();
            String diffSignStr = (diff > 0) ? "+" + diffStr : diffStr;
            refDiffText.setText(diffSignStr);
        }
    }


    public void setWeight(int storedWeight) {
        // For example, 70000 becomes 154323 in pounds mode and is formatted as 154.323 with the
        // unit text beside it.
        int value = settings.isWeightUnitPounds() ? (int)(storedWeight / 0.45359236f) : storedWeight;
        weightText.setText(settings.formatDecimal((float) value / 1000));
        weightUnitText.setText(settings.getWeightUnit());
    }


    public NoteSummaryView(Context context, ViewMode mode, NoteSummaryListener listener) {
        super(context);

        // The listener is assigned before initViews wires the buttons, though the handlers only
        // read it when tapped.
        this.listener = listener;
        this.initViews(context, mode);
    }


}
