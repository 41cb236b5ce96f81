/*
 * A two-button toggle between metric and imperial units, labelled for either weight or height by
 * setMode. Index 0 means the metric button and 1 the imperial one, and getUnitIndex reads only the
 * metric button's selected state. Clicks and selectUnit both update the two buttons and tell the
 * listener: with animate true for a click, and false for selectUnit.
 */
package jp.belrovan.simpleweight.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.belrovan.simpleweight.R;

public class UnitSelector extends FrameLayout implements View.OnClickListener {

    public enum UnitMode {
        Weight,
        Height
    }

    public interface UnitSelectorListener {
        void onUnitSelected(int unit, boolean animate);
    }

    private UnitSelectorListener listener;

    private Button metricButton;
    private Button imperialButton;

    public UnitSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_unit_selector, this);
        // Fills the parent's width and wraps its content's height.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        metricButton = findViewById(R.id.metric_length);
        imperialButton = findViewById(R.id.us_length);
        // Metric is selected from the start, so getUnitIndex returns 0 before any choice is made.
        metricButton.setSelected(true);
        imperialButton.setSelected(false);
        metricButton.setOnClickListener(this);
        imperialButton.setOnClickListener(this);
    }

    public void selectUnit(int unit) {
        // Any value other than 0 selects imperial, so 2 or -1 both report 1 to the listener.
        if (unit == 0) {
            metricButton.setSelected(true);
            imperialButton.setSelected(false);
            if (listener != null) {
                listener.onUnitSelected(0, false);
            }
        } else {
            metricButton.setSelected(false);
            imperialButton.setSelected(true);
            if (listener != null) {
                listener.onUnitSelected(1, false);
            }
        }
    }

    public int getUnitIndex() {
        return metricButton.isSelected() ? 0 : 1;
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons are registered, so any view other than metricButton is taken as the
        // imperial button.
        v.setSelected(true);
        if (v == metricButton) {
            imperialButton.setSelected(false);
            if (listener != null) {
                listener.onUnitSelected(0, true);
            }
        } else {
            metricButton.setSelected(false);
            if (listener != null) {
                listener.onUnitSelected(1, true);
            }
        }
    }

    public void setListener(UnitSelectorListener listener) {
        // The listener may stay null; every callback checks it first, and selections made before
        // it is set are not reported again.
        this.listener = listener;
    }

    /**
     *
     * @param mode Weight or height
     */
    public void setMode(UnitMode mode) {
        // metricButton carries the metric label and imperialButton the other one, in both modes.
        if (mode == UnitMode.Weight) {
            metricButton.setText("kg");
            imperialButton.setText("lb");
        } else {
            metricButton.setText("cm");
            imperialButton.setText("ft");
        }
    }
}
