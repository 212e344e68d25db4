package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Singleton of the lifecycle log labels, plus activity and service starts that log a failure
 * instead of throwing it.
 */
public class AndroidConstants {
    private static final AndroidConstants INSTANCE = new AndroidConstants();
    private final String TAG = "NMS:AndroidConstants";

    public final boolean NMS_LOG_FRAGMENT_DEBUG = false;

    public final String onCreate = "onCreate";
    public final String onStart = "onStart";
    public final String onResume = "onResume";
    public final String onPause = "onPause";
    public final String onStop = "onStop";
    public final String onDestroy = "onDestroy";
    public final String onNewIntent = "onNewIntent";
    public final String onBackPressed = "onBackPressed";
    public final String ON_CREATE = onCreate;
    public final String ON_START = onStart;
    public final String ON_RESUME = onResume;
    public final String ON_PAUSE = onPause;
    public final String ON_STOP = onStop;
    public final String ON_DESTROY = onDestroy;
    public final String ON_BACK_PRESSED = onBackPressed;
    public final String ON_CLICK = "onClick";
    public final String ON_CREATE_STRING = onCreate;
    public final String ON_START_STRING = onStart;
    public final String ON_RESUME_STRING = onResume;
    public final String ON_PAUSE_STRING = onPause;
    public final String ON_STOP_STRING = onStop;
    public final String ON_DESTROY_STRING = onDestroy;
    public final String ON_BACK_PRESSED_STRING = onBackPressed;
    public final String ON_KEY_DOWN_STRING = "onKeyDown";
    public final String INPUT_URL_WAS_NULL = "input url was null";

    public static AndroidConstants getInstance() {
        return INSTANCE;
    }

    /**
     * A context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK, which Android requires there.
     */
    public void startActivity(Context context, Intent intent) {
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "startActivity", e);
        }
    }

    public void startActivitySafely(Context context, Intent intent) {
        startActivity(context, intent);
    }

    public void startService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "startService", e);
        }
    }

    public void startForegroundService(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "startForegroundService", e);
        }
    }
}
