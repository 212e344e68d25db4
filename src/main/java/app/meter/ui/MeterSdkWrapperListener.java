/*
 * Implements the MeterUi callbacks by turning each request from the meter SDK layer into an
 * Android action. Many methods send a broadcast with a fixed action string and extras, so
 * receivers can show dialogs, refresh state or quit. A few start activities directly, with
 * NEW_TASK because the stored context need not be an Activity. Notification work goes to
 * Notificator.getInstance(context). Flow decisions after login, such as the main UI, settings
 * checks, EULA updates and dialog dismissal, go to the helper that helperFactory returns for the
 * context. Nearly every call uses the context given at construction; handleUri and prepareEulaUi
 * use the context passed to them.
 */
package app.meter.ui;

import app.diagnostics.FieldDiagnosticLog;
import app.login.EmailError;
import app.login.LoginCallback;
import app.login.MeterSdkWrapper;
import app.login.IntentActions;
import app.login.MeterState;
import app.login.MeterUi;
import app.login.PostLoginHelperBase;
import app.login.PostLoginHelperFactory2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torvetia.odm.metersdkapplication.CnCPostLoginHelper;
import com.torvetia.odm.metersdkapplication.DeviceListActivity;
import com.torvetia.odm.metersdkapplication.EulaActivity;
import com.torvetia.odm.metersdkapplication.LoginProgressRunnable;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.Notificator;
import com.torvetia.odm.metersdkapplication.PostLoginHelperFactory;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.reactjs.SignInController;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.NavigationUtil;

import app.util2.AppConfig;
import app.util2.SdkState;

import eula.EulaUtil;

import java.util.ArrayList;
import java.util.List;
import app.util2.AndroidConstants;

public class MeterSdkWrapperListener implements MeterUi {
    /**
     * Not assumed to be an Activity, so activities started from it carry FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    /**
     * Looked up again on every use through getInstance(context), so each call works with whatever
     * helper that factory returns at that moment.
     */
    private final PostLoginHelperFactory2 helperFactory;
    private final String logTag = "NMS:EMMMeterSdkWrapperListener";
    private final IntentActions intentActions = IntentActions.getInstance();
    private final AppConfig extraKeys = AppConfig.getInstance();
    private final SdkState loginExtraKeys = SdkState.getInstance();
    private final AndroidConstants logHelper = AndroidConstants.getInstance();
    private final EulaUtil eulaPrefs = EulaUtil.getInstance();
    private final DialogUtil uiManager = DialogUtil.getInstance();
    private final AppActivityUtil dialogHelper = AppActivityUtil.getInstance();
    private final String showEulaAction = "showEulaUI";
    private final String closeActivityPrefix = "closeActivity: ";

    public MeterSdkWrapperListener(Context context, PostLoginHelperFactory2 helperFactory) {
        this.context = context;
        this.helperFactory = helperFactory;
    }

    @Override
    public void closeActivity() {
        // The null name goes into the quit broadcast as is; what a missing name means is up to the
        // receivers.
        closeActivityWithName(null);
    }

    public void closeActivityWithName(String name) {
        FieldDiagnosticLog.debug(logTag, closeActivityPrefix + name);
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.QUIT");
        intent.putExtra("name", name);
        context.sendBroadcast(intent);
    }

    @Override
    public void logout() {
        FieldDiagnosticLog.debug(logTag, "com.torvetia.intent.ACTION_LOGOUT");
        // Uses the PostLoginHelperFactory singleton, not the injected helperFactory. Only a
        // CnCPostLoginHelper has its panelist logout invalidated; with any other helper type this
        // call only logs.
        PostLoginHelperBase helper = PostLoginHelperFactory.getInstance().getInstance(context);
        if (helper instanceof CnCPostLoginHelper) {
            ((CnCPostLoginHelper) helper).invalidatePanelistLogout(context);
        }
    }

