package app.meter;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Logs gateway and region events to analytics and to the diagnostic log. Null values are left
 * out of the event's parameters.
 */
public class FirebaseEventsUtil {
    private static final FirebaseEventsUtil INSTANCE = new FirebaseEventsUtil();

    public static FirebaseEventsUtil getInstance() {
        return INSTANCE;
    }

    public void logGatewayEvent(Context context, String tag, String event, String householdId, String gatewayId, String item, String status) {
        Bundle params = new Bundle();
        putIfSet(params, "HouseholdID", householdId);
        putIfSet(params, "GatewayID", gatewayId);
        putIfSet(params, "Item", item);
        putIfSet(params, "Status", status);
        logEvent(context, tag, event, params);
    }

    public void logRegionEvent(Context context, String tag, String event, String market) {
        Bundle params = new Bundle();
        putIfSet(params, "Market", market);
        logEvent(context, tag, event, params);
    }

    private void putIfSet(Bundle params, String key, String value) {
        if (value != null) {
            params.putString(key, value);
        }
    }

    private void logEvent(Context context, String tag, String event, Bundle params) {
        FieldDiagnosticLog.debug(tag, event + " " + params);
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }
}
