/*
 * Overrides the PostLoginHelperBase steps so that after login the EULA is skipped, the steps that
 * show the main UI or handle EULA updates only log, and dismissing dialogs is done with a
 * broadcast. updateUIState is the only method with logic. It remembers the status from the
 * previous call in lastFullyFunctionalStatus. When the meter is fully functional and the status
 * has just changed to ACTIVE or ACTION_NEEDED_FROM_APP_USAGE_ACCESS, it broadcasts a METER_OFF
 * state event and sets the "login" param. invalidatePanelist only logs and then calls the base.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.MeterEngineStateMachine;
import app.login.MeterState;
import app.login.IntentActions;
import app.login.MeterUi;
import app.login.LoginCallback;
import app.login.PostLoginHelperBase;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util2.ParamStore;

import app.diagnostics.FieldDiagnosticLog;

/**
* This class is responsible for performing the steps that come after the user has successfully logged in
*/
public class OktaPostLoginHelper extends PostLoginHelperBase {
    private final String TAG = "NMS:OktaPostLoginHelper";
    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();

    private final String IGNORING_UPDATE_UI_STATUS_FOR_DK = "Update UI Status for DK Status: ";
    private final String STATUS_DID_NOT_CHANGE = "Meter Status did not change when fully functional";

    private final String IGNORING_SHOW_MAIN_UI_FOR_DK = "Ignoring Show Main UI for DK";
    private final String IGNORING_EULA_UPDATE_FOR_DK = "Ignoring Eula Update for DK";
    private final String IGNORING_CHECK_APP_STATUS_AND_SHOW_MAIN_UI_FOR_DK = "Ignoring Check App Status and Show Main UI for DK";
    private final String SKIP_EULA_PERMISSIONS_AND_SUCH = "dismissOpenDialog - skip Eula, Permissions, Disclaimer, and such";

    /**
     * Null before the first call and after any call in a state other than fully functional. The
     * change check depends on the same helper object receiving the calls one after another.
     */
    private LoginCallback.MeterStatus lastFullyFunctionalStatus;

    @Override
    public boolean isSkipEula() {
        return true; // Skip the EULA screens
    }


    // Remembers the last status seen while fully functional. When that status changes to active or to
    // action needed from app usage, the meter is turned off and the login flag is set.
    @Override
    public void updateUIState(Context context, String excludeFsmState, MeterUi meterUi, MeterState meterState, LoginCallback.MeterStatus meterStatus) {
        FieldDiagnosticLog.debug(this.TAG, IGNORING_UPDATE_UI_STATUS_FOR_DK + meterState + ":" + meterStatus);
        if (meterState == MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL) {
            // For example, three fully functional calls with ACTIVE, ACTIVE, then
            // ACTION_NEEDED_FROM_APP_USAGE_ACCESS go as follows. The first broadcasts because null
            // differs from ACTIVE, the second only logs because nothing changed, and the third
            // broadcasts again because the status changed. Any other status only logs.
            if ((lastFullyFunctionalStatus != meterStatus) &&
                    ((meterStatus == LoginCallback.MeterStatus.ACTIVE) || (meterStatus == LoginCallback.MeterStatus.ACTION_NEEDED_FROM_APP_USAGE_ACCESS))) {
                Intent setFsmState = new Intent("com.torvetia.intent.SET_FSM_STATE");
                // The event goes out as an int ordinal, so reordering MeterEvent changes the value
                // the receiver of SET_FSM_STATE sees.
                setFsmState.putExtra("meter_state", MeterEngineStateMachine.MeterEvent.METER_OFF.ordinal());
                context.sendBroadcast(setFsmState);

                // The param is written only if it is not already true; either way it ends up true.
                if (!ParamStore.getInstance().getBoolean(context, "login")) {
                    ParamStore.getInstance().setBooleanValue(context, "login", true);
                }
            } else {
                FieldDiagnosticLog.debug(this.TAG, STATUS_DID_NOT_CHANGE);
            }
            // Stored whether or not a broadcast was sent, so the next call compares against this
            // status.
            lastFullyFunctionalStatus = meterStatus;
        } else {
            // Clearing the field means that returning to fully functional with ACTIVE broadcasts
            // again, even if ACTIVE was the status before.
            lastFullyFunctionalStatus = null;
        }
    }

    @Override
    public void dismissOpenDialog(Context context, String excludeFsmState, MeterUi meterUi, LoginCallback loginCallback) {
        FieldDiagnosticLog.debug(this.TAG, SKIP_EULA_PERMISSIONS_AND_SUCH);
        // The intent carries only an action, so any receiver registered for
        // DISMISS_PROGRESS_DIALOG gets it.
        Intent dismiss = new Intent();
        dismiss.setAction("com.torvetia.intent.DISMISS_PROGRESS_DIALOG");
        context.sendBroadcast(dismiss);
    }

    @Override
    public void eulaUpdateReceived(Context context, String excludeFsmState, MeterUi meterUi, MeterState meterState, LoginCallback.MeterStatus meterStatus, boolean isLoginProcessActive,
                                   boolean isOkToStartSdk) {
        // Overrides without calling super, so the base step does not run and only a log line is
        // written.
        FieldDiagnosticLog.debug(this.TAG, IGNORING_EULA_UPDATE_FOR_DK);
    }

    @Override
    public void showMainUI(Context context, String excludeFsmState, MeterUi meterUi, MeterState meterState, LoginCallback.MeterStatus meterStatus, boolean isLoginProcessActive,
                           boolean isOkToStartSdk) {
        // Overrides without calling super, so the main UI is not shown from here.
        FieldDiagnosticLog.debug(this.TAG, IGNORING_SHOW_MAIN_UI_FOR_DK);
    }

    @Override
    public void checkAppSettingsAndShowMainUI(Context context, String excludeFsmState, MeterUi meterUi, LoginCallback loginCallback, MeterState meterState, LoginCallback.MeterStatus meterStatus,
                                              boolean isLoginProcessActive) {
        // Overrides without calling super, so neither the settings check nor the main UI runs.
        FieldDiagnosticLog.debug(this.TAG, IGNORING_CHECK_APP_STATUS_AND_SHOW_MAIN_UI_FOR_DK);
    }

    @Override
    public void invalidatePanelist(Context context) {
        Log.d(this.TAG, "invalidatePanelist");
        // Logs through android.util.Log instead of FieldDiagnosticLog, then keeps the base
        // behavior.
        super.invalidatePanelist(context);
    }

}
