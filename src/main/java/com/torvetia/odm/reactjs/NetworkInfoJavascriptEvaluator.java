/*
 * Records the most recent network type reported to the shared instance and raises the public dirty
 * flag so that a reader can tell a new value has arrived. Both setters log the type's name and
 * then store it. No code here clears the flag or reads the stored type.
 */
package com.torvetia.odm.reactjs;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.ParamsHelper;
import app.gallano.CertName;
import app.network.NetworkDetector;
import app.util2.AppConfig;

import android.content.Context;

public class NetworkInfoJavascriptEvaluator  extends ReactJsBase {

    private static final NetworkInfoJavascriptEvaluator instance = new NetworkInfoJavascriptEvaluator();

    private final String logTag = "NMS:SetNetworkInfoJavascriptEvaluator";

    private final AppConfig networkHelper;
    private final ParamsHelper deviceInfo;
    private final CertName stateTracker;

    private final String wifiType = "wifi_info";
    private final String cellType = "cell_info";
    private final String otherType = "other";

    /**
     * Null until the first setter call; each later call replaces it with the latest type.
     */
    private NetworkDetector.NetworkType networkInfo = null;
    public boolean dirty;

    public NetworkInfoJavascriptEvaluator() {
        super();
        networkHelper = AppConfig.getInstance();
        deviceInfo = ParamsHelper.getInstance();
        stateTracker = CertName.getInstance();
    }

    public static NetworkInfoJavascriptEvaluator getInstance() {
        return instance;
    }

    /**
     * A null networkType throws NullPointerException from name() before anything is stored or
     * flagged.
     */
    public void setNetworkInfo(Context context, NetworkDetector.NetworkType networkType) {
        FieldDiagnosticLog.debug(logTag, networkType.name());
        networkInfo = networkType;
        dirty = true;
    }

    public void updateNetworkInfo(NetworkDetector.NetworkType networkType) {
        FieldDiagnosticLog.debug(logTag, networkType.name());
        networkInfo = networkType;
        dirty = true;
    }

}
