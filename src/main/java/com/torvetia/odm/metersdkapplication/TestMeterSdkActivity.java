/*
 * Test screen that drives a metering SDK by hand: buttons send state-machine, network and EULA
 * broadcasts, switches change debug, business-unit and collection settings, and other actions
 * email the database, write JSON or save a diagnostic log. Slow jobs run on named worker threads;
 * their toasts and view updates are posted back with runOnUiThread. The ready flag gates the four
 * worker actions so only one runs at a time. VPN controls stay inert until the SDK's init callback
 * sets mVpn and registers mVpnStatusObserver, which onDestroy removes. The receiver is registered
 * in onResume and removed in onPause, so the two must stay paired.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.IntentActions;
import app.login.LoginHelperFactory;
import app.login.MeterEngineStateMachine;

import eula.EulaUtil;

import app.events2.DeviceInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.MeterTestManager;
import com.torvetia.odm.utilities.UninstallActivityHelper;

import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.CrashlyticsUtil;
import app.util2.SdkState;
import vpn.service.NamedThreadFactory;
import app.util2.ParamStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import app.meter.DebugLogger;
import app.meter.MeterSdk;
import app.meter.VpnController;

import emm.db.DataStore;
import emm.db.DataStoreProvider;

import app.diagnostics.FieldDiagnosticLog;

import vpn.service.InitCallback;

public class TestMeterSdkActivity extends Activity {

    private static final String LOG_TAG = "NMS:TestMeterSdkActivity";

    /**
     * Shared factory that names each worker thread after the tag passed to newThread, used by
     * every background action here.
     */
    private final NamedThreadFactory nielsenThreadFactory = NamedThreadFactory.getInstance();

    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final SdkState meterSdkConstants = SdkState.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();

    /**
     * Created with this activity and the tag; it is registered only between onResume and onPause,
     * and unregistering it when it is not registered would throw.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);

    /**
     * Taken once from the receiver at construction and reused on every onResume registration.
     */
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final AppConfig names = AppConfig.getInstance();
    private final MeterTestManager testMeterSdk = MeterTestManager.getInstance();
    /**
     * Appended to the cache directory path, so the leading slash is the separator: a cache dir
     * "/x/cache" gives "/x/cache/mail_tmp.db".
     */
    private final String copyDb = "/mail_tmp.db";

    private boolean mIsResumed;
    /**
     * Stays null until the SDK init callback runs initVpn; the switch listener and onDestroy check
     * it for null.
     */
    private VpnController mVpn;

    // UI
    private TextView mVpnStatus;
    private Switch mSwitchConnectVpn;

    // ----- RUNNABLES ----- //

    private final UpdateDeviceInfoRunnable updateDeviceInfoRunnable = new UpdateDeviceInfoRunnable();

    /**
     * Started on a worker thread from the SDK init callback, so the store read happens off the UI
     * thread and only the setText is posted back.
     */
    final class UpdateDeviceInfoRunnable implements Runnable {
        public final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":UpdateDeviceInfoRunnable";

        private final String ATTEMPT = "UpdateDeviceInfoRunnable:run - Attempting to get DeviceInfo";
        private final String FOUND = "UpdateDeviceInfoRunnable:run - Found DeviceInfo";

        @Override
        public void run() {
            try {
                // The store is fetched on each run, not cached, so it reflects whatever the
                // provider returns at init time.
                DataStore dataStore = DataStoreProvider.getStore(TestMeterSdkActivity.this);

                FieldDiagnosticLog.debug(LOG_TAG, ATTEMPT);
                DeviceInfo deviceInfo = dataStore.getHelper();

                // The text is built only when the returned object differs from the static
                // DataStore.helper; otherwise nothing is shown and FOUND is not logged.
                if (deviceInfo != DataStore.helper) {
                    // Each label is followed by its value and a newline, e.g. "Manufacturer:
                    // X\nModel: Y\n…", ending with a trailing newline after the country.
                    String deviceInfoValue =
                            MANUFACTURER + deviceInfo.getManufacturer() + NEW_LINE +
                            MODEL + deviceInfo.getModel() + NEW_LINE +
                            OS_VERSION + deviceInfo.getOsVersion() + NEW_LINE +
                            API_LEVEL + deviceInfo.getApiLevel() + NEW_LINE +
                            ANDROID_ID + deviceInfo.getAndroidId() + NEW_LINE +
                            TIME_ZONE + deviceInfo.getTimezone() + NEW_LINE +
                            COUNTRY + deviceInfo.getCountry() + NEW_LINE;

                    // The view is looked up here on the worker thread, but only the inner runnable
                    // touches it.
                    TextView deviceInfoText = (TextView) findViewById(R.id.device_info);
                    // Views may only be changed on the UI thread, so the final text is handed to
                    // it; the local variables are effectively final, which lets the anonymous
                    // class capture them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                deviceInfoText.setText(deviceInfoValue);
                            } catch (Exception e) {
                                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                            }
                        }
                    });

                    // Logged once the update is queued, which can be before setText has run.
                    FieldDiagnosticLog.debug(LOG_TAG, FOUND);
                }
            } catch (Exception e) {
                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
            }
        }
    }

    /**
     * Instance fields declared after the runnable field, but they are read only when run executes,
     * by which time construction has set them.
     */
    private final String MANUFACTURER = "Manufacturer: ";
    private final String MODEL = "Model: ";
    private final String OS_VERSION = "OS Version: ";
    private final String API_LEVEL = "API level: ";
    private final String ANDROID_ID = "Android ID: ";
    private final String TIME_ZONE = "Timezone: ";
    private final String COUNTRY = "Country: ";
    private final String NEW_LINE = "\n";

    /**
     * Reacts only to user toggles, because updateConnectVpnSwitch detaches it while setting the
     * switch from code; checking asks the controller to prepare a connection, unchecking
     * disconnects.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedConnectVpnListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Before the SDK init callback sets mVpn, toggling has no effect on the VPN.
            if (mVpn != null) {
                if (isChecked) {
                    mVpn.prepareConnect(TestMeterSdkActivity.this);
                } else {
                    mVpn.disconnect();
                }
            }
        }
    };

    private final String INIT_VPN = "initVPN";
    private final String UPDATE_CONNECT_VPN_SWITCH = "updateConnectVpnSwitch - checked: ";
    private final String UPDATE_VPN_UI = "updateVpnUI";
    private final String VPN_STATUS_IS_NULL = "Vpn Status is null in initVpn()";

    /**
     * Registered in initVpn and unregistered in onDestroy; each status change is routed through
     * updateVpnUI, which hops to the UI thread.
     */
    private VpnController.VpnStatus.VpnStatusListener mVpnStatusObserver =
            new VpnController.VpnStatus.VpnStatusListener() {

                @Override
                public void onVpnStatusChanged(VpnController.VpnStatus vpnStatus) {
                    updateVpnUI(vpnStatus);
                }
            };

    /**
     * Toasts need the UI thread, so worker threads post this and the other toast runnables with
     * runOnUiThread; each also logs its message and catches any exception from showing it.
     */
    private final Runnable toastForGenerateJson = new Runnable() {

        private final String MESSAGE = "JSON saved to Chimera folder on sdcard or internal storage";

        @Override
        public void run() {
            try {
                FieldDiagnosticLog.debug(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
            }
        }
    };

    private final Runnable toastForEmail = new Runnable() {

        private final String MESSAGE = "Email Sent";

        @Override
        public void run() {
            try {
                FieldDiagnosticLog.debug(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
            }
        }
    };

    private final Runnable toastForRestartCollection = new Runnable() {

        private final String MESSAGE = "Restarted Collection";

        @Override
        public void run() {
            try {
                FieldDiagnosticLog.debug(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
            }
        }
    };

    private final Runnable toastForRestartLogging = new Runnable() {

        private final String MESSAGE = "Restarted Logging";

        @Override
        public void run() {
            try {
                FieldDiagnosticLog.debug(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * Shown when a worker action is clicked while another still holds the ready flag.
     */
    private final Runnable toastForNotReady = new Runnable() {

        private final String MESSAGE = "Not Ready";

        @Override
        public void run() {
            try {
                FieldDiagnosticLog.debug(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * This is the single busy gate shared by the email, JSON, FDL and collection-switch actions. A
     * click clears it before starting the worker, and the worker sets it again when it finishes,
     * so only one of those jobs runs at a time.
     */
    private volatile boolean ready = true;

    /**
     * Runs on the email worker thread: copies the database to the cache directory, then offers it
     * to any app handling ACTION_SEND with a zip type, as a new task with read permission granted
     * on the URI.
     */
    private void emailData() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Chimera DB");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        DataStore dataStore = DataStoreProvider.getStore(this);

        // The copy is written to the same cache path each time.
        String dbPath = getApplicationContext().getCacheDir() + copyDb;
        dataStore.copyDB(dbPath);
        File dbFile = new File(dbPath);
        // Allow a file:// URI to be handed to the mail app
        try {
            // Looked up by name through reflection and invoked as a static method with a null
            // receiver; if lookup or call fails, the error is only logged and sending still
            // proceeds.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            crashlyticsUtil.logError(LOG_TAG, "Exception", e);
        }
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dbFile));
        // Only ActivityNotFoundException is caught here; any other exception from startActivity
        // reaches the catch in sendEmailRunnable, which then skips the "Email Sent" toast.
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            crashlyticsUtil.logError(LOG_TAG, "Exception", ex);
        }
    }

    /**
     * Runs from the SDK init callback; it stores the controller and, when present, subscribes to
     * status changes and pushes the current status to the UI at once.
     */
    private void initVpn() {
        FieldDiagnosticLog.debug(LOG_TAG, INIT_VPN );

        mVpn = MeterSdk.getVpn();
        if (mVpn != null) {
            VpnController.VpnStatus vpnConfig = MeterSdk.getVpnConfig();
            // Registering before the first updateVpnUI means a change arriving between the two is
            // still delivered through the observer.
            vpnConfig.registerObserver(mVpnStatusObserver);

            updateVpnUI(vpnConfig);
        } else {
            // A new Exception is created only to carry a stack trace into the error log.
            crashlyticsUtil.logError(LOG_TAG, VPN_STATUS_IS_NULL, new Exception());
        }
    }

    /**
     * Sets the switch to reflect VPN state without firing mOnCheckedConnectVpnListener, which
     * would otherwise call prepareConnect or disconnect in response to a status update.
     */
    private void updateConnectVpnSwitch(boolean isChecked) {
        FieldDiagnosticLog.debug(LOG_TAG, UPDATE_CONNECT_VPN_SWITCH + isChecked);

        // Order matters: detach, set, then reattach the same listener so later user toggles still
        // reach the VPN.
        mSwitchConnectVpn.setOnCheckedChangeListener(null);
        mSwitchConnectVpn.setChecked(isChecked);
        mSwitchConnectVpn.setOnCheckedChangeListener(mOnCheckedConnectVpnListener);
    }

    // Shows this process's logcat output and scrolls to its end
    private void updateScrollViewLogs() {
        // Called from onResume, so the logcat read and the reading loop run on the UI thread.
        try {
            int pid = android.os.Process.myPid();
            StringBuilder sb = new StringBuilder();
            String line = null;
            // "-d" makes logcat dump what is buffered and exit, and "--pid" limits it to this
            // process, so readLine reaches end of stream.
            Process logcat = Runtime.getRuntime().exec("logcat -d --pid=" + pid);
            BufferedReader bufferedReader  = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            try {
                // Each line is re-joined with '\n' because readLine strips the line terminator.
                while ((line = bufferedReader.readLine()) != null)  {
                    sb.append(line);
                    sb.append('\n');
                }
            } finally {
                // The finally block closes the reader and destroys the logcat process even if
                // reading throws partway.
                bufferedReader.close();
                logcat.destroy();
            }

            // The whole dump replaces the view's text on each resume rather than appending.
            TextView log = (TextView) findViewById(R.id.logging_textview);
            log.setText(sb.toString());

            final ScrollView scv = (ScrollView) findViewById(R.id.scroll_view);
            // Posted so the scroll runs after the view has laid out the new text; scrolling
            // immediately would use the old content height.
            scv.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        scv.fullScroll(ScrollView.FOCUS_DOWN);
                    } catch(Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                    }
                }
            });
        } catch (IOException e) {
            crashlyticsUtil.logError("metersdkapp", "Error in updateScrollViewLogs", e);
        }
    }

    /**
     * Called from the observer, initVpn and onResume, possibly off the UI thread; a null status is
     * only logged.
     */
    private void updateVpnUI(final VpnController.VpnStatus vpnstatus) {
        FieldDiagnosticLog.debug(LOG_TAG, UPDATE_VPN_UI);

        if (vpnstatus != null) {
            // runOnUiThread runs the block at once when already on the UI thread and queues it
            // otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean enabled = vpnstatus.isEnabledFlag();
                        mSwitchConnectVpn.setEnabled(enabled);
                        // The switch is enabled and the label set from the enabled flag,
                        // independent of whether a connection is up.
                        mVpnStatus.setText(enabled ? R.string.on : R.string.off);

                        boolean connected = vpnstatus.isConnected();
                        // Connection state drives the checked position through
                        // updateConnectVpnSwitch so that reflecting it does not trigger a connect
                        // or disconnect.
                        updateConnectVpnSwitch(connected);
                    } catch(Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                    }
                }
            });
        } else {
            crashlyticsUtil.logError(LOG_TAG, VPN_STATUS_IS_NULL, new Exception());
        }
    }

    /**
     * Results with request code 1 are treated as the user's VPN consent answer; RESULT_OK counts
     * as accepted and any other result code as refused.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adjust VPN acceptance status according to user decision
        if (requestCode == 1) {
            boolean accepted = resultCode == RESULT_OK;
            // mVpn is dereferenced without a null check, so this relies on initVpn having run
            // before the request was made.
            mVpn.onUserAccepted(accepted);

            updateConnectVpnSwitch(accepted); // Update the connect switch status, accordingly
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FieldDiagnosticLog.debug(LOG_TAG, "onCreate");

        // Registered before setContentView; the listener is given the activity as its argument.
        crashlyticsUtil.registerTokenListener(this);
        setContentView(R.layout.activity_test_meter_sdk);

        // This button opens ViewLogActivity.
        findViewById(R.id.reboot_button).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                Intent startLoggerActivity = new Intent(TestMeterSdkActivity.this, ViewLogActivity.class);
                startActivity(startLoggerActivity);
            }
        });

        findViewById(R.id.meter_off_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each meter button sends the same action and differs only in the ordinal of the
                // MeterEngineStateMachine.MeterEvent placed under "meter_state", read as an int.
                Intent intent = new Intent("com.torvetia.intent.SET_FSM_STATE");
                intent.putExtra("meter_state", MeterEngineStateMachine.MeterEvent.METER_OFF.ordinal());
                sendBroadcast(intent);
            }
        });

        findViewById(R.id.meter_on_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.torvetia.intent.SET_FSM_STATE");
                intent.putExtra("meter_state", MeterEngineStateMachine.MeterEvent.METER_ON.ordinal());
                sendBroadcast(intent);
            }
        });

        findViewById(R.id.reg_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.torvetia.intent.SET_FSM_STATE");
                intent.putExtra("meter_state", MeterEngineStateMachine.MeterEvent.REG.ordinal());
                sendBroadcast(intent);
            }
        });

        findViewById(R.id.silent_off_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.torvetia.intent.SET_FSM_STATE");
                intent.putExtra("meter_state", MeterEngineStateMachine.MeterEvent.SILENT_OFF.ordinal());
                sendBroadcast(intent);
            }
        });

        findViewById(R.id.silent_on_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.torvetia.intent.SET_FSM_STATE");
                intent.putExtra("meter_state", MeterEngineStateMachine.MeterEvent.SILENT_ON.ordinal());
                sendBroadcast(intent);
            }
        });

        findViewById(R.id.unreg_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.torvetia.intent.SET_FSM_STATE");
                intent.putExtra("meter_state", MeterEngineStateMachine.MeterEvent.UNREG.ordinal());
                sendBroadcast(intent);
            }
        });

        findViewById(R.id.reset_state_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.torvetia.intent.SET_FSM_STATE");
                intent.putExtra("meter_state", MeterEngineStateMachine.MeterEvent.RESET.ordinal());
                sendBroadcast(intent);
            }
        });

        // Checked sends the roaming action and unchecked the home action; both carry the switch
        // state under "test_ui".
        Switch ab = (Switch) findViewById(R.id.toggle_network_manager);
        ab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent;

                if (isChecked) {
                    intent = new Intent("nielsen.metersdk.intent.NETWORK_ROAMING");
                } else {
                    intent = new Intent("nielsen.metersdk.intent.NETWORK_HOME");
                }
                intent.putExtra("test_ui", isChecked);
                sendBroadcast(intent);
            }
        });

        // Clears the busy flag after emailData whether it succeeds or throws, since setReady(true)
        // sits outside the try.
        final Runnable sendEmailRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    emailData();
                    runOnUiThread(toastForEmail);
                } catch(Exception e) {
                    crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                }
                setReady(true);
            }
        };

        // Each worker button follows the same gate: if ready, clear the flag and start the worker;
        // if busy, only show the not-ready toast.
        findViewById(R.id.email_button).setOnClickListener(new View.OnClickListener() {

            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":SendDb";

            @Override
            public void onClick(View v) {
                try {
                    if (isReady()) {
                        // Cleared on the UI thread before the thread starts, so a second click
                        // arriving before the worker runs already sees busy.
                        setReady(false);
                        nielsenThreadFactory.newThread(sendEmailRunnable, LOG_TAG).start();
                    } else {
                        runOnUiThread(toastForNotReady);
                    }
                } catch (Exception e) {
                    crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                }
            }
        });

        // Sends a test event through DebugLogger; unlike the email and FDL workers, it posts no
        // toast of its own.
        final Runnable generateJsonRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    DebugLogger.sendTestEvent(TestMeterSdkActivity.this);
                } catch (Exception e) {
                    crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                }
                setReady(true);
            }
        };

        findViewById(R.id.m3p_button).setOnClickListener(new View.OnClickListener() {

            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":GetJSON";

            @Override
            public void onClick(View v) {
                try {
                    if (isReady()) {
                        setReady(false);
                        nielsenThreadFactory.newThread(generateJsonRunnable, LOG_TAG).start();
                    } else {
                        runOnUiThread(toastForNotReady);
                    }
                } catch (Exception e) {
                    crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                }
            }
        });

        // Declared inside onCreate rather than as a field, but works like the field toast
        // runnables.
        final Runnable toastForGetFdl = new Runnable() {

            private final String MESSAGE = "FDL saved to internal storage";

            @Override
            public void run() {
                try {
                    FieldDiagnosticLog.debug(LOG_TAG, "makeToast: " + MESSAGE);
                    Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
                } catch(Exception e) {
                    crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                }
            }
        };

        // Saves the field diagnostic log with the label "user", toasts on success and always
        // resets the busy flag.
        final Runnable storeFDLRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    FieldDiagnosticLog.storeLog(TestMeterSdkActivity.this, "user");
                    runOnUiThread(toastForGetFdl);
                } catch(Exception e) {
                    crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                }
                setReady(true);
            }
        };

        findViewById(R.id.get_fdl_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (isReady()) {
                        setReady(false);
                        // This button has no tag of its own, so its thread is named with the
                        // activity's LOG_TAG.
                        nielsenThreadFactory.newThread(storeFDLRunnable, LOG_TAG).start();
                    } else {
                        runOnUiThread(toastForNotReady);
                    }
                } catch (Exception e) {
                    crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                }
            }
        });

        // The checkbox is read at click time, so the broadcast carries whatever it shows when the
        // button is pressed.
        final CheckBox deEulaCheckBox = (CheckBox)findViewById(R.id.emulate_de_eula_toggle);
        View notifyEulaButton = findViewById(R.id.notify_eula_button);
        notifyEulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.torvetia.intent.EMULATE_EULA_UPDATE");
                intent.putExtra("EMULATE_DE_EULA", deEulaCheckBox.isChecked());
                sendBroadcast(intent);
            }
        });

        Switch dl = (Switch) findViewById(R.id.toggle_debug);
        dl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the static flag directly, so the setting is process-wide and persists
                // after this activity is destroyed.
                DebugLogger.debugEnabled = isChecked;
            }
        });

        // Writes the business-unit parameter: a fixed value while checked, and the current login
        // helper's business unit when unchecked.
        Switch xobu = (Switch) findViewById(R.id.toggle_x_odm_bu);
        xobu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":Switch";

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FieldDiagnosticLog.debug(LOG_TAG, "x-odm-business-unit" + "IMI");
                    ParamStore.getInstance().setStringValue(TestMeterSdkActivity.this, "x-odm-business-unit", "IMI");
                } else {
                    // The helper is fetched twice, once for the log and once for the stored value.
                    LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
                    FieldDiagnosticLog.debug(LOG_TAG, "x-odm-business-unit" + loginHelperFactory.getHelper().getBusinessUnit());
                    ParamStore.getInstance().setStringValue(TestMeterSdkActivity.this, "x-odm-business-unit", loginHelperFactory.getHelper().getBusinessUnit());
                }
            }
        });

        // Unlike the button actions, this toggle builds a new worker each time so it can capture
        // the chosen isChecked value.
        final Switch sam = (Switch)findViewById(R.id.toggle_sam);
        sam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":SwitchAggressiveCollection";

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                try {
                    if (isReady()) {
                        final Runnable aggressiveRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs on the worker thread with the captured value, then
                                    // toasts and frees the gate even on failure.
                                    testMeterSdk.setMeterEnabled(TestMeterSdkActivity.this, isChecked);
                                    runOnUiThread(toastForRestartCollection);
                                } catch (Exception e) {
                                    crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                                }
                                setReady(true);
                            }
                        };

                        // Cleared before starting the thread, matching the button gate, so other
                        // gated actions toast not-ready meanwhile.
                        setReady(false);
                        nielsenThreadFactory.newThread(aggressiveRunnable, LOG_TAG).start();
                    } else {
                        runOnUiThread(toastForNotReady);
                        // Restores the switch to its previous position when busy; CompoundButton
                        // does not notify listeners for a setChecked made while it is still
                        // delivering the current change, so this does not re-enter the handler.
                        sam.setChecked(!isChecked);
                    }
                } catch (Exception e) {
                    crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                }
            }
        });

        mVpnStatus = (TextView) findViewById(R.id.vpn_status_value);
        mSwitchConnectVpn = (Switch) findViewById(R.id.connect_vpn_switch);
        // Attached here so user toggles work before the first updateConnectVpnSwitch call.
        mSwitchConnectVpn.setOnCheckedChangeListener(mOnCheckedConnectVpnListener);

        // The VPN controls and device info stay inactive until the SDK reports init through this
        // callback.
        MeterSdk.addVpnListener(new InitCallback() {

            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":VpnListener";

            @Override
            public void onInit() {
                // Device info is read on its own thread while initVpn continues on the callback's
                // thread.
                nielsenThreadFactory.newThread(updateDeviceInfoRunnable, LOG_TAG).start();
                initVpn();
            }
        });
    }

    /**
     * Unregisters the status observer only when mVpn is set, which is the same condition under
     * which initVpn registered it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        FieldDiagnosticLog.debug(LOG_TAG, "onDestroy");

        if (mVpn != null) {
            VpnController.VpnStatus vpnConfig = MeterSdk.getVpnConfig();
            vpnConfig.unregisterObserver(mVpnStatusObserver);
        }

        // Background is notified here as well as in onStop.
        NielsenMobileApp.getInstance5().notifyBackground(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Checked before setIntent so an uninstall intent can finish the activity first.
        UninstallActivityHelper.getInstance().finishIfUninstall(this, intent);

        FieldDiagnosticLog.debug(LOG_TAG, "onNewIntent(): intent =" + intent);
        // Stores the new intent so later getIntent calls return it instead of the launching one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;

        FieldDiagnosticLog.debug(LOG_TAG, "onPause");

        // Pairs with the registration in onResume; without it the receiver would leak past this
        // activity's visible period.
        unregisterReceiver(meterSdkActivityReceiver);
    }

    @Override
    protected void onResume() {
        FieldDiagnosticLog.debug(LOG_TAG, "onResume");

        super.onResume();

        mIsResumed = true;

        // Context.RECEIVER_EXPORTED exists only from API 33, so older devices use the two-argument
        // overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(meterSdkActivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(meterSdkActivityReceiver, intentFilter);
        }

        // Reloads the log view on every resume so it shows output produced while the activity was
        // away.
        updateScrollViewLogs();

        // Refreshes the VPN controls from current status; a null config is skipped here, whereas
        // updateVpnUI would log it as an error.
        VpnController.VpnStatus vpnConfig = MeterSdk.getVpnConfig();
        if (vpnConfig != null) {
            updateVpnUI(vpnConfig);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FieldDiagnosticLog.debug(LOG_TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FieldDiagnosticLog.debug(LOG_TAG, "onStop");
        // Each stop reports the activity to the application object as going to the background.
        NielsenMobileApp.getInstance5().notifyBackground(this);
    }

    /**
     * Writes the volatile flag so a worker thread's release is seen by the UI thread's next
     * isReady check.
     */
    private void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Read on the UI thread by click and switch handlers; true means no gated worker is running.
     */
    private boolean isReady() {
        return ready;
    }
}
