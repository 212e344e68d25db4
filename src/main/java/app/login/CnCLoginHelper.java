/*
 * Turns server response codes from a login exchange into user-facing outcomes and retries.
 * performRequest is the hub. It maps each code to a LoginCallback call: a retry dialog, an error,
 * a panelist validation dialog or a device link. It reports network-type failures through
 * CrashlyticsUtil and, for transient failures, re-runs the login up to a fixed attempt limit.
 * executeLogin and executeSecondaryLogin start the two login paths by showing progress and
 * launching an InitMessageSender with the supplied handler. The retry counters are instance state,
 * so the same helper must handle a flow's repeated responses for the limit to apply.
 */
package app.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.tellebex.InitMessageSender;

import app.util2.CrashlyticsUtil;
import app.util2.ParamStore;
import app.util2.TokenRequestListener;

import app.links.LinkUtils;
import app.diagnostics.FieldDiagnosticLog;
import eula.EulaUtil;

import java.util.ArrayList;

public class CnCLoginHelper extends LoginHelperBase {
    private final String logTag = "NMS:CnCLoginHelper";
    private final ParamStore preferences = ParamStore.getInstance();
    private final CrashlyticsUtil errorReporter = CrashlyticsUtil.getInstance();
    private final LinkUtils enrollmentStore = LinkUtils.getInstance();
    private final EulaUtil deviceConfig = EulaUtil.getInstance();
    /**
     * Prefix for the log lines of codes 453 to 457 and 500, followed by the numeric code.
     */
    private final String plvErrorPrefix = "PLV error: ";
    private final String incorrectCredentialsMessage = "401. Incorrect credentials. Display retry dialog";
    private final String mailVerificationMessage = "403. Mail verification is needed. Display mail verification dialog";
    private final String panelistValidationMessage = "405. Panelist validation error. Display dialog";
    private final String multipleDeviceMessage = "406. More than one outstanding device.";
    private final String ldapErrorPrefix = "LDAP connection error. Attempt = ";
    private final String unreachableErrorPrefix = "Network error. Server unreachable. Attempt = ";
    private final String notSyncedMessage = "412. Account not Synched";
    private final String noOutstandingDeviceMessage = "428. No outstanding device";
    private final String networkResponseErrorPrefix = "Network error. Response code = ";

    // Retry counters for the two login paths
    private int mobileAttempts;
    /**
     * Each counter rises once per transient failure on its path and is reset to 0 only when it
     * reaches the limit of 3 and the error is shown.
     */
    private int panelistAttempts;

    /**
     * While this is null, getProviderName returns initialPanelistId instead.
     */
    private String panelistId;
    private final String initialPanelistId;

    public CnCLoginHelper(String panelistId) {
        this.initialPanelistId = panelistId;
    }

    // Falls back to the enrollment link when the bundle carries no device link
    private String resolveDeviceLink(Context context, Bundle bundle) {
        // The bundle must be non-null; only the first entry of the "devicelink" list is used, and
        // an absent or empty list counts as no link.
        ArrayList<String> deviceLinks = bundle.getStringArrayList("devicelink");
        String deviceLink;
        if (deviceLinks != null && !deviceLinks.isEmpty()) {
            deviceLink = deviceLinks.get(0);
        } else {
            deviceLink = null;
        }
        if (deviceLink == null) {
            // The locale from getEulaLocale decides which entry of the "enrollment_links" set
            // selectLink returns.
            deviceLink = enrollmentStore.selectLink(context, "enrollment_links", deviceConfig.getEulaLocale(context, false));
            FieldDiagnosticLog.debug(logTag, "Temp hack to help server team deviceLink: " + deviceLink);
        }
        return deviceLink;
    }

    @Override
    public String getProviderName() {
        // Prefers the id set on this instance over the one given to the constructor, so the result
        // is null only if both are null.
        String s = this.panelistId;
        return s != null ? s : this.initialPanelistId;
    }

    @Override
    public Class getActivityClass() {
        // Reads index 2 of the factory's helperClasses table; getLoginClass reads index 0, so the
        // table's order must stay in step with these indexes.
        return LoginHelperFactory.getInstance().helperClasses[2];
    }

    @Override
    public Class getLoginClass() {
        return LoginHelperFactory.getInstance().helperClasses[0];
    }

    @Override
    public void onAuthFailure(Context context, String panelistId) {
        // Persists the given panelist id under "panelist_id" in ParamStore.
        preferences.setStringValue(context, "panelist_id", panelistId);
    }

