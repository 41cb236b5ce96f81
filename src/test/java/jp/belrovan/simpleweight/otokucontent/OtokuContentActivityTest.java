/*
 * Checks the coupon entry point: the button and badge on the input screen, the web page they open,
 * and the two ways of leaving that page. A content version of 3 is supplied through a system
 * property before each test and removed after it. On a fresh install both images start as their
 * "new" drawables; clicking stores version 3, and both switch to "normal". WebView navigation, the
 * file picker and the results are all checked through Robolectric shadows.
 */
package jp.belrovan.simpleweight.otokucontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageButton;

import app.settings.AppSettings;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OtokuContentActivityTest {

    @Before
    public void freshInstall() throws Exception {
        AppTestState.reset();
        System.setProperty("remote_config.otoku_content_version", "3");
    }

    @After
    public void clearRemoteConfig() {
        // Cleared so the value can't reach tests in other classes run in the same JVM.
        System.clearProperty("remote_config.otoku_content_version");
    }

    private static int image(Activity activity, int id) {
        // Returns the resource id the button's drawable was created from, so the tests compare
        // images by id.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void couponBadgeOpensThePageWithHistoryAndUpload() {
        Activity input = Ui.input();
        assertEquals(R.drawable.otoku_button_new, image(input, R.id.input_otoku_button));
        assertEquals(R.drawable.otoku_badge_new, image(input, R.id.input_otoku_badge));
        input.findViewById(R.id.input_otoku_button).performClick();
        assertEquals(R.drawable.otoku_button_normal, image(input, R.id.input_otoku_button));
        assertEquals(R.drawable.otoku_badge_normal, image(input, R.id.input_otoku_badge));
        // The stored version now equals the supplied one, 3.
        assertEquals(3, AppSettings.getInstance(input).getOtokuContentVersion());

        Intent intent = shadowOf(input).getNextStartedActivity();
        ActivityController<OtokuContentActivity> controller = Robolectric.buildActivity(OtokuContentActivity.class, intent).setup();
        OtokuContentActivity otoku = controller.get();
        WebView web = otoku.findViewById(R.id.otokuContentWV);
        assertEquals("https://deals.example/otoku/", shadowOf(web).getLastLoadedUrl());
        // With two history entries, the back and forward buttons, found by their labels, each
        // reach the WebView exactly once.
        shadowOf(web).pushEntryToHistory("https://deals.example/otoku/");
        shadowOf(web).pushEntryToHistory("https://deals.example/otoku/coupon/");
        Ui.click(otoku, otoku.getString(R.string.misc_back));
        Ui.click(otoku, otoku.getString(R.string.misc_forward));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        Uri[][] chosen = new Uri[1][];
        // The lambda stands in for the page's upload callback and keeps what it receives in
        // chosen[0]; no chooser parameters are passed.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        Intent chooser = shadowOf(otoku).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        controller.pause().stop();
        // Stopping while the picker covers the page must not finish it; the photo arrives
        // afterwards through receiveResult.
        assertFalse(otoku.isFinishing());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(otoku).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        // The picked uri reaches the callback as a one-element array.
        assertArrayEquals(new Uri[] {photo}, chosen[0]);
        controller.restart().resume();

        Ui.click(otoku, otoku.getString(R.string.misc_done));
        assertEquals(Activity.RESULT_OK, shadowOf(otoku).getResultCode());
        assertTrue(otoku.isFinishing());
    }

    @Test
    public void backKeyLeavesWith555() {
        OtokuContentActivity otoku = Robolectric.buildActivity(OtokuContentActivity.class).setup().get();
        otoku.onBackPressed();
        // Android takes the result when finish runs, before onStop.
        assertTrue(otoku.isFinishing());
        assertEquals(555, shadowOf(otoku).getResultCode());
    }
}
