package app.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.List;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.NotificationCallback;
import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.PermissionChecker;

/**
 * Checks the required runtime permissions now and then every "permission_check_interval" ms
 * (default one hour) on the main looper, and tells the listener when one is granted or revoked,
 * and when all are granted. The first check reports missing permissions as revoked.
 */
public class PermissionMonitor {
    private final String TAG = "NMS:PermissionMonitor";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificationCallback listener = null;
    private int grantedCount = -1;

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            check();
            long interval = ParamStore.getInstance().getLongOrDefault(context,
                    AppConfig.getInstance().permissionCheckIntervalKey, 3600000L);
            handler.postDelayed(this, interval);
        }
    };

    public PermissionMonitor(Context context) {
        this.context = context;
        handler.post(checkRunnable);
    }

    public void setListener(NotificationCallback listener) {
        this.listener = listener;
    }

    public void stop() {
        handler.removeCallbacks(checkRunnable);
        listener = null;
    }

    private void check() {
        List required = PermissionChecker.getInstance().getRequiredPermissions();
        int granted = 0;
        for (Object permission : required) {
            if (ContextCompat.checkSelfPermission(context, (String) permission) == 0) {
                granted++;
            }
        }
        int previous = grantedCount;
        grantedCount = granted;
        if (granted == previous || listener == null) {
            return;
        }
        FieldDiagnosticLog.debug(TAG, "granted permissions: " + previous + " -> " + granted);
        if (granted == required.size()) {
            listener.onAllPermissionsAllowed();
        } else if (granted > previous && previous >= 0) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionRevoked();
        }
    }
}
