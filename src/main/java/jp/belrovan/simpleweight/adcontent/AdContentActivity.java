/*
 * Shows a web page, whose address comes in the AD_CONTENT_URL intent extra, in a WebView with
 * JavaScript on, and shows a progress bar until the page finishes loading. Links to
 * adcontent.example or any of its subdomains load inside the WebView. Any other link is handed to
 * whatever app takes an ACTION_VIEW intent. The activity ends with RESULT_OK when the done button
 * is pressed, or with result code 555 when it stops without that press; the done flag tells onStop
 * which case applies.
 */
package jp.belrovan.simpleweight.adcontent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jp.belrovan.simpleweight.R;

public class AdContentActivity extends Activity {

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Set only by doneButtonPressed; onStop reads it to choose between the OK result and 555.
     */
    private boolean done;

    public void loadContent(String url) {
        webView.loadUrl(url);
        // onPageFinished in the client set up in onCreate hides the bar again.
        progressBar.setVisibility(View.VISIBLE);
    }

    private static boolean isContentHost(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // A fixed locale keeps the comparison from depending on the device language, where some
        // locales lowercase letters such as "I" differently.
        host = host.toLowerCase(java.util.Locale.US);
        // The leading dot limits the suffix match to real subdomains, so "cdn.adcontent.example"
        // passes but "xadcontent.example" does not.
        return host.equals("adcontent.example") || host.endsWith(".adcontent.example");
    }

    public void doneButtonPressed(View v) {
        // Set before finish so that the onStop that follows keeps RESULT_OK instead of replacing
        // it with 555.
        done = true;
        setResult(Activity.RESULT_OK, new Intent());
        finish();
        // Called right after finish so this pair of animations replaces the default closing
        // transition.
        overridePendingTransition(R.anim.view_fade_out, R.anim.restore_from_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adcontent);

        webView = findViewById(R.id.content);
        progressBar = findViewById(R.id.progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isContentHost(Uri.parse(url))) {
                    // Returning false lets the WebView load the page itself.
                    return false;
                } else {
                    // For any other url, launch the default app to view it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this scheme, so the link does nothing.
                    }
                    // Returning true stops the WebView from loading the url, whether or not an app
                    // took the intent.
                    return true;
                }
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        loadContent(getIntent().getStringExtra("AD_CONTENT_URL"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Left without pressing done
        if (!done) {
            // Result code 555 tells the caller that the screen was left without pressing done.
            setResult(555, new Intent());
            finish();
        }
    }
}
