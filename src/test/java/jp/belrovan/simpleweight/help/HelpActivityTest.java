/*
 * Checks that the help screen shows the page chosen by the HELP_MODE extra of its starting intent.
 * The first test follows the path from the settings screen's face button, through the help screen,
 * back to settings with an OK result. The second test asks for every mode in turn on one help
 * screen and checks the URL its WebView loaded. Shared app state is reset before each test so that
 * every test starts as a fresh install.
 */
package jp.belrovan.simpleweight.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.config.ConfigActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Before
    public void freshInstall() throws Exception {
        AppTestState.reset();
    }

    /**
     * Reads the URL through the Robolectric shadow of the WebView, which records the last URL
     * passed to it, so no page has to load.
     */
    private static String loadedUrl(Activity help) {
        return shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void bubbleFaceOpensTheScreensHelpPageAndDoneReturnsOk() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.findViewById(R.id.faceButton).performClick();
        Intent intent = shadowOf(config).getNextStartedActivity();
        // The face button on the settings screen asks for mode 5, which the pages table in the
        // next test maps to the BMI help page.
        assertEquals(5, intent.getIntExtra("HELP_MODE", 0));

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(help.getString(R.string.message_help_bmi_url), loadedUrl(help));

        Ui.click(help, help.getString(R.string.misc_done));
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        // Handing the help screen's result back to settings must leave settings open; the help
        // screen closes only itself.
        shadowOf(config).receiveResult(intent, Activity.RESULT_OK, shadowOf(help).getResultIntent());
        assertFalse(config.isFinishing());
    }

    @Test
    public void eachHelpModeLoadsItsPage() {
        // The array is indexed by mode, so pages[m] is the page expected for HELP_MODE m, from 0
        // to 12.
        int[] pages = {R.string.message_helpurl, R.string.message_help_icloud_url, R.string.message_help_input_url,
                R.string.message_help_results_url, R.string.message_help_step_length_grade_url,
                R.string.message_help_bmi_url, R.string.message_help_whr_url, R.string.message_help_settings_url,
                R.string.message_help_aboutornext_url, R.string.message_help_correlations_url,
                R.string.message_help_faq_url, R.string.message_help_contact_url, R.string.message_help_history_url};
        // Mode 99 is outside the table, and the screen falls back to the page of mode 0.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("HELP_MODE", 99)).setup().get();
        assertEquals(help.getString(R.string.message_helpurl), loadedUrl(help));
        for (int mode = 0; mode < pages.length; mode++) {
            help.loadHelpPage(mode);
            String url = loadedUrl(help);
            assertTrue(mode + ": " + url, url.startsWith(help.getString(pages[mode])));
            // Only mode 11, the contact page, gets the settings query string and the #contact
            // anchor appended; every other mode loads its bare page URL.
            assertEquals(mode == 11, url.endsWith("&lock=0&keepGraphRange=0&autoExport=0&icloud=0#contact"));
        }
    }
}
