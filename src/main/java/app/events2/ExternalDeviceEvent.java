/*
 * Stores an external device event as one EVENTS row with the device type given at construction.
 * When set, JSON snapshots of the inherited source and of the public withInfo field are stored
 * too.
 */
package app.events2;

import android.content.ContentValues;
import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import emm.db.DataStore;
import emm.db.DataStoreProvider;

public class ExternalDeviceEvent extends SourcedEvent {

    /**
     * Assigned by callers after construction; if it is still null at write time, the WITH column
     * is left out.
     */
    public WithInfo withInfo;
    private String deviceType;

    public ExternalDeviceEvent(RfQosData source, int type, String deviceType) {
        super(source, type);
        this.deviceType = deviceType;
    }

    /**
     * A null source or withInfo just omits that column. Any other failure, such as an exception
     * from toJson, is logged and no row is inserted.
     */
    @Override
    public void writeToDb(String tag, Context context) {
        try {
            StringBuilder msg = new StringBuilder("toDB - ").append(" xsi_types=externalDevice");
            msg.append(" id=").append(id);
            msg.append(", type=").append(type);
            msg.append(", time=").append(time);
            msg.append(", deviceType=").append(deviceType);
            FieldDiagnosticLog.debug(tag, msg.toString());

            // get values
            ContentValues entry = new ContentValues();
            entry.put(ValueKey.ACTION, action);
            entry.put(ValueKey.COMMENT, comment);
            entry.put(ValueKey.DEVICE_TIME, timestamp);
            entry.put(ValueKey.DEVICE_TYPE, deviceType);
            entry.put(ValueKey.EVENT_TYPE, type);

            if (source!=null)
                entry.put(ValueKey.QOS, source.toJson().toString());

            if (withInfo!=null)
                entry.put(ValueKey.WITH, withInfo.toJson().toString());

            // add to db
            DataStore db = DataStoreProvider.getStore(context);
            db.insertOrReplace(TableName.EVENTS, entry);

        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
        }
    }

}