    @Override
    public void showDeviceListUI(List deviceNames, String entUname, String entPswd, String epUserId) {
        FieldDiagnosticLog.debug(logTag, "showDeviceListUI");
        // Marks the sign-in progress runnable as stopped before handing off to the device list
        // screen.
        LoginProgressRunnable.setStopped("NMS:SignInActivity");

        Intent intent = new Intent(context, DeviceListActivity.class);
        // NEW_TASK is required because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("last_enetered_username", entUname);
        intent.putExtra("last_entered_password", entPswd);
        intent.putExtra("panelistid", epUserId);
        // The cast needs deviceNames to be an ArrayList at runtime. Its elements must also be
        // Parcelable for the extra to be written when the intent is sent.
        intent.putParcelableArrayListExtra("device_names", (ArrayList) deviceNames);
        context.startActivity(intent);
    }

    @Override
    public void displayRetryDialogFromDownloadFailure() {
        FieldDiagnosticLog.debug(logTag, "displayRetryDialogFromDownloadFailure");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_RETRY_DIALOG_FROM_DOWNLOAD_FAILURE");
        context.sendBroadcast(intent);
    }

    @Override
    public void updateUiState(MeterState state, LoginCallback.MeterStatus status) {
        FieldDiagnosticLog.debug(logTag, "updateUIState");
        // The helper gets this listener so it can call back into the other MeterUi methods while
        // it decides the state to show.
        helperFactory.getInstance(context).updateUIState(context, logTag, this ,state, status);
    }

    @Override
    public void broadcastUiState(MeterState state) {
        FieldDiagnosticLog.debug(logTag, "updateUIState");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.ACTION_UPDATE_METER_ENGINE_STATE");
        // state must not be null; receivers get its toString form, not the object.
        intent.putExtra("state", state.toString());
        context.sendBroadcast(intent);
    }

    @Override
    public void sendEvent(String username, String password, String epid, long gpid) {
        SignInController.getInstance().signInWaiting(
                context, username, password, epid, gpid);
    }

    @Override
    public void showProgressDialog(String messageId) {
        FieldDiagnosticLog.debug(logTag, "displayProgressDialog:");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_PROGRESS_DIALOG");
        intent.putExtra("message_id", messageId);
        context.sendBroadcast(intent);
    }

    @Override
    public void hideKeyboard() {
        FieldDiagnosticLog.debug(logTag, "hideKeyBoard");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.HIDE_KEYBOARD");
        context.sendBroadcast(intent);
    }

    @Override
    public void startMeterActivity(MeterState state, LoginCallback.MeterStatus status) {
        Intent intent = new Intent(context, NielsenMobileMeterActivity.class);
        // CLEAR_TASK together with NEW_TASK removes any existing activities in the target task, so
        // the meter activity starts alone in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("state", state.toString());
        // Status travels as its ordinal, so the receiver must map it back using the same enum
        // order; reordering the MeterStatus constants changes what a sent value means.
        intent.putExtra("status", status.ordinal());
        context.startActivity(intent);
    }

    @Override
    public void showSignInUi() {
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.SHOW_SIGN_IN_UI");
        context.sendBroadcast(intent);
    }

    @Override
    public boolean isEulaSkipped() {
        // Whether the EULA is skipped is decided by the current post-login helper; nothing is
        // stored in this class.
        return helperFactory.getInstance(context).isSkipEula();
    }

    @Override
    public void showMainUi(MeterState state, LoginCallback.MeterStatus status, boolean isShowNotifications, boolean isRestart) {
        FieldDiagnosticLog.debug(logTag, "showMainUI - MeterUIInteractions.Status: " + status);
        // The helper receives the notification and restart flags unchanged, plus this listener for
        // callbacks.
        helperFactory.getInstance(context).showMainUI(context, logTag, this, state, status, isShowNotifications, isRestart);
    }

    @Override
    public void sendStatusUpdate() {
        FieldDiagnosticLog.debug(logTag, "com.torvetia.intent.ACTION_UPDATE_STATUS");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.ACTION_UPDATE_STATUS");
        context.sendBroadcast(intent);
    }

    @Override
    public void displayErrorDialog(int responseCode, String deviceLink) {
        FieldDiagnosticLog.debug(logTag, "displayErrorDialog");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_ERROR_DIALOG");
        intent.putExtra("response_code", responseCode);
        intent.putExtra("devicelink", deviceLink);
        context.sendBroadcast(intent);
    }

