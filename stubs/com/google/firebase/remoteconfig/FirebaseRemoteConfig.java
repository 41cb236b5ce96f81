// Stand-in for Firebase Remote Config (no registry serves it): values come from Java system properties named
// remote_config.<key> (e.g. -Dremote_config.otoku_content_version=5), else the type's zero value. Fetch and
// activate finish at once with success. The one-letter methods are the SDK's obfuscated names the app calls.
package com.google.firebase.remoteconfig;

import g6.RemoteConfigSettings;
import g6.i_2;
import y4.PendingTask;
import y4.h_2;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private RemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public static FirebaseRemoteConfig j() {
        return getInstance();
    }

    public void setConfigSettingsAsync(RemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void u(i_2 settings) {
        setConfigSettingsAsync(settings);
    }

    /** Nothing to fetch: the values are read from the system properties whenever asked. */
    public PendingTask fetchAndActivate() {
        return new PendingTask(true);
    }

    public h_2 h() {
        return fetchAndActivate();
    }

    public String getString(String key) {
        return System.getProperty("remote_config." + key, "");
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }

    /** The SDK's obfuscated name for getLong. */
    public long l(String key) {
        String value = getString(key).trim();
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
