/*
 * Watches connectivity for a host activity and switches between the host's screens and a
 * no-network screen. The constructor starts a NetworkDetector whose two listeners share the
 * isResumed flag and the "no_network_available" preference. A lasting loss while resumed sets the
 * preference and opens NoNetworkActivity. A later connect while not resumed, with the preference
 * set, opens WebAppWebViewActivity. The host has to call onResume and onPause to keep isResumed
 * current, and onDestroy to stop the detector.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;
import app.network.NetworkDetector;
import app.util2.NetworkUtil;
import app.util2.PrefsHelper;

import com.torvetia.odm.reactjs.NetworkInfoJavascriptEvaluator;

public class ITAMMeterSdk {

    /**
     * ITAMMeterSdk Constants
     */
    private final String TAG = "NMS:ITAMMeterSdk";
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final String NETWORK_CONNECTION_LOST = "Network connection lost!";
    private final String NO_NETWORK_CONNECTION = "Not network connection!";
    private final String WAIT_FOR_NETWORK = "wait for network reconnect ";

    private final Activity activity;
    private final NetworkDetector mNetworkDetector;
    /**
     * False until onResume is called; it gates both listeners, so the no-network screen opens only
     * while the host is resumed, and the web view is relaunched only while it is not.
     */
    private boolean isResumed = false;

    public ITAMMeterSdk(final Activity activity) {
        this.activity = activity;
        this.mNetworkDetector = new NetworkDetector();
        this.mNetworkDetector.setDisconnectListener(new NetworkDetector.DisconnectListener() {
            @Override
            public void onDisonnect(final NetworkDetector.NetworkType networkType) {
                if (isResumed) {
                    try {
                        // Give the connection up to 20 short chances to come back
                        boolean networkFlag = false;
                        // In the worst case, each of the 20 failed checks is followed by a sleep:
                        // 20 × 100 ms is about 2 seconds spent on the thread that delivered the
                        // callback before giving up.
                        for (int i = 0; i < 20; i++) {
                            networkFlag = networkUtil.isNetworkConnectingOrConnected(activity);
                            if (networkFlag) {
                                break;
                            } else {
                                FieldDiagnosticLog.debug(TAG, WAIT_FOR_NETWORK + i);
                                Thread.sleep(100);
                            }
                        }
                        if (!networkFlag) {
                            FieldDiagnosticLog.debug(TAG, NETWORK_CONNECTION_LOST);
                            launchNoNetworkActivity();
                        }
                    } catch (Exception e) {
                        FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
                    }
                }
                // This runs whether or not the host is resumed, so the JavaScript side is told of
                // every disconnect.
                NetworkInfoJavascriptEvaluator.getInstance().updateNetworkInfo(networkType);
            }
        });

        this.mNetworkDetector.setConnectListener(new NetworkDetector.ConnectListener() {
            @Override
            public void onConnect(final Context context, final NetworkDetector.NetworkType networkType) {
                // Launched only while the no-network screen covers the host, so a host that is
                // showing is not restarted.
                if (!isResumed && PrefsHelper.getBoolean(activity, "no_network_available", false)) {
                    launchWebAppWebViewActivity();
                }
                NetworkInfoJavascriptEvaluator.getInstance().setNetworkInfo(context, networkType);
            }
        });
        this.mNetworkDetector.start(activity);
    }

    private void launchNoNetworkActivity() {
        // The flag is set before the screen starts, so the connect listener can later tell that
        // the no-network screen has replaced the host.
        PrefsHelper.setBooleanValue(activity, "no_network_available", true);
        Intent intent = new Intent(activity, NoNetworkActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    private void launchWebAppWebViewActivity() {
        Intent intent = new Intent(activity, WebAppWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public void onDestroy() {
        this.mNetworkDetector.stop(activity);
    }

    public void onPause() {
        this.isResumed = false;
    }

    public void onResume() {
        this.isResumed = true;
    }

    /**
     * Unlike the disconnect path, this checks once with no retries and ignores isResumed, so an
     * offline host is sent to the no-network screen at once.
     */
    public void onResume2() {
        boolean isConnected = this.networkUtil.isNetworkConnectingOrConnected(activity);
        if (!isConnected) {
            FieldDiagnosticLog.debug(TAG, NO_NETWORK_CONNECTION);
            launchNoNetworkActivity();
        }
    }
}
