package app.gallano;

import android.content.Context;

import app.tellebex.JsonEventSink;

/**
 * Applies TDCP data that comes without a command (a TDCP_COMMAND broadcast with data only) as a
 * config.
 */
public class TdcpSmsJson {

    public void processData(Context context, String data) {
        TdcpConfigParser.getInstance().updateOdmConfigFromData(context, "0", data, true, JsonEventSink.getInstance());
    }
}
