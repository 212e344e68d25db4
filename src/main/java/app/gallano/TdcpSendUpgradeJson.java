package app.gallano;

import android.content.Context;

import app.tellebex.JsonEventSink;

/**
 * Takes the upgrade reply: a TDCP config whose params (the panelist id among them) are stored.
 */
public class TdcpSendUpgradeJson {
    private static final TdcpSendUpgradeJson INSTANCE = new TdcpSendUpgradeJson();

    public static TdcpSendUpgradeJson getInstance() {
        return INSTANCE;
    }

    /**
     * True when the reply was a config and was applied.
     */
    public boolean handleResponse(Context context, String body) {
        return !TdcpConfigParser.getInstance().updateOdmConfigFromData(context, "0", body, true, JsonEventSink.getInstance());
    }
}
