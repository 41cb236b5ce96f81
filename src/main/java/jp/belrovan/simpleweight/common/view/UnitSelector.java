package jp.belrovan.simpleweight.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.belrovan.simpleweight.R;

/**
 * Two-button unit toggle. Index 0 is the left button, 1 the right. The mode only changes labels,
 * never the selection.
 */
public class UnitSelector extends FrameLayout implements View.OnClickListener {

    public enum UnitMode {
        Weight,
        Height
    }

    public interface UnitSelectorListener {
        void onUnitSelected(int unit, boolean animate);
    }

    private UnitSelectorListener listener;

    private Button weightButton;
    private Button heightButton;

    public UnitSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Starts with index 0 selected. No listener exists yet, so this initial choice is never
     * reported.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_unit_selector, this);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        weightButton = (Button) findViewById(R.id.metric_length);
        heightButton = (Button) findViewById(R.id.us_length);
        weightButton.setSelected(true);
        heightButton.setSelected(false);
        weightButton.setOnClickListener(this);
        heightButton.setOnClickListener(this);
    }

    /**
     * Any nonzero value selects index 1. The listener is told with animate false, unlike a tap.
     */
    public void selectUnit(int unit) {
        if (unit == 0) {
            weightButton.setSelected(true);
            heightButton.setSelected(false);
            if (listener != null) {
                listener.onUnitSelected(0, false);
            }
        } else {
            weightButton.setSelected(false);
            heightButton.setSelected(true);
            if (listener != null) {
                listener.onUnitSelected(1, false);
            }
        }
    }

    public int getUnitIndex() {
        return weightButton.isSelected() ? 0 : 1;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the left button is treated as index 1.
        v.setSelected(true);
        if (v == weightButton) {
            heightButton.setSelected(false);
            if (listener != null) {
                listener.onUnitSelected(0, true);
            }
        } else {
            weightButton.setSelected(false);
            if (listener != null) {
                listener.onUnitSelected(1, true);
            }
        }
    }

    public void setListener(UnitSelectorListener listener) {
        this.listener = listener;
    }

    /**
     *
     * @param mode Weight or height
     */
    public void setMode(UnitMode mode) {
        // Despite the field names, weightButton always carries the metric label and heightButton
        // the other one, in both modes.
        if (mode == UnitMode.Weight) {
            weightButton.setText("kg");
            heightButton.setText("lb");
        } else {
            weightButton.setText("cm");
            heightButton.setText("ft");
        }
    }
}
