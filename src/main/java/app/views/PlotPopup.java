package app.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Overlay panel that the share screen adds over its touch blocker, as the last child of the
 * blocker's parent so it is drawn on top. It starts empty and takes no touches of its own.
 */
public class PlotPopup extends FrameLayout {

    public PlotPopup(Context context) {
        super(context);
    }
}