    @Override
    public void performRequest(Context context, Handler handler, Message message,
            LoginCallback loginCallback, TokenRequestListener requestCallback, String sessionId,
                               int responseCode) {

        // Codes 401, 403 and 405 only drive the UI through loginCallback, and none of them touches
        // the retry counters.
        if (responseCode == 401) {
            FieldDiagnosticLog.debug(logTag, incorrectCredentialsMessage);
            loginCallback.showRetryDialog();

        } else if (responseCode == 403) {
            FieldDiagnosticLog.debug(logTag, mailVerificationMessage);
            loginCallback.showError(
                    403,
                    EmailError.EMAIL_NOT_VERIFIED);

        } else if (responseCode == 405) {
            FieldDiagnosticLog.debug(logTag, panelistValidationMessage);
            loginCallback.showPanelistValidationDialog(405);

        } else if (responseCode == 406) {
            FieldDiagnosticLog.debug(logTag, multipleDeviceMessage);
            // Codes 406, 424 and 428 all hand the callback a device link resolved from the message
            // bundle, so message.obj must be a non-null Bundle for them.
            loginCallback.onDeviceLinkResponse(responseCode, resolveDeviceLink(context, (Bundle) message.obj));

        } else if (responseCode == 400
                || responseCode == 503 || responseCode <= -100) {

            // Transient group: 400, 503 and any code at or below -100, for example -101. The
            // callback first gets the code with no device link, then the failure is counted
            // against one login path.
            loginCallback.onDeviceLinkResponse(responseCode, null);

            Bundle bundle = (Bundle) message.obj;
            String selectedMobileId = bundle.getString("selected_mobile_id");
            String panelistId = bundle.getString("panelistid");
            // A bundle without "selected_mobile_id" is treated as the mobile path. One that has it
            // is the panelist path, which later reuses that id for loginDirect.
            boolean isMobileLogin = null == selectedMobileId;
            if (isMobileLogin) {
                mobileAttempts++;
            } else {
                panelistAttempts++;
            }

            String userName = bundle.getString("username");
            String jwt = bundle.getString("jwt_token");

            // 400 and 503 are reported and end the method here, after their counter was already
            // raised; only codes at or below -100 continue to the retry step below.
            if (responseCode == 400) {
                FieldDiagnosticLog.debug(logTag, ldapErrorPrefix
                        + (isMobileLogin ? mobileAttempts : panelistAttempts));
                // Reports the user name, the inherited sessionManager and the response code. The
                // -1 and null arguments are the same in all three transient reports.
                errorReporter.logResponseError(
                        context,
                        logTag,
                        "PLVCommandLdapError",
                        userName,
                        -1,
                        "PLVCommandLdapErrorDomain",
                        null,
                        responseCode,
                        sessionManager,
                        null);
                return;

            } else if (responseCode == 503) {
                FieldDiagnosticLog.debug(logTag, unreachableErrorPrefix
                        + (isMobileLogin ? mobileAttempts : panelistAttempts));
                errorReporter.logResponseError(
                        context,
                        logTag,
                        "PLVServerUnreachable",
                        userName,
                        -1,
                        "PLVCommandErrorDomain",
                        null,
                        responseCode,
                        sessionManager,
                        null);
                return;

            } else if (responseCode <= -100) {
                FieldDiagnosticLog.debug(logTag, unreachableErrorPrefix
                        + (isMobileLogin ? mobileAttempts : panelistAttempts));
                errorReporter.logResponseError(
                        context,
                        logTag,
                        "PLVServerUnreachable",
                        userName,
                        -1,
                        "PLVCommandErrorDomain",
                        null,
                        responseCode,
                        sessionManager,
                        null);
            }

            String password = bundle.getString("password");
            if (isMobileLogin) {
                // The counter is raised before this check, so with a limit of 3: failure 1 gives 1
                // and retries, failure 2 gives 2 and retries, and failure 3 gives 3, shows -106
                // and resets to 0.
                if (mobileAttempts < 3) {
                    // Passes the bundle's JWT to the factory's current helper, then re-runs the
                    // credential step with the same user name, password and JWT.
                    LoginHelperFactory.getInstance().getHelper().onSessionUpdated(logTag, jwt);
                    processCredentials(context, handler, loginCallback, requestCallback,
                            sessionId, userName, password, jwt);
                } else {
                    loginCallback.showError(-106, EmailError.CANCELED_PANELIST_ID_ENTRY);
                    mobileAttempts = 0;
                }

            } else {
                if (panelistAttempts < 3) {
                    // Retries directly, using the selected mobile id and panelist id read from the
                    // bundle.
                    loginDirect(context, handler, loginCallback,
                            userName, password, selectedMobileId, panelistId);
                } else {
                    loginCallback.showError(-106, EmailError.CANCELED_PANELIST_ID_ENTRY);
                    panelistAttempts = 0;
                }
            }

        } else {
            // The remaining codes map one-to-one to EmailError values and show an error, except
            // 424 and 428, which return a device link the same way 406 does.
            if (responseCode == 412) {
                FieldDiagnosticLog.debug(logTag, notSyncedMessage);
                loginCallback.showError(412,
                        EmailError.NOT_SYNCHED);

            } else if (responseCode == 424) {
                FieldDiagnosticLog.debug(logTag, "424. Trying to install ODM with iOS Add device");
                loginCallback.onDeviceLinkResponse(responseCode, resolveDeviceLink(context, (Bundle) message.obj));

            } else if (responseCode == 428) {
                FieldDiagnosticLog.debug(logTag, noOutstandingDeviceMessage);
                loginCallback.onDeviceLinkResponse(responseCode, resolveDeviceLink(context, (Bundle) message.obj));

            } else if (responseCode == 453) {
                FieldDiagnosticLog.debug(logTag, plvErrorPrefix + responseCode);
                loginCallback.showError(
                        responseCode,
                        EmailError.NO_DATA_CONNECTION);

            } else if (responseCode == 454) {
                FieldDiagnosticLog.debug(logTag, plvErrorPrefix + responseCode);
                loginCallback.showError(
                        responseCode,
                        EmailError.DOUBLE_OPT_OUT);

            } else if (responseCode == 455) {
                FieldDiagnosticLog.debug(logTag, plvErrorPrefix + responseCode);
                loginCallback.showError(
                        responseCode,
                        EmailError.MAIL_DOUBLE_OPT_OUT);

            } else if (responseCode == 456) {
                FieldDiagnosticLog.debug(logTag, plvErrorPrefix + responseCode);
                loginCallback.showError(
                        responseCode,
                        EmailError.NO_REGISTERED_DEVICES);

            } else if (responseCode == 457) {
                FieldDiagnosticLog.debug(logTag, plvErrorPrefix + responseCode);
                loginCallback.showError(
                        responseCode,
                        EmailError.MANUAL_OPT_OUT);

            } else if (responseCode == 500) {
                FieldDiagnosticLog.debug(logTag, plvErrorPrefix + responseCode);
                loginCallback.showError(
                        responseCode,
                        EmailError.SERVER_ERROR);

            } else {
                // Any code not listed above is logged, reported as an unknown response and shown
                // to the user as -107.
                FieldDiagnosticLog.debug(logTag, networkResponseErrorPrefix + responseCode);

                String userName;
                Bundle bundle = (Bundle) message.obj;
                // This is the only branch that checks message.obj for null; a missing bundle
                // reports a null user name instead of failing.
                if (bundle != null) {
                    userName = bundle.getString("username");
                } else {
                    userName = null;
                }
                errorReporter.logResponseError(
                        context,
                        logTag,
                        "PLVServerUnknownResponse",
                        userName,
                        -1,
                        "PLVCommandUnknownResponseDomain",
                        null,
                        responseCode,
                        sessionManager,
                        null);

                loginCallback.showError(
                        -107,
                        EmailError.CANCELED_PANELIST_ID_ENTRY);
            }
        }
    }

    @Override
    public void executeLogin(Context context, Handler handler, LoginCallback loginCallback,
            String userName, String password, String sessionId, String panelistId, String panelistId2) {

        // Shows the "SigningIn" progress state before the sender starts.
        loginCallback.showProgress("SigningIn");
        // Starts the login exchange with the user name, password, session id and panelist id,
        // handing the sender the caller's handler.
        new InitMessageSender().startWithId(context, handler,
                userName, password, sessionId, panelistId);
    }

    @Override
    public void executeSecondaryLogin(Context context, Handler handler,
            LoginCallback loginCallback, String userName, String panelistId, String deviceId,
             String sessionId) {

        // Keeps the handler in the inherited field before starting, which executeLogin does not
        // do.
        this.handler = handler;
        loginCallback.showProgress("SigningIn");
        // The secondary path gives the sender only the panelist id and the device id.
        new InitMessageSender().start(context, handler, panelistId, deviceId);
    }

}