    @Override
    public void displayDialog(int responseCode, EmailError id) {
        FieldDiagnosticLog.debug(logTag, "displayDialog - responseCode: " + responseCode);
        // The message type comes from the EmailError and the resource id is a fixed value. Email
        // errors therefore differ only by response code and message type.
        displayAlertDialog(responseCode, id.getMessageType(), 2131952000);
    }

    @Override
    public void sendFcmUpdateBroadcast() {
        FieldDiagnosticLog.debug(logTag, "com.torvetia.intent.ACTION_UPDATE_FCM_NOTIFICATIONS");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.ACTION_UPDATE_FCM_NOTIFICATIONS");
        context.sendBroadcast(intent);
    }

    @Override
    public void displayRetryDialog() {
        FieldDiagnosticLog.debug(logTag, "displayRetryDialog");
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_RETRY_DIALOG");
        context.sendBroadcast(intent);
    }

    @Override
    public void notifyAcceptNewEulaReminder() {
        Notificator notificator =
                Notificator.getInstance(context);
        notificator.notifyAcceptNewEulaReminder();
    }

    @Override
    public void notifyUnregistered() {
        Notificator notificator = Notificator.getInstance(context);
        notificator.notifyUnregistered();
    }

    @Override
    public void cancelNotification(LoginCallback.MeterStatus status) {
        Notificator notificator = Notificator.getInstance(context);
        notificator.cancelNotification(status);
    }

    @Override
    public void showEulaIfNeeded() {
        NielsenMobileApp app = NielsenMobileApp.getInstance();
        // Nothing happens while the app has no foreground activity, so the EULA is never launched
        // into the background.
        if (app.hasForegroundActivities()) {
            // If the EULA screen is not open, it is launched. If it is already open, it is
            // launched again only while the stored full status equals "not_shown".
            if (!app.isActivityOpen(EulaActivity.class)) {
                FieldDiagnosticLog.debug(logTag, showEulaAction);
                dialogHelper.launchEula(context, null, logTag);
            } else {
                String eulaStatus = eulaPrefs.getEulaFullStatus(context);
                FieldDiagnosticLog.debug(logTag, eulaStatus);
                if ("not_shown".equals(eulaStatus)) {
                    FieldDiagnosticLog.debug(logTag, showEulaAction);
                    dialogHelper.launchEula(context, null, logTag);
                }
            }
        }
    }

    @Override
    public void clearDialogs() {
        // Clearing dialogs is done by switching to the signed-out sign-in UI through
        // AppActivityUtil.
        dialogHelper.showSignInUiLogout(context);
    }

    @Override
    public void cancelEulaReminder() {
        Notificator notificator =
                Notificator.getInstance(context);
        notificator.cancelAcceptNewEulaReminder();
    }

