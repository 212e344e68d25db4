/*
 * Writes a screen lock event to the EVENTS table, storing whether the device was secure along with
 * the inherited action and comment.
 */
package app.events2;

import android.content.ContentValues;
import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import emm.db.DataStore;
import emm.db.DataStoreProvider;

public class LockEvent extends DbEvent {
    /**
     * Boxed so it can be null; ContentValues accepts a null Boolean and stores a null value in
     * that column.
     */
    private Boolean secure;

    public LockEvent(int eventType, Boolean secure) {
        super(eventType);
        this.secure = secure;
    }

    /**
     * The debug line lists the fields by position without names, in this order: id, time, type,
     * secure, action, comment.
     */
    @Override
    public void writeToDb(String tag, Context context) {
        StringBuilder buffer = new StringBuilder(" xsi_types=lock,");
        buffer.append(id);
        buffer.append(", ").append(time);
        buffer.append(", ").append(type);
        buffer.append(", ").append(secure);
        buffer.append(", ").append(action);
        buffer.append(", ").append(comment);
        FieldDiagnosticLog.debug(tag, "toDB - " +  buffer.toString());

        try {
            ContentValues entry = new ContentValues();
            entry.put(ValueKey.EVENT_TYPE, type);
            entry.put(ValueKey.DEVICE_TIME, time);
            entry.put(ValueKey.IS_SECURE, secure);
            entry.put(ValueKey.ACTION, action);
            entry.put(ValueKey.COMMENT, comment);

            DataStore db = DataStoreProvider.getStore(context);
            db.insertOrReplace(TableName.EVENTS, entry);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
        }
    }
}
