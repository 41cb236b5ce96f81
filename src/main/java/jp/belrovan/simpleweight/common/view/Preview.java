/*
 * Fills six text views from a Region: current weight, body fat, BMI, change since the previous and
 * the starting entry, and the goal weight. Weight and fat values are stored in thousandths, so
 * they are divided by 1000; weights are then converted at 0.45359236 per pound when AppSettings
 * selects pounds. Each call first resets every field to " - ", so any corner missing from the
 * region leaves a dash. Weight changes are colored with the gain color when positive and the
 * timeline color otherwise.
 */
package jp.belrovan.simpleweight.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.measure.DateUtils;
import app.measure.Region;

import app.settings.AppSettings;

import java.util.Date;

import jp.belrovan.simpleweight.R;

public class Preview extends FrameLayout {

    private TextView weightView;
    private TextView fatView;
    private TextView bmiView;
    private TextView changeFromPrevView;
    private TextView changeFromStartView;
    private TextView goalView;

    /**
     * Supplies the unit choice, the number format, the unit label and the target weight.
     */
    private AppSettings settings;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_preview, this);
        settings = AppSettings.getInstance(context);
        bindViews();
    }

    private void clearValues() {
        weightView.setText(" - ");
        fatView.setText(" - ");
        bmiView.setText(" - ");
        changeFromPrevView.setText(" - ");
        changeFromStartView.setText(" - ");
        goalView.setText(" - ");
    }

    private void bindViews() {
        weightView = findViewById(R.id.weight_value);

        fatView = findViewById(R.id.fat);

        bmiView = findViewById(R.id.bmi);

        changeFromPrevView = findViewById(R.id.change_from_prev);

        changeFromStartView = findViewById(R.id.change_from_start);

        goalView = findViewById(R.id.goal);
    }

    public void setPreviewData(Region region) {
        // Cleared first so that values from an earlier region never remain beside new ones.
        clearValues();

        if (region == null) {
            return;
        }

        if (region.topLeft != null) {
            // For example, 72500 / 1000 gives 72.5, or about 159.8 after dividing by 0.45359236
            // for pounds.
            float weight = (region.topLeft.value / 1000f);
            if (settings.isWeightUnitPounds()) {
                weight = weight / 0.45359236F;
            }
            String text = settings.formatDecimal(weight);
            text += settings.getWeightUnit();
            weightView.setText(text);
        }

        if (region.topRight != null) {
            float fat = (region.topRight.value / 1000f);
            String text = settings.formatDecimal(fat) + "%";
            fatView.setText(text);
        }

        // A BMI of zero counts as missing and keeps " - ".
        if (0.0001 < region.bmi) {
            String text = settings.formatDecimal(region.bmi);
            bmiView.setText(text);
        }

        if (region.topLeft != null && region.bottomLeft != null) {
            // The difference is taken in raw units before scaling; for example, 72500 - 73100
            // gives -0.6, which reaches the last branch below, where no sign is added.
            float weight = (region.topLeft.value - region.bottomLeft.value) / 1000f;
            if (settings.isWeightUnitPounds()) {
                weight = weight / 0.45359236F;
            }
            String text = settings.formatDecimal(weight);
            text += settings.getWeightUnit();

            String dateTime = DateUtils.formatShortDateTime(new Date(region.bottomLeft.timestamp),
                    getResources());

            // A change within 0.0001 of zero counts as none and gets a ± prefix; gains get "+" and
            // the gain color.
            if (Math.abs(weight) < 0.0001) {
                changeFromPrevView.setTextColor(getResources().getColor(R.color.timeline_weight));
                changeFromPrevView.setText(String.format("\u00B1%s (%s)", text, dateTime));
            } else if (0 < weight) {
                changeFromPrevView.setTextColor(getResources().getColor(R.color.weight_gain));
                changeFromPrevView.setText(String.format("+%s (%s)", text, dateTime));
            } else {
                changeFromPrevView.setTextColor(getResources().getColor(R.color.timeline_weight));
                changeFromPrevView.setText(String.format("%s (%s)", text, dateTime));
            }
        }

        if (region.topLeft != null && region.bottomRight != null) {
            float weight = (region.topLeft.value - region.bottomRight.value) / 1000f;
            if (settings.isWeightUnitPounds()) {
                weight = weight / 0.45359236F;
            }
            String text = settings.formatDecimal(weight);
            text += settings.getWeightUnit();

            String dateTime = DateUtils.formatShortDateTime(new Date(region.bottomRight.timestamp),
                    getResources());

            if (Math.abs(weight) < 0.0001) {
                changeFromStartView.setTextColor(getResources().getColor(R.color.timeline_weight));
                changeFromStartView.setText(String.format("\u00B1%s (%s)", text, dateTime));
            } else if (0 < weight) {
                changeFromStartView.setTextColor(getResources().getColor(R.color.weight_gain));
                changeFromStartView.setText(String.format("+%s (%s)", text, dateTime));
            } else {
                changeFromStartView.setTextColor(getResources().getColor(R.color.timeline_weight));
                changeFromStartView.setText(String.format("%s (%s)", text, dateTime));
            }
        }

        if (region.topLeft != null) {
            float targetWeight = settings.getUserTargetWeight();
            float currentWeight = region.topLeft.value;
            // The target is stored in the same thousandths as the region values; for example, a
            // current weight of 72500 and a target of 70000 give a goalDiff of 2.5, which reaches
            // the range branch with 2.5 still to lose.
            float goalDiff = currentWeight / 1000f - targetWeight / 1000f;
            float weight = targetWeight / 1000f;
            if (settings.isWeightUnitPounds()) {
                weight = weight / 0.45359236F;
                goalDiff = goalDiff / 0.45359236F;
            }
            String text = settings.formatDecimal(weight);
            text += settings.getWeightUnit();

            // A weight at or below the target, or less than 0.0001 above it, reads as goal
            // complete.
            if (goalDiff < 0.0001) {
                goalView.setTextColor(getResources().getColor(R.color.timeline_weight));
                String format = getResources().getString(R.string.preview_goal_complete);
                goalView.setText(String.format(format, text));
            } else if (0 < goalDiff) {
                goalView.setTextColor(getResources().getColor(R.color.weight_gain));
                String barVal = settings.formatDecimal(goalDiff);
                barVal += settings.getWeightUnit();
                String format = getResources().getString(R.string.bar_goal_range);
                goalView.setText(String.format(format, text, barVal));
            } else {
                goalView.setTextColor(getResources().getColor(R.color.timeline_weight));
                String barVal = settings.formatDecimal(goalDiff);
                barVal += settings.getWeightUnit();
                goalView.setText(String.format("%s (%s)", text, barVal));
            }
        }
    }
}
