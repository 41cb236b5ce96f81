/*
 * Covers the passcode lock in its two flows: setting a code through the settings screen and the
 * lock screen, then being asked for it by the unlock screen when the app is launched and resumed.
 * Results are passed by hand from the lock and unlock screens back to the screen that started
 * them. This is how the test checks that the caller acts on them. Each test begins from reset
 * state with setup marked done.
 */
package jp.belrovan.simpleweight.lock;

import static jp.belrovan.simpleweight.Ui.returnFrom;
import static jp.belrovan.simpleweight.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.settings.AppSettings;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.config.ConfigActivity;
import jp.belrovan.simpleweight.input.InputActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {

    private Context context;
    private AppSettings settings;

    @Before
    public void configured() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(context);
        settings.setConfigReady(true);
    }

    private static String bubble(Activity activity) {
        // The message bubble's text is how the lock screens tell the user what to do next, so the
        // tests read it to follow the steps.
        return ((TextView) activity.findViewById(R.id.messageView).findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void configSetsThePasscodeThroughTheLockScreen() {
        ActivityController<ConfigActivity> config = Robolectric.buildActivity(ConfigActivity.class).setup();
        // The third settings row starts the lock screen, used here to set a new code.
        config.get().findViewById(R.id.config_pref3).performClick();
        Intent lockIntent = shadowOf(config.get()).getNextStartedActivity();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, lockIntent).setup().get();

        // With all four pickers still at 0, OK refuses 0000 and keeps the screen open.
        tap(lock, "OK");   // 0000 is refused
        assertEquals(context.getString(R.string.msg_shall_we_go), bubble(lock));
        assertFalse(lock.isFinishing());
        int[] pickers = {R.id.pickerThousands, R.id.pickerHundreds, R.id.pickerTens, R.id.pickerOnes};
        // The pickers run from thousands to ones, so setting each to i + 1 gives 1234.
        for (int i = 0; i < 4; i++) {
            ((NumberPicker) lock.findViewById(pickers[i])).setValue(i + 1);
        }
        tap(lock, "OK");   // asks to confirm
        assertEquals(context.getString(R.string.msg_confirm_passcode), bubble(lock));
        assertEquals("1234", ((TextView) lock.findViewById(R.id.passcodeText)).getText().toString());
        // A second OK confirms the code shown and ends the lock screen with RESULT_OK.
        tap(lock, "OK");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // Settings stores the code from the lock screen's result; its own OK then reports
        // NEW_PASSCODE_SET to its caller.
        returnFrom(config, lockIntent, Activity.RESULT_OK, shadowOf(lock).getResultIntent());
        assertEquals(1234, settings.getPassCode());
        tap(config.get().findViewById(R.id.config_main_panel), "OK");
        assertTrue(shadowOf(config.get()).getResultIntent().getBooleanExtra("NEW_PASSCODE_SET", false));
    }

    @Test
    public void launcherAsksForThePasscodeAndAgainAfterLeaving() {
        settings.setPassCode(1234);
        ActivityController<InputActivity> input = Robolectric.buildActivity(InputActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        Intent unlockIntent = shadowOf(input.get()).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), unlockIntent.getComponent().getClassName());
        // While the unlock screen is pending, the input section stays hidden behind it.
        assertEquals(View.GONE, input.get().findViewById(R.id.lcd_input_section).getVisibility());

        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, unlockIntent).setup().get();
        tap(unlock, "1", "1", "1", "1");
        assertEquals(context.getString(R.string.msg_passcode_wrong), bubble(unlock));
        assertFalse(unlock.isFinishing());
        // After a wrong code the entry is cleared: the first digit is hidden again and the cursor
        // is back on the thousands place.
        assertEquals(View.INVISIBLE, unlock.findViewById(R.id.passcodeDigitThousands).getVisibility());
        assertTrue(unlock.findViewById(R.id.passcodeCursorThousands).isSelected());
        tap(unlock, "1", "2", "3", "4");
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        // Once the correct code is entered, the cursor is no longer on the last digit.
        assertFalse(unlock.findViewById(R.id.passcodeCursorOnes).isSelected());

        returnFrom(input, unlockIntent, Activity.RESULT_OK, shadowOf(unlock).getResultIntent());
        assertEquals(View.VISIBLE, input.get().findViewById(R.id.lcd_input_section).getVisibility());
        // Leaving the app and coming back runs stop, restart and resume, and the resume asks for
        // the passcode again.
        input.pause().stop().restart().start().resume();   // home, then back to the app
        assertEquals(UnlockActivity.class.getName(),
                shadowOf(input.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
