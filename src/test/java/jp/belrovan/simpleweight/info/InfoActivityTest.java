/*
 * Walks through the info screen opened from the input screen's info button. It checks the version
 * line, then the credits panel that fades in and out. It checks that the review, FAQ, inquiry and
 * debug-log entries each start the expected intent, and that OK closes the screen. The order
 * matters, because the first OK closes the credits panel and only a second OK finishes the
 * activity.
 */
package jp.belrovan.simpleweight.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import app.measure.AppLog;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.help.HelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Before
    public void freshInstall() throws Exception {
        AppTestState.reset();
    }

    @Test
    public void infoScreenShowsVersionCreditsLinksHelpAndDebugLog() {
        // Ui.press yields the intent that the info button starts, so the info screen is built
        // exactly as the input screen would open it.
        Intent intent = Ui.press(Ui.input(), R.string.input_button_info);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals("v1.0 (1) on Android v" + Build.VERSION.RELEASE,
                ((TextView) info.findViewById(R.id.version_text_view)).getText().toString());

        View credits = info.findViewById(R.id.credits_panel);
        // The credits panel starts fully transparent; 400 ms of idling lets its show and hide
        // animations run to their end values.
        assertEquals(0f, credits.getAlpha(), 0f);
        Ui.click(info, info.getString(R.string.info_credits));
        Ui.idle(400);
        assertEquals(1f, credits.getAlpha(), 0f);
        assertEquals(0f, credits.getTranslationX(), 0f);
        // Each credit line opens its link as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, Ui.press(info, R.string.info_credit1).getAction());
        // While the credits panel is open, OK only hides it again, so the activity must not be
        // finishing afterwards.
        Ui.click(info, info.getString(R.string.alert_ok));
        Ui.idle(400);
        assertEquals(0f, credits.getAlpha(), 0f);
        assertFalse(info.isFinishing());

        assertEquals("market://details?id=jp.belrovan.simpleweight",
                Ui.press(info, R.string.info_review).getDataString());
        Intent faq = Ui.press(info, R.string.info_faq);
        assertEquals(HelpActivity.class.getName(), faq.getComponent().getClassName());
        // FAQ and inquiry open the help screen in modes 10 and 11, the FAQ and contact pages in
        // HelpActivityTest's table.
        assertEquals(10, faq.getIntExtra("HELP_MODE", 0));
        assertEquals(11, Ui.press(info, R.string.info_inquiry).getIntExtra("HELP_MODE", 0));

        AppLog.log("InfoActivityTest", "marker line");
        // The debug log goes out as a chooser whose EXTRA_INTENT holds the ACTION_SEND. Its text
        // carries the logged line in "I/tag: message" form, which is why a marker line is logged
        // first.
        Intent chooser = Ui.press(info, R.string.info_send_debug_log);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("I/InfoActivityTest: marker line"));

        Ui.click(info, info.getString(R.string.alert_ok));
        assertTrue(info.isFinishing());
    }
}
