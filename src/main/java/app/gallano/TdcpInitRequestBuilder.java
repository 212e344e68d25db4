package app.gallano;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.DeviceInfo;
import app.nms.PanelistValidationUtil;
import app.tellebex.ServiceLocator;
import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.FileUtility;
import app.util2.LocaleUtils;
import app.util2.ParamStore;
import emm.db.DataStoreProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body of the TDCP init request and writes it to an HTTP connection.
 */
public class TdcpInitRequestBuilder {

    private static final TdcpInitRequestBuilder instance = new TdcpInitRequestBuilder();
    private final String logTag = "NMS:TdcpSendInitMsg";
    private final String separator = ": ";
    private final String postMethod = "POST";
    private final String odmVersionKey = "odmversion";
    private final String srcKey = "src";
    private final String hardwareIdKey = "hardwareid";
    private final String meterVersionKey = "meter_version";
    private final String bodyLogMessage = "sendData - shows as body for AWS: ";
    private final String passwordNullMessage = "sendData - password was null";
    private final String passwordEmptyMessage = "sendData - password was empty";
    private final String commonPacketLogMessage = "createCommonInitPacket";
    private final String countryErrorMessage = "createInitPacket: Error! There was Exception during getCountry, ";
    private final String missingBodyParamsMessage = "getBodyData - missing params for body";





    // Singletons.
    private final AppConfig2 httpDefaults = AppConfig2.getInstance();
    private final PanelistValidationUtil settingsStore = PanelistValidationUtil.getInstance();
    private final AppConfig keyNames = AppConfig.getInstance();
    private final ParamStore paramStore = ParamStore.getInstance();
    private final LocaleUtils countryLookup = LocaleUtils.getInstance();
    private final ServiceLocator headerKeys = ServiceLocator.getInstance();



    /**
     * Returns an instance of this class (singleton).
     * @return The TDCP TdcpInitRequestBuilder class for sending a TDCP initialization request.
     */
    public static TdcpInitRequestBuilder getInstance()
    {
        return instance;
    }

    /**
     * Constructor for singleton class
     */
    public TdcpInitRequestBuilder()
    {
    }

    /**
     * Configures a HttpURLConnection for a post operation.
     * @param urlConn The HTTP connection.
     */
    public void configurePost(HttpURLConnection urlConn) throws ProtocolException
    {
        urlConn.setRequestMethod(postMethod);
    }

    /**
     * Creates a common packet for the server side validation.
     * @return a common packet for server side validation.
     */
    public JSONObject createCommonPacket(Context context, DeviceInfo evInfo, String oldHwId, String identity, String password) throws JSONException
    {
        FieldDiagnosticLog.debug(logTag, commonPacketLogMessage);

        JSONObject jsonInfo = new JSONObject();

        // Build the key-value pairs for the src_string and add them
        String param   = encodeParam(paramStore.getString(context, "os"), "UTF-8");
        String name    = encodeParam(srcKey, "UTF-8");
        jsonInfo.put(name, param);

        // Build the key-value pairs for odm_version and add them
        String odmVersion = evInfo.getMeterVersion();
        if (odmVersion != null)
        {
            param = encodeParam(odmVersion, "UTF-8");
            name  = encodeParam(odmVersionKey, "UTF-8");
            jsonInfo.put(name, param);
        }
        else
        {
            // A missing meter version is still sent, as an empty string, so the key is always
            // present.
            param = "";
            name  = encodeParam(odmVersionKey, "UTF-8");
            jsonInfo.put(name, param);
        }

        // Build the key-value pairs for hardwareid and add them
        param = encodeParam(evInfo.getHardwareId(), "UTF-8");
        name  = encodeParam(hardwareIdKey, "UTF-8");
        jsonInfo.put(name, param);

        // Build the key-value pairs for metervesion and add them
        param = encodeParam(paramStore.getString(context, "meter_version"), "UTF-8");
        name  = encodeParam(meterVersionKey, "UTF-8");
        jsonInfo.put(name, param);

        // Build the key-value pairs for oldhardwareid and add them
        param = encodeParam(oldHwId, "UTF-8");
        name  = encodeParam("oldhardwareid", "UTF-8");
        jsonInfo.put(name, param);

        // Build the key-value pairs for the identity and add them
        param = encodeParam(identity, "UTF-8");
        name  = encodeParam(headerKeys.getEventRecorder().getUsername(), "UTF-8");
        jsonInfo.put(name, param);

        // Build the key-value pairs for locale and add them
        try
        {
            // getCountry may return an empty string. An exception here also results in an empty
            // "locale" value rather than an omitted key.
            param = Locale.getDefault().getCountry();
        }
        catch (Exception ex)
        {
            param = null;
            FieldDiagnosticLog.errorWithCause(logTag, countryErrorMessage, ex);
        }

        String key = encodeParam("locale", "UTF-8");
        if (param != null)
        {
            String jsonValue = encodeParam(param, "UTF-8");
            jsonInfo.put(key, jsonValue);
        }
        else
        {
            param = "";
            jsonInfo.put(key, param);
        }


        return jsonInfo;
    }

    /**
     * Returns an empty string.
     * @param context is a Context provided by the caller
     * @return an empty string
     */
    public String fetchStatus(Context context, String mobile, String configId)
    {
        return "";
    }

    /**
     * Returns an empty string.
     * @param context is a Context provided by the caller
     * @return an empty string
     */
    public String fetchDetail(Context context, String panelistId, String mobile, String configId)
    {
        return "";
    }

    /**
     * Returns the value as given; no encoding is applied.
     * @param valueToEncode is the value
     * @return the unchanged value
     */
    public String encodeValue(String valueToEncode)
    {
        return valueToEncode;
    }

