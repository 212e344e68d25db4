package app.gallano;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a panelist-validation reply and hands it to its visitor.
 */
public class CertName {
    private static final CertName INSTANCE = new CertName();
    private final String TAG = "NMS:CertName";

    public static CertName getInstance() {
        return INSTANCE;
    }

    /**
     * True when the reply is a JSON object, which the visitor then sees. reportErrors logs a
     * rejected reply as an error rather than for debugging.
     */
    public boolean verify(Context context, CommandResponseVisitor visitor, String response, boolean reportErrors) {
        try {
            visitor.visit(context, new JSONObject(response));
            return true;
        } catch (JSONException e) {
            if (reportErrors) {
                FieldDiagnosticLog.errorWithCause(TAG, "verify", e);
            } else {
                FieldDiagnosticLog.debug(TAG, "verify: " + e);
            }
            return false;
        }
    }
}
