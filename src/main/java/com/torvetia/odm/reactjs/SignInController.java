/*
 * Passes entered credentials on by broadcast once a service is ready. signInWaiting wraps the work
 * in a runnable handed to AppActivityUtil.runWhenServiceReady. When run, it sends an intent
 * restricted to this app's package carrying username, password, JWT and wait value, then records
 * that sign-in is under way and stores the login state. Failures inside the runnable are logged,
 * not rethrown.
 */
package com.torvetia.odm.reactjs;

import app.diagnostics.FieldDiagnosticLog;
import app.login.IntentActions;
import app.login.MeterSdkWrapperConstants;
import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.ClientIdentity;
import app.util2.ErrorReporter;
import app.util2.SdkState;
import app.util2.ParamStore;

import android.content.Context;
import android.content.Intent;

import com.torvetia.odm.utilities.AppActivityUtil;

public class SignInController {

    /**
     * Singleton
     */
    private static final SignInController instance = new SignInController();
    private final String logTag = "NMS:SignIn";

    /**
     * Do not create
     */
    public SignInController() {
        super();
    }

    public static SignInController getInstance() {
        return instance;
    }

    public void signIn(final Context context, final String username, final String password, String jwtToken) {
        // A zero wait value is sent as the waiting extra.
        signInWaiting(context, username, password, jwtToken, 0);
    }

    public void signInWaiting(final Context context, final String username, final String password, String jwtToken, final long waiting) {
        FieldDiagnosticLog.debug(logTag, "onClick");
        // The closing log line below is written after runWhenServiceReady returns; whether the
        // broadcast has happened by then depends on that method.
        AppActivityUtil.getInstance().runWhenServiceReady(context, new Runnable() {
            /**
             * Logging constants for this app
             */
            private final String logTag = "NMS:SignIn:SignInRunnable";
            private final AndroidConstants androidConstants;
            private final IntentActions intentActions;
            private final MeterSdkWrapperConstants meterSdkWrapperConstants;
            private final SdkState meterKeys;
            private final ParamStore paramStore;

            {     /**
             * Inner class initializer
             */
                androidConstants = AndroidConstants.getInstance();
                intentActions = IntentActions.getInstance();
                meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
                meterKeys = SdkState.getInstance();
                paramStore = ParamStore.getInstance();
            }

            @Override
            public void run() {
                try {
                    FieldDiagnosticLog.debug(logTag, androidConstants.onStart);
                    Intent intent = new Intent(intentActions.ENTERED_CREDENTIALS);
                    // setPackage limits delivery of the broadcast to receivers in the calling
                    // app's own package.
                    intent.setPackage(context.getPackageName());
                    FieldDiagnosticLog.debug(logTag, meterKeys.username + username);
                    intent.putExtra(meterKeys.username, username);
                    intent.putExtra(meterKeys.password, password);
                    intent.putExtra(MeterSdkWrapperConstants.getInstance().jwtToken, jwtToken);
                    // waiting is a long, so it travels as a long extra and must be read back as
                    // one.
                    intent.putExtra(AppConfig2.getInstance().waitingKey, waiting);
                    context.sendBroadcast(intent);
                    // These values are written only after sendBroadcast returns; an exception
                    // earlier in the block skips them and goes to the catch.
                    paramStore.setBooleanValue(context, meterSdkWrapperConstants.SIGNING_IN_PARAM_KEY, true);
                    ParamStore.getInstance().setStringValue(context, AppConfig.getInstance().loginStateKey, ClientIdentity.getInstance().loggedIn);
                } catch (Exception ex) {
                    FieldDiagnosticLog.errorWithCause(logTag, ErrorReporter.getInstance().exception, ex);
                }/** close try */
                // Reached both on success and after any caught Exception.
                FieldDiagnosticLog.debug(logTag, androidConstants.onStop);
            }/** close run method */
        });/** close runnable */
        FieldDiagnosticLog.debug(logTag, "onClick - End");
    }

}
