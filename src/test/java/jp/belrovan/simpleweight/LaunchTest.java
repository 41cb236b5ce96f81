/*
 * Checks a first launch after a reset. The launcher intent opens InputActivity, which at once
 * starts InitialConfigActivity, and that screen shows its config input container.
 */
package jp.belrovan.simpleweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import jp.belrovan.simpleweight.config.InitialConfigActivity;
import jp.belrovan.simpleweight.input.InputActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void freshInstall() throws Exception {
        AppTestState.reset();
    }

    @Test
    public void launcherOnFreshInstallShowsFirstRunSetup() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(InputActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the screen through create, start, resume and visible, as a real launch
        // would. The start it requests is recorded by Robolectric, not run.
        Activity input = Robolectric.buildActivity(InputActivity.class, launch).setup().get();
        Intent next = shadowOf(input).getNextStartedActivity();
        assertEquals(InitialConfigActivity.class.getName(), next.getComponent().getClassName());

        // The recorded intent is started by hand to reach the setup screen.
        Activity setup = Robolectric.buildActivity(InitialConfigActivity.class, next).setup().get();
        View heightPad = setup.findViewById(R.id.config_input_container);
        assertNotNull(heightPad);
        assertEquals(View.VISIBLE, heightPad.getVisibility());
    }
}
