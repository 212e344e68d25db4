/*
 * Records a network state change as an EVENTS row. writeToDb first has addNetworkInfo ask
 * DnsConfigBuilder for a VPN config JSON built from the network state, passing a StringBuilder
 * that the builder may write to. It then calls addReasons, which sets that state on the shared
 * compliance singleton before asking it for its compliance fact. The JSON string is logged after
 * the builder's text and stored as the comment.
 */
package app.events2;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import emm.db.DataStore;
import emm.db.DataStoreProvider;
import network.monitor.NetworkState;

public class NetworkEvent extends JsonEvent {
    protected final VpnComplianceUtil logger = VpnComplianceUtil.getInstance();
    /**
     * Given at construction and used twice: for the network info, and as the compliance
     * singleton's current network state.
     */
    protected final NetworkState networkSource;

    public NetworkEvent(NetworkState source) {
        this.networkSource = source;
    }

    @Override
    public void writeToDb(String tag, Context context) {
        StringBuilder tagBuilder = new StringBuilder();

        try {
            JSONObject json = new JSONObject();
            // Runs before addReasons and receives tagBuilder, so any text the config builder
            // appends appears ahead of "toDB" in the debug message.
            this.addNetworkInfo(context, json, tagBuilder);
            addReasons(json);
            String jsonString = json.toString();

            StringBuilder msg = tagBuilder.append("toDB - ").append(" xsi_types=").append(
                    "vpn");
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

    @Override
    public void addReasons(JSONObject json) throws JSONException {
        // Set before putComplianceFact so the fact reflects this event's network. The value
        // remains set on the shared singleton after this call.
        this.logger.networkState = this.networkSource;

        // Unlike the VPN events, the reasons object starts empty, with no external array.
        JSONObject vpn_json = new JSONObject();
        this.logger.putComplianceFact(vpn_json, "NMS:EventNetwork");
        json.put(ValueKey.REASONS, vpn_json);
    }

    @Override
    public void addNetworkInfo(Context context, JSONObject json, StringBuilder msg) throws JSONException {
        DnsConfigBuilder dns = DnsConfigBuilder.getInstance();
        JSONObject config = dns.buildVpnConfigJson(context, this.networkSource, msg);

        json.put(ValueKey.NETWORK_INFO, config);
    }

}
