/*
 * A base visitor that keeps an includeHeaders flag for subclasses; visit only writes a debug entry
 * tagged with the runtime class name.
 */
package com.torvetia.odm.metersdkapplication;

import app.diagnostics.FieldDiagnosticLog;

public class DbVisitor {

    protected final String TAG = this.getClass().getName();

    protected boolean includeHeaders;

    private final String VISIT = "visit";

    public DbVisitor(boolean includeHeaders) {
        this.includeHeaders = includeHeaders;
    }

    public void visit() {
        FieldDiagnosticLog.debug(TAG, VISIT);
    }
}
