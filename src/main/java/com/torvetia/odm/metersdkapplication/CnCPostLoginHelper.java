/*
 * Post-login hooks that choose what the meter UI shows from EULA acceptance and registration
 * state. updateUIState broadcasts the meter status inside this app once the EULA is accepted, and
 * otherwise shows the EULA screen. checkAppSettingsAndShowMainUI picks between the EULA screen, an
 * error and the listener's onAppSettingsChecked callback, and showMainUI gives the final choice
 * between the meter state and the EULA. eulaUpdateReceived always posts a reminder notification,
 * then either updates the open EULA screen or broadcasts that it was not shown.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.EmailError;
import app.login.IntentActions;
import app.login.LoginCallback;
import app.login.MeterState;
import app.login.MeterUi;
import app.login.PostLoginHelperBase;

import eula.EulaUtil;

import app.tellebex.HttpErrorMapping;

import app.nms.PanelistValidationUtil;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import app.diagnostics.FieldDiagnosticLog;

public class CnCPostLoginHelper extends PostLoginHelperBase {
    private final String TAG = "NMS:CnCPostLoginHelper";

    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();

    private final HttpErrorMapping plvResponses = HttpErrorMapping.getInstance();
    private final PanelistValidationUtil plvUtil =  PanelistValidationUtil.getInstance();

    private final EulaUtil eulaUtil = EulaUtil.getInstance();

    private final String EULA_UPDATE_RECEIVED = "eulaUpdateReceived - isForeground: ";
    private final String WHEN_EULA_IS_NOT_ACCEPTED_WE_DO_NOT_UPDATE_METER_STATE_UI = "Eula is not accepted so we do not need to update the UI.";
    private final String CHECK_APP_SETTINGS_AND_SHOW_MAIN_UI = "checkAppSettingsAndShowMainUI: ";
    private final String EULA_NOT_YET_ACCEPTED = CHECK_APP_SETTINGS_AND_SHOW_MAIN_UI + "EULA not yet accepted. Displaying EULA. ";
    private final String METER_HAS_BEEN_UNREGISTERED = CHECK_APP_SETTINGS_AND_SHOW_MAIN_UI  + "Meter has been unregistered, starting services and exiting.";

    /**
     * Only logs here and does not call the base implementation.
     */
    @Override
    public void invalidatePanelist(Context applicationContext) {
        Log.d(TAG, PanelistValidationUtil.getInstance().invalidatePanelistAction);
    }

    @Override
    public void invalidatePanelistLogout(Context applicationContext)
    {
        // Logs and then leaves the logout handling to the base class.
        Log.d(TAG, PanelistValidationUtil.getInstance().invalidatePanelistLogoutAction);

        super.invalidatePanelistLogout(applicationContext);
    }

    @Override
    public void updateUIState(Context applicationContext, String logTag, MeterUi meterUi, MeterState meterState, LoginCallback.MeterStatus status) {
        // The status travels as its enum ordinal under "status", so a receiver must map it back
        // through MeterStatus.values(). setPackage limits delivery to this app, for example
        // AnrActivity, which listens for this action.
        if (eulaUtil.isAccepted(applicationContext)) {
            Intent intent = new Intent();
            intent.setAction(meterSdkWrapperIntents.ACTION_UPDATE_METER_STATE);
            intent.putExtra("status", status.ordinal());
            intent.setPackage(applicationContext.getPackageName());
            applicationContext.sendBroadcast(intent);
        } else {
            // When the panelist is invalid nothing is shown or sent.
            if (!plvUtil.isPanelistInvalid(applicationContext, logTag)) {
                FieldDiagnosticLog.debug(logTag, WHEN_EULA_IS_NOT_ACCEPTED_WE_DO_NOT_UPDATE_METER_STATE_UI);
                meterUi.showEulaScreen();
            }
        }
    }

    @Override
    public void checkAppSettingsAndShowMainUI(
            Context applicationContext,
            String logTag,
            MeterUi meterUi,
            LoginCallback listener,
            MeterState meterState,
            LoginCallback.MeterStatus status,
            boolean isLoginResponse
    ) {
        final boolean isEulaAccepted = eulaUtil.isAccepted(applicationContext);
        final boolean isUnregistered = plvUtil.isUnregisterState(applicationContext, meterState);
        FieldDiagnosticLog.debug(
                logTag,
                CHECK_APP_SETTINGS_AND_SHOW_MAIN_UI +
                        " isEulaAccepted: " + isEulaAccepted +
                        " isUnregistered: " + isUnregistered +
                        " forceStatusUpdate: " + isLoginResponse);

        // A worked case: with the EULA not accepted and the meter unregistered, the second branch
        // runs and the error is shown. The else branch is reached only with the EULA accepted and
        // the meter registered, so the listener always receives true and false for those two
        // flags.
        if (!isEulaAccepted && !isUnregistered) {
            FieldDiagnosticLog.debug(logTag, EULA_NOT_YET_ACCEPTED);
            meterUi.showEulaScreen();
        }
        else if (isUnregistered) {
            FieldDiagnosticLog.debug(logTag, METER_HAS_BEEN_UNREGISTERED);
            meterUi.showError(-109, EmailError.GENERAL_FAILURE);
        }
        else {
            listener.onAppSettingsChecked(meterState, status, isEulaAccepted, isUnregistered, isLoginResponse);
        }
    }

    @Override
    public void showMainUI(Context applicationContext, String logTag, MeterUi ui, MeterState meterState, LoginCallback.MeterStatus status, boolean isEulaAccepted, boolean isLoginResponse) {
        // Unlike checkAppSettingsAndShowMainUI, registration is not looked at here; only the
        // accepted flag passed in decides.
        if (isEulaAccepted) {
            ui.updateMeterState(meterState, status);
        }
        else {
            ui.showEulaScreen();
        }
    }

    @Override
    public void eulaUpdateReceived(Context applicationContext, String logTag, MeterUi ui, MeterState meterState, LoginCallback.MeterStatus status, boolean isEulaAccepted, boolean isUnregistered) {
        // Foreground here means the EULA activity is currently open, not that the app as a whole
        // is visible.
        boolean isForeground = NielsenMobileApp.getInstance().isActivityOpen(EulaActivity.class);
        FieldDiagnosticLog.debug(logTag, EULA_UPDATE_RECEIVED + isForeground);
        // The reminder is issued before the branch, so it appears whether or not the EULA screen
        // is open.
        Notificator.getInstance(applicationContext.getApplicationContext()).notifyAcceptNewEulaReminder();
        if (isForeground) {
            ui.showEulaUpdate(meterState, status, isEulaAccepted, isUnregistered);
        }
        else {
            // The target package is a fixed string rather than getPackageName(), unlike the
            // broadcast in updateUIState.
            Intent intent = new Intent(meterSdkWrapperIntents.EULA_STATUS_UPDATE);
            intent.putExtra(eulaUtil.statusReportCommand, eulaUtil.statusNotShown);
            intent.setPackage("com.torvetia.odm");
            applicationContext.sendBroadcast(intent);
        }
    }
}
