/*
 * Decides whether the app has a usable panelist and whether the service may start. The panelist id
 * lives in ParamStore under panelist_id. invalidatePanelist blanks it and resets the EULA flags,
 * after which isPanelistInvalid reports true until a non-empty id is stored again.
 * isReadyToStartService combines the EULA check with that validity, and InactivityChecker uses the
 * same validity to choose between its real and no-op checkers.
 */
package app.nms;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.diagnostics.FieldDiagnosticLog;
import app.login.MeterState;
import app.util2.ParamStore;
import eula.EulaUtil;

public class PanelistValidationUtil {

    private static final PanelistValidationUtil INSTANCE = new PanelistValidationUtil();
    private final String tag = "NMS:PLVUtil";
    private final ParamStore preferenceStore = ParamStore.getInstance();

    public final String mobileIdKey = "mobileid";
    public final String countryCodeKey = "countrycode";
    public final String oldHardwareIdKey = "oldhardwareid";
    private final String invalidPanelistMessage = "validatePanelist: panelist is not valid: ";
    public final String invalidatePanelistAction = "invalidatePanelist";
    public final String invalidatePanelistLogoutAction = "invalidatePanelistLogout";
    public final String changeBusinessUnitAction = "changeBusinessUnit";
    private final String jsonPrefix = "{";
    public final String notJsonMessage = "looksLikeJson - does not look like JSON to me";

    public final String stateLabel = " state: ";
    public final String eulaLabel = " isEulaAccepted: ";
    public final String unregisteredLabel = " isUnregistered: ";
    public final String forceUpdateLabel = " forceStatusUpdate: ";
    private final String notReadyMessage = "readyToStartService - "
            + "Not ready to start service - eulaAccepted: ";
    private final String panelistValidLabel = " panelistValid: ";
    private final String loggedOutLabel = " isLoggedOut";

    public static PanelistValidationUtil getInstance() {
        return INSTANCE;
    }

    public void invalidatePanelist(Context context) {
        Log.d(tag, "invalidatePanelist");
        // Stores an empty string rather than removing the entry; isInvalidPanelistId treats this
        // as invalid, just like a missing id.
        preferenceStore.setStringValue(context,
                "panelist_id",
                "");
        EulaUtil.getInstance().resetEulaFlags(context);
    }

    public boolean isUnregisterState(Context context, MeterState state) {
        // Both conditions must hold: the meter was once marked registered, and its state is now
        // the unregister state.
        return MeterRegistrationUtil.getInstance().isMeterRegistered(context)
                && (state == MeterState.ODM_METER_STATE_UNREGISTER);
    }

    public boolean looksLikeJson(String responseJson) {
        // A loose test: any string containing an opening brace passes, so "error {x" does, and
        // null does not.
        return (responseJson != null) && responseJson.contains(jsonPrefix);
    }

    public boolean isReadyToStartService(Context context, String tag) {
        boolean eulaAccepted = EulaUtil.getInstance().shouldShowEula(context);
        boolean panelistValid = !isPanelistInvalid(context, tag);
        // Both the shouldShowEula result and panelist validity must be true. A refusal is logged
        // under the caller's tag with both values.
        boolean readyToStartService = eulaAccepted && panelistValid;
        if (!readyToStartService) {
            FieldDiagnosticLog.debug(tag, notReadyMessage + eulaAccepted
                    + panelistValidLabel + panelistValid);
        }

        return readyToStartService;
    }

    public boolean isPanelistInvalid(Context context, String tag) {
        String panelistId = preferenceStore.getString(context, "panelist_id");
        return isInvalidPanelistId(tag, panelistId);
    }

    public boolean isInvalidPanelistId(String tag, String id) {
        boolean validPanelistId = false;
        // Null is invalid without a log entry, and an empty string is invalid and logged. Any
        // other string, even one of only whitespace, is valid.
        if (id != null) {
            if (!TextUtils.isEmpty(id)) {
                validPanelistId = true;
            } else {
                FieldDiagnosticLog.debug(tag, invalidPanelistMessage + id);
            }
        }

        return !validPanelistId;
    }
}
