package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;
import app.login.EmailError;
import app.login.IntentActions;
import app.login.LoginCallback;
import app.login.MeterState;
import app.login.MeterUi;
import app.login.PostLoginHelperBase;
import app.nms.PanelistValidationUtil;
import app.tellebex.HttpErrorMapping;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import eula.EulaUtil;

/**
 * Default implementation of PostLogin handling.
 */
public class OktaPostLoginWithEulaHelper extends PostLoginHelperBase {
    /**
     * The singletons are fetched once, when this helper is constructed, and are shared by every
     * callback below.
     */
    private final String TAG = "NMS:OktaPostLoginWithEulaHelper";
    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();
    private final HttpErrorMapping plvResponses = HttpErrorMapping.getInstance();
    private final PanelistValidationUtil plvUtil = PanelistValidationUtil.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();

    /**
     * Opens the WebAppWebViewActivity in a new task, clearing activities above it.
     * @param context
     */
    private void launchWebAppWebView(final Context context) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing WebAppWebViewActivity in the task and
        // finishes whatever sits above it, so repeated calls do not stack copies.
        Intent intent = new Intent(context, WebAppWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private final String EULA_UPDATE_RECEIVED = "eulaUpdateReceived - isForeground: ";

    /**
     * Called when EULA is updated.
     * @param context    - android context
     * @param tag        - current log tag
     * @param uii        - current UI interface
     * @param state      - current meter state
     * @param status     - current meter status
     * @param forceUpdate   - force an update of the meter status
     * @param debugInfo2DontUse - unused
     */
    @Override
    public void eulaUpdateReceived(
            Context context,
            String tag,
            MeterUi uii,
            MeterState state,
            LoginCallback.MeterStatus status,
            boolean forceUpdate,
            boolean debugInfo2DontUse) {
        // Only checks whether EulaActivity is open. The reminder notification below is posted in
        // either case, before the branch.
        boolean uiVisible = NielsenMobileApp.getInstance().isActivityOpen(EulaActivity.class);
        FieldDiagnosticLog.debug(tag, EULA_UPDATE_RECEIVED + uiVisible);
        Notificator.getInstance(context.getApplicationContext()).notifyAcceptNewEulaReminder();
        if (uiVisible) {
            // EulaActivity is open, so the web view is launched over it, and CLEAR_TOP closes
            // anything above an existing web view.
            launchWebAppWebView(context);
        } else {
            // report to the EULA screen that the EULA has not been shown yet
            Intent intent = new Intent("com.torvetia.intent.EULA_STATUS_UPDATE");
            intent.putExtra("eula_status_report", "not_shown");
            intent.setPackage("com.torvetia.odm");
            context.sendBroadcast(intent);
        }
    }

    private final String WHEN_EULA_IS_NOT_ACCEPTED_WE_DO_NOT_UPDATE_METER_STATE_UI =
            "Eula is not accepted so we do not need to update the UI.";

    /**
     * Called to update the GUI when the meter state has changed.
     * @param context     - android context
     * @param tag         - current log tag
     * @param uii         - current UI interface
     * @param state       - current meter state
     * @param status      - current meter status
     */
    @Override
    public void updateUIState(Context context,
                              String tag,
                              MeterUi uii,
                              MeterState state,
                              LoginCallback.MeterStatus status) {

        // There are three outcomes. If the EULA is accepted, the web view opens. If it is not
        // accepted and the panelist is not invalid, the EULA is shown. If it is not accepted and
        // the panelist is invalid, nothing is shown.
        if (eulaUtil.isAccepted(context)){
            launchWebAppWebView(context);

        } else if(!plvUtil.isPanelistInvalid(context,tag)){
            FieldDiagnosticLog.debug(tag, WHEN_EULA_IS_NOT_ACCEPTED_WE_DO_NOT_UPDATE_METER_STATE_UI);
            uii.showEulaScreen();

        }
    }


    /**
     * Broadcasts a request to dismiss the progress dialog.
     * @param context
     * @param tag
     * @param uii
     * @param loginCallback
     */
    @Override
    public void dismissOpenDialog(
            final Context context,
            final String tag,
            final MeterUi uii,
            final LoginCallback loginCallback) {
        // No package or component is set, so every receiver registered for this action gets the
        // broadcast.
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.DISMISS_PROGRESS_DIALOG");
        context.sendBroadcast(intent);
    }

    private final String CHECK_APP_SETTINGS_AND_SHOW_MAIN_UI = "checkAppSettingsAndShowMainUI: ";
    private final String EULA_NOT_YET_ACCEPTED =
            CHECK_APP_SETTINGS_AND_SHOW_MAIN_UI + "EULA not yet accepted. Displaying EULA. ";
    private final String METER_HAS_BEEN_UNREGISTERED =
            CHECK_APP_SETTINGS_AND_SHOW_MAIN_UI + "Meter has been unregistered, starting services and exiting.";

    /**
     * Called to check the settings and start the main UI.
     *
     * @param context    - android context
     * @param tag        - current log tag
     * @param uii        - current UI interface
     * @param status     - current meter status
     * @param forceStart - allows the calling code to indicate that it wants the services started
     */
    @Override
    public void checkAppSettingsAndShowMainUI(
            final Context context,
            final String tag,
            final MeterUi uii,
            final LoginCallback loginCallback,
            final MeterState state,
            final LoginCallback.MeterStatus status,
            boolean forceStart) {
        // An unregistered meter takes precedence over EULA state. The early return below happens
        // only when the EULA is unaccepted and the meter is still registered.
        boolean eulaIsAccepted = eulaUtil.isAccepted(context);
        boolean unregisterState = plvUtil.isUnregisterState(context, state);
        FieldDiagnosticLog.debug(tag,
                CHECK_APP_SETTINGS_AND_SHOW_MAIN_UI
                        + " isEulaAccepted: " + eulaIsAccepted
                        + " isUnregistered: " + unregisterState
                        + " forceStatusUpdate: " + forceStart);
        if (!eulaIsAccepted && !unregisterState) {
            FieldDiagnosticLog.debug(tag, EULA_NOT_YET_ACCEPTED);
            uii.showEulaScreen();
            return;
        }

        // Reached when the meter is unregistered (whatever the EULA state), or when the EULA is
        // accepted. The unregistered case reports error code -109 with GENERAL_FAILURE instead of
        // opening the web view.
        if(unregisterState){
            FieldDiagnosticLog.debug(tag, METER_HAS_BEEN_UNREGISTERED);
            uii.showError(-109, EmailError.GENERAL_FAILURE);
        } else {
            launchWebAppWebView(context);
        }
    }

    /**
     * Called to show the main UI
     * @param context         - android context
     * @param tag             - current log tag
     * @param uii             - current UI interface
     * @param status          - current meter status
     * @param eulaAccepted    - current eula acceptance state
     * @param forceUpdate     - allow the caller to force a state update
     */
    @Override
    public void showMainUI(
            final Context context,
            final String tag,
            final MeterUi uii,
            final MeterState state,
            final LoginCallback.MeterStatus status,
            final boolean eulaAccepted,
            boolean forceUpdate) {
        // Uses the caller's eulaAccepted flag; EulaUtil is not read here.
        if (eulaAccepted) {
            launchWebAppWebView(context);
        } else {
            uii.showEulaScreen();
        }
    }



}
