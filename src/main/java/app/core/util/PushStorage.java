package app.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push records and stats that the library keeps between runs, in one SharedPreferences file.
 */
public class PushStorage {
    public static final String NAME = "push_storage";
    private final SharedPreferences preferences;

    private PushStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Each call makes a new wrapper around the preferences file named NAME.
     */
    public static PushStorage getPrefs(Context context) {
        return new PushStorage(context.getSharedPreferences(NAME, Context.MODE_PRIVATE));
    }

    /**
     * Returns the string stored under key, or null.
     */
    public String get(String key) {
        // Throws ClassCastException when the value under key is not a string.
        return preferences.getString(key, null);
    }
}
