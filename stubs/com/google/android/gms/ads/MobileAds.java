// Stand-in for the Google Mobile Ads SDK's MobileAds (no registry serves it): initialisation completes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;

import D3.AdsInitListener;
import D3.AdsInitStatus;
import D3.b_2;
import D3.c_2;

public class MobileAds {

    public static void initialize(Context context, AdsInitListener listener) {
        listener.onInitialized(new AdsInitStatus());
    }

    /** The SDK's obfuscated name for initialize. */
    public static void b(Context context, c_2 listener) {
        listener.a(new b_2());
    }

    public static void registerWebView(WebView webView) {
        // No ad SDK to link the WebView to: the page loads as a plain WebView.
    }
}
