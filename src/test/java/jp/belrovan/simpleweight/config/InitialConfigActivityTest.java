/*
 * Runs first-run setup on a fresh install. The launcher intent builds InputActivity, which starts
 * InitialConfigActivity, and the tests fill in the height and weight pads before checking
 * AppSettings. The input controller and the firstRun intent are kept because the setup result must
 * be handed back through that same intent.
 */
package jp.belrovan.simpleweight.config;

import static jp.belrovan.simpleweight.Ui.idle;
import static jp.belrovan.simpleweight.Ui.returnFrom;
import static jp.belrovan.simpleweight.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.settings.AppSettings;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.input.InputActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InitialConfigActivityTest {

    private Context context;
    private ActivityController<InputActivity> input;
    private Intent firstRun;
    private InitialConfigActivity setup;
    private View heightPad;
    private View weightPad;

    /** The launcher on a fresh install opens the first-run setup. */
    @Before
    public void launchFreshInstall() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        input = Robolectric.buildActivity(InputActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        firstRun = shadowOf(input.get()).getNextStartedActivity();
        assertEquals(InitialConfigActivity.class.getName(), firstRun.getComponent().getClassName());
        setup = Robolectric.buildActivity(InitialConfigActivity.class, firstRun).setup().get();
        idle();
        // The pads are found by position: the weight pad is the first child and the height pad the
        // second, so a change in layout order would swap them.
        ViewGroup pads = setup.findViewById(R.id.config_input_container);
        weightPad = pads.getChildAt(0);
        heightPad = pads.getChildAt(1);
    }

    private String bubble() {
        return ((TextView) setup.findViewById(R.id.config_message).findViewById(R.id.message)).getText().toString();
    }

    private String shown(View pad) {
        return ((TextView) pad.findViewById(R.id.valueText)).getText().toString();
    }

    @Test
    public void heightAndTargetWeightMakeTheConfigReadyAndTheInputScreenShows() {
        tap(heightPad, "cm");
        // The empty pad's display is captured after choosing cm, so that a refused value can be
        // shown to reset back to it.
        String empty = shown(heightPad);
        tap(heightPad, "4", "0", "OK");   // 40 cm: under the range
        assertEquals(context.getString(R.string.invalid_height), bubble());
        assertEquals(empty, shown(heightPad));
        // In cm mode a fourth digit is the tenth, so 1, 7, 0, 5 is 170.5 cm, stored as 1705.
        tap(heightPad, "1", "7", "0", "5", "OK");

        tap(weightPad, "kg", "5", "OK");   // 5 kg: under the range
        assertEquals(context.getString(R.string.invalid_target_weight), bubble());
        // After the refusal the pad starts over, so 6, 5 makes 65 kg, stored as 65000.
        tap(weightPad, "6", "5", "OK");
        // The main panel's OK saves both values, marks the config ready and finishes the setup
        // screen.
        tap(setup.findViewById(R.id.config_main_panel), "OK");

        AppSettings settings = AppSettings.getInstance(context);
        assertTrue(settings.isConfigReady());
        assertEquals(1705, settings.getUserHeight());
        assertEquals("cm", settings.getHeightUnit());
        assertEquals(65000, settings.getUserTargetWeight());
        assertEquals("kg", settings.getWeightUnit());
        assertTrue(setup.isFinishing());

        // With the config ready, the input screen shows its number pad and starts no further
        // screen.
        returnFrom(input, firstRun, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        assertEquals(View.VISIBLE, input.get().findViewById(R.id.lcd_input_section).getVisibility());
        assertNull(shadowOf(input.get()).getNextStartedActivity());
    }

    @Test
    public void feetInchesAndPoundsAreStoredInTenthsOfCentimetresAndGrams() {
        tap(heightPad, "ft", "5", "1", "1", "OK");   // 5'11" = 180.34 cm
        tap(weightPad, "lb", "1", "5", "0", "OK");   // 150 lb = 68.039 kg
        AppSettings settings = AppSettings.getInstance(context);
        // 180.34 cm is stored as 1803 tenths, and 68.039 kg as 68039 grams.
        assertEquals(1803, settings.getUserHeight());
        assertEquals("ft", settings.getHeightUnit());
        assertEquals(68039, settings.getUserTargetWeight());
        assertEquals("lb", settings.getWeightUnit());
    }
}
