package app.login;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * The screens and notifications as the meter engine drives them. The default methods are the
 * names the post-login helpers and the inactivity checker use for the same steps.
 */
public interface MeterUi {
    void closeActivity();
    void logout();
    void showDeviceListUI(List deviceNames, String entUname, String entPswd, String epUserId);
    void displayRetryDialogFromDownloadFailure();
    void updateUiState(MeterState state, LoginCallback.MeterStatus status);
    void broadcastUiState(MeterState state);
    void sendEvent(String username, String password, String epid, long gpid);
    void showProgressDialog(String messageId);
    void hideKeyboard();
    void startMeterActivity(MeterState state, LoginCallback.MeterStatus status);
    void showSignInUi();
    boolean isEulaSkipped();
    void showMainUi(MeterState state, LoginCallback.MeterStatus status, boolean isShowNotifications, boolean isRestart);
    void sendStatusUpdate();
    void displayErrorDialog(int responseCode, String deviceLink);
    void displayDialog(int responseCode, EmailError id);
    void sendFcmUpdateBroadcast();
    void displayRetryDialog();
    void notifyAcceptNewEulaReminder();
    void notifyUnregistered();
    void cancelNotification(LoginCallback.MeterStatus status);
    void showEulaIfNeeded();
    void clearDialogs();
    void cancelEulaReminder();
    void handleUri(Context context, Uri realUri);
    Context getContext();
    void onDestroy();
    void prepareEulaUi(Context context);
    void cancelSignInReminder();
    void clearEulaState();
    void checkSettingsAndShowMainUi(LoginCallback meterUI, MeterState state, LoginCallback.MeterStatus status, boolean isShowNotifications);
    void notifyVpnDisconnected();
    void displayMultiDeviceDialog(String deviceLabel, String deviceLink);
    void displayMultiDialog(int numberOfDevicesToDelete);
    void notifyActionNeeded();
    void startEnrollmentPolling();
    void dismissOpenDialog(LoginCallback meterUI);
    void eulaUpdateReceived(MeterState state, LoginCallback.MeterStatus status, boolean isShowNotifications, boolean isRestart);
    void initNotifications(MeterSdkWrapper meterSdkWrapper);

    default void showEulaScreen() {
        showEulaIfNeeded();
    }

    default void showError(int responseCode, EmailError error) {
        displayDialog(responseCode, error);
    }

    // Not eulaUpdateReceived: the helpers call this from there.
    default void showEulaUpdate(MeterState state, LoginCallback.MeterStatus status, boolean isShowNotifications, boolean isRestart) {
        showMainUi(state, status, isShowNotifications, isRestart);
    }

    default void updateMeterState(MeterState state, LoginCallback.MeterStatus status) {
        startMeterActivity(state, status);
    }

    default void updateStatus() {
        sendStatusUpdate();
    }

    default void restoreStatus(LoginCallback.MeterStatus status) {
        cancelNotification(status);
    }

    default void notifyShortInactive() {
        notifyActionNeeded();
    }

    default void notifyLongInactive() {
        cancelNotification(LoginCallback.MeterStatus.INACTIVE);
    }
}
