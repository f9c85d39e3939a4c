package fourier.milab.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of the app's own settings (server, user, store times and the like), kept in
 * one shared-preferences file. A value is read back with the type it was put with.
 */
public class AppSharedPrefs {

    private static final String PREFS_NAME = "MiLABXAppSharedPrefs";
    private static AppSharedPrefs sInstance;
    private final Context mApplicationContext;
    private final SharedPreferences mPreferences;

    private AppSharedPrefs(Context applicationContext) {
        mApplicationContext = applicationContext;
        mPreferences = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppSharedPrefs getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // A new instance replaces the old one whenever a different application context is passed
        // in.
        if (sInstance == null || sInstance.mApplicationContext != applicationContext)
            sInstance = new AppSharedPrefs(applicationContext);
        return sInstance;
    }

    /**
     * The stored String, Integer, Long, Float or Boolean; null when the key is absent.
     */
    public Object get(String key) {
        // getAll keeps each value's stored type, so a value put as an Integer comes back as an
        // Integer, never as a Long.
        return mPreferences.getAll().get(key);
    }

    /**
     * Stores a String, Integer, Long, Float or Boolean; null removes the key.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Any type other than the five supported ones throws before anything is written.
        if (value == null)
            editor.remove(key);
        else if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            throw new IllegalArgumentException("Unsupported preference type: " + value.getClass().getName());
        // apply writes to disk asynchronously, but get sees the new value at once.
        editor.apply();
    }
}
