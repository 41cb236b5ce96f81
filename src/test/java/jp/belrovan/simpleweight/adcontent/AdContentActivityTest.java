/*
 * Drives the ad-content flow under Robolectric. The graph screen's ad button produces the launch
 * intent, and that intent builds the ad screen. The test then probes the screen's WebView client
 * with in-site, off-site and unhandled URLs before the done button closes it. The remote config
 * values arrive as system properties, which are set before each test and cleared after, so they
 * are in place before either activity is built.
 */
package jp.belrovan.simpleweight.adcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.graph.GraphActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdContentActivityTest {

    @Before
    public void freshInstall() throws Exception {
        AppTestState.reset();
        // The test expects pages on the subdomain shop.adcontent.example to stay in the page,
        // while notadcontent.example, which only shares a suffix, must go out.
        System.setProperty("remote_config.ad_content_url", "https://adcontent.example/news/");
        System.setProperty("remote_config.should_show_ad_content", "true");
    }

    @After
    public void clearRemoteConfig() {
        // System properties are JVM-wide, so clearing them keeps these values out of later tests.
        System.clearProperty("remote_config.ad_content_url");
        System.clearProperty("remote_config.should_show_ad_content");
    }

    @Test
    public void adPageKeepsItsOwnLinksAndSendsOthersOut() {
        Activity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        graph.findViewById(R.id.ad_content_button).performClick();
        Intent intent = shadowOf(graph).getNextStartedActivity();

        AdContentActivity ad = Robolectric.buildActivity(AdContentActivity.class, intent).setup().get();
        WebView web = ad.findViewById(R.id.content);
        assertEquals("https://adcontent.example/news/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads the URL itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://shop.adcontent.example/item"));
        assertNull(shadowOf(ad).getNextStartedActivity());
        // true means the client handled the URL by starting an ACTION_VIEW intent, checked next.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://notadcontent.example/"));
        Intent out = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://notadcontent.example/", out.getDataString());
        // With activity checking on, starting an intent that no activity resolves fails; the next
        // lines expect the client to absorb that and keep the screen open.
        shadowOf(ad.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "unknownapp://open"));   // no app handles it
        assertFalse(ad.isFinishing());

        Ui.click(ad, ad.getString(R.string.misc_done));
        // The done button reports RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        assertTrue(ad.isFinishing());
    }
}
