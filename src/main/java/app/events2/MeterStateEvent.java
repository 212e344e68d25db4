/*
 * Saves meter start and stop events to the METER_STATE table. Callers set the public started flag,
 * and stopReason for stops, before calling saveToDb.
 */
package app.events2;

import android.content.ContentValues;
import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.CrashlyticsUtil;
import emm.db.DataStore;
import emm.db.DataStoreProvider;

/**
 * Start/Stop meter events
 */
public class MeterStateEvent extends Event {

    /**
     * Decides the stored event type: true writes "meter_start" and false writes "meter_stop".
     */
    public boolean started = false;
    /**
     * Defaults to UNKNOWN, so a stop saved without a reason still stores "unknown".
     */
    public StopReason stopReason = StopReason.UNKNOWN;

    public MeterStateEvent(int eventType) {
        super(eventType);
    }

    /**
     * Writes itself to a database.
     * @param tag requesting context
     * @param context android context
     */
    public void saveToDb(String tag, Context context) {
        FieldDiagnosticLog.debug(tag, "EventMeterState" + ".toDB(), " + "EMM_EVENT_TYPE" + "="
                + ValueKey.EVENT_TYPE + ", " + "isStart" + "=" + this.started + ", " + "time" + "=" + this.time);
        try {
            ContentValues vals = new ContentValues();
            vals.put(ValueKey.EVENT_TYPE, this.started ? "meter_start" : "meter_stop");
            vals.put(ValueKey.DEVICE_TIME, this.timestamp);
            // Start rows carry no stop reason column.
            if (!started)
                vals.put(ValueKey.STOP_REASON, this.stopReason.toString());
            DataStore db = DataStoreProvider.getStore(context);
            db.insertOrReplace(TableName.METER_STATE, vals);

        } catch (Exception e) {
            // Errors go to the crash reporter rather than to the field log the other events use.
            CrashlyticsUtil.getInstance().logError(tag, "Exception", e);
        }
    }

    /**
     * toString returns the lowercase label, and that label is the value written to STOP_REASON;
     * for example, METER_OFF is stored as "meter_off".
     */
    public enum StopReason {
        UNKNOWN("unknown"),
        METER_OFF("meter_off"),
        UNREG("unreg"),
        EULA("eula");

        private final String label;

        StopReason(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
