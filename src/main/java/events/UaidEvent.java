package events;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.DbEvent;
import app.events2.TableName;
import app.events2.UrlTruncator;
import app.events2.ValueKey;
import emm.db.DataStore;
import emm.db.DataStoreProvider;

/**
 * An advertising id (UAID) another app announced: one events row with its address as the action and
 * the packages and the address's note and label as JSON in the comment.
 */
public class UaidEvent extends DbEvent {
    public String sourcePackage;
    public String ownPackage;
    public UrlTruncator urlInfo;

    public UaidEvent(int type, long timestamp) {
        super(type);
        this.timestamp = timestamp;
        this.time = timestamp;
    }

    @Override
    public void writeToDb(String tag, Context context) {
        try {
            JSONObject info = new JSONObject();
            info.put("source_package", sourcePackage);
            info.put("own_package", ownPackage);
            if (urlInfo != null) {
                action = urlInfo.url;
                info.put("note", urlInfo.note);
                info.put("label", urlInfo.label);
            }
            comment = info.toString();
            FieldDiagnosticLog.debug(tag, "toDB - xsi_types=uaid, " + time + ", " + type + ", " + action + ", " + comment);

            ContentValues entry = new ContentValues();
            entry.put(ValueKey.EVENT_TYPE, type);
            entry.put(ValueKey.DEVICE_TIME, time);
            entry.put(ValueKey.ACTION, action);
            entry.put(ValueKey.COMMENT, comment);
            DataStore db = DataStoreProvider.getStore(context);
            db.insertOrReplace(TableName.EVENTS, entry);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
        }
    }
}
