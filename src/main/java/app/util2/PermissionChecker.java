/*
 * Checks a fixed set of runtime permissions and the usage-stats app op, and hands each result to
 * recordPermission. That method writes to the DataStoreProvider store only when the result differs
 * from the last value kept in ParamStore. checkAllPermissions uses the activity from setActivity
 * while it is still alive and otherwise checks through the context alone. A broadcast helper sends
 * the notification intent.
 */
package app.util2;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import emm.db.DataStoreProvider;
import app.diagnostics.FieldDiagnosticLog;

/**
 * check the permissions
 */
public class PermissionChecker {

    private final String tag = "NMS:MeterSdkPermissions";
    private static final PermissionChecker instance = new PermissionChecker();
    private final ParamStore paramStore = ParamStore.getInstance();
    private final String pushValue = "push";

    private final String usageStatsOp = "android:get_usage_stats";

    /**
     * Starts empty, so checks take the context-only path until setActivity is called, and again
     * once the activity has been garbage-collected.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    private PermissionChecker() {

    }

    public static PermissionChecker getInstance() {
        return PermissionChecker.instance;
    }

    /**
     * Returns true only if every permission from getRequiredPermissions is granted, and records
     * each one's state under the "permissions" topic. With neither an activity nor a context, a
     * permission counts as not granted. The same ContentValues object is passed to every record
     * call.
     */
    public boolean checkAllPermissions(final Context context) {
        boolean result = true;
        final List requiredPermissions = this.getRequiredPermissions();
        final int numberOfPermissions = requiredPermissions.size();
        if (numberOfPermissions > 0) {
            int permissionStatus;
            boolean boolValue;
            final ContentValues params = new ContentValues();
            final Activity currentActivity = this.activityRef.get();
            for (int k = 0; k < numberOfPermissions; ++k) {
                final String currPermissionId = (String) requiredPermissions.get(k);
                if (currentActivity != null) {
                    permissionStatus = ContextCompat.checkSelfPermission(context, currPermissionId);
                    permissionStatus = this.getPermissionState(currentActivity, permissionStatus,
                            currPermissionId);
                    if (permissionStatus != 0) {
                        result = false;
                        boolValue = false;
                    } else {
                        boolValue = true;
                    }
                } else if (context != null) {
                    permissionStatus = ContextCompat.checkSelfPermission(context, currPermissionId);
                    permissionStatus = ContextCompat.checkSelfPermission(context,
                            (String) requiredPermissions.get(k));
                    if (permissionStatus != 0) {
                        result = false;
                        boolValue = false;
                    } else {
                        boolValue = true;
                    }
                } else {
                    boolValue = false;
                }
                this.recordPermission(context, "permissions", currPermissionId, boolValue, params);
            }
        }
        return result;
    }

    public List getRequiredPermissions() {
        List permissions = new ArrayList();
        permissions.add("android.permission.READ_PHONE_STATE");
        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        return permissions;
    }

    /**
     * Maps checkSelfPermission results: 0 (granted) stays 0, -1 (denied) becomes -1 when Android
     * would show a rationale and -2 otherwise, and any other case, including a null activity,
     * gives -3. checkAllPermissions only tests for 0.
     */
    public int getPermissionState(Activity activity, int state, String permissionId) {
        if (activity != null) {
            if (state == 0) {
                return 0;
            } else if (state == -1) {
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionId) ? -1 : -2;
            }
        } else if (activity != null) {
            return -1;
        }
        return -3;
    }

    /**
     * Compares with the boolean last kept in ParamStore under the permission name, default false,
     * and only on a change stores the event and updates ParamStore. A permission denied the first
     * time it is checked therefore matches the default and is not recorded.
     */
    public void recordPermission(Context context, String topic, String name, boolean response, ContentValues params) {
        boolean status = this.paramStore.getBooleanOrDefault(context, name, false);
        if (status != response) {
            DataStoreProvider.getStore(context).storePermission(topic, name, response, params);
            this.paramStore.setBooleanValue(context, name, response);
        }
    }

    /**
     * Returns true without checking when the feature_flag_app_usage flag is off. Otherwise the
     * result is whether the usage-stats app op is MODE_ALLOWED for this app's uid, recorded under
     * "app_usage"; any exception gives false.
     */
    public boolean checkUsageStatsPermission(final Context context) {
        boolean result = true;
        if (PermissionsUtility.getInstance().getBooleanFlag(context, "feature_flag_app_usage")) {
            try {
                final AppOpsManager appOps = (AppOpsManager) context.getSystemService(
                        Context.APP_OPS_SERVICE);
                final int mode = appOps.checkOpNoThrow(this.usageStatsOp,
                        android.os.Process.myUid(), context.getPackageName());
                result = mode == AppOpsManager.MODE_ALLOWED;
                this.recordPermission(context, "app_usage", "android.settings.USAGE_ACCESS_SETTINGS",
                        result, new ContentValues());
            } catch (Exception e) {
                FieldDiagnosticLog.error("NMS:MeterSdkPermissions", "Exception", e);
                result = false;
            }
        }
        return result;
    }


    /**
     * Sends an implicit broadcast whose "name" extra is "push", the same text as pushValue.
     */
    public void sendNotificationBroadcast(final Context context) {
        final Intent intent = new Intent("nielsen.metersdk.intent.NOTIFICATION");
        intent.putExtra("name", "push");
        context.sendBroadcast(intent);
    }

    /**
     * The activity is held weakly until it is replaced. Passing null falls back to context-only checks.
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
}
