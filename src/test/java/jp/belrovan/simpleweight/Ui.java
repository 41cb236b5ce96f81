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
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: opens the input screen, taps keys as a user sees them (by tag, else by text) and lets
 * posted work run.
 */
public final class Ui {

    private Ui() {
    }

    public static View find(View root, String key) {
        View view = root.findViewWithTag(key);
        return view != null ? view : findText(root, key);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void tap(View root, String... keys) {
        for (String key : keys) {
            find(root, key).performClick();
        }
        idle();
    }

    public static void tap(Activity activity, String... keys) {
        tap(activity.getWindow().getDecorView(), keys);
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
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No view shows \"" + text + "\"");
        }
        view.performClick();
        idle(0);
    }

    /** Runs posted work and animations (one second of the main looper's clock). */
    public static void idle() {
        idle(1000);
    }

    /** Runs the main looper, letting the given time pass (animations, posted work). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen went to a child it started, which finished with this result; Android then resumes it. */
    public static void returnFrom(ActivityController<? extends Activity> controller, Intent started, int resultCode, Intent data) {
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(started, resultCode, data);
        controller.restart().start().resume();
        idle();
    }
}
