/*
 * Process-wide singleton holding one public, mutable Activity reference that callers set and read
 * directly.
 */
package app.threshold;

import android.app.Activity;

public class ActivityHolder {
    private static final ActivityHolder INSTANCE = new ActivityHolder();

    public Activity activity;

    public static ActivityHolder getInstance() {
        return INSTANCE;
    }
}
