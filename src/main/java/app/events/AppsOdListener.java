package app.events;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.diagnostics.FieldDiagnosticLog;
import emm.db.DataStoreProvider;

/**
 * Package facts for the data store: the package columns of media rows, and one audit row per
 * install, replace or uninstall of an app.
 */
public class AppsOdListener {
    private static final AppsOdListener INSTANCE = new AppsOdListener();
    private final String TAG = "NMS:AppsOdListener";

    public static AppsOdListener getInstance() {
        return INSTANCE;
    }

    /** Puts package_name, app_name and version of the installed package; only the name when it is not installed. */
    public void fillPackageValues(Context context, String packageName, ContentValues values) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            String appName = info.applicationInfo == null ? packageName : String.valueOf(pm.getApplicationLabel(info.applicationInfo));
            fillPackageInfo(context, packageName, appName, info, values);
        } catch (PackageManager.NameNotFoundException e) {
            fillPackageInfo(context, packageName, packageName, null, values);
        }
    }

    /** Puts package_name and app_name, and the version when info is the package's PackageInfo. */
    public void fillPackageInfo(Context context, String packageName, String appName, Object info, ContentValues values) {
        values.put("package_name", packageName);
        values.put("app_name", appName);
        if (info instanceof PackageInfo) {
            values.put("version", ((PackageInfo) info).versionName);
        }
    }

    public void handleInstall(Context context, Intent intent) {
        recordAudit(context, intent, "install");
    }

    public void handleReplace(Context context, Intent intent) {
        recordAudit(context, intent, "replace");
    }

    public void handleUninstall(Context context, Intent intent) {
        recordAudit(context, intent, "uninstall");
    }

    /** One audit row for the package the intent names; facts of a package no longer installed stay empty. */
    private void recordAudit(Context context, Intent intent, String type) {
        Uri data = intent.getData();
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        if (packageName == null) {
            return;
        }
        ContentValues row = new ContentValues();
        row.put("package_name", packageName);
        row.put("app_name", "");
        row.put("executable", "");
        row.put("path", "");
        row.put("version", "");
        row.put("install_time", "");
        row.put("update_time", "");
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if (info.applicationInfo != null) {
                row.put("app_name", String.valueOf(pm.getApplicationLabel(info.applicationInfo)));
                row.put("executable", info.applicationInfo.sourceDir);
                row.put("path", info.applicationInfo.dataDir);
            }
            row.put("version", info.versionName);
            row.put("install_time", String.valueOf(info.firstInstallTime));
            row.put("update_time", String.valueOf(info.lastUpdateTime));
        } catch (PackageManager.NameNotFoundException e) {
            FieldDiagnosticLog.debug(TAG, type + " - not installed: " + packageName);
        }
        row.put("type", type);
        row.put("event_time", String.valueOf(System.currentTimeMillis()));
        DataStoreProvider.getStore(context).insert("audit", row);
    }
}
