// Stand-in for the Google Mobile Ads SDK's AdRequest under its obfuscated package (no registry serves it).
package x3;

public class AdRequest extends com.google.android.gms.ads.AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
