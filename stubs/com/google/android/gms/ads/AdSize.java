// Stand-in for the Google Mobile Ads SDK's AdSize (no registry serves it): a banner width and height in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** Height in dp given to anchored adaptive banners. */
    private static final int ANCHORED_BANNER_HEIGHT = 50;

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, ANCHORED_BANNER_HEIGHT);
    }
}
