// Stand-in for the AppsFlyer SDK's AppsFlyerLib (no registry serves it): events are only logged.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** The app passes no conversion listener (null), so its type is left open. */
    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        Log.d("AppsFlyer", "init");
        return this;
    }

    public void start(Context context) {
        Log.d("AppsFlyer", "start");
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d("AppsFlyer", "event " + eventName + " " + eventValues);
    }
}
