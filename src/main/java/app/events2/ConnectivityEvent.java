/*
 * Records a VPN state change as an EVENTS row whose comment is a JSON reasons object. writeToDb
 * calls addReasons, which calls buildExternal. buildExternal turns the state string into an
 * "external" array and adds or removes "A VPN is connected" in the shared VpnComplianceUtil
 * singleton. That singleton then adds its compliance fact to the same object, which is nested
 * under REASONS, serialized and inserted. Failures are logged inside writeToDb and are not
 * rethrown.
 */
package app.events2;

import android.content.ContentValues;
import android.content.Context;

import nlsn.emm.vpn.engine.EngineService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;
import app.meter.VpnController;
import emm.db.DataStore;
import emm.db.DataStoreProvider;

/**
 * Contains info about vpn state
 */
public class ConnectivityEvent extends JsonEvent {
    /**
     * Shared singleton whose event list outlives this event, so each connect or disconnect changes
     * what the singleton holds afterwards.
     */
    protected final VpnComplianceUtil logger = VpnComplianceUtil.getInstance();
    private final String state;
    private final JSONObject reasonData;

    public ConnectivityEvent(JSONObject status_reason, String state) {
        this.reasonData = status_reason;
        this.state = state;
    }

    /**
     * Produces {"external": [...]}. On a JSONException the partly built object is returned without
     * the array. Example: state "disconnected" with reasonData {"reason":"x"} gives
     * {"external":["x"]}.
     */
    private JSONObject buildExternal() {
        JSONObject ext = new JSONObject();
        try {
            JSONArray ext_array = new JSONArray();
            // This test must come before the "connected" test, because "disconnected" contains
            // "connected" and would otherwise take the connect branch.
            if (this.state.indexOf("disconnected") >= 0) {
                if (this.reasonData.has("reason")) {
                    ext_array.put(this.reasonData.getString("reason"));
                }
                this.logger.removeEvent("A VPN is connected");
            } else if (this.state.indexOf("connected") >= 0) {
                this.logger.addEvent("A VPN is connected");
                VpnController.VpnStatus status = MeterSdk.getVpnConfig();
                // The tunnel counts as ours if either the meter's VPN config reports connected or
                // the engine tunnel is active. The foreign-VPN note is added only when both are
                // false.
                boolean connectionIsNullable = EngineService.INSTANCE.getTunnelStatus().getActive();
                if (!(status.isConnected() || connectionIsNullable)) {
                    ext_array.put("A VPN is connected, but it is not ours.");
                }
            } else {
                // A state containing neither word still ends with an empty external array.
                FieldDiagnosticLog.error("NMS:EventConnectivity", "Exception" + this.reasonData.toString());
            }
            ext.put("external", ext_array);
        } catch (JSONException e) {
            FieldDiagnosticLog.errorWithCause("NMS:EventConnectivity", "Exception", e);
        }

        return ext;
    }

    /**
     * Builds the JSON first so the same string is both logged and stored. Any failure, including
     * from the store, is logged and no row is inserted.
     */
    @Override
    public void writeToDb(String tag, Context context) {
        try {
            // get json
            JSONObject json = new JSONObject();
            addReasons(json);
            String jsonString = json.toString();

            StringBuilder msg = new StringBuilder("toDB - ").append(" xsi_types=vpn");
            msg.append(" id=").append(this.id);
            msg.append(", type=").append(this.type);
            msg.append(", time=").append(this.time);
            msg.append(", comment=").append(this.reasonData.toString());
            msg.append(", comment=").append(jsonString);
            FieldDiagnosticLog.debug(tag, msg.toString());

            ContentValues entry = new ContentValues();
            entry.put(ValueKey.EVENT_TYPE, this.type);
            entry.put(ValueKey.DEVICE_TIME, this.timestamp);
            entry.put(ValueKey.COMMENT, jsonString);

            // add to db
            DataStore db = DataStoreProvider.getStore(context);
            db.insertOrReplace(TableName.EVENTS, entry);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
        }
    }

    /**
     * The compliance fact is added after buildExternal has updated the logger's event list, so it
     * already reflects this event's state.
     */
    @Override
    public void addReasons(JSONObject json) throws JSONException {
        JSONObject vpn_json = this.buildExternal();
        this.logger.putComplianceFact(vpn_json, "NMS:EventConnectivity");
        json.put(ValueKey.REASONS, vpn_json);
    }

    public String getState() {
        return this.state;
    }

}
