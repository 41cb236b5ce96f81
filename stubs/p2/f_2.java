// Stand-in for an ad network SDK's initializer under its obfuscated names (no registry serves it): b is initialize.
package p2;

import android.content.Context;

public class f_2 {

    public static void b(Context context, h_2 initConfig) {
        AdInitializer.initialize(context, initConfig);
    }
}
