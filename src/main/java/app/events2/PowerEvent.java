/*
 * Writes a power event, with its action and comment, as one EVENTS row.
 */
package app.events2;

import android.content.ContentValues;
import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import emm.db.DataStore;
import emm.db.DataStoreProvider;

public class PowerEvent extends DbEvent {
    /**
     * Inside writeToDb the parameter of the same name shadows this field. The debug log uses the
     * caller's tag, while the error log uses this fixed one.
     */
    private final String tag = "NMS:EventPower";

    public PowerEvent(int eventType) {
        super(eventType);
    }

    @Override
    public void writeToDb(String tag, Context context) {
        try {
            // The log line lists id, time, type, action and comment by position, without names.
            StringBuilder msg = new StringBuilder(" xsi_types=power,").append(id).append(", ");
            msg.append(time).append(", ").append(type).append(", ").append(action).append(", ")
                    .append(comment);
            FieldDiagnosticLog.debug(tag, "toDB - " + msg.toString());

            ContentValues entry = new ContentValues();
            entry.put(ValueKey.EVENT_TYPE, type);
            entry.put(ValueKey.DEVICE_TIME, this.timestamp);
            entry.put(ValueKey.ACTION, action);
            entry.put(ValueKey.COMMENT, comment);

            DataStore db = DataStoreProvider.getStore(context);
            db.insertOrReplace(TableName.EVENTS, entry);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(this.tag, "Exception", e);
        }
    }
}
