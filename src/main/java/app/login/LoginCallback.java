package app.login;

import android.content.Context;
import android.net.Uri;

import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;
import app.meter.Controllable;
import app.nms.InactivityChecker;
import app.nms.PanelistValidationUtil;
import app.util2.ParamStore;

import devices.DeviceItem;

import eula.EulaUtil;

import java.util.ArrayList;

/**
 * Carries the engine's sign-in and meter events to the screens (MeterUi) and to the component
 * that hosts the engine (Controllable). The meter status is the one the state machine stores
 * under "status"; the meter state is read from "meter_state" the same way.
 */
public class LoginCallback implements MeterUIInteractions {
    private final String tag = "NMS:LoginCallback";
    private final MeterUi ui;
    private final Controllable host;
    private final Context context;
    private final ParamStore preferences = ParamStore.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final PanelistValidationUtil panelistValidator = PanelistValidationUtil.getInstance();

    public LoginCallback(MeterUi ui, Controllable host) {
        this.ui = ui;
        this.host = host;
        this.context = ui.getContext();
    }

    private MeterStatus loadMeterStatus() {
        MeterStatus[] values = MeterStatus.values();
        int ordinal = preferences.getIntOrDefault(context, "status", MeterStatus.UNKNOWN.ordinal());
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : MeterStatus.UNKNOWN;
    }

    private MeterState loadMeterState() {
        return MeterState.fromCode(preferences.getInt(context, "meter_state"));
    }

    public void attachWrapper(MeterSdkWrapper wrapper) {
        ui.initNotifications(wrapper);
    }

    public void detach() {
        ui.onDestroy();
    }

    /**
     * Records the status, refreshes the notification when notify is set, and updates the screens.
     */
    public void updateMeterStatus(MeterState state, MeterStatus status, boolean notify) {
        FieldDiagnosticLog.debug(tag, "updateMeterStatus: " + state + " " + status);
        preferences.setIntValue(context, "status", status.ordinal());
        if (notify) {
            ui.cancelNotification(status);
        }
        ui.updateUiState(state, status);
    }

    /**
     * As updateMeterStatus, then shows the main screen.
     */
    public void applyMeterStatus(MeterState state, MeterStatus status, boolean notify) {
        updateMeterStatus(state, status, notify);
        ui.showMainUi(state, status, eulaUtil.isAccepted(context), false);
    }

    public void updateMeterState(MeterState state) {
        ui.broadcastUiState(state);
        ui.updateUiState(state, loadMeterStatus());
    }

    public MeterStatus resolveMeterStatus(MeterState state, String action) {
        MeterStatus status = loadMeterStatus();
        FieldDiagnosticLog.debug(tag, action + ": " + state + " " + status);
        return status;
    }

    public void checkAppSettings(MeterState state, boolean forceStatusUpdate) {
        ui.checkSettingsAndShowMainUi(this, state, loadMeterStatus(), forceStatusUpdate);
    }

    public void onAppSettingsChecked(MeterState state, MeterStatus status, boolean isEulaAccepted, boolean isUnregistered, boolean isLoginResponse) {
        FieldDiagnosticLog.debug(tag, "onAppSettingsChecked: " + isEulaAccepted + " " + isUnregistered);
        ui.showMainUi(state, status, isEulaAccepted, isLoginResponse);
    }

    public void handleEulaUpdate(Context context, MeterState state) {
        ui.eulaUpdateReceived(state, loadMeterStatus(), eulaUtil.isAccepted(context), panelistValidator.isUnregisterState(context, state));
    }

    public void handleVpnConnected() {
        ui.cancelNotification(MeterStatus.ACTIVE_FROM_VPN_REVIVED);
    }

    public void handleVpnDisconnected(MeterState state) {
        ui.notifyVpnDisconnected();
        updateMeterStatus(state, MeterStatus.ACTION_NEEDED_FROM_VPN_DISCONNECTED, false);
    }

    public void invalidatePanelist() {
        PostLoginHelperFactory2.getCurrent().getInstance(context).invalidatePanelist(context);
        ui.showSignInUi();
    }

    /**
     * A sign-in is in progress while "SigningIn" is set.
     */
    public boolean isLoginPending() {
        return preferences.getBoolean(context, "SigningIn");
    }

    public void notifyInitDone() {
        ui.cancelSignInReminder();
        ui.showEulaIfNeeded();
    }

    public void onInitAck() {
        ui.dismissOpenDialog(this);
    }

    public void onInitSuccess() {
        ui.hideKeyboard();
    }

    public void onEulaNotShown() {
        ui.notifyAcceptNewEulaReminder();
    }

    public void openMainScreen() {
        checkAppSettings(loadMeterState(), false);
    }

    public void openUri(Context context, Uri uri) {
        ui.handleUri(context, uri);
    }

    public void pauseApp() {
        ui.closeActivity();
    }

    public void resumeApp(Context context) {
        ui.prepareEulaUi(context);
    }

    public void prepareLogout() {
        ui.clearDialogs();
        ui.logout();
    }

    public void promptEnrollment() {
        ui.startEnrollmentPolling();
    }

    /**
     * Opens the enrollment page for the EULA locale and waits for the new device.
     */
    public void enroll() {
        String link = LinkUtils.getInstance().selectLink(context, "enrollment_links", eulaUtil.getEulaLocale(context, false));
        if (link != null) {
            ui.handleUri(context, Uri.parse(link));
        }
        ui.startEnrollmentPolling();
    }

    public void refreshNotifications() {
        ui.sendFcmUpdateBroadcast();
    }

    public void refreshState() {
        ui.sendStatusUpdate();
    }

    public void reportError(int code, EmailError error) {
        ui.displayDialog(code, error);
    }

    public void showError(int code, EmailError error) {
        ui.showError(code, error);
    }

    public void showEmailError() {
        ui.displayRetryDialog();
    }

    public void showRetryDialog() {
        ui.displayRetryDialog();
    }

    public void showPanelistValidationDialog(int code) {
        ui.displayMultiDialog(code);
    }

    public void setStatus(String status) {
        ui.showProgressDialog(status);
    }

    public void showProgress(String status) {
        ui.hideKeyboard();
        setStatus(status);
    }

    public void onDeviceLinkResponse(int code, String deviceLink) {
        ui.displayErrorDialog(code, deviceLink);
    }

    /**
     * Input counts as now, so a meter marked inactive gets its status back.
     */
    public void resetInactivityChecker() {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        MeterStatus status = loadMeterStatus();
        InactivityChecker.getInstance(ui).checkShortDaysInactive(status, now, now, sb);
        InactivityChecker.getInstance(ui).checkLongDaysInactive(status, now, now, sb);
    }

    public void resetLoginState() {
        ui.cancelEulaReminder();
        ui.clearEulaState();
    }

    public void resetMeterState() {
        ui.notifyUnregistered();
    }

    public void retryEulaDownload() {
        ui.displayRetryDialogFromDownloadFailure();
    }

    public void shutdown() {
        host.shutdown();
    }

    public void startTimer(int id, long delayMs) {
        host.startTimer(id, delayMs);
    }

    public void startLoginWithCredentials(ArrayList<DeviceItem> devices, String username, String password, String panelistId) {
        ui.showDeviceListUI(devices, username, password, panelistId);
    }

    public void updateDeviceLabelAndLink(String deviceLabel, String deviceLink) {
        ui.displayMultiDeviceDialog(deviceLabel, deviceLink);
    }
}
