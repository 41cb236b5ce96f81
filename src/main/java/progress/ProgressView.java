package progress;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Full-screen overlay shown while a long task runs: a dimmed backdrop that takes all touches, a
 * spinner and a message. It starts hidden; showProgress opens it and close ends it.
 */
public class ProgressView extends FrameLayout {
    private static final long CLOSE_DELAY_MS = 800;

    private final ProgressBar spinner;
    private final TextView resultMark;
    private final TextView messageText;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(0x99000000);
        // Taps must not reach the screen underneath while the overlay is up.
        setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        spinner = new ProgressBar(context);
        box.addView(spinner);
        resultMark = new TextView(context);
        resultMark.setTextColor(Color.WHITE);
        resultMark.setTextSize(40);
        resultMark.setVisibility(GONE);
        box.addView(resultMark);
        messageText = new TextView(context);
        messageText.setTextColor(Color.WHITE);
        messageText.setGravity(Gravity.CENTER);
        box.addView(messageText);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    public void showProgress(String message) {
        spinner.setVisibility(VISIBLE);
        resultMark.setVisibility(GONE);
        messageText.setText(message);
        setVisibility(VISIBLE);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    /**
     * Stops the spinner and shows the outcome for a moment (a check mark when result is 0, a cross
     * otherwise, and message when not null), then hides the overlay and runs onClosed if given.
     */
    public void close(int result, String message, Runnable onClosed) {
        spinner.setVisibility(GONE);
        resultMark.setText(result == 0 ? "\u2713" : "\u2715");
        resultMark.setVisibility(VISIBLE);
        if (message != null) messageText.setText(message);
        // Posted to the main looper rather than the view, so onClosed still runs once the screen
        // has closed and the view is detached.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            setVisibility(GONE);
            if (onClosed != null) onClosed.run();
        }, CLOSE_DELAY_MS);
    }
}
