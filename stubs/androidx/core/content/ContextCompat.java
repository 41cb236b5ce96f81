// Stand-in for AndroidX Core's ContextCompat (no jar in the build): hands on to the framework's Context method.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
