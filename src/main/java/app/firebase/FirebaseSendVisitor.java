/*
 * Adds the current visitor id to an intent as an extra, under the key held by the VisitorIdHolder
 * singleton.
 */
package app.firebase;

import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;
import app.diagnostics.IntentVisitor;
import app.util2.VisitorIdHolder;

public class FirebaseSendVisitor extends IntentVisitor {

    private final VisitorIdHolder settings;
    private final String tag = "NMS:FirebaseFDLSendVisitor";
    private final String action = "visit";

    public FirebaseSendVisitor() {
        this.settings = VisitorIdHolder.getInstance();
    }

    /**
     * The visitor id is read fresh from the holder on each visit, so a changed id appears in the
     * next intent.
     */
    @Override
    public void visit(Intent intent, int key) {
        FieldDiagnosticLog.debug("NMS:FirebaseFDLSendVisitor", this.action);
        String visitorId = VisitorIdHolder.getInstance().getVisitorId();
        intent.putExtra(this.settings.visitorIdKey, visitorId);

    }
}
