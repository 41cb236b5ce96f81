// Stand-in for an ad network SDK's initializer under its obfuscated package (no registry serves it):
// it only keeps the config, as no ad network is reached.
package p2;

import android.content.Context;

public class AdInitializer {
    private static AdInitConfig config;

    public static void initialize(Context context, AdInitConfig initConfig) {
        config = initConfig;
    }
}
