package jp.belrovan.simpleweight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.settings.AppSettings;

import java.time.Duration;

import jp.belrovan.simpleweight.input.InputActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: open a screen from the input screen's buttons, press a button by its label. */
public final class Screens {

    private Screens() {
    }

    /** The launcher's input screen of an installed app (first-run setup done, no passcode). */
    public static Activity input() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setConfigReady(true);
        return Robolectric.buildActivity(InputActivity.class).setup().get();
    }

    /** Presses the button labelled with the string and returns the intent of the screen it starts. */
    public static Intent press(Activity activity, int label) {
        click(activity, activity.getString(label));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the first view showing exactly this text. */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No view shows \"" + text + "\"");
        }
        view.performClick();
        idle(0);
    }

    /** Runs the main looper, letting the given time pass (animations, posted work). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
