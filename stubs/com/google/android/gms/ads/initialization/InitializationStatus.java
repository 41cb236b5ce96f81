// Stand-in for the Google Mobile Ads SDK's initialisation status (no registry serves it):
// no adapters, so it carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
