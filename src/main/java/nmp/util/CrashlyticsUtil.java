package nmp.util;

import android.content.Context;
import android.util.Log;
import app.util2.Separators;

public class CrashlyticsUtil {
    private final String tag = "VPN:CrashlyticsUtil";
    private final Separators formatter = Separators.getInstance();
    private final StartupState startup = StartupState.getInstance();
    public CrashlyticsUtil(){}

    private static final CrashlyticsUtil instance = new CrashlyticsUtil();

    public static CrashlyticsUtil getInstance(){
        return instance;
    }

    /**
     * Logs at error level, then builds a RuntimeException from tag and message and catches it at
     * once, so this method never throws to its caller.
     */
    public void logError(final String tag, final String logMessage, final Throwable throwable){
        try {
            Log.e(tag, logMessage, throwable);
            String finalMsg = tag + ": " + logMessage;
            // The wrapped exception is raised and swallowed right here
            throw new RuntimeException(
                    finalMsg,throwable
            );
        } catch (Exception e) {
            return;
        }

    }

    public void log(final String message){
    }

    public void logOnCreate(final Context mainContext) {
        Log.w(this.tag, "onCreate");
    }
}
