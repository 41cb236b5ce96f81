// Stand-in for the Google Mobile Ads SDK's AdSize under its obfuscated names (no registry serves it):
// a(context, width) is the anchored adaptive banner size.
package x3;

import android.content.Context;

import com.google.android.gms.ads.AdSize;

public class h_2 extends AdSize {

    public h_2(int width, int height) {
        super(width, height);
    }

    public static h_2 a(Context context, int width) {
        return new h_2(width, ANCHORED_BANNER_HEIGHT);
    }
}
