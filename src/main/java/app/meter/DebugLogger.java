/*
 * Holds debug-only helpers for the meter: a test send to the collector, and an optional toast that
 * echoes a table name and its row values. All state is static. The debugEnabled flag and the
 * activity reference together decide whether showDebugToast shows anything. targetPackage is
 * chosen once, when the class loads, from the build's debug mode.
 */
package app.meter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.BuildFlags;
import meter.MeterCollectorFactory;

import org.json.JSONException;

public abstract class DebugLogger {

    /**
     * Off by default; while false, showDebugToast returns without doing anything.
     */
    public static boolean debugEnabled = false;
    private static final Object lock = new Object();
    /**
     * Stays null unless something assigns it; while null, no toast is shown.
     */
    private static Activity activity;
    /**
     * Evaluated once during class initialization, so a later change to BuildFlags debug mode does
     * not change the target.
     */
    private static String targetPackage = BuildFlags.getInstance().isDebugMode()
            ? "com.torvetia.odm"
            : "com.torvetia.emmsdkapp";

    /**
     * Ignores all three arguments and returns true on every call.
     */
    public static boolean shouldShow(Context context, String tableName, ContentValues fields) {
        return true;
    }

    public static void sendTestEvent(Context context) {

        try {
            // A JSONException is logged and swallowed here; other exceptions reach the caller.
            MeterCollectorFactory.getCollector(context).send(1, targetPackage);
        } catch (JSONException e) {
            FieldDiagnosticLog.exception("NMS:MeterSdkTest", "Exception", e);
        }
    }

    public static void showDebugToast(final String tableName, final ContentValues fields) {
        if (debugEnabled &&
                activity != null &&
                fields != null) {
            // The row text is built on the calling thread before the work is posted.
            final String content = fields.toString();
            if (content != null && !activity.isFinishing()) {
                // Toast must run on the UI thread, so the work is posted to the activity from
                // whatever thread called this method.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int duration = Toast.LENGTH_LONG;
                            CharSequence text = "DB.TABLE = " + tableName + "\n" +
                                    "event = " + content;

                            Toast toast = Toast.makeText(activity, text, duration);
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                            FieldDiagnosticLog.debug("NMS:MeterSdkTest", tableName + content);
                        } catch (Exception e) {
                            FieldDiagnosticLog.exception("NMS:MeterSdkTest", "Exception", e);
                        }
                    }
                });
            }
        }
    }

}
