package app.tellebex;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.gallano.TdcpConfigParser;
import app.login.ServerEnvironment;

/**
 * Applies the TDCP config the app ships (res/raw), which holds the server links and the meter's
 * default params.
 */
public class DefaultConfig {
    private static final DefaultConfig INSTANCE = new DefaultConfig();
    private final String TAG = "NMS:DefaultConfig";

    public static DefaultConfig getInstance() {
        return INSTANCE;
    }

    /**
     * True when the config could not be read or applied. reportErrors logs a config without
     * params as an error.
     */
    public boolean setDefaultConfig(Context context, String key, ServerEnvironment environment, boolean reportErrors, String tag) {
        FieldDiagnosticLog.debug(TAG, tag + ": setDefaultConfig - " + environment);
        TdcpConfigParser parser = ServiceLocator.getInstance().getHandler();
        String config = parser.readConfigFile(context, 1);
        if (config == null) {
            FieldDiagnosticLog.error(TAG, "setDefaultConfig: no config");
            return true;
        }
        return parser.updateOdmConfigFromData(context, key, config, reportErrors, JsonEventSink.getInstance());
    }
}
