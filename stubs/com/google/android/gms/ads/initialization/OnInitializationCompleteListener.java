// Stand-in for the Google Mobile Ads SDK's initialisation listener (no registry serves it).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
