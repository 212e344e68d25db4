/*
 * Picks the layout policy for a device. Leanback (TV) devices get the shared TvLayoutPolicy
 * singleton. All other devices, and the case where the PackageManager is null, get the single
 * default LayoutPolicy held here.
 */
package app.meter.ui;

import android.content.Context;
import android.content.pm.PackageManager;

public class LayoutPolicyFactory {
    private static final LayoutPolicyFactory instance = new LayoutPolicyFactory();
    private final LayoutPolicy defaultPolicy = new LayoutPolicy();

    private LayoutPolicyFactory() {}

    public static LayoutPolicyFactory getInstance() {
        return instance;
    }

    public LayoutPolicy getPolicy(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return TvLayoutPolicy.getInstance();
        }
        return defaultPolicy;
    }
}
