/*
 * Sends diagnostic data to Firebase Crashlytics: breadcrumb logs, recorded exceptions, and custom
 * keys describing the device, the request and the user. Error reports flow from logResponseError
 * or its wrappers into setRequestCustomKeys. That method sets request keys, then device keys read
 * from the meter SDK and the DeviceInfo store, then a log line. Finally logAndRecord attaches a
 * one-line summary and records the exception. One shared instance is built in the static
 * initializer and holds only final settings and helper singletons, so calls share no state beyond
 * what Crashlytics keeps. The class also hands the Firebase Messaging token to TokenRegistrar once
 * it arrives.
 */
package app.util2;

import android.content.Context;
import android.util.Log;

import app.events2.DeviceInfo;
import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import emm.db.DataStoreProvider;

public class CrashlyticsUtil {

    private final String codePrefix;
    private final String eventNamePrefix;
    private final String responseCodePrefix;
    private final String separator;
    private final String tag;
    public final String errorMessage;

    /**
     * Created once in the static block, and getInstance returns this same object; the public
     * constructor can still make other instances.
     */
    private static final CrashlyticsUtil instance;

    private final AndroidConstants meterLogger;
    private final Separators configuration;
    private final KeyProvider keyProvider;
    private final MessageStrings throwableReporter;
    private final ParamStore deviceInfoDb;
    /**
     * The length limit that truncate applies to every value passed through it.
     */
    private final int maxLength;
    private final AlphabetMapper preferenceStore;


    static {
        instance = new CrashlyticsUtil();
    }

    /**
     * Only fetches existing helper singletons and sets constants, with no Crashlytics calls or
     * I/O, so it is cheap to run from the static initializer.
     */
    public CrashlyticsUtil() {
        this.tag = "NMS:CrashlyticsUtil";

        this.configuration = Separators.getInstance();
        this.preferenceStore = AlphabetMapper.getInstance();
        this.keyProvider = KeyProvider.getInstance();
        this.deviceInfoDb = ParamStore.getInstance();
        this.meterLogger = AndroidConstants.getInstance();

        this.maxLength = 1024;
        this.throwableReporter = MessageStrings.getInstance();
        this.errorMessage = "ErrorMessage";

        this.codePrefix = " Code: ";
        this.eventNamePrefix = "Event Name: ";
        this.responseCodePrefix = "log - response_code: ";
        this.separator = "::";
    }

