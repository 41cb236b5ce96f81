// Stand-in for the Google Mobile Ads SDK's AdListener (no registry serves it): callbacks with no-op defaults.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }
}
