/*
 * Shows the no_network layout and leaves it only through explicit actions. The close button
 * finishes at once. The privacy link opens a dialog that finishes the activity on close if a
 * network is now connecting or connected. A third button opens FindMeterListWebActivity, but only
 * when the gateway_is_enabled param is true. The heading is replaced with a string built from the
 * installed meter version if one is found. Like the other meter screens, it registers
 * MeterSdkActivityReceiver while resumed and reports itself to the app object as going to the
 * background.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.metersdkapplication.ui.FindMeterListWebActivity;
import com.torvetia.odm.utilities.DialogUtil;

import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.NetworkUtil;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;

import app.meter.MeterSdk;

import app.diagnostics.FieldDiagnosticLog;

import eula.EulaUtil;

public class NoNetworkActivity extends Activity {
    private final String TAG = "NMS:NoNetworkActivity";
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, this.TAG);
    private final IntentFilter intentFilter = this.meterSdkActivityReceiver.getIntentFilter();

    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final AppConfig names = AppConfig.getInstance();
    private final ParamStore params = ParamStore.getInstance();

    /**
     * super is not called, so the back key only logs and the screen stays open.
     */
    public void onBackPressed() {
        FieldDiagnosticLog.debug(this.TAG, "onBackPressed");
    }

    protected void onCreate(Bundle savedInstanceState) {
        FieldDiagnosticLog.debug(this.TAG, "onCreate");
        super.onCreate(savedInstanceState);
        CrashlyticsUtil.getInstance().registerTokenListener(this);
        setContentView(R.layout.no_network);
        TextView findMeterTextView = this.findViewById(R.id.no_network_find_meter_id);


        // If the network is still down when the dialog closes, the activity stays open and the
        // user can retry.
        DialogUtil.PrivacyDialogCallback onPrivacyDialogClosedListener = new DialogUtil.PrivacyDialogCallback() {
            public void onPrivacyDialogClosed() {
                if (networkUtil.isNetworkConnectingOrConnected(NoNetworkActivity.this)) {
                    NoNetworkActivity.this.finish();
                }
            }
        };
        findMeterTextView.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                dialogUtil.showPrivacyDialog(NoNetworkActivity.this, onPrivacyDialogClosedListener);
            }
        });

        ((Button) findViewById(R.id.no_network_btn_id)).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                NoNetworkActivity.this.finish();
            }
        });

        Button findTheMeterBtn = this.findViewById(R.id.no_network_find_meter_btn_id);
        // Read once in onCreate with a default of false, so a later change to the param takes
        // effect only when the activity is created again. When the param is false, the button is
        // set to GONE and takes no space in the layout.
        if (this.params.getBooleanOrDefault(this, "gateway_is_enabled", false)) {
            findTheMeterBtn.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    Intent fndmtr = new Intent(NoNetworkActivity.this, FindMeterListWebActivity.class);
                    NoNetworkActivity.this.startActivity(fndmtr);
                }
            });
        } else {
            findTheMeterBtn.setVisibility(View.GONE);
        }

        TextView appNameTextView = (TextView) findViewById(R.id.no_network_appname_id);
        // The version is looked up for the package named in this call.
        String meterVersion = MeterSdk.getMeterVersion(this, "com.torvetia.odm");
        // TextUtils.isEmpty is true for both null and "", and in either case the layout's default
        // text stays.
        if (!TextUtils.isEmpty(meterVersion))
            appNameTextView.setText(EulaUtil.getInstance().getEulaStringWithDefault(this, R.string.whats_nms, meterVersion));
    }

    protected void onDestroy() {
        super.onDestroy();
        FieldDiagnosticLog.debug(this.TAG, "onDestroy");
        // notifyBackground also runs in onStop, so a normal stop followed by destroy calls it
        // twice.
        NielsenMobileApp.getInstance().notifyBackground(this);
    }

    protected void onPause() {
        super.onPause();
        FieldDiagnosticLog.debug(this.TAG, "onPause");
        // Paired with the registration in onResume.
        unregisterReceiver(this.meterSdkActivityReceiver);
    }

    public void onResume() {
        super.onResume();
        FieldDiagnosticLog.debug(this.TAG, "onResume");
        // The flag overload exists from API 33; RECEIVER_EXPORTED accepts broadcasts from other
        // apps too.
        if(Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.meterSdkActivityReceiver, this.intentFilter, RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(this.meterSdkActivityReceiver, this.intentFilter);
        }
    }

    public void onStart() {
        FieldDiagnosticLog.debug(this.TAG, "onStart");
        super.onStart();
    }

    protected void onStop() {
        FieldDiagnosticLog.debug(this.TAG, "onStop");
        super.onStop();
        NielsenMobileApp.getInstance().notifyBackground(this);
    }
}
