package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Provides legacy helpers for the hardware ID and encoded preference values.
 */
public class LegacyUtility {
    private static final LegacyUtility INSTANCE = new LegacyUtility();
    private final String logTag = "NMS:LegacyUtility";
    private final CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
    private final AppConfig2 configProvider = AppConfig2.getInstance();
    private final Separators systemInfoProvider = Separators.getInstance();

    /**
     * Name of the legacy shared preferences file.
     */
    public final String prefsName = "PrefConfig";

    /**
     * Gets the hardware ID.
     * <p></p>
     * Unless {@code useAsDefault} is set, the previously stored value is returned. Otherwise the
     * cellular IMEI is used, falling back to the Wi-Fi MAC address and then the ANDROID_ID.
     *
     * @param useAsDefault If set, the ID is derived from the device.
     * @return Returns the hardware ID.
     */
    public String getHardwareId(Context context, boolean useAsDefault) {
        // With useAsDefault false, only stored values are used: the legacy encoded preference
        // first, then the ParamStore "hardware_id" entry. Either may be null.
        if (!useAsDefault) {
            final String idCipherText = getEncodedValue(context, "hardware_id", null);
            if (idCipherText == null) {
                return ParamStore.getInstance().getStringOrDefault(context, "hardware_id", idCipherText);
            }
            return idCipherText;
        }
        if (!useAsDefault) {
            FieldDiagnosticLog.warn(logTag, "The hardware_id has not yet been found");
        }
        // Derivation order: IMEI; if that is absent, the Wi-Fi MAC; if that is absent too,
        // ANDROID_ID. The result may still be null.
        String imei = FileUtility.getCellularImei(context);

        String alternateId = null;
        if (imei == null) {
            alternateId = FileUtility.getMacAddress(context);
            if (alternateId != null) {
                // Colons are stripped, e.g. "AA:BB:CC:00:11:22" becomes "AABBCC001122".
                alternateId = alternateId.replace(":", "");
            }
            if (alternateId == null) {
                alternateId = FileUtility.getAndroidId(context);
            }
        }
        final String result;
        // alternateId is set only when imei was null, so an available IMEI always wins.
        if (alternateId != null) {
            result = alternateId;
        } else {
            result = imei;
        }
        if (result != null && useAsDefault) {
            ParamStore.getInstance().setStringValue(context, "hardware_id", result);
            FieldDiagnosticLog.debug(logTag, "The hardware_id was not set so using: " + result);
        }
        return result;
    }

    /**
     * Reads a value stored in the legacy preferences file under its encoded key.
     *
     * @param key          Used to retrieve previously stored values from persisted storage.
     * @param defaultValue Returned when no stored value is found.
     * @return Returns the decoded value, or defaultValue.
     */
    public String getEncodedValue(final Context context, String key, String defaultValue) {
        String result = defaultValue;
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // A missing entry, a failed key encoding or any exception while decoding leaves
            // defaultValue as the result. Exceptions go to the crash logger.
            try {
                // Look up the stored value under its legacy encoded key.
                String oldDataKeyLabel = readPreferenceValue(context, sharedPreferences, key);

                // Decode the stored value.
                if (null != oldDataKeyLabel) {
                    result = EncryptUtils.decryptLegacy(context, oldDataKeyLabel, false);
                }
            } catch (Exception xx) {
                logger.logError(logTag, "Exception", xx);
            }
        }
        FieldDiagnosticLog.debug(logTag, "getEncodedValue - result: " + result);
        return result;
    }

    /**
     * Encodes the plain key with the legacy codec before the lookup. A null key or a null encoding
     * result gives null without reading the file.
     */
    private String readPreferenceValue(Context context, SharedPreferences sp, String plain) {
        String result = null;
        if (plain != null) {
            String oldKey = EncryptUtils.encryptLegacy(context, plain, true);
            if (oldKey != null) {
                result = sp.getString(oldKey, null);
            }
        }

        return (result);
    }

    /**
     * Gets a singleton instance of this class.
     */
    public static LegacyUtility getInstance() {
        return INSTANCE;
    }
}
