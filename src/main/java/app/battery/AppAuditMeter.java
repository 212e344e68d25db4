package app.battery;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.AppIdentityFactory;

/**
 * Audits the installed apps: each becomes an app identity (package name and version) that the
 * media configurations and the VPN match against.
 */
public class AppAuditMeter {
    private static final String TAG = "NMS:AppAuditMeter";
    private final Context context;

    public AppAuditMeter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void runAudit() {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        AppIdentityFactory identities = AppIdentityFactory.getInstance();
        for (PackageInfo info : packages) {
            identities.addIdentity(info.packageName, info.versionName);
        }
        FieldDiagnosticLog.debug(TAG, "runAudit - apps: " + packages.size());
    }
}
