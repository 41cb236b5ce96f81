// Stand-in for the Google Mobile Ads SDK's banner AdRequest under its obfuscated package (no registry serves it).
package x3;

public class BannerRequest extends com.google.android.gms.ads.AdRequest {

    public static class Builder {
        public BannerRequest build() {
            return new BannerRequest();
        }
    }
}
