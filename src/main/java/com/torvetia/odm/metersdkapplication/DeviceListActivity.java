/*
 * Shows the devices passed in the launching intent, sorted so non-metered devices come first, and
 * lets the user confirm one. On each resume the receiver is registered and handleIntent reads the
 * extras from the latest intent and builds the list through showDeviceList. The OK button then
 * goes through a network check, showSelectedDeviceConfirmation and launch. launch starts
 * ProgressActivity, broadcasts the credentials with the chosen mobile id and finishes. isClosing
 * is shared state: onStart clears it, launch and the error dialog set it, and onStop posts a
 * sign-in reminder only when the panelist is invalid and isClosing is still false.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.IntentActions;

import eula.EulaUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.DialogUtil;

import app.meter.ui.LayoutPolicyFactory;

import app.util2.SdkState;
import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.NetworkUtil;
import app.util2.AndroidConstants;
import app.util2.Separators;
import app.util2.CrashlyticsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.meter.MeterSdk;
import app.login.MeterSdkWrapperConstants;
import app.diagnostics.FieldDiagnosticLog;
import app.nms.PanelistValidationUtil;
import app.ui2.DeviceListAdapter;
import devices.DeviceItem;

/*
* Shows the devices of the signed-in panelist and lets the user pick one.
* */
public class DeviceListActivity extends Activity
{
    /**
     * Tags every diagnostic line from this activity; it is also handed to the receiver and to the
     * panelist validity check in onStop.
     */
    public final static String LOG_TAG = "NMS:DeviceListActivity";
    private final String HANDLE_INTENT = "handleIntent - intent: ";
    private final String SHOW_DEVICE_LIST = "showDeviceList - total: ";
    private final String SHOW_DEVICE_LIST_SHOWN = "showDeviceList - shown";
    private final String USERNAME = " username: ";

    private final AppActivityUtil appActivityUtil = AppActivityUtil.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final AppConfig meterSdkNames = AppConfig.getInstance();
    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();
    private final SdkState meterSdkConstants = SdkState.getInstance();
    /**
     * Built with this activity at construction, and its filter is read once here. It is registered
     * in onResume and unregistered in onPause, so it only receives broadcasts while the screen is
     * in the foreground.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final ParamStore meterSdkParams = ParamStore.getInstance();
    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    private final Separators commonSeps = Separators.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
    /**
     * Starts null, so the first handleIntent falls back to getIntent. onNewIntent overwrites it so
     * later resumes read the newer extras, and onStop passes it to the sign-in reminder.
     */
    private Intent intent = null;
    /**
     * Starts true and is cleared in onStart. Any path that leaves on purpose sets it back to true
     * before finishing, which keeps onStop from posting a reminder.
     */
    private boolean isClosing = true;

    /**
     * Shows an error dialog with the given message. Its OK marks the screen as closing, clears the
     * SigningIn flag and finishes.
     */
    private void displayErrorMessage(int eulaMessage) {
        DialogUtil.ActionCallback onOkClicked = new DialogUtil.ActionCallback() {
            @Override
            public void executeAction() {
                isClosing = true;
                stopSigningIn();
                finish();
            }};
        Dialog confirmDialog = dialogUtil.createConfirmDialog(this,
                R.string.ErrorMessage, eulaMessage, onOkClicked);
        confirmDialog.show();
    }


    /**
     * Runs on every resume, so the list and button listeners are rebuilt each time from the extras
     * of the current intent.
     */
    private  void handleIntent() {
        FieldDiagnosticLog.debug(LOG_TAG, HANDLE_INTENT);
        if(intent == null) {
            intent = getIntent();
        }

        if(intent != null) {
            Bundle data = intent.getExtras();
            String username = data.getString("last_enetered_username");
            String panelistId = data.getString("panelistid");
            String password = data.getString("last_entered_password");
            ArrayList<DeviceItem> deviceItems = data.getParcelableArrayList("device_names");
            // Collections.sort is stable, so order within each group is kept. For example,
            // [metered A, plain B, metered C, plain D] becomes [B, D, A, C].
            Collections.sort(deviceItems, new DeviceItemsComparator());
            showDeviceList(deviceItems,username, password, panelistId); //panelistId can be null here
        }
    }

