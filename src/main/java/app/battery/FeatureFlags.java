package app.battery;

import android.content.Context;

import app.util2.ParamStore;

/**
 * Feature switches the server sets as boolean parameters; an unset switch is off.
 */
public class FeatureFlags {
    private static final FeatureFlags INSTANCE = new FeatureFlags();

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(Context context, String key) {
        return ParamStore.getInstance().getBooleanOrDefault(context, key, false);
    }
}
