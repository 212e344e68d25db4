package com.torvetia.odm.utilities;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;

import app.util2.SdkState;

import java.util.Objects;

/**
 * Singleton with no state.
 */
public class UninstallActivityHelper {
    private static final UninstallActivityHelper INSTANCE = new UninstallActivityHelper();

    public static UninstallActivityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Finishes the current activity if the intent carries an "uninstall" extra.
     * @param activity the current activity.
     * @param intent the client intent.
     */
    public void finishIfUninstall(Activity activity, Intent intent) {
        // Only the presence of the "uninstall" key matters, not its value. An intent with no
        // extras leaves the activity running.
        BaseBundle bundle = intent.getExtras();
        if (bundle != null) {
            SdkState meterKeys = SdkState.getInstance();
            Objects.requireNonNull(meterKeys);
            if (bundle.containsKey("uninstall")) {
                activity.finish();
            }
        }
    }
}
