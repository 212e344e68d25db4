/*
 * Sends an initialization request to a server on a pool thread and reports the outcome to the
 * caller's Handler as an ACK_INIT_MSG message. start or startWithId stores the context, handler
 * and identifiers in fields, builds the URL from a locale-selected link plus a builder-made
 * suffix, and submits the shared runnable. The runnable calls sendGetRequest, which resolves the
 * host, configures and sends the request, reads the body and stores any token header. A non-null
 * body is first offered to the dispatcher as a report; if the dispatcher does not take it, an ACK
 * carries the elapsed time and the response code.
 */
package app.tellebex;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.core.ThreadPoolConnector;
import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;
import app.login.EmailError;
import app.gallano.ReportRecord;
import app.util2.AppConfig;
import app.util2.CrashlyticsUtil;
import app.util2.NetworkHolder;
import app.util2.NetworkUtil;
import app.util2.ServerErrorMessages;
import app.util2.TimeUtils;
import app.util2.TokenUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class InitMessageSender {
    private final String TAG = "NMS:TdcpSendInitMsg";
    private final String START_TAG = "start";
    private final String START_W_ID_TAG = "startWithId - panelistId: ";
    private final String SEND_GET_TAG = "sendGetRequest: URI=";
    private final String START_INIT_USER_ERR = "start: Error! init_uri is null";
    private final String START_ERR = "start: Error! Unable to start GET thread, ";
    private final String START_W_ID_INIT_USER_ERR =
            "startWithId: Error! Parameters not valid";
    private final String START_W_ID_ERR =
            "startWithId: Error! Unable to start GET thread, ";
    private final String SEND_GET_REQ_HOST_NOT_FOUND_ERR =
            "sendGetRequest: Error! Host not found using getByName()";
    private final String SEND_GET_REQ_FOUND_SERVER = "sendGetRequest: Found server ";
    private final String SEND_GET_REQ_PLV_ERR =
            "sendGetRequest: Error! There was an exception during PLV, ";
    /**
     * Used for both the connect and the read timeout, so each phase may wait up to 30 seconds.
     */
    private final int TIMEOUT_MILLIS = 30000;
    private final String PROCESS_RESPONSE_TAG = "processResponseHandling";
    private final String PROCESS_RESPONSE_BAD_CODE_ERR_PREFIX =
            "processResponseHandling: Error! Received response code ";
    private final String PROCESS_RESPONSE_SUCCESS = "processResponseHandling: Initialization Message successful";
    private final String PROCESS_RESPONSE_BODY = "processResponseHandling: Received response body: ";
    private final String PROCESS_RESPONSE_EXCEPTION =
            "processResponseHandling: Error! There was an exception during extracting info, ";
    private final String CHARSET_STR = "Charset";
    private final String INVALID_RESPONSE_BODY = "invalid response body";

    private final CrashlyticsUtil plvReporter = CrashlyticsUtil.getInstance();
    private final TokenUtil accessTokenStore = TokenUtil.getInstance();
    private final ServiceLocator requestHelper = ServiceLocator.getInstance();
    private final NetworkUtil networkUtils = NetworkUtil.getInstance();
    private final HttpErrorMapping plvConfig = HttpErrorMapping.getInstance();
    private final TimeUtils serviceRegistry = TimeUtils.getInstance();
    private final AppConfig userSession = AppConfig.getInstance();
    private final NetworkHolder remoteConfig = NetworkHolder.getInstance();
    private final ServerErrorMessages errorCodes = ServerErrorMessages.getInstance();
    private final ThreadPoolConnector taskRunner = ThreadPoolConnector.getInstance();

    /**
     * Written by start or startWithId on the caller's thread and read later by the runnable on the
     * pool thread, so a second start on this instance before the runnable runs changes what the
     * first request sends.
     */
    private Context context = null;
    private Handler handler = null;
    private String requestUrl = null;
    private String userName = null;
    private String projectId = null;
    private String studyId = null;
    private String panelistId = null;

    /**
     * Any exception that escapes sendGetRequest is logged and turned into an ACK with the elapsed
     * time, so the handler still gets exactly one reply on that path.
     */
    private final Runnable initRunnable = new Runnable() {
        private final String threadName = TAG + "::SendInitMessageRunnable";

        @Override
        public void run() {
            long beginMs = System.currentTimeMillis();
            try {
                FieldDiagnosticLog.debug(threadName, "onStart");
                sendGetRequest(beginMs);
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(threadName, "Exception", e);
                long endMs = System.currentTimeMillis();
                sendAckMessage((int)(endMs - beginMs));
            }
            FieldDiagnosticLog.debug(threadName, "onStop");
        }
    };

    /**
     * Puts the response time in arg1 and -1 in arg2, the value used when there is no real response
     * code to report. The username goes in the bundle.
     */
    private void sendAckMessage(int responseTime) {
        Bundle b = new Bundle();
        b.putString("username", userName);
        handler.sendMessage(Message.obtain(handler, EmailError.ACK_INIT_MSG.getCode(), responseTime, -1, b));
    }

    /**
     * Reads the error stream for every code other than 200, including other 2xx codes, and the
     * normal input stream for 200. Any IOException while reading is logged, and the result stays
     * null.
     */
    private String readResponseBody(int responseCode, HttpURLConnection connection) {
        FieldDiagnosticLog.debug(TAG, PROCESS_RESPONSE_TAG);
        String responseBody = null;
        try {
            BufferedInputStream stream;
            if (responseCode != 200) {
                FieldDiagnosticLog.error(TAG, PROCESS_RESPONSE_BAD_CODE_ERR_PREFIX + responseCode);
                stream = new BufferedInputStream(connection.getErrorStream());
            } else {
                FieldDiagnosticLog.debug(TAG, PROCESS_RESPONSE_SUCCESS);
                stream = new BufferedInputStream(connection.getInputStream());
            }
            int lenRead;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // Reads in 1024-byte chunks until read returns -1 at the end of the stream. The bytes
            // are then decoded with the platform default charset.
            while ((lenRead = stream.read(buffer)) > 0) {
                byteBuffer.write(buffer, 0, lenRead);
            }
            responseBody = byteBuffer.toString();
            FieldDiagnosticLog.debug(TAG, PROCESS_RESPONSE_BODY + responseBody);
        } catch (IOException e) {
            FieldDiagnosticLog.errorWithCause(TAG, PROCESS_RESPONSE_EXCEPTION, e);
        }
        return responseBody;
    }

    private void sendGetRequest(long beginMs) {
        // This encoded copy is used only in logs and error reports. The connection itself uses
        // requestUrl.
        String logUrl = requestHelper.getRequestBuilder().encodeValue(requestUrl);
        FieldDiagnosticLog.debug(TAG, SEND_GET_TAG + logUrl);
        String responseBody = null;
        // Zero means no code was obtained, and the IOException branch checks for it. preMs and
        // postMs stay 0 unless the request is sent, so the reported responseTime is 0 on early
        // failures.
        int responseCode = 0;
        long preMs = 0;
        long postMs = 0;
        HttpURLConnection setupConnection = null;

        try {
            URL inetUrl = new URL(requestUrl);

            InetAddress serverAddress = networkUtils.resolveHostAddress(inetUrl);

            // An unresolved host sends nothing. responseCode stays 0 and the body null, so the
            // final branch sends an ACK with 0 in arg2.
            if (serverAddress == null) {
                FieldDiagnosticLog.debug(TAG, SEND_GET_REQ_HOST_NOT_FOUND_ERR);
            } else {
                FieldDiagnosticLog.debug(TAG, SEND_GET_REQ_FOUND_SERVER + serverAddress);

                setupConnection = (HttpURLConnection) inetUrl.openConnection();
                setupConnection.setReadTimeout(TIMEOUT_MILLIS);
                setupConnection.setConnectTimeout(TIMEOUT_MILLIS);
                requestHelper.getRequestBuilder().configurePost(setupConnection);
                setupConnection.setDoInput(true);
                setupConnection.setDoOutput(true);
                setupConnection.setUseCaches(false);
                setupConnection.setRequestProperty(CHARSET_STR, "UTF-8");
                networkUtils.setCountryHeaders(context, setupConnection);
                networkUtils.logRequestHeaders(setupConnection);

                // The timing covers only sending the request and waiting for the status code, not
                // reading the body.
                preMs = System.currentTimeMillis();
                requestHelper.getRequestBuilder().sendInitRequest(setupConnection, context, userName, projectId, studyId, panelistId);
                responseCode = setupConnection.getResponseCode();
                postMs = System.currentTimeMillis();

                responseBody = readResponseBody(responseCode, setupConnection);

                networkUtils.logResponseHeaders(setupConnection);
                // When the token header is present, it is saved with Long.MAX_VALUE as the expiry
                // argument. A missing header is logged as an error, with all headers, only when
                // accessTokenRequired is set.
                String header = setupConnection.getHeaderField("x-odm-authorization-token");
                if(header != null){
                    accessTokenStore.saveAccessToken(context,header, Long.MAX_VALUE);
                }else if(accessTokenStore.accessTokenRequired){
                    FieldDiagnosticLog.errorWithCause(TAG, "accessToken was null", new Exception());
                    networkUtils.logResponseHeadersAlways(setupConnection);
                }else{
                    FieldDiagnosticLog.debug(TAG, "accessToken was null");
                }


                setupConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            // The negative codes tell failures apart in the ACK's arg2: -104 malformed URL, -103
            // protocol error, -102 failure reading after an IOException, -101 IOException with no
            // code, and -100 any other exception.
            responseCode = -104;
            FieldDiagnosticLog.errorWithCause(TAG, "MalformedURLException", e);
            plvReporter.logResponseError(context, TAG, "PLVTDCPSendInitMalformedURLException", userName, -1,
                    "::sendGetRequest", logUrl, responseCode, plvConfig, e);
        } catch (ProtocolException e) {
            responseCode = -103;
            FieldDiagnosticLog.errorWithCause(TAG, "ProtocolException", e);
            plvReporter.logResponseError(context, TAG, "PLVTDCPSendInitProtocolException", userName, -1,
                    "::sendGetRequest", logUrl, responseCode, plvConfig, e);
        } catch (IOException e) {
            FieldDiagnosticLog.errorWithCause(TAG, "IOException", e);
            plvReporter.logResponseError(context, TAG, "PLVTDCPSendInitIOException", userName, -1,
                    "::sendGetRequest", logUrl, responseCode, plvConfig, e);
            // try to read the server's answer if a connection was opened
            if (setupConnection != null) {
                try {
                    responseCode = setupConnection.getResponseCode();
                    responseBody = readResponseBody(responseCode, setupConnection);
                    setupConnection.disconnect();
                } catch (Exception e2) {
                    FieldDiagnosticLog.errorWithCause(TAG, "Exception", e2);
                    plvReporter.logResponseError(context, TAG, "PLVTDCPSendInitIOException2", userName, -1,
                            "::sendGetRequest", logUrl, responseCode, plvConfig, e2);
                    responseCode = -102;
                    setupConnection.disconnect();
                }
            }
            // Example: an IOException thrown before openConnection leaves setupConnection null and
            // responseCode 0, which becomes -101.
            if (responseCode == 0)
                responseCode = -101;
        } catch (Exception e) {
            responseCode = -100;
            FieldDiagnosticLog.errorWithCause(TAG, SEND_GET_REQ_PLV_ERR, e);
            if (setupConnection != null)
                setupConnection.disconnect();
        }

        // Example: preMs 1000 and postMs 1350 give 350 ms. If the request was never sent, both are
        // 0 and the value is 0.
        int responseTime = (int)(postMs - preMs);
        if(responseBody != null){
            // The record carries the handler and the timing. When sendReport returns true, no ACK
            // is sent here.
            ReportRecord record = new ReportRecord(userName, projectId, studyId, panelistId, handler, responseTime, responseCode);
            if(ServiceLocator.getInstance().getDispatcher().sendReport(context, record, responseBody))
                return;
        }


        // A non-200 code goes in arg2 and the time since the runnable began goes in arg1. Example:
        // a 500 whose body the dispatcher did not take gives arg2 500.
        if(responseCode != 200){
            int totalDuration = (int)(System.currentTimeMillis() - beginMs);
            Bundle b = new Bundle();
            b.putString("username", userName);
            handler.sendMessage(Message.obtain(handler, EmailError.ACK_INIT_MSG.getCode(), totalDuration, responseCode, b));
        }else{
            // Reached when the code is 200 but the body was null or not taken by the dispatcher.
            // The ACK then carries -1 in arg2 through sendAckMessage.
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", new Exception(INVALID_RESPONSE_BODY));

            int totalDuration = (int)(System.currentTimeMillis() - beginMs);
            sendAckMessage(totalDuration);
        }

    }


    /**
     * The context and handler are stored before the null check, and if either is null the method
     * returns with no ACK. The URL is the selected link plus the fetchStatus suffix. A missing
     * link sends an ACK with time 0 at once on the caller's thread. An exception is only logged,
     * with no ACK.
     */
    public void start(Context context, Handler handler, String userName, String projectId) {
        FieldDiagnosticLog.debug(TAG, START_TAG);
        this.context = context;
        this.handler = handler;
        if (context == null || handler == null)
            return;
        try {
            String link = LinkUtils.getInstance().selectLinkForCurrentLocale(this.context, "init_msg_post_links", true);
            if (link != null) {
                requestUrl = link + requestHelper.getRequestBuilder().fetchStatus(this.context, userName, projectId);
                this.userName = userName;
                this.projectId = projectId;
                // studyId and panelistId are cleared here, so values left by an earlier
                // startWithId on this instance do not go to sendInitRequest.
                this.studyId = null;
                this.panelistId = null;
                taskRunner.execute(initRunnable);
            } else {
                FieldDiagnosticLog.errorWithCause(TAG, START_INIT_USER_ERR, new Exception());
                sendAckMessage(0);
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, START_ERR, e);
        }
    }

    /**
     * Works like start, but builds the URL suffix with fetchDetail, which includes studyId.
     * panelistId is not part of the URL and reaches the server only through sendInitRequest.
     */
    public void startWithId(Context context, Handler handler, String userName, String projectId, String studyId, String panelistId) {
        FieldDiagnosticLog.debug(TAG, START_W_ID_TAG + panelistId);
        this.context = context;
        this.handler = handler;
        if (context == null || handler == null)
            return;
        try {
            String link = LinkUtils.getInstance().selectLinkForCurrentLocale(this.context, "init_msg_post_links", true);
            if (link != null) {
                requestUrl = link + requestHelper.getRequestBuilder().fetchDetail(this.context, userName, projectId, studyId);
                this.userName = userName;
                this.projectId = projectId;
                this.studyId = studyId;
                this.panelistId = panelistId;
                taskRunner.execute(initRunnable);
            } else {
                FieldDiagnosticLog.error(TAG, START_W_ID_INIT_USER_ERR);
                sendAckMessage(0);
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, START_W_ID_ERR, e);
        }
    }
}
