package app.events2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

import app.diagnostics.FieldDiagnosticLog;
import network.monitor.NetworkState;

/**
 * What the VPN events report beside their own reasons: the reasons now in force (for example "A
 * VPN is connected" or why the service lost its interface), and the last network state. Its state
 * tells whether the VPN was last taken by another app, and records the VPN events.
 */
public class VpnComplianceUtil {
    private static final VpnComplianceUtil INSTANCE = new VpnComplianceUtil();
    private final Set<String> events = new LinkedHashSet<>();
    private final State state = new State();
    /** The network state the last network event reported. */
    public volatile NetworkState networkState = NetworkState.UNKNOWN;

    public static VpnComplianceUtil getInstance() {
        return INSTANCE;
    }

    public State getState() {
        return state;
    }

    public synchronized void addEvent(String reason) {
        events.add(reason);
    }

    public synchronized void removeEvent(String reason) {
        events.remove(reason);
    }

    /** Adds the reasons in force and the last network state to json. */
    public synchronized void putComplianceFact(JSONObject json, String tag) {
        try {
            json.put("events", new JSONArray(events));
            json.put(ValueKey.NETWORK_INFO, networkState.describeTo(new StringBuilder()));
        } catch (JSONException e) {
            FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
        }
    }

    public class State {
        /** True while the VPN was last taken away by another app. */
        public volatile boolean external;

        public void processEvent(String tag, Context context, DbEvent event) {
            event.writeToDb(tag, context);
        }

        /** Records a change of the VPN's state and who brought it about. */
        public void logEvent(String tag, Context context, VpnStateEvent event) {
            external = event.isExternal();
            event.writeToDb(tag, context);
        }
    }
}
