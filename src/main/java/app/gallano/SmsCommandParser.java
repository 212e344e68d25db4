package app.gallano;

import android.content.Context;

import app.tellebex.JsonEventSink;

/**
 * Applies a config that reaches the app as a command body (the web app's app config): a TDCP
 * config whose params are stored.
 */
public class SmsCommandParser {
    private static final SmsCommandParser INSTANCE = new SmsCommandParser();

    public static SmsCommandParser getInstance() {
        return INSTANCE;
    }

    /**
     * True when the body was a config with params and they were applied. A config from the web app
     * comes without an init reply, so the record carries nothing that is read here.
     */
    public boolean parse(Context context, ReportRecord record, String body) {
        return !TdcpConfigParser.getInstance().updateOdmConfigFromData(context, "0", body, true, JsonEventSink.getInstance());
    }
}
