/*
 * Runs a one-time upgrade call that sends the device's old hardware id to a server, stores the
 * tokens returned in the response headers, and reports the outcome to the caller's Handler. start
 * gathers the endpoint, business unit, country calling code, panelist id, both hardware ids and os
 * from preferences and helpers, and copies them into fields. It then hands sendRunnable to the
 * thread pool, or posts a failure code if a required value is null. On the worker thread,
 * sendUpgradeRequest posts a JSON body, reads the status, body and token headers, and maps them to
 * an UPGRADE_SUCCESS or UPGRADE_FAILED message. The fields written by start are read later by the
 * worker, so start has to fill them before the runnable is scheduled.
 */
package app.tellebex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.core.ThreadPoolConnector;
import app.login.EmailError;
import app.login.LoginHelperFactory;
import app.links.LinkUtils;
import app.meter.MeterSdk;
import app.diagnostics.FieldDiagnosticLog;
import app.nms.PanelistValidationUtil;
import app.util2.AppConfig;
import app.util2.CrashlyticsUtil;
import app.util2.FileUtility;
import app.util2.LegacyUtility;
import app.util2.LocaleUtils;
import app.util2.NetworkHolder;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.PrefsHelper;
import app.util2.Separators;
import app.util2.ServerErrorMessages;
import app.util2.TimeUtils;
import app.util2.TokenUtil;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class UpgradeSender {
    private static final String TAG = "NMS:TdcpSendUpgradeMsg";

    private final Separators hardwareIdHelper = Separators.getInstance();
    private final PanelistValidationUtil oldHardwareIdHelper =
            PanelistValidationUtil.getInstance();
    private final TokenUtil tokenStore = TokenUtil.getInstance();
    /**
     * Its upgrade handler parses the response body in sendUpgradeRequest; a false result from it
     * turns even a reply that carries tokens into a failure.
     */
    private final ServiceLocator responseValidator = ServiceLocator.getInstance();
    private final NetworkUtil httpHelper = NetworkUtil.getInstance();
    private final ServerErrorMessages resultCodes = ServerErrorMessages.getInstance();
    private final TimeUtils timeHelper = TimeUtils.getInstance();
    private final NetworkHolder configHelper = NetworkHolder.getInstance();
    private final ParamStore prefs = ParamStore.getInstance();
    private final LocaleUtils countryCodeHelper = LocaleUtils.getInstance();
    private final ThreadPoolConnector taskScheduler = ThreadPoolConnector.getInstance();
    private final AppConfig settingsHelper = AppConfig.getInstance();

    /**
     * Set by start and read on the worker thread by sendUpgradeRequest. The request fields below
     * are assigned only when every required value was found.
     */
    private Context context = null;
    private Handler handler = null;
    private String uploadUri = null;
    private String businessUnit = null;
    private String countryCallingCode = null;
    private String panelistId = null;
    private String oldHardwareId = null;
    private String newHardwareId = null;
    private String os = null;

    /**
     * Chosen at construction. When true, the old hardware id comes from LegacyUtility; otherwise
     * it is the same Android id used as the new hardware id.
     */
    private boolean useLegacyEndpoint = false;
    /**
     * Passed to MeterSdk.getMeterVersion to build the SDK version header.
     */
    private String sourceId = null;

    public UpgradeSender(boolean useLegacyEndpoint) {
        this.useLegacyEndpoint = useLegacyEndpoint;
    }

    /**
     * Posts UPGRADE_FAILED with the same code in arg1 and arg2 and the text as obj. It depends on
     * handler having been set by start.
     */
    private void sendFailure(int code, String errorMsg) {
        handler.sendMessage(Message.obtain(handler, EmailError.UPGRADE_FAILED.getCode(), code,
                code, errorMsg));
    }

    /**
     * Reconciles two stored country keys. An empty "countryid" falls back to "x-odm-country-code".
     * A present "countryid" wins when both keys are set, and it is copied into the newer key when
     * that key is empty. The result is the calling code for the country, or null when the code is
     * unknown or absent.
     */
    private String resolveCountryCode() {
        String countryCode = prefs.getString(context, "countryid");
        String odmCountry = prefs.getString(context, "x-odm-country-code");

        boolean hasOldCode = !TextUtils.isEmpty(countryCode);
        boolean hasOdmCode = !TextUtils.isEmpty(odmCountry);

        if (!hasOldCode) {
            countryCode = odmCountry;
        } else if (!hasOdmCode) {
            FieldDiagnosticLog.debug(TAG, "Upgrading from Android ODM Country Id to Country Code: "
                    + countryCode);
            prefs.setStringValue(context, "x-odm-country-code", countryCode);
        }

        boolean hasCode = !TextUtils.isEmpty(countryCode);
        String result = null;
        if (hasCode) {
            // An index of -1 means the lookup failed. The error is logged with the code as the
            // message, and null is returned.
            int countryIdx = countryCodeHelper.indexOfCountry(countryCode);
            if (countryIdx != -1) {
                result = countryCodeHelper.getCallingCodeString(countryIdx);
            } else {
                FieldDiagnosticLog.errorWithCause(TAG, countryCode, new Exception());
            }
        } else if (!hasOldCode && !hasOdmCode) {
            FieldDiagnosticLog.debug(TAG, "Homer and Ionesco do not have a country code");
            EulaConfigChangeListener.getInstance().markEulaUpdateOnUpgrade(context);
        }

        return result;
    }

    /**
     * Reads the whole body as a string, or returns null if reading throws. Any status other than
     * exactly 200, including other 2xx codes, is read from the error stream. If that stream is
     * null, the wrapped read throws IOException, so the result is null.
     */
    private String readResponseBody(int responseCode, HttpURLConnection conn) {
        String responseBody = null;
        FieldDiagnosticLog.debug(TAG, "processResponseHandling");
        try {
            InputStream in;
            if (responseCode != 200) {
                FieldDiagnosticLog.error(TAG, "processResponseHandling: Error! Received response code " + responseCode);
                in = new BufferedInputStream(conn.getErrorStream());
            } else {
                FieldDiagnosticLog.debug(TAG, "processResponseHandling: Upgrade Message successful");
                in = new BufferedInputStream(conn.getInputStream());
            }

            byte[] chunk = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int bytesRead;
            // Copies 1024-byte chunks until read reports no more data. responseBody is assigned
            // only after the loop, so a failure partway through discards partial data. toString
            // decodes the bytes with the platform default charset.
            while ((bytesRead = in.read(chunk)) > 0) {
                bos.write(chunk, 0, bytesRead);
            }
            responseBody = bos.toString();
            FieldDiagnosticLog.debug(TAG, "processResponseHandling: Received response body: "
                    + responseBody);
        } catch (IOException ioe) {
            FieldDiagnosticLog.errorWithCause(TAG, "processResponseHandling: Error! There was an exception during extracting info, ", ioe);
        }
        return responseBody;
    }

    /**
     * Stores the sync moment twice, as a formatted string and as epoch milliseconds. The two
     * values come from separate clock reads, so they can differ slightly.
     */
    private void saveSyncTime() {
        String timeStr = timeHelper.formatCurrentDateTime();
        long timeLong = System.currentTimeMillis();
        prefs.setStringValue(context, "last_sync_time", timeStr);
        prefs.setLongValue(context, "last_sync_time_as_long", timeLong);
    }

    /**
     * Does the network exchange, then runs a fixed chain of checks that ends in exactly one
     * message to the handler. statusCode starts at 0 and stays 0 when no HTTP answer was read. The
     * catch blocks replace it with negative codes from -700 to -704.
     */
    private void sendUpgradeRequest() {
        String refresherToken = null;
        String accessToken = null;
        String responseBodyStr = null;
        int statusCode = 0;
        HttpURLConnection conn = null;
        FieldDiagnosticLog.debug(TAG, "sendPostRequest: URI=" + uploadUri);
        try {
            URL endpoint = new URL(uploadUri);
            InetAddress addr = httpHelper.resolveHostAddress(endpoint);
            // An unresolved host skips the request entirely. The tokens then stay null, and the
            // caller receives -800.
            if (addr != null) {
                FieldDiagnosticLog.debug(TAG, "sendPostRequest: Found server " + addr);
                conn = (HttpURLConnection) endpoint.openConnection();
                // The 30-second limit applies to both connecting and each read.
                conn.setReadTimeout(timeoutMillis);
                conn.setConnectTimeout(timeoutMillis);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty(charsetHeader, "UTF-8");

                String ver = prefs.getStringOrDefault(context, "meter_version", "");
                String sdkVer = MeterSdk.getMeterVersion(context, sourceId);
                httpHelper.setAppHeaders(conn, businessUnit, countryCallingCode, panelistId, oldHardwareId,
                        newHardwareId, os, ver, sdkVer);
                httpHelper.logRequestHeaders(conn);

                JsonObject reqBody = new JsonObject();
                // The body carries only the old hardware id. The other values travel as headers
                // set just above.
                reqBody.addProperty("x-odm-old_hardware_id", oldHardwareId);
                String bodyStr = reqBody.toString();
                FieldDiagnosticLog.debug(TAG, "sendPost: Sending POST Command to server: " + bodyStr);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(bodyStr, 0, bodyStr.length());
                // The writer is flushed but not closed. getResponseCode on the next line completes
                // the request and waits for the reply.
                writer.flush();

                statusCode = conn.getResponseCode();
                responseBodyStr = readResponseBody(statusCode, conn);

                httpHelper.logResponseHeaders(conn);
                accessToken = conn.getHeaderField("x-odm-authorization-token");

                // Each token is persisted as soon as it appears, before the outcome is decided. A
                // token can therefore stay stored even when the caller later receives a failure.
                if (accessToken != null) {
                    // Long.MAX_VALUE is passed as the last argument of saveAccessToken.
                    tokenStore.saveAccessToken(context, accessToken, Long.MAX_VALUE);
                } else {
                    FieldDiagnosticLog.debug(TAG, "accessToken was null");
                }

                refresherToken = conn.getHeaderField("x-odm-refresher-token");
                if (refresherToken != null) {
                    PrefsHelper.putString2(context, "prefKey_refreshToken", refresherToken);
                } else {
                    FieldDiagnosticLog.debug(TAG, "refresherToken was null");
                }
                conn.disconnect();
            } else {
                FieldDiagnosticLog.debug(TAG, "sendPostRequest: Error! Host not found using getByName()");
            }
        } catch (MalformedURLException mue) {
            statusCode = -704;
            FieldDiagnosticLog.errorWithCause(TAG, "MalformedURLException", mue);
        } catch (ProtocolException pe) {
            statusCode = -703;
            FieldDiagnosticLog.errorWithCause(TAG, "ProtocolException", pe);
        } catch (IOException e) {
            FieldDiagnosticLog.errorWithCause(TAG, "IOException", e);
            // Try to still read the server's answer if no response code was received yet
            if (statusCode == 0 && conn != null) {
                try {
                    statusCode = conn.getResponseCode();
                    responseBodyStr = readResponseBody(statusCode, conn);
                    conn.disconnect();
                } catch (Exception ee) {
                    FieldDiagnosticLog.errorWithCause(TAG, "Exception", ee);
                    if (statusCode == 0) {
                        statusCode = -702;
                    }
                }
            }
            // -701 covers an IOException with no connection object, or one where the recovery
            // never ran.
            if (statusCode == 0) {
                statusCode = -701;
            }
            String addInfo = "::sendPost - CommandType: UPGRADE";
            FieldDiagnosticLog.errorWithCause(TAG, "UnableToSendUpgradeServerIOException", e);
            CrashlyticsUtil.getInstance().logResponseError(context, TAG,
                    "UnableToSendUpgradeServerIOException",
                    null, 0, addInfo, uploadUri, statusCode,
                    ServerErrorMessages.getInstance(), e);
        } catch (Exception e) {
            statusCode = -700;
            FieldDiagnosticLog.errorWithCause(TAG, "sendPostRequest: Error! There was an exception during upgrade request, ", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Both tokens must be non-empty. When either is missing, a 500, 502, 503 or 504 status is
        // reported as is. Every other status, including the negative exception codes, collapses to
        // -800. For example, a 401 without tokens reaches the caller as -800.
        boolean missingTokens = TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refresherToken);
        if (!missingTokens)
            ;
        else if (statusCode == 500
                || statusCode == 502
                || statusCode == 503
                || statusCode == 504) {
            sendFailure(statusCode, "Unable to fetch access tokens because of response code: " + statusCode);
            return;
        }

        if (missingTokens) {
            sendFailure(-800, "Unable to fetch access tokens!");
            return;
        }
        // Reached only when both tokens are present, so -801 here means the server sent tokens but
        // no readable body.
        if (responseBodyStr == null) {
            sendFailure(-801, "invalid response body");
            return;
        }
        // A body the handler rejects on a 200 reply becomes -801. On any other status, the raw
        // body is used as the failure text.
        if (!responseValidator.getUpgradeSender().handleResponse(context, responseBodyStr)) {
            if (statusCode == 200) {
                FieldDiagnosticLog.errorWithCause(TAG, "Exception", new Exception("invalid response body"));
                sendFailure(-801, "invalid response body");
                return;
            }
            sendFailure(statusCode, responseBodyStr);
            return;
        }

        // Success requires tokens, an accepted body and exactly 200. The login state and sync time
        // are written before the message is posted, so the receiver sees them already updated.
        if (statusCode == 200) {
            Message msg = Message.obtain(handler, EmailError.UPGRADE_SUCCESS.getCode(),
                    statusCode, statusCode, "Upgrade successful !");
            prefs.setStringValue(context, "app_login_state", "logged_in");
            saveSyncTime();
            handler.sendMessage(msg);
        } else {
            // A non-200 reply that passed every check above is still a failure. The body is used
            // as the text, or a generic message when the body is empty.
            String errMsg = !TextUtils.isEmpty(responseBodyStr) ? responseBodyStr
                    : "Error! See error code.";
            sendFailure(statusCode, errMsg);
        }
    }

    /**
     * Fields are assigned before the null check. If context, handler or sourceId is null, nothing
     * is scheduled and no message is posted.
     */
    public void start(Context context, Handler handler, String sourceId) {
        FieldDiagnosticLog.debug(TAG, "start");
        this.context = context;
        this.handler = handler;
        this.sourceId = sourceId;
        if (context != null && handler != null && sourceId != null) {
            try {
                LoginHelperFactory loginFactory = LoginHelperFactory.getInstance();
                // A login helper other than the default one selects the other variant of the
                // locale link.
                boolean isDefaultHelper = loginFactory.getHelper() == loginFactory.defaultHelper;
                LinkUtils linkBuilder = LinkUtils.getInstance();
                String fmtUri = linkBuilder.selectLinkForCurrentLocale(context,
                        "upgrade_endpoint_links", !isDefaultHelper);
                // The stored business unit wins, and the current login helper's unit is the
                // fallback.
                String bizUnit = prefs.getStringOrDefault(context, "x-odm-business-unit",
                        LoginHelperFactory.getInstance().getHelper().getBusinessUnit());
                String countryCallCode = resolveCountryCode();
                String id = prefs.getString(context, "panelist_id");
                String oldHwId = useLegacyEndpoint ? LegacyUtility.getInstance()
                        .getHardwareId(context, false) : FileUtility.getDeviceAndroidId(context);
                // Outside legacy mode, oldHwId and newHwId hold the same Android id.
                String newHwId = FileUtility.getDeviceAndroidId(context);
                String osVal = prefs.getString(context, "os");
                StringBuilder sb = new StringBuilder();
                sb.append("upgradeUri: ").append(fmtUri)
                        .append(", businessUnit: ").append(bizUnit)
                        .append(", countryCallingCode: ").append(countryCallCode)
                        .append(", panelistId: ").append(id)
                        .append("oldhardwareid").append(":").append(" ").append(oldHwId)
                        .append(", newHardwareId: ").append(newHwId)
                        .append(", os: ").append(osVal);
                FieldDiagnosticLog.debug(TAG, sb.toString());

                // The country calling code is not part of this check, so the request still goes
                // out with a null calling code.
                if (fmtUri != null && bizUnit != null && id != null
                        && oldHwId != null && newHwId != null && osVal != null) {
                    uploadUri = fmtUri;
                    businessUnit = bizUnit;
                    countryCallingCode = countryCallCode;
                    panelistId = id;
                    oldHardwareId = oldHwId;
                    newHardwareId = newHwId;
                    os = osVal;
                    taskScheduler.execute(sendRunnable);
                    return;
                }
                // The error code reflects the first null value in this order. -1 remains only if
                // no branch matches.
                int errCode = -1;
                String errMsg = "Error! See error code.";
                if (fmtUri == null) {
                    errCode = -903;
                    errMsg = "upgradeUri is null!";
                } else if (bizUnit == null) {
                    errCode = -904;
                    errMsg = "businessUnit is null!";
                } else if (id == null) {
                    errCode = -906;
                    errMsg = "panelistId is null!";
                } else if (oldHwId == null) {
                    errCode = -907;
                    // The builder is reused, so the message is the old hardware id label followed
                    // by the null value.
                    sb.delete(0, sb.length());
                    sb.append("oldhardwareid").append(":").append(" ").append(oldHwId);
                    errMsg = sb.toString();
                } else if (newHwId == null) {
                    errCode = -908;
                    errMsg = "newHardwareId is null!";
                } else if (osVal == null) {
                    errCode = -909;
                    errMsg = "os is null!";
                } else if (countryCallCode == null) {
                    errCode = -905;
                    errMsg = "countryCallingCode is null!";
                }

                FieldDiagnosticLog.error(TAG, errMsg);
                sendFailure(errCode, errMsg);
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(TAG, "start: Error! Unable to start POST thread, ", e);
                sendFailure(-900, "start: Error! Unable to start POST thread, ");
            }
        }
    }

    private final String commandTypeTag = "::sendPost - CommandType: UPGRADE";
    private final String serverIoExceptionName = "UnableToSendUpgradeServerIOException";
    private final String charsetHeader = "Charset";
    private final String startAction = "start";
    private final String sendPostUriLog = "sendPostRequest: URI=";
    private final String startErrorLog = "start: Error! Unable to start POST thread, ";
    private final String hostNotFoundLog = "sendPostRequest: Error! Host not found using getByName()";
    private final String serverFoundLog = "sendPostRequest: Found server ";
    private final String sendingLog = "sendPost: Sending POST Command to server: ";
    private final String sendExceptionLog = "sendPostRequest: Error! There was an exception during upgrade request, ";
    private final String processResponseTag = "processResponseHandling";
    private final String badResponseCodeLog = "processResponseHandling: Error! Received response code ";
    private final String upgradeSuccessLog = "processResponseHandling: Upgrade Message successful";
    private final String responseBodyLog = "processResponseHandling: Received response body: ";
    private final String extractErrorLog = "processResponseHandling: Error! There was an exception during extracting info, ";
    private final String invalidBodyMessage = "invalid response body";
    private final String refresherNullMessage = "refresherToken was null";
    private final String unableToFetchMessage = "Unable to fetch access tokens!";
    private final String fetchFailedCodeMessage = "Unable to fetch access tokens because of response code: ";
    private final String upgradeSuccessMessage = "Upgrade successful !";
    private final String upgradeUriLabel = "upgradeUri: ";
    private final String businessUnitLabel = ", businessUnit: ";
    private final String countryCodeLabel = ", countryCallingCode: ";
    private final String panelistIdLabel = ", panelistId: ";
    private final String newHardwareIdLabel = ", newHardwareId: ";
    private final String osLabel = ", os: ";
    private final String genericErrorMessage = "Error! See error code.";
    private final String upgradeUriNullMessage = "upgradeUri is null!";
    private final String businessUnitNullMessage = "businessUnit is null!";
    private final String countryCodeNullMessage = "countryCallingCode is null!";
    private final String panelistIdNullMessage = "panelistId is null!";
    private final String newHardwareIdNullMessage = "newHardwareId is null!";
    private final String osNullMessage = "os is null!";
    private final String countryIdMigrationLog = "Upgrading from Android ODM Country Id to Country Code: ";
    private final String noCountryCodeLog = "Homer and Ionesco do not have a country code";
    /**
     * Used as both the connect and read timeout, in milliseconds.
     */
    private final int timeoutMillis = 30000;
    private final String postMethod = "POST";

    /**
     * Runs on the thread pool. An exception that escapes sendUpgradeRequest is turned into a -1
     * failure carrying the exception text, so the handler still receives a message.
     */
    private final Runnable sendRunnable = new Runnable() {
        private final String tag = TAG + "::TdcpSendUpgradeMsgRunnable";
        @Override
        public void run() {
            try {
                FieldDiagnosticLog.debug(tag, "onStart");
                sendUpgradeRequest();
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
                sendFailure(-1, e.toString());
            }
            FieldDiagnosticLog.debug(tag, "onStart");
        }
    };
}
