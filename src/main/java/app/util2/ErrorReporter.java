package app.util2;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Singleton with the "Exception" label that error logs use, and a forwarder to the field log.
 */
public class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public final String exception = "Exception";
    public final String EXCEPTION = exception;
    public final String TAG_EXCEPTION = exception;
    public final String methodException = exception;
    public final String Exception = exception;
    /** Prefix of the label in Log.e(tag, ERROR_TAG + label, e). */
    public final String ERROR_TAG = exception + ": ";

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void errorWithCause(String tag, String message, Throwable t) {
        FieldDiagnosticLog.errorWithCause(tag, message, t);
    }
}