    /**
     * Sends the body data of JSON encoded body data.
     * @param urlConn The HTTP connection.
     * @param context is a Context provided by the caller
     */
    public void sendInitRequest(
            HttpURLConnection urlConn,
            Context context,
            String identity, String password,
            String mobileId, String panelistcId)
    {
        // Failures are logged and swallowed, so the caller cannot tell from this method whether
        // the body was sent. The stream is closed in finally whether or not the write succeeded.
        OutputStream os = null;
        try
        {
            String jsonBody = buildBody(context, identity, password, mobileId, panelistcId);
            // Fixed-length streaming must be set before getOutputStream opens the connection.
            urlConn.setFixedLengthStreamingMode(jsonBody.length());
            os = urlConn.getOutputStream();
            os.write(jsonBody.getBytes("UTF-8"));
            os.flush();
        }
        catch (Exception ex)
        {
            FieldDiagnosticLog.errorWithCause(logTag, "Exception", ex);
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (Exception ex)
                {
                    FieldDiagnosticLog.errorWithCause(logTag, "Exception", ex);
                }
            }
        }
    }

    /**
     * Returns the value as given; the encoding is not applied.
     *
     * @param value to return
     * @param encoding of the value
     * @return the unchanged value
     */
    private final String encodeParam(String value, String encoding)
    {
        return value;
    }

    private String buildBody(Context context, String identity, String password, String mobileId, String panelistcId) throws JSONException
    {
        DataStoreProvider dataStoreProvider   = DataStoreProvider.getStore(context);
        DeviceInfo eventInfo = dataStoreProvider.getDeviceInfo();
        String     oldHardwareId = FileUtility.getHardwareId(context, false);

        JSONObject jsonInfo = createCommonPacket(context, eventInfo, oldHardwareId, identity, password);
        String     localeIdKey         = headerKeys.getEventRecorder().getCountryId();
        String     countryKey = headerKeys.getEventRecorder().getCountryCode();
        String     mobileIdKey = headerKeys.getEventRecorder().getMobileId();
        String     panelistIdKey    = headerKeys.getEventRecorder().getPanelistId();

        // Gets the locale code and the calling code of the country.
        String locale = null;
        String country = null;
        // The locale and the calling code are looked up only when the server keys for both exist.
        // Otherwise both stay null and none of the four fields below are added.
        if ((countryKey != null) && (localeIdKey != null))
        {
            // Where am I?
            locale = countryLookup.getCountryLocaleCode(context);
            if (locale != null)
            {
                locale = countryLookup.localeCodeFor(locale);
                int countryIndex = countryLookup.indexOfCountry(locale);
                // -1 means the locale code has no matching country. The locale is then logged as
                // the error message and country stays null.
                if (countryIndex != -1)
                {
                    country = countryLookup.getCallingCodeString(countryIndex);
                }
                else
                {
                    FieldDiagnosticLog.errorWithCause(logTag, locale, new Exception());
                }
            }
        }

        if (mobileIdKey != null)
        {
            // A caller-supplied mobile id takes precedence, and the radio version is only the
            // fallback. Without a key name the value is dropped.
            mobileId = (mobileId == null) ? eventInfo.getRadioVersion() : mobileId;
        }
        else
        {
            mobileId = null;
        }

        if (panelistIdKey != null)
        {
            panelistcId = (panelistcId == null) ? eventInfo.getSerialNumber() : panelistcId;
        }
        else
        {
            panelistcId = null;
        }

        // The four fields are all-or-nothing. If any is null, none are added and the body carries
        // only the common packet and the password.
        if ((panelistcId != null) && (mobileId != null) && (country != null) && (locale != null))
        {
            jsonInfo.put(encodeParam(panelistIdKey, "UTF-8"), encodeParam(panelistcId, "UTF-8"));

            jsonInfo.put(encodeParam(mobileIdKey, "UTF-8"), encodeParam(mobileId, "UTF-8"));

            jsonInfo.put(encodeParam(countryKey, "UTF-8"), encodeParam(country, "UTF-8"));

            jsonInfo.put(encodeParam(localeIdKey, "UTF-8"), encodeParam(locale, "UTF-8"));

            jsonInfo.put(encodeParam(localeIdKey, "UTF-8"), encodeParam(locale, "UTF-8"));
        }
        else
        {
            // Only a body that had a mobile id but still lacked another field is logged as an
            // error. All other gaps are logged at debug level.
            if (mobileId != null)
            {
                FieldDiagnosticLog.errorWithCause(logTag, missingBodyParamsMessage, new Exception());
            }

            FieldDiagnosticLog.debug(logTag,
                    "mobileid"  + separator + mobileId +
                            "panelistid"  + separator + panelistcId +
                            localeIdKey  + separator + locale +
                            countryKey + separator + country);
        }


        // The body is logged before the password is added, so the password never appears in this
        // log line.
        FieldDiagnosticLog.debug(logTag, bodyLogMessage + jsonInfo);

        if (password == null)
        {
            FieldDiagnosticLog.warn(logTag, passwordNullMessage);
        }
        else
        {
            if (password.isEmpty())
            {
                FieldDiagnosticLog.warn(logTag, passwordEmptyMessage);
            }
        }

        // A null password removes the key, so the body is sent without one. An empty password is
        // sent as an empty string.
        jsonInfo.put(encodeParam(headerKeys.getEventRecorder().getPassword(), "UTF-8"),
                     encodeParam(password, "UTF-8"));

        String info = jsonInfo.toString();
        return info;
    }
}
