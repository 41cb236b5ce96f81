// Stand-in for Firebase Remote Config (no registry serves it): values come from Java system properties named
// remote_config.<key> (e.g. -Dremote_config.otoku_content_version=5), else the type's zero value. Fetch and
// activate finish at once with success.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Nothing to fetch: the values are read from the system properties whenever asked. */
    public Task<Boolean> fetchAndActivate() {
        return new Task<>(true);
    }

    public String getString(String key) {
        return System.getProperty("remote_config." + key, "");
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }

    public long getLong(String key) {
        String value = getString(key).trim();
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
