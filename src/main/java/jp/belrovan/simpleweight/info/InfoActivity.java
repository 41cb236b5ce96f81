/*
 * Runs an about screen. onCreate fills in a version line and parks a credits panel off to the
 * right; the button handlers open web or store addresses through openUrl, or open help pages by
 * passing a HELP_MODE number to HelpActivity. creditButtonPressed and okButtonPressed slide the
 * two panels past each other over 300 ms and record the state in showingCredits, so OK first
 * closes the credits and only then leaves the screen. onStop finishes the activity, so it is not
 * kept once another screen covers it.
 */
package jp.belrovan.simpleweight.info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.measure.AppLog;
import app.measure.UiUtils;

import java.util.Locale;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.help.HelpActivity;

public class InfoActivity extends Activity {

    private View creditsPanel;
    private View mainPanel;
    /**
     * True while the credits panel is slid in; okButtonPressed reads it to choose between sliding
     * back and finishing.
     */
    private boolean showingCredits;

    /**
     * Starts HelpActivity without asking for a result, so the result code HelpActivity sets when
     * it stops is never delivered here.
     */
    private void openHelp(int mode) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("HELP_MODE", mode);
        startActivity(intent);

        // apply transition
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Skips null and empty strings. Any other string is parsed and handed to whichever app handles
     * ACTION_VIEW for it, which covers both market: and web addresses.
     */
    private void openUrl(String url) {
        // ignore nonexistent URL
        if (url == null || url.length() < 1) {
            return;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void credit1ButtonPressed(View sender) {
        openUrl("http://credit1.example/");
    }

    public void credit2ButtonPressed(View sender) {
        openUrl("");
    }

    public void credit3ButtonPressed(View sender) {
        openUrl("http://credit3.example/");
    }

    public void credit4ButtonPressed(View sender) {
        openUrl("");
    }

    public void credit5ButtonPressed(View sender) {
        openUrl("http://credit5.example/");
    }

    public void credit6ButtonPressed(View sender) {
        openUrl("http://credit6.example/");
    }

    public void credit7ButtonPressed(View sender) {
        openUrl("http://credit7.example/");
    }

    /**
     * translationX(0) returns the credits to their laid-out place, while translationXBy moves the
     * main panel left by its full width from its current offset. Both panels fade over the same
     * 300 ms.
     */
    public void creditButtonPressed(View sender) {
        creditsPanel.animate()
                .setDuration(300L)
                .translationX(0)
                .alpha(1.0f);

        mainPanel.animate()
                .setDuration(300L)
                .translationXBy(-mainPanel.getWidth())
                .alpha(0);

        showingCredits = true;
    }

    public void facebookButtonPressed(View sender) {
    }

    public void facebookPageButtonPressed(View sender) {
        openUrl("https://www.facebook.com/ExampleApp/");
    }

    public void faqButtonPressed(View sender) {
        openHelp(10);
    }

    public void followOnTwitterButtonPressed(View sender) {
        openUrl("https://twitter.com/intent/follow?screen_name=ExampleApp");
    }

    public void helpButtonPressed(View sender) {
        openHelp(0);
    }

    /**
     * Mode 11 makes HelpActivity build the contact address with device and settings parameters;
     * modes 10 and 0 above select the FAQ and the general help page.
     */
    public void inquiryButtonPressed(View sender) {
        openHelp(11);
    }

    public void lineButtonPressed(View sender) {
        openUrl("https://line.me/ti/p/%40exampleapp");
    }

    /**
     * With the credits visible, this reverses creditButtonPressed and returns without finishing.
     * Only a press while the main panel is showing closes the screen.
     */
    public void okButtonPressed(View sender) {
        if (showingCredits) {
            mainPanel.animate()
                    .setDuration(300L)
                    .translationX(0)
                    .alpha(1.0f);

            creditsPanel.animate()
                    .setDuration(300)
                    .translationXBy(creditsPanel.getWidth())
                    .alpha(0);

            showingCredits = false;
            return;
        }

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        mainPanel = findViewById(R.id.main_info_panel);
        creditsPanel = findViewById(R.id.credits_panel);

        // version string: contents are inserted every time this activity runs
        TextView versionTextView = findViewById(R.id.version_text_view);
        int buildNumber = UiUtils.getVersionCode(this);
        String version = UiUtils.getVersionName(this);
        String systemVersion = Build.VERSION.RELEASE;
        String template = "v%s (%d) on Android v%s";
        String versionString = String.format(Locale.US, template, version, buildNumber, systemVersion);

        versionTextView.setText(versionString);

        // Widths are 0 before layout, so the credits panel is pushed off-screen by its own width
        // only once the first layout pass has given it a size. Removing the listener keeps later
        // layouts from hiding the panel again after it has slid in.
        creditsPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                creditsPanel.setTranslationX(creditsPanel.getWidth());
                creditsPanel.setAlpha(0);
                creditsPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Opening help, a link or the store covers this screen and stops it, so returning from any of
     * them does not come back here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();  // don't keep this Activity in memory
    }

    public void privacyPolicyButtonPressed(View v) {
        openUrl("https://exampleapp.example/privacy/");
    }

    public void reviewButtonPressed(View sender) {
        openUrl("market://details?id=jp.belrovan.simpleweight");
    }

    public void sendDebugLogButtonPressed(View v) {
        AppLog.sendDebugLog(this);
    }

    public void termsOfServiceButtonPressed(View v) {
        openUrl("http://support.exampleapp.example/en/terms-of-service/");
    }

    public void twitterButtonPressed(View sender) {
        openUrl("https://twitter.com/exampleapp");
    }

}
