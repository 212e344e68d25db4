package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.VpnComplianceUtil;
import app.events2.VpnStateEvent;
import app.meter.MeterSdk;
import app.meter.VpnController;
import vpn.service.InitCallback;
import vpn.service.VpnInterface;

/**
 * The main screen shown once the panelist is signed in and has accepted the EULA.
 */
public class NielsenMobileMeterActivity extends Activity {
    private static final String TAG = "NMS:MeterActivity";
    private static VpnController.VpnStatus.VpnStatusListener vpnEventsListener;
    private static boolean vpnConnected;

    /**
     * Once the VPN exists, each change of its connected state is recorded as a VPN state event; set
     * up once per process.
     */
    public static synchronized void setupVpnEvents(Context context, String tag) {
        FieldDiagnosticLog.debug(TAG, "setupVpnEvents - from: " + tag);
        if (vpnEventsListener != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        vpnEventsListener = new VpnController.VpnStatus.VpnStatusListener() {
            @Override
            public void onVpnStatusChanged(VpnController.VpnStatus status) {
                boolean nowConnected = status.isConnected();
                if (vpnConnected != nowConnected) {
                    vpnConnected = nowConnected;
                    VpnComplianceUtil.getInstance().getState().logEvent(TAG, appContext,
                            new VpnStateEvent(nowConnected, VpnInterface.VpnStatus.INTERNAL, status.getName()));
                }
            }
        };
        MeterSdk.addVpnListener(new InitCallback() {
            @Override
            public void onInit() {
                VpnController.VpnStatus status = MeterSdk.getVpnConfig();
                vpnConnected = status.isConnected();
                status.registerObserver(vpnEventsListener);
            }
        });
    }
}
