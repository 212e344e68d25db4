/*
 * Records a locally detected VPN condition as an EVENTS row, using the external array passed to
 * the constructor. writeToDb calls addReasons, which wraps that array under EXTERNAL. The shared
 * VpnComplianceUtil then adds its compliance fact, and the result is nested under REASONS before
 * the JSON string is logged and stored. It is also the ConfigParser that LocalVpnEventFactory
 * returns.
 */
package app.events2;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import emm.db.DataStore;
import emm.db.DataStoreProvider;
import vpn.service.ConfigParser;

public class LocalVpnEvent extends JsonEvent implements ConfigParser {
    protected final VpnComplianceUtil logger = VpnComplianceUtil.getInstance();

    // value is set in ctor
    private final JSONArray externalArray;

    public LocalVpnEvent(JSONArray externalArray) {
        this.externalArray = externalArray;
    }

    /**
     * A JSONException here is logged and an empty object is returned, so the event is still
     * stored, just without the external list.
     */
    private JSONObject buildReasons() {
        JSONObject json = new JSONObject();
        try {
            json.put(ValueKey.EXTERNAL, this.externalArray);
        } catch (JSONException e) {
            FieldDiagnosticLog.errorWithCause("NMS:EventLocalVpn", "Exception", e);
        }

        return json;
    }

    /**
     * Any failure while building or inserting is logged and the row is dropped; the method does
     * not throw.
     */
    @Override
    public void writeToDb(String tag, Context context) {
        try {
            JSONObject json = new JSONObject();
            addReasons(json);
            String jsonString = json.toString();

            StringBuilder msg = new StringBuilder("toDB - ").append(" xsi_types=vpn");
            msg.append(" id=").append(id);
            msg.append(", type=").append(type);
            msg.append(", time=").append(time);
            msg.append(", comment=").append(jsonString);
            FieldDiagnosticLog.debug(tag, msg.toString());

            ContentValues entry = new ContentValues();
            entry.put(ValueKey.EVENT_TYPE, type);
            entry.put(ValueKey.DEVICE_TIME, timestamp);
            entry.put(ValueKey.COMMENT, jsonString);

            DataStore db = DataStoreProvider.getStore(context);
            db.insertOrReplace(TableName.EVENTS, entry);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
        }
    }

    /**
     * Unlike ConnectivityEvent, this does not touch the logger's event list; the factory records
     * the events before this object is created.
     */
    @Override
    public void addReasons(JSONObject json) throws JSONException {
        JSONObject vpn_json = this.buildReasons();
        this.logger.putComplianceFact(vpn_json, "NMS:EventLocalVpn");
        json.put(ValueKey.REASONS, vpn_json);
    }

}
