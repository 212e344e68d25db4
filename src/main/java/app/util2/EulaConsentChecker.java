package app.util2;

import android.content.Context;

/**
 * Reads whether the panelist accepted or refused the EULA.
 */
public class EulaConsentChecker {
    private static final EulaConsentChecker INSTANCE = new EulaConsentChecker();
    private final EulaKeys keys = EulaKeys.getInstance();

    public static EulaConsentChecker getInstance() {
        return INSTANCE;
    }

    public boolean isEulaSatisfied(Context context) {
        return ParamStore.getInstance().getBoolean(context, keys.acceptedKey);
    }

    public boolean isEulaRefused(Context context) {
        return ParamStore.getInstance().getBoolean(context, keys.refusedKey);
    }
}
