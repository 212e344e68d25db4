package app.events2;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import eula.PrivacyPolicyUtil;

/**
 * Keeps the privacy policy current once the panelist has signed in: the builds that talk to the
 * UAT or production servers fetch the policy those servers link.
 */
public class PolicyProvider {
    private static final PolicyProvider INSTANCE = new PolicyProvider();
    private final String TAG = "NMS:PolicyProvider";

    public static PolicyProvider getInstance() {
        return INSTANCE;
    }

    public void updatePolicy(Context context, boolean uatOrProdBuild) {
        FieldDiagnosticLog.debug(TAG, "updatePolicy - uatOrProd: " + uatOrProdBuild);
        if (uatOrProdBuild) {
            PrivacyPolicyUtil.getInstance().fetchPolicyLinks(context);
        }
    }
}
