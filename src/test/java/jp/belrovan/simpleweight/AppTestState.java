package jp.belrovan.simpleweight;

import java.lang.reflect.Field;

/** Each Robolectric test gets a fresh app; the app's singletons are dropped so they bind to it. */
public final class AppTestState {

    private AppTestState() {
    }

    public static void reset() throws Exception {
        clear(app.settings.AppSettings.class, "instance");
        clear(app.settings.AppSettings.class, "prefs");
        clear(app.measure.MeasurementStore.class, "instance");
        clear(app.notes.NoteStore.class, "instance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
