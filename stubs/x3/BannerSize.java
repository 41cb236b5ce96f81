// Stand-in for the Google Mobile Ads SDK's AdSize under its obfuscated package (no registry serves it).
package x3;

import android.content.Context;

import com.google.android.gms.ads.AdSize;

public class BannerSize extends AdSize {

    public BannerSize(int width, int height) {
        super(width, height);
    }

    public static BannerSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new BannerSize(width, ANCHORED_BANNER_HEIGHT);
    }
}