    /**
     * Crashlytics keeps log lines and attaches them to the next recorded report, so logging first
     * makes the message travel with this exception. If either call throws, that exception is
     * recorded in its place.
     */
    private void logAndRecord(FirebaseCrashlytics firebaseCrashlytics, String message, Throwable throwable) {
        try {
            firebaseCrashlytics.log(message);
            firebaseCrashlytics.recordException(throwable);
        } catch (Exception e) {
            firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Returns the instance built during class initialization.
     */
    public static CrashlyticsUtil getInstance() {
        return instance;
    }

    /**
     * Asks the meter SDK for the version under the first package name and, only when that yields
     * null, under the second; the result is null when neither is found.
     */
    private String getMeterVersion(Context context) {
        String meterVersion = MeterSdk.getMeterVersion(context, "com.torvetia.odm");
        return meterVersion == null ? MeterSdk.getMeterVersion(context, "com.torvetia.emmsdkapp") : meterVersion;
    }

    /**
     * Runs from the Firebase success callback with the fresh messaging token, logs it at debug
     * level and hands it to TokenRegistrar.
     */
    private void handleDeviceToken(String token) {
        Log.d(this.tag, "FirebaseInstanceId - device Token: " + token);
        TokenRegistrar.getInstance().registerToken(token);
    }

    /**
     * Values of up to maxLength characters pass unchanged; longer ones are cut to their first
     * maxLength - 1, so a 2000-character string becomes 1023 characters.
     */
    private String truncate(String value) {
        return value.length() > this.maxLength ? value.substring(0, this.maxLength - 1) : value;
    }

    /**
     * Copies version and DeviceInfo fields into Crashlytics keys, skipping each null value so that
     * any earlier value under that key stays. The whole body is one try, so an exception, for
     * example from the data store, is recorded and every key after that point is left unset.
     */
    private void setDeviceCustomKeys(Context context, FirebaseCrashlytics firebaseCrashlytics) {
        try {
            String meterVersion = getMeterVersion(context);
            if (meterVersion != null) {
                firebaseCrashlytics.setCustomKey("meterVersion", truncate(meterVersion));
            }
            String defaultMeterVersion = MeterSdk.getDefaultMeterVersion();
            if (defaultMeterVersion != null) {
                firebaseCrashlytics.setCustomKey("sdkVersion", truncate(defaultMeterVersion));
            }
            DeviceInfo deviceInfo = DataStoreProvider.getStore(context).getDeviceInfo();
            String apiLevel = deviceInfo.getApiLevel();
            if (apiLevel != null) {
                firebaseCrashlytics.setCustomKey("apiLevel", truncate(apiLevel));
            }
            String osName = deviceInfo.getOsName();
            if (osName != null) {
                // The prefix is added before truncating, so the stored os_name is at most
                // maxLength characters.
                firebaseCrashlytics.setCustomKey("os_name", truncate("Android-OS-" + osName));
            }
            String osVersion = deviceInfo.getOsVersion();
            if (osVersion != null) {
                firebaseCrashlytics.setCustomKey("os_version", "Android-OS-" + truncate(osVersion));
            }
            String brandName = deviceInfo.getBrandName();
            if (brandName != null) {
                firebaseCrashlytics.setCustomKey("brand_name", truncate(brandName));
            }
            String manufacturer = deviceInfo.getManufacturer();
            if (manufacturer != null) {
                firebaseCrashlytics.setCustomKey("manufacturer", truncate(manufacturer));
            }
            String model = deviceInfo.getModel();
            if (model != null) {
                firebaseCrashlytics.setCustomKey("model", truncate(model));
            }
            String country = deviceInfo.getCountry();
            if (country != null) {
                firebaseCrashlytics.setCustomKey("country", truncate(country));
            }
            String timezone = deviceInfo.getTimezone();
            if (timezone != null) {
                firebaseCrashlytics.setCustomKey("timezone", truncate(timezone));
            }
            String buildDisplay = deviceInfo.getBuildDisplay();
            if (buildDisplay != null) {
                firebaseCrashlytics.setCustomKey("build_number", truncate(buildDisplay));
            }
            String buildTime = deviceInfo.getBuildTime();
            if (buildTime != null) {
                firebaseCrashlytics.setCustomKey("build_time", truncate(buildTime));
            }
        } catch (Exception e) {
            firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Sets the same keys, in the same order and with the same error handling, as
     * setDeviceCustomKeys; the only difference is that os_name gets its "Android-OS-" prefix after
     * truncation instead of before.
     */
    private void setDeviceCustomKeysAlt(Context context, FirebaseCrashlytics firebaseCrashlytics) {
        try {
            String meterVersion = getMeterVersion(context);
            if (meterVersion != null) {
                firebaseCrashlytics.setCustomKey("meterVersion", truncate(meterVersion));
            }
            String defaultMeterVersion = MeterSdk.getDefaultMeterVersion();
            if (defaultMeterVersion != null) {
                firebaseCrashlytics.setCustomKey("sdkVersion", truncate(defaultMeterVersion));
            }
            DeviceInfo deviceInfo = DataStoreProvider.getStore(context).getDeviceInfo();
            String apiLevel = deviceInfo.getApiLevel();
            if (apiLevel != null) {
                firebaseCrashlytics.setCustomKey("apiLevel", truncate(apiLevel));
            }
            String osName = deviceInfo.getOsName();
            if (osName != null) {
                firebaseCrashlytics.setCustomKey("os_name", "Android-OS-" + truncate(osName));
            }
            String osVersion = deviceInfo.getOsVersion();
            if (osVersion != null) {
                firebaseCrashlytics.setCustomKey("os_version", "Android-OS-" + truncate(osVersion));
            }
            String brandName = deviceInfo.getBrandName();
            if (brandName != null) {
                firebaseCrashlytics.setCustomKey("brand_name", truncate(brandName));
            }
            String manufacturer = deviceInfo.getManufacturer();
            if (manufacturer != null) {
                firebaseCrashlytics.setCustomKey("manufacturer", truncate(manufacturer));
            }
            String model = deviceInfo.getModel();
            if (model != null) {
                firebaseCrashlytics.setCustomKey("model", truncate(model));
            }
            String country = deviceInfo.getCountry();
            if (country != null) {
                firebaseCrashlytics.setCustomKey("country", truncate(country));
            }
            String timezone = deviceInfo.getTimezone();
            if (timezone != null) {
                firebaseCrashlytics.setCustomKey("timezone", truncate(timezone));
            }
            String buildDisplay = deviceInfo.getBuildDisplay();
            if (buildDisplay != null) {
                firebaseCrashlytics.setCustomKey("build_number", truncate(buildDisplay));
            }
            String buildTime = deviceInfo.getBuildTime();
            if (buildTime != null) {
                firebaseCrashlytics.setCustomKey("build_time", truncate(buildTime));
            }
        } catch (Exception e) {
            firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * A value of -1 in command or responseCode means not supplied, and null strings are skipped.
     * When hardwareId is present it becomes the Crashlytics user ID, and a first round of keys and
     * device keys is written. The later block writes the same keys again, truncated. Crashlytics
     * keeps the latest value for a key, so those truncated values and the device keys from
     * setDeviceCustomKeysAlt end up on the report.
     */
    private void setRequestCustomKeys(Context context, FirebaseCrashlytics firebaseCrashlytics, String message, String username, int command, String deviceLabel, String url, String reason, String hardwareId, String panelistId, String countryId, int responseCode, String errorCode) {
        if (hardwareId != null) {
            firebaseCrashlytics.setUserId(hardwareId);
            if (panelistId != null) {
                firebaseCrashlytics.setCustomKey("panelistid", panelistId);
            }
            if (countryId != null) {
                firebaseCrashlytics.setCustomKey("countryid", countryId);
            }
            if (responseCode != -1) {
                firebaseCrashlytics.setCustomKey("responseCode", String.valueOf(responseCode));
            }
            if (errorCode != null) {
                firebaseCrashlytics.setCustomKey("errCode", errorCode);
            }
            setDeviceCustomKeys(context, firebaseCrashlytics);
        }
        if (username != null) {
            // The username is stored only in the form hashUsername produces, never as given.
            firebaseCrashlytics.setCustomKey("Username", hashUsername(username));
        }
        if (command != -1) {
            // Stored as an int key, not a string.
            firebaseCrashlytics.setCustomKey("command", command);
        }
        if (deviceLabel != null) {
            firebaseCrashlytics.setCustomKey("deviceLabel", truncate(deviceLabel));
        }
        if (panelistId != null) {
            firebaseCrashlytics.setCustomKey("panelistid", truncate(panelistId));
        }
        if (hardwareId != null) {
            firebaseCrashlytics.setCustomKey("hardwareid", truncate(hardwareId));
        }
        if (countryId != null) {
            firebaseCrashlytics.setCustomKey("countryid", truncate(countryId));
        }
        if (url != null) {
            firebaseCrashlytics.setCustomKey("url", truncate(url));
        }
        if (reason != null) {
            firebaseCrashlytics.setCustomKey("reason", truncate(reason));
        }
        if (responseCode != -1) {
            firebaseCrashlytics.setCustomKey("responseCode", String.valueOf(responseCode));
        }
        if (errorCode != null) {
            firebaseCrashlytics.setCustomKey("errCode", truncate(errorCode));
        }
        setDeviceCustomKeysAlt(context, firebaseCrashlytics);
        // Logged last, after every key is set; from logResponseError the message is the event
        // name.
        logMessage(firebaseCrashlytics, message);
    }

    /**
     * Writes to the field diagnostic log before recording. If that call throws, its exception is
     * recorded instead and the wrapper is never built. The throw is caught at once, so nothing
     * reaches the caller.
     */
    public void logError(String source, String message, Throwable throwable) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            FieldDiagnosticLog.errorWithCause(source, message, throwable);
            // Wrapped so that Crashlytics records the source and message with the cause
            throw new RuntimeException(source + ": " + message, throwable);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    /**
     * Same wrapping as logError but with no field diagnostic entry; the throw never leaves the
     * method.
     */
    public void recordError(String source, String message, Throwable throwable) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            throw new RuntimeException(source + ": " + message, throwable);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    /**
     * Base64-encodes the username's bytes in the default charset, truncates the encoding to the
     * key limit and passes it through the preference store's translate; only that result is
     * returned.
     */
    public String hashUsername(String username) {
        return this.preferenceStore.translate(truncate(Base64Codec.encode(username.getBytes())));
    }

    /**
     * Reads the hardware, panelist, device label and country values from the parameter store and
     * resolves the response code to a status name. It writes a debug line, then sets the
     * Crashlytics keys and records the exception with a summary. The status name doubles as the
     * errCode key. Any exception along the way is recorded in place of the report and never
     * rethrown.
     */
    public void logResponseError(Context context, String source, String eventName, String username, int command, String reason, String url, int responseCode, NetworkResultCodes networkResultCodes, Exception exception) {
        // Logged before any lookup, so the response code reaches the field log even if later steps
        // fail.
        FieldDiagnosticLog.warn(this.tag, this.responseCodePrefix + responseCode);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            String hardwareId = this.deviceInfoDb.getString(context, "hardware_id");
            String panelistId = this.deviceInfoDb.getString(context, "panelist_id");
            String deviceLabel = this.deviceInfoDb.getString(context, "devicelabel");
            String countryId = this.deviceInfoDb.getString(context, "countryid");
            String statusName = networkResultCodes.getStatusName(responseCode);
            StringBuilder sb = new StringBuilder();
            sb.append(this.eventNamePrefix);
            sb.append(eventName);
            sb.append(" ");
            sb.append("Error! Received the response code ");
            sb.append(responseCode);
            sb.append(" responseCodeAsString: ");
            sb.append(statusName);
            sb.append(" deviceLabel: ");
            sb.append(deviceLabel);
            sb.append(" country_id: ");
            sb.append(countryId);
            sb.append(" from the URL ");
            sb.append(url);
            FieldDiagnosticLog.debug(this.tag, sb.toString());
            // The builder is emptied here and reused for the summary line below.
            sb.delete(0, sb.length());
            setRequestCustomKeys(context, crashlytics, eventName, username, command, deviceLabel, url, reason, hardwareId, panelistId, countryId, responseCode, statusName);
            sb.delete(0, sb.length());
            // With source Sync, event Upload, reason timeout and status name NOT_FOUND, the
            // summary reads "Sync::Upload::timeout Code: NOT_FOUND".
            logAndRecord(crashlytics, sb.append(source).append("::").append(eventName).append("::").append(reason).append(this.codePrefix).append(statusName).toString(), exception);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    /**
     * Uses the shared ServerErrorMessages instance to turn response codes into status names.
     */
    public void logResponseErrorWithDefault(Context context, String source, String eventName, String username, int command, String reason, String url, int responseCode, Exception exception) {
        logResponseError(context, source, eventName, username, command, reason, url, responseCode, ServerErrorMessages.getInstance(), exception);
    }

    /**
     * Adds a breadcrumb line to the given Crashlytics instance; it is attached to the next
     * recorded report.
     */
    public void logMessage(FirebaseCrashlytics firebaseCrashlytics, String message) {
        firebaseCrashlytics.log(message);
    }

    /**
     * Same as logMessage but on the default Crashlytics instance.
     */
    public void log2(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    // The names callers also use for log2, logError and logResponseErrorWithDefault.
    public void logMessage(String message) {
        log2(message);
    }

    /**
     * Passes straight through to logError.
     */
    public void logException(String source, String message, Throwable throwable) {
        logError(source, message, throwable);
    }

    /**
     * Passes the same arguments straight through to logResponseErrorWithDefault.
     */
    public void reportServerError(Context context, String source, String eventName, String username, int command, String reason, String url, int responseCode, Exception exception) {
        logResponseErrorWithDefault(context, source, eventName, username, command, reason, url, responseCode, exception);
    }

    /**
     * Fills the device keys on the default Crashlytics instance without needing an error.
     */
    public void setDeviceCustomKeys(Context context) {
        setDeviceCustomKeys(context, FirebaseCrashlytics.getInstance());
    }

    public void logOnCreate(Context context) {
        FieldDiagnosticLog.debug(this.tag, "onCreate");
    }

    /**
     * Requests the current Firebase Messaging token asynchronously. handleDeviceToken runs only on
     * success, so a failed request registers nothing and is not reported here.
     */
    public void registerTokenListener(Context context) {
        FieldDiagnosticLog.debug(this.tag, "onCreate");
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            public void onSuccess(String token) {
                CrashlyticsUtil.this.handleDeviceToken(token);
            }
        });
    }
}
