// Stand-in for the Google Mobile Ads SDK's AdRequest under its obfuscated names (no registry serves it):
// g_2 is the request, a_2 its builder and g() the build call.
package x3;

public class g_2 extends com.google.android.gms.ads.AdRequest {

    public static class a_2 {
        public g_2 g() {
            return new g_2();
        }
    }
}
