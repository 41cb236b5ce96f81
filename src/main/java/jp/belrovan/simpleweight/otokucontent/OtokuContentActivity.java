/*
 * Shows a fixed web page in a WebView with JavaScript and DOM storage, a progress bar, the page
 * title and back and forward buttons that follow the history. When the page asks for a file
 * upload, an image chooser is opened and the chosen URI is handed back to the page in
 * onActivityResult. Done returns RESULT_OK; otherwise the result is 555, and stopping while no
 * chooser is open also finishes the activity with 555.
 */
package jp.belrovan.simpleweight.otokucontent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import jp.belrovan.simpleweight.R;

public class OtokuContentActivity extends Activity {

    /**
     * Upload callback waiting for the chooser; it is answered once in onActivityResult and then
     * cleared.
     */
    private ValueCallback filePathCallback;
    private String pendingUri;
    private boolean doneClicked;
    /**
     * Set while the chooser covers this activity, so onStop does not finish it before the image
     * comes back.
     */
    private boolean chooserOpen;

    private WebView webView;
    private ProgressBar progressBar;
    private Button backButton;
    private Button forwardButton;
    private TextView titleView;

    public void backButtonPressed(View view) {
        webView.goBack();
    }

    public void doneButtonPressed(View view) {
        doneClicked = true;
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(R.anim.action_panel_dismiss, R.anim.action_panel_move_down_dismiss);
    }

    public void forwardButtonPressed(View view) {
        webView.goForward();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        chooserOpen = false;
        // Request code 1 matches the chooser launch; on cancel or missing data, results stays
        // null, which tells the page nothing was chosen.
        if(requestCode == 1 && null != filePathCallback) {
            Uri[] results = null;
            if (Activity.RESULT_OK == resultCode) {
                // Without result data, the pendingUri string is used if one is set.
                if (data == null) {
                    if (null != pendingUri) {
                        results = new Uri[]{
                                Uri.parse(pendingUri)
                        };
                    }
                } else {
                    String dataString = data.getDataString();
                    if (null != dataString) {
                        results = new Uri[]{
                                Uri.parse(dataString)
                        };
                    }
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared so a later request does not find a callback that has already been answered.
            filePathCallback = null;

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set from the start: the back key finishes before onStop, and a result set after finish
        // is not delivered.
        setResult(555, new Intent());

        // setup UI
        setContentView(R.layout.otoku_contents_activity);

        // get views
        webView = findViewById(R.id.otokuContentWV);
        progressBar = findViewById(R.id.progressBar);
        titleView = findViewById(R.id.titleTV);
        backButton = findViewById(R.id.backB);
        forwardButton = findViewById(R.id.forwardB);

        // setup WebView
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                titleView.setText(webView.getTitle());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                // History buttons are refreshed on each page start and dimmed to half alpha when
                // there is nowhere to go.
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
                backButton.setAlpha(view.canGoBack() ? 1.0f : 0.5f);
                forwardButton.setAlpha(view.canGoForward() ? 1.0f : 0.5f);
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                chooserOpen = true;
                // A request still pending is answered with null before the new callback replaces
                // it.
                if (OtokuContentActivity.this.filePathCallback != null) {
                    OtokuContentActivity.this.filePathCallback.onReceiveValue(null);
                }
                OtokuContentActivity.this.filePathCallback = filePathCallback;

                Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileIntent.setType("image/*");

                // No extra initial intents, so the chooser lists only apps that handle the image
                // GET_CONTENT intent.
                Intent[] intentArray = new Intent[0];

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, fileIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, 1);

                // Returning true tells the WebView that this activity will answer the callback.
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        MobileAds.registerWebView(webView);

        loadUrl("https://deals.example/otoku/");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped after Done so RESULT_OK stands, and while the chooser is open so the activity
        // survives to receive the image.
        if (!doneClicked && !chooserOpen) {
            setResult(555, new Intent());
            finish();
        }
    }
}
