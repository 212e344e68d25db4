/*
 * Reads a string setting from the private "AppPreference" shared preferences, returning
 * defaultValue when the name is absent.
 */
package packet;

import android.content.Context;

public abstract class PreferenceUtil {
    public static String getPreference(Context context, String name, String defaultValue) {
        return context.getSharedPreferences("AppPreference", Context.MODE_PRIVATE).getString(name, defaultValue);
    }

}
