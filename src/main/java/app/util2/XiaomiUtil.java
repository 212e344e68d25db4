package app.util2;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Singleton for the MIUI auto-start control, which can keep the meter from starting by itself.
 */
public class XiaomiUtil {
    private static final XiaomiUtil INSTANCE = new XiaomiUtil();
    private final String TAG = "NMS:XiaomiUtil";
    /** MIUI's app-op for auto start. */
    private final int OP_AUTO_START = 10008;

    public final Intent autoStartIntent = new Intent().setComponent(new ComponentName(
            "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));

    public static XiaomiUtil getInstance() {
        return INSTANCE;
    }

    public boolean isXiaomiDevice() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True unless MIUI's auto-start op allows the app; an op that can't be read counts as
     * restricted.
     */
    public boolean isAutoStartRestricted(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(ops, OP_AUTO_START, Process.myUid(), context.getPackageName());
            return !Integer.valueOf(AppOpsManager.MODE_ALLOWED).equals(mode);
        } catch (Exception e) {
            FieldDiagnosticLog.warnWithCause(TAG, "isAutoStartRestricted", e);
            return true;
        }
    }

    public void openAutoStartSettings(Activity activity) {
        AndroidConstants.getInstance().startActivity(activity, new Intent(autoStartIntent));
    }
}
