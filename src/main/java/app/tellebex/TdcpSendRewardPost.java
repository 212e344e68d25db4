/*
 * Posts a payload supplied by the caller to a rewards endpoint chosen by locale, on a pool thread.
 * startRewardPost stores context, handler and payload in fields and queues rewardTask, which runs
 * sendRewardPost against those fields. On HTTP 200 it records the current time under a reward
 * timestamp key and parses the body as JSON. It passes the JSON to the handler only when it has a
 * points or tokens key. Failures are only logged; nothing retries them and no result message is
 * sent.
 */
package app.tellebex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.core.ThreadPoolConnector;
import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;

import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import app.util2.NetworkHolder;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.TimeUtils;
import app.util2.TokenUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TdcpSendRewardPost {

    private static final String LOG_TAG = "NMS:TdcpSendRewardPost";

    private final TokenUtil requestHeaders = TokenUtil.getInstance();
    private final TimeUtils config = TimeUtils.getInstance();
    private final NetworkHolder preferences = NetworkHolder.getInstance();
    private final NetworkUtil httpHelper = NetworkUtil.getInstance();
    private final AndroidConstants debugLog = AndroidConstants.getInstance();
    private final ThreadPoolConnector executor = ThreadPoolConnector.getInstance();

    // Debug switch
    private final boolean DEBUG = false;


    // Thread variables
    private Context context = null;
    private Handler handler = null;
    /**
     * The task posts whatever the most recent startRewardPost stored here, and that method rejects
     * null.
     */
    private String payload = "";


    // POST task, run on the executor
    private final Runnable rewardTask = new Runnable() {
        public void run() {
            try {
                AndroidConstants.getInstance();
                FieldDiagnosticLog.debug(LOG_TAG, "onStart");

                sendRewardPost();
            } catch (Exception ex) {
                ErrorReporter.getInstance();
                FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", ex);
            }
            AndroidConstants.getInstance();
            FieldDiagnosticLog.debug(LOG_TAG, "onStop");
        }

    };

    /*************************************************************************
     * Thread POST methods
     *************************************************************************/
    private void sendRewardPost() {
        StringBuilder sb = new StringBuilder();
        try {
            String uri = LinkUtils.getInstance().selectLinkForCurrentLocale(context, "server_post_reward_links", true);

            // Log server
            sb.delete(0, sb.length());
            sb.append("sendPost: uri=").append(uri);
            FieldDiagnosticLog.debug(LOG_TAG, sb.toString());
            // Check for a valid server address
            URL mURL = new URL(uri);
            InetAddress address = httpHelper.resolveHostAddress(mURL);
            // A missing host only logs, and no request or handler message follows.
            if (address == null) {
                FieldDiagnosticLog.error(LOG_TAG, "sendPost: Error! Host not found using getByName()");
            } else {
                FieldDiagnosticLog.debug(LOG_TAG, "sendPost: Found server " + address);

                sb.delete(0, sb.length());

                // Get the access token
                String accessToken = requestHeaders.getAccessTokenOrThrow(context);

                // Open a connection to the server
                HttpURLConnection con = (HttpURLConnection) mURL.openConnection();
                // Both timeouts are in milliseconds, so each one is 60 seconds.
                con.setReadTimeout(60000);
                con.setConnectTimeout(60000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);

                httpHelper.setAuthorizationHeaders(context, con, accessToken);
                httpHelper.setDeviceHeaders(context, con);
                httpHelper.logRequestHeaders(con);

                // This try covers everything after openConnection, so the finally disconnects on
                // every outcome.
                try {
                OutputStream os = con.getOutputStream();
                // try-with-resources closes the writer, and the stream beneath it, even if the
                // write fails.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                    writer.write(payload, 0, payload.length());
                    writer.flush();
                }
                os.close();

                // Get the response from the server after the POST has been sent
                con.connect();
                int responseCode = con.getResponseCode();

                FieldDiagnosticLog.debug(LOG_TAG, "response code for Rewards" + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The timestamp is saved as soon as the code is 200, before the body is read.
                    // It therefore stays set even if reading or parsing later throws.
                    ParamStore.getInstance().setLongValue(context, "reward_pointsDatetime", System.currentTimeMillis());
                    // Read the response
                    StringBuilder responseBuilder = new StringBuilder();
                    // InputStreamReader is given no charset here, so it decodes with the platform
                    // default.
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            responseBuilder.append(line).append("\n");
                        }
                    }
                    Message msg;
                    // A body that is not a JSON object throws here, and the generic catch logs it
                    // after the timestamp has already been saved.
                    JSONObject responseJson = new JSONObject(responseBuilder.toString());
                    FieldDiagnosticLog.debug(LOG_TAG, "Rewards Response :" + responseBuilder);
                    // Both keys send the same REWARD_PARAM message, with the whole JSON
                    // re-serialized as obj. A body with neither key sends nothing to the handler.
                    if (responseJson.has("points")) {

                        msg = Message.obtain(handler, MessageType.REWARD_PARAM.getValue(), responseJson.toString());
                        handler.sendMessage(msg);
                    } else if (responseJson.has("tokens")) {

                        msg = Message.obtain(handler, MessageType.REWARD_PARAM.getValue(), responseJson.toString());
                        handler.sendMessage(msg);
                    }
                    String error = sb.append("Rewards Response :").append(responseBuilder).toString();
                    // A 200 response is also written to the response-error log, with a new
                    // Exception, command id 0 and the body as the message.
                    CrashlyticsUtil.getInstance().logResponseErrorWithDefault(context, LOG_TAG, "reward_points", null, 0, error, uri, responseCode, new Exception());
                } else {
                    String error = "sendPost - Error! Unable to format POST message.,Response code :" + responseCode;
                    CrashlyticsUtil.getInstance().logResponseErrorWithDefault(context, LOG_TAG, "reward_points", null, 0, error, uri, responseCode, new Exception());
                    FieldDiagnosticLog.error(LOG_TAG, error);
                }
                } finally {
                    // Also reached if an exception is thrown above.
                    con.disconnect();
                }
            }

        } catch (IOException ex) {
            // IO failures get a fixed errorType. Neither catch retries or notifies the handler.
            sb.delete(0, sb.length());
            sb.append("::sendPost - Rewards");
            String errorType = sb.toString();
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "UnableToSendPostServerIOException, " + errorType, ex);
            ErrorReporter.getInstance();
            CrashlyticsUtil.getInstance().logError(LOG_TAG, "Exception", ex);

        } catch (Exception ex) {
            ErrorReporter.getInstance();
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", ex);
            ErrorReporter.getInstance();
            CrashlyticsUtil.getInstance().logError(LOG_TAG, "Exception", ex);

        }
    }


    /*************************************************************************
     * Thread methods
     *************************************************************************/
    // Start the reward POST task on the executor.

    public void startRewardPost(final Context context, final Handler handler, final String payload) {
        // Log command
        FieldDiagnosticLog.debug(LOG_TAG, "start - TdcpCommand: ");

        // Set variables
        this.context = context;
        this.handler = handler;
        this.payload = payload;


        try {
            // Invalid input is logged and the task is not queued.
            if ((this.context == null) || (this.handler == null) || (this.payload == null)) {
                FieldDiagnosticLog.error(LOG_TAG, "start: Error! Parameters not valid\"");
                return;
            }
            // The fields are read when the task runs, so a second startRewardPost before then
            // replaces the payload.
            executor.execute(rewardTask);

        } catch (Exception ex) {
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "start: Error! Unable to start POST thread,", ex);
        }
    }

}
