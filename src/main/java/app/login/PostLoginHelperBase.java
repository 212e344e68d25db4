package app.login;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.nms.PanelistValidationUtil;

import app.util2.ParamStore;

/**
 * Shared post-login flow: subclasses supply the main UI, EULA and UI-state handling, while
 * panelist invalidation is implemented here.
 */
public abstract class PostLoginHelperBase {

    private final String TAG = "NMS:PostLoginHelperBase";


    public abstract void checkAppSettingsAndShowMainUI(Context context, String messageText, MeterUi meterUi, LoginCallback loginCallback, MeterState eulaRequired, LoginCallback.MeterStatus status, boolean isFirstRun);

    public abstract void showMainUI(Context context, String messageText, MeterUi meterUi, MeterState eulaRequired, LoginCallback.MeterStatus eulaAcceptStatus, boolean setMenu, boolean isFirstRun);

    public abstract void eulaUpdateReceived(Context context, String eula, MeterUi meterUi, MeterState eulaRequired, LoginCallback.MeterStatus status, boolean fromLogin, boolean eulaVisible);


    /**
     * Does nothing by default; subclasses override it when they have a dialog to close.
     */
    public void dismissOpenDialog(Context context, String messageText,MeterUi meterUi, LoginCallback loginCallback){
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isSkipEula() {
        return false;
    }

    public void invalidatePanelist(Context context){
        Log.d(TAG, "invalidatePanelist");
        // Invalidation runs at most once while the panelist is valid; any later call only logs.
        if(!PanelistValidationUtil.getInstance().isPanelistInvalid(context, TAG)) {
            // Helper data is cleared while the panelist still counts as valid. Once it is marked
            // invalid, later calls skip this whole block.
            LoginHelperFactory.getInstance().getHelper().clearData(context);

            PanelistValidationUtil.getInstance().invalidatePanelist(context);
            ParamStore.getInstance().setStringValue(context, "app_login_state", "logged_out");
            Log.d(TAG, "com.torvetia.intent.SET_FSM_STATE");
            // tell the meter state machine that the panelist is no longer registered
            Intent meterStateIntent = new Intent("com.torvetia.intent.SET_FSM_STATE");
            // The state is sent as its enum ordinal, so reordering MeterEngineStateMachine.MeterEvent changes the
            // value receivers read.
            meterStateIntent.putExtra("meter_state", MeterEngineStateMachine.MeterEvent.UNREG.ordinal());
            context.sendBroadcast(meterStateIntent);
        }
        else{
            Log.d(TAG, "Panelist was already invalid so no reason to invalidate again");
        }
    }

    /**
     * Same steps as invalidatePanelist, but sends no state broadcast to the meter state machine.
     */
    public void invalidatePanelistLogout(Context context){
        Log.d(TAG, "invalidatePanelistLogout");
        if(!PanelistValidationUtil.getInstance().isPanelistInvalid(context, TAG)) {
            LoginHelperFactory.getInstance().getHelper().clearData(context);

            PanelistValidationUtil.getInstance().invalidatePanelist(context);
            ParamStore.getInstance().setStringValue(context, "app_login_state", "logged_out");
        }
        else{
            Log.d(TAG, "Panelist was already invalid so no reason to invalidate again on logout");
        }
    }

    public abstract void updateUIState(Context context, String messageText, MeterUi meterUi, MeterState eulaRequired, LoginCallback.MeterStatus status);

    public  void changeBusinessUnit(Context context){
        Log.d(TAG, "changeBusinessUnit");
        // Invalidation comes first. The ParamStore reset then always runs, even when the panelist
        // was already invalid.
        invalidatePanelist(context);
        ParamStore.getInstance().reset(context);
    }

}
