// Stand-in for the Pangle SDK's PAGSdk (no registry serves it): init succeeds at once, no ad network is reached.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

public class PAGSdk {

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        callback.success();
    }
}