    @Override
    public void handleUri(Context context, Uri realUri) {
        NavigationUtil.getInstance().openUri(context, realUri);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onDestroy() {
        Notificator notificator = Notificator.getInstance(context);
        notificator.onDestroy();
    }

    @Override
    public void prepareEulaUi(Context context) {
        dialogHelper.showSignInUi(context);
    }

    @Override
    public void cancelSignInReminder() {
        Notificator notificator = Notificator.getInstance(context);
        notificator.cancelSignInReminder();
    }

    @Override
    public void clearEulaState() {
        dialogHelper.showMainUi(context);
    }

    @Override
    public void checkSettingsAndShowMainUi(LoginCallback meterUI, MeterState state,
                                           LoginCallback.MeterStatus status,boolean isShowNotifications) {
        // Both the LoginCallback and this listener are passed, so the helper can reach either side
        // when it decides whether to show the main UI.
        helperFactory.getInstance(context).checkAppSettingsAndShowMainUI(context, logTag, this, meterUI, state, status, isShowNotifications);
    }

    /**
     * Maps a response code to an alert message resource; codes without a message are only logged.
     */
    public void displayAlertDialog(int responseCode, final int messageType, int resourceId) {
        FieldDiagnosticLog.debug(logTag, "displayAlertDialog: " + responseCode);
        // Integer.MIN_VALUE marks an unmapped code. Any response code not listed below, for
        // example 401, leaves it unchanged.
        int messageId = Integer.MIN_VALUE;
        // Maps 403, 412, 453 to 457, 500, -105 to -109 and -300, each to one fixed message
        // resource. For example, 454 sets messageId, which then leads to the broadcast below.
        switch (responseCode) {
            case 453:
                messageId = 2131951769;
                break;
            case 454:
                messageId = 2131951770;
                break;
            case 455:
                messageId = 2131951771;
                break;
            case 456:
                messageId = 2131951772;
                break;
            case 457:
                messageId = 2131951773;
                break;
            case 403:
                messageId = 2131951767;
                break;
            case 412:
                messageId = 2131951768;
                break;
            case 500:
                messageId = 2131951774;
                break;
            case -105:
                messageId = 2131951796;
                break;
            case -106:
                messageId = 2131952047;
                break;
            case -107:
                messageId = 2131952046;
                break;
            case -108:
                messageId = 2131951984;
                break;
            case -109:
                messageId = 2131951727;
                break;
            case -300:
                messageId = 2131951795;
                break;
        }
        // Unmapped codes are only logged as a warning, so receivers never get the sentinel as a
        // message id.
        if(messageId == Integer.MIN_VALUE) {
            FieldDiagnosticLog.warn(logTag, "displayAlertDialog: " + responseCode);
        }else {
            Intent intent = new Intent();
            intent.setAction("com.torvetia.intent.DISPLAY_ALERT_DIALOG");
            intent.putExtra("message_id", messageId);
            intent.putExtra("meter_app_message_type", messageType);
            intent.putExtra("resource_id", resourceId);
            // The broadcast carries the mapped message id along with the caller's message type and
            // resource id, all under fixed extra keys.
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void notifyVpnDisconnected() {
        Notificator notificator = Notificator.getInstance(context);
        notificator.notifyVpnDisconnected();
    }

    @Override
    public void displayMultiDeviceDialog(String deviceLabel, String deviceLink) {
        FieldDiagnosticLog.debug(logTag, "displayMultiDeviceDialog - deviceLink: " + deviceLink);
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_MULTI_DEV_OK_DIALOG");
        intent.putExtra("devicelabel", deviceLabel);
        intent.putExtra("devicelink", deviceLink);
        context.sendBroadcast(intent);
    }

    @Override
    public void displayMultiDialog(int numberOfDevicesToDelete) {
        FieldDiagnosticLog.debug(logTag, "displayMultiDeviceDialog - deviceLink: " + null);
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISPLAY_MULTI_DIALOG");
        context.sendBroadcast(intent);
    }

    @Override
    public void notifyActionNeeded() {
        Notificator notificator = Notificator.getInstance(context);
        notificator.notifyActionNeeded();
    }

    @Override
    public void startEnrollmentPolling() {
        NavigationUtil.getInstance().startEnrollmentPolling(context);
    }

    @Override
    public void dismissOpenDialog(LoginCallback meterUI) {
        FieldDiagnosticLog.debug(logTag, "dismissOpenDialog: ");
        // The post-login helper is asked to dismiss first, then DialogUtil dismisses the dialog it
        // tracks; both run on every call.
        helperFactory.getInstance(context).dismissOpenDialog(context, logTag,this, meterUI);
        uiManager.dismissOpenDialog(logTag);
    }

    @Override
    public void eulaUpdateReceived(MeterState state, LoginCallback.MeterStatus status, boolean isShowNotifications, boolean isRestart) {
        helperFactory.getInstance(context).eulaUpdateReceived(context, logTag, this, state, status, isShowNotifications, isRestart);
    }

    @Override
    public void initNotifications(MeterSdkWrapper meterSdkWrapper) {
        // Sets up the Notificator for this context with the SDK wrapper; the notify and cancel
        // methods above look it up the same way through getInstance(context).
        Notificator  notificator = Notificator.getInstance(context);
        notificator.onCreate(meterSdkWrapper);
    }
}
