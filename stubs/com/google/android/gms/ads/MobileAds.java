// Stand-in for the Google Mobile Ads SDK's MobileAds (no registry serves it): initialisation completes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }

    public static void registerWebView(WebView webView) {
        // No ad SDK to link the WebView to: the page loads as a plain WebView.
    }
}