    /**
     * Deferred until the service is ready. The runnable logs any exception and still logs its end,
     * so a failure leaves the activity open instead of finishing.
     */
    private  void launch(DeviceItem device, String panelistId, String username, String password) {
        appActivityUtil.runWhenServiceReady(this, new Runnable() {
            private final String LOG_TAG = "NMS:DeviceListActivity:OkButtonRunnable";
            public void run() {
                try {
                    FieldDiagnosticLog.debug(LOG_TAG, "onStart");
                    // Set before finish so onStop treats this exit as deliberate and posts no
                    // sign-in reminder.
                    isClosing = true;

                    {
                        Intent progressIntent = new Intent(DeviceListActivity.this, ProgressActivity.class);
                        progressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(progressIntent);
                    }

                    Intent i = new Intent();
                    i.setAction("com.torvetia.intent.ENTERED_CREDENTIALS_MOBILE");
                    // setPackage limits delivery of the credentials broadcast to receivers inside
                    // this app's own package.
                    i.setPackage(getPackageName());
                    i.putExtra("last_enetered_username", username);
                    i.putExtra("last_entered_password", password);
                    i.putExtra("mobileid", device.mobileId);
                    i.putExtra("panelistid", panelistId);
                    // The chosen device name is saved before the broadcast is sent.
                    meterSdkParams.setStringValue(DeviceListActivity.this, "selected_device_name", device.name);
                    sendBroadcast(i);
                    finish();
                }
                catch(Exception e) {
                    FieldDiagnosticLog.error(LOG_TAG, "Exception", e);
                }
                FieldDiagnosticLog.debug(LOG_TAG, "onStop");
            }
        });
    }
    /**
     * On OK it sets show_device_list to true and calls launch. On Cancel it invokes onStop
     * directly, which runs the reminder check and the background notification.
     */
    private void showSelectedDeviceConfirmation(DeviceItem selectedDevice, String panelistId, String username, String password)
    {
        DialogUtil.ActionCallback onOkClicked = new DialogUtil.ActionCallback() {
            @Override
            public void executeAction() {
                ParamStore.getInstance().setBooleanValue(DeviceListActivity.this, "show_device_list",true);
                launch(selectedDevice, panelistId,username,password);
            }
        };
        DialogUtil.ActionCallback onCancelClicked = new DialogUtil.ActionCallback() {
            @Override
            public void executeAction() {
                onStop();
            }
        };

        CharSequence okTitle = eulaUtil.getEulaCharSequence(this, R.string.Ok);
        CharSequence cancelTitle = eulaUtil.getEulaCharSequence(this,R.string.Cancel);
        StringBuilder messageBuilder = new StringBuilder();
        // Metered and non-metered devices get different confirmation wording.
        int eulaMeteredId = selectedDevice.metered? R.string.SelectedDeviceConfirmed : R.string.SelectedNonMeteredDeviceConfirmed;
        // The title string is filled with the device name, then a space and the metered or
        // non-metered text are appended.
        messageBuilder.append(eulaUtil.getEulaStringWithDefault(this, R.string.SelectDeviceConfirmationTitle, selectedDevice.name))
            .append(" ").append(eulaUtil.getEulaString(this, eulaMeteredId));

        Dialog createTwoButtonDialog = dialogUtil.createTwoButtonDialog(this,
                okTitle, cancelTitle,  messageBuilder,
                onOkClicked, onCancelClicked );
        createTwoButtonDialog.show();
    }
    /**
     * Orders devices only by the metered flag, and all non-metered items sort before metered ones.
     */
    private class DeviceItemsComparator implements Comparator<DeviceItem>
    {
        public int compare(DeviceItem item1, DeviceItem item2) {
            if(!item1.metered && !item2.metered ||
                item1.metered && item2.metered) {
                return 0;
            }

            // Reached only when the flags differ. A non-metered item1 against a metered item2
            // gives -1, and the reverse gives 1.
            return !item1.metered && item2.metered ? -1 : 1;
        }
    }

