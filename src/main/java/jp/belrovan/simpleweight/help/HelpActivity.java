/*
 * Shows a help page from the app's string resources in a WebView, chosen by the integer HELP_MODE
 * extra that onCreate passes to loadHelpPage. For mode 11 the address comes from buildSupportUrl,
 * which appends device, OS and app version and several settings flags as query parameters. A
 * progress bar is shown when a load starts and is hidden by the WebViewClient when a page
 * finishes. doneButtonPressedFlag links doneButtonPressed and onStop: closing with the Done button
 * returns RESULT_OK, while any other stop finishes the activity with result code 4444.
 */
package jp.belrovan.simpleweight.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.measure.UiUtils;

import app.settings.AppSettings;

import java.util.Locale;

import jp.belrovan.simpleweight.R;

public class HelpActivity extends Activity {

    private ProgressBar progressBar;
    private WebView webView;
    private boolean doneButtonPressedFlag;

    /**
     * Returns the contact page address with a query string and a #contact fragment appended.
     * Locale.US keeps the %d values as ASCII digits whatever the device locale. Each boolean is
     * sent as 1 or 0, so with body fat on and all else off the string ends in
     * bf=1&note=0&lock=0&keepGraphRange=0&autoExport=0&icloud=0#contact.
     */
    private String buildSupportUrl() {
        String url = getString(R.string.message_help_contact_url);

        String deviceModel = android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL;
        String systemVersion = "Android_v" + android.os.Build.VERSION.RELEASE;
        String appVersion = UiUtils.getVersionName(this);

        AppSettings settings = AppSettings.getInstance(this);
        boolean bodyFatOn = settings.isBodyFatOn();
        boolean womenOn = settings.isWomenNoteOn();
        boolean hasPassCode = settings.hasPassCode();
        boolean autoExportOn = settings.isAutoExportOn();
        boolean keepGraphRangeOn = settings.isSaveLastGraphRangeOn();
        boolean iCloudOn = false;

        // fill in parameters
        String params = String.format(
                Locale.US,
                "?deviceModel=%s&systemVersion=%s&appVersion=%s&bf=%d&note=%d&lock=%d&keepGraphRange=%d&autoExport=%d&icloud=%d#contact",
                deviceModel, systemVersion, appVersion,
                bodyFatOn ? 1 : 0, womenOn ? 1 : 0, hasPassCode ? 1 : 0,
                keepGraphRangeOn ? 1 : 0, autoExportOn ? 1 : 0, iCloudOn ? 1 : 0);

        url += params;
        return url;
    }

    /**
     * Mode 0 and any number not listed fall through to the general help page, and mode 11 is the
     * only address built at run time. Call it only after onCreate has set webView and progressBar.
     */
    public void loadHelpPage(int mode) {
        String url;

        switch (mode) {
            case 1:
                url = getString(R.string.message_help_icloud_url);
                break;
            case 2:
                url = getString(R.string.message_help_input_url);
                break;
            case 3:
                url = getString(R.string.message_help_results_url);
                break;
            case 4:
                url = getString(R.string.message_help_step_length_grade_url);
                break;
            case 5:
                url = getString(R.string.message_help_bmi_url);
                break;
            case 6:
                url = getString(R.string.message_help_whr_url);
                break;
            case 7:
                url = getString(R.string.message_help_settings_url);
                break;
            case 8:
                url = getString(R.string.message_help_aboutornext_url);
                break;
            case 9:
                url = getString(R.string.message_help_correlations_url);
                break;
            case 10:
                url = getString(R.string.message_help_faq_url);
                break;
            case 11:
                url = buildSupportUrl();
                break;
            case 12:
                url = getString(R.string.message_help_history_url);
                break;
            case 0:
            default:
                url = getString(R.string.message_helpurl);
        }

        webView.loadUrl(url);
        // The bar is shown after the load has started; the WebViewClient set in onCreate hides it
        // in onPageFinished.
        progressBar.setVisibility(View.VISIBLE);
    }

    public void doneButtonPressed(View sender) {
        doneButtonPressedFlag = true;  // keeps onStop() from terminating this activity

        // close this activity with OK status
        setResult(Activity.RESULT_OK, new Intent());
        // The result is set before finish so that the caller receives RESULT_OK, and the
        // transition call that follows replaces the default closing animation.
        finish();

        // apply transition
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);

        // Hides the bar when any page finishes loading, including pages the user opens later from
        // links.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // A missing HELP_MODE extra defaults to 0, the general help page.
        loadHelpPage(getIntent().getIntExtra("HELP_MODE", 0));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any stop not caused by Done, such as switching away from the app, ends this screen and
        // reports 4444. TimePickerActivity finishes itself on that code for its request 400.
        if (doneButtonPressedFlag) {
            return;
        }

        // kill this activity
        setResult(4444, new Intent());
        finish();
    }

}
