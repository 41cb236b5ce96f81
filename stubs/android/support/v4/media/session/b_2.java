// Stand-in for a helper the app's shrinker placed in this package under an obfuscated name (no registry serves it):
// a hands its argument back unchanged.
package android.support.v4.media.session;

public class b_2 {

    public static Object a(Object value) {
        return value;
    }
}
