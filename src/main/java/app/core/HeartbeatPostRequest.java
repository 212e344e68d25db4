/*
 * Sends a heartbeat as a JSON POST authorised with the stored access token and hands the result to
 * the inherited listener. execute posts the string held in the inherited fileType field, then
 * calls onFailure if the error field is set, or onResponse otherwise. sendPost resolves the host
 * first and returns a ResponseBase on every path; on a 200 it saves the last sync time, which this
 * class extends to also store the heartbeat JSON. Exceptions are caught and logged inside
 * sendPost, so a failed send comes back as a response that has no status or message set.
 */
package app.core;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.CrashlyticsUtil;
import app.util2.ParamStore;
import app.util2.TokenUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Sends a heartbeat POST request to the server.
 */
public class HeartbeatPostRequest extends SendTaskBase {

    /**
     * Not sent by this class; it is only saved to preferences after a successful post.
     */
    private final JSONObject heartbeatJson;
    private final String commandPrefix = "::sendPost - CommandType: ";
    private final String unableToSendKey = "UnableToSendHeartbeatServerIOException";
    private final String postDataKey = "postdata";
    private final TokenUtil settings;

    public HeartbeatPostRequest(Context context, String url, String data,
                                JSONObject jsonData, int actionId, int Id, int id2){
        super("NMS:TdcpSendSdkHeartbeatPost", context, url, data, actionId, Id, id2);
        this.settings = TokenUtil.getInstance();
        this.heartbeatJson = jsonData;
    }

    @Override
    public void execute()
    {
        // sendPost never returns null, so postResult alone does not skip the listener.
        postResult = sendPost(url, fileType);

        if(error != null && listener != null)
        {
            listener.onFailure(error, sendId, this.retryCount);
        }

        else
        {
            if(postResult != null && listener != null)
            {
                listener.onResponse(postResult, sendId, this.retryCount);
            }
        }
    }

    @Override
    protected void saveLastSyncTime() {
        // The base bookkeeping runs first, then the JSON is stored under "last_heartbeat".
        super.saveLastSyncTime();
        ParamStore.getInstance().setStringValue(context, "last_heartbeat", heartbeatJson.toString());
    }

    private ResponseBase sendPost(String endpoint, String data) {
        Locale locale = Locale.US;

        FieldDiagnosticLog.debug("NMS:TdcpSendSdkHeartbeatPost", String.format(locale, "sendPost: URL: %s data %s.", endpoint, data));


        // Returned as-is on early exits, so its status remains 0 unless the server answered.
        ResponseBase response = new ResponseBase();
        // Stays -1 in the analytics report when an IOException happens before a status is read.
        int responseCode = -1;
        BufferedWriter bufferedWriter;
        OutputStream outputStream = null;

        try
        {
            URL url = new URL(endpoint);
            // A failed lookup returns early without setting error, so the listener gets a response
            // with status 0.
            InetAddress address = connectivity.resolveHost(url);

            if(address == null) {
                FieldDiagnosticLog.error("NMS:TdcpSendSdkHeartbeatPost", "sendPostTDCP: Error! Host not found using getByName()");
                return response;
            }

            FieldDiagnosticLog.debug("NMS:TdcpSendSdkHeartbeatPost", "sendPostTDCP: Found server " + address);

            if(data == null) {
                FieldDiagnosticLog.error("NMS:TdcpSendSdkHeartbeatPost", "sendPost: Error! Unable to format POST message.");
                return response;
            }

            connection = (HttpURLConnection) url.openConnection();
            // Both the connect and read timeouts are 30 seconds.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);

            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Anything this throws is caught below and only logged.
            String accessToken = this.settings.getAccessTokenOrThrow(context);

            connectivity.addAuthorizationHeaders(context, connection, accessToken);
            connectivity.addCommonHeaders(context, connection);
            connection.setRequestProperty("Content-Type", "application/json");
            connectivity.configureConnection(connection);

            FieldDiagnosticLog.debugChunked("NMS:TdcpSendSdkHeartbeatPost","sendPost: Sending POST Command to server: ", data);

            // getOutputStream already connects, so the connect() call after the body is written
            // has no further effect.
            outputStream = connection.getOutputStream();
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(data, 0, data.length());
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            connection.connect();

            responseCode = connection.getResponseCode();

            String responseData;

            // On a non-200 status the error body is kept and the sync time is not saved.
            if (responseCode != 200)
            {
                FieldDiagnosticLog.error("NMS:TdcpSendSdkHeartbeatPost", String.format(locale, "sendPost: Error! Received the response code %d from the URL %s.", responseCode, endpoint));

                responseData = headerBuilder.readStream(connection.getErrorStream());
            }

            else
            {
                responseData = headerBuilder.readStream(connection.getInputStream());
                this.saveLastSyncTime();
            }

            // The status and body text are stored the same way for success and error.
            response.setResponseCode(responseCode);
            response.setResponseMessage(responseData);

            FieldDiagnosticLog.debug("NMS:TdcpSendSdkHeartbeatPost", "response: " + responseData);

        }

        catch (IOException e)
        {
            // An IOException is reported twice: once to the crash log, and once to analytics with
            // the command type and request text built below.
            CrashlyticsUtil.getInstance().logError("NMS:TdcpSendSdkHeartbeatPost", "IOException", e);
            StringBuilder builder = new StringBuilder();
            builder.append(commandPrefix);
            builder.append("heartbeat");

            String commandType = builder.toString();

            FieldDiagnosticLog.errorWithCause("NMS:TdcpSendSdkHeartbeatPost", unableToSendKey, e);

            // The builder is cleared and reused to build the request text, "<endpoint> postdata:
            // <data>".
            builder.delete(0, builder.length());

            builder.append(endpoint);
            builder.append(" ");
            builder.append(postDataKey);
            builder.append(":");
            builder.append(" ");
            builder.append(data);

            String requestData = builder.toString();

            // responseCode holds the real status when the failure came after it was read, for
            // example while reading a 500 error body.
            CrashlyticsUtil.getInstance().logResponseErrorWithDefault(context, "NMS:TdcpSendSdkHeartbeatPost", unableToSendKey, null, 0, commandType, requestData, responseCode, e);
        }

        catch (Exception e)
        {
            // Other exceptions are only logged locally and are not sent to analytics.
            FieldDiagnosticLog.errorWithCause("NMS:TdcpSendSdkHeartbeatPost", "sendPost: Error! There was an exception during POST, ", e);
        }

        finally
        {
            // This close covers failures that occur after the stream was opened but before the
            // close in the try block.
            if(outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    FieldDiagnosticLog.errorWithCause("NMS:TdcpSendSdkHeartbeatPost", "IOException", e);
                }
            }

            if(connection != null)
            {
                connection.disconnect();
            }
        }

        return response;
    }
}
