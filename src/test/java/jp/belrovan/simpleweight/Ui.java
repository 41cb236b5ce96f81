package jp.belrovan.simpleweight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.android.controller.ActivityController;

/** Test helper: taps keys as a user sees them (by tag, else by text) and lets posted work run. */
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

    /** Runs posted work and animations (one second of the main looper's clock). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The screen went to a child it started, which finished with this result; Android then resumes it. */
    public static void returnFrom(ActivityController<? extends Activity> controller, Intent started, int resultCode, Intent data) {
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(started, resultCode, data);
        controller.restart().start().resume();
        idle();
    }
}