    /**
     * super is not called, so the back key only logs and never closes this screen.
     */
    @Override
    public void onBackPressed()
    {
        FieldDiagnosticLog.debug(LOG_TAG, "onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        FieldDiagnosticLog.debug(LOG_TAG, "onCreate");
        CrashlyticsUtil.getInstance().setDeviceCustomKeys(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        TextView selectDeviceHeaderView = (TextView) findViewById(R.id.select_device_header);

        ParamStore.getInstance().getStringOrDefault(DeviceListActivity.this, "x-odm-business-unit", MeterSdk.getBusinessUnit( DeviceListActivity.this)).compareToIgnoreCase("NPM");
        TextView panelDescriptionView = (TextView) findViewById(R.id.panelist_description);
        TextView emptyDeviceList =  (TextView) findViewById(R.id.device_list_empty);
        Button selectDeviceView = (Button) findViewById(R.id.done_event);
        TextView deviceNotFound = (Button) findViewById(R.id.not_found);

        // Visible texts come from EulaUtil at runtime, not from the layout.
        selectDeviceHeaderView.setText(eulaUtil.getEulaString(this,R.string.SelectDeviceHeader));
        panelDescriptionView.setText(eulaUtil.getEulaString(this, R.string.DeviceListPanel));
        selectDeviceView.setText(eulaUtil.getEulaString(this, R.string.SelectDeviceEvent));
        deviceNotFound.setText(eulaUtil.getEulaString(this, R.string.NotFound));
        emptyDeviceList.setText(eulaUtil.getEulaString(this, R.string.ListEmptyDevice));
    }

    /**
     * Notifies the app it went to background, as onStop also does.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        FieldDiagnosticLog.debug(LOG_TAG, "onDestroy");
        NielsenMobileApp.getInstance().notifyBackground(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        FieldDiagnosticLog.debug(LOG_TAG, "onKeyDown: " + keyCode);

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FieldDiagnosticLog.debug(LOG_TAG, "onNewIntent(): intent =" + intent);
        // Stored for the onResume that follows, where handleIntent reads it instead of getIntent.
        this.intent = intent;
    }
    protected void onPause()
    {
        FieldDiagnosticLog.debug(LOG_TAG, "onPause");
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(meterSdkActivityReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        FieldDiagnosticLog.debug(LOG_TAG, "onResume");
        // Context.RECEIVER_EXPORTED exists from API 33 and lets the receiver accept broadcasts
        // from other apps. Older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(meterSdkActivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(meterSdkActivityReceiver, intentFilter);
        }

        // Called after registering, so the receiver is already listening while the list is built.
        handleIntent();
    }
    @Override
    protected void onStart()
    {
        FieldDiagnosticLog.debug(LOG_TAG, "onStart");
        // Cancels any pending reminder once the screen is visible again. Clearing isClosing means
        // leaving without choosing a device will trigger a new reminder in onStop.
        Notificator.getInstance(getApplicationContext()).cancelSignInReminder();
        isClosing = false;
        super.onStart();
    }
    protected void onStop()
    {
        FieldDiagnosticLog.debug(LOG_TAG, "onStop");
        // This activity is closed and the user is still in the process of signing in.
        if (PanelistValidationUtil.getInstance().isPanelistInvalid(this, LOG_TAG) && !isClosing)
        {
            Notificator.getInstance(getApplicationContext()).notifySignInReminder(intent);
        }
        super.onStop();
        NielsenMobileApp.getInstance().notifyBackground(this);
    }
    /**
     * Public entry that binds the list, the empty view and both buttons. The password and
     * panelistId are captured by the listeners and used only when a device is confirmed.
     */
    public void showDeviceList(List<DeviceItem> deviceList, final String username, final String password, final String panelistId) {
        FieldDiagnosticLog.debug(LOG_TAG, SHOW_DEVICE_LIST + deviceList.size() + USERNAME + username);

        ListView deviceListView = (ListView) findViewById(R.id.selectable_device_list);
        // Returns early when the layout has no list view; the log line is the same one used on
        // success.
        if(deviceListView == null) {
            FieldDiagnosticLog.debug(LOG_TAG, SHOW_DEVICE_LIST_SHOWN);
            return;
        }

        final Button okButton = (Button) findViewById(R.id.done_event);
        // The adapter receives the OK button and keeps the selection, which the click handler
        // reads back through getSelectedItem.
        final DeviceListAdapter adapter = new DeviceListAdapter(this, okButton, R.layout.select_device_row_item, deviceList);
        LayoutPolicyFactory.getInstance().getPolicy(this).configureList(deviceListView);
        deviceListView.setAdapter(adapter);
        deviceListView.setEmptyView(findViewById(R.id.device_list_empty));
        okButton.setOnClickListener(new View.OnClickListener() {
            private final String SET_ON_CLICKLISTENER = "setOnClickListener - User accepted ";
            @Override
            public void onClick(View view) {
                final DeviceItem selectedDevice = adapter.getSelectedItem();
                // A click with nothing selected does nothing.
                if (selectedDevice != null) {
                    FieldDiagnosticLog.debug(LOG_TAG, SET_ON_CLICKLISTENER + selectedDevice.toString());
                    if (!networkUtil.isNetworkConnected(DeviceListActivity.this)) {
                        // When offline, a plain error dialog with no callback is shown and the
                        // confirmation step is skipped.
                        dialogUtil.createConfirmDialog(DeviceListActivity.this, R.string.ErrorMessage, R.string.NoNetwork, null).show();
                    } else {
                        showSelectedDeviceConfirmation(selectedDevice, panelistId, username, password);
                    }
                }
            }
        });
        // Sets the initial enabled state from whatever the new adapter reports as selected.
        okButton.setEnabled(adapter.getSelectedItem() != null);

        Button notFoundDevice = (Button) findViewById(R.id.not_found);
        notFoundDevice.setOnClickListener(new View.OnClickListener() {
            private final String SET_ON_CLICKLISTENER = "setOnClickListener - Device Not Listed";
            @Override
            public void onClick(View v) {
                FieldDiagnosticLog.debug(LOG_TAG, SET_ON_CLICKLISTENER);
                // The not-listed path ends sign-in: the dialog's OK clears the SigningIn flag and
                // closes the screen.
                displayErrorMessage(R.string.DeviceNotListed);
            }
        });

        FieldDiagnosticLog.debug(LOG_TAG, SHOW_DEVICE_LIST_SHOWN);
    }
    /**
     * Clears the SigningIn flag in ParamStore; only the error dialog's OK path calls it here.
     */
    public void stopSigningIn()
    {
        meterSdkParams.setBooleanValue(this, "SigningIn", false);
    }
}
