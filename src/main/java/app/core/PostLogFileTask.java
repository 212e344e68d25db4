/*
 * Uploads one pending log file to the server as the raw body of an HTTP POST and passes the
 * outcome to the heartbeat listener. execute runs postFile, which checks connectivity, picks the
 * next pending file according to the fileType given to the constructor, and hands its two names to
 * doPost. doPost opens the shared connection field, sets headers, and streams the file, through a
 * wrapping stream for legacy files. It then reads the reply and records the last sync time on HTTP
 * 200. Failures the method catches inside doPost are logged and reported rather than thrown, and
 * postFile returns null only when there is no network or no file to send.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.CrashlyticsUtil;
import app.util2.EncryptUtils;
import app.util2.ErrorReporter;
import app.util2.FileUtility;
import app.util2.NetworkUtil;
import app.util2.Separators;
import app.util2.TokenUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Post file to server
 */
public class PostLogFileTask extends SendTaskBase {
    private final Separators tokenHelper;
    /**
     * serviceHelper supplies the access token for each upload, logFileStore the pending file
     * names, and eventReporter receives the error reports logged by doPost.
     */
    private final TokenUtil serviceHelper;
    private final FileUtility logFileStore;
    private final ErrorReporter reporterConfig;
    private final CrashlyticsUtil eventReporter;
    private final String postMethodName = "doHttpURLConnPost";
    private final String runSuffix = "::run";
    private final String fileToPostMessage = "File to be posted: ";
    private final String decryptingMessage = "Decrypting legacy log file...";
    private final String renamedFileMessage = "Renamed legacy log file to: ";
    private final String closeErrorMessage = "doHttpURLConnPost: Error! There was an exception closing stream, ";

    /**
     * The copy loop reads at most this many bytes per pass; for example, a 10000-byte file is sent
     * in three writes of 4096, 4096 and 1808 bytes.
     */
    private final int bufferSize = 4096;

    /**
     * Constructor will set variables used for posting with file.
     *
     * @param context    application context
     * @param url        url to send post to
     * @param param      type of file to post, empty or "LegacyLogFile"
     * @param sendId     id used to identify the request
     * @param retry      initial retry count
     * @param maxRetries max retries passed in
     */
    public PostLogFileTask(Context context, String url, String param, int sendId, int retry, int maxRetries) {
        // The base class appends its own suffix to this tag for its log lines.
        super("NMS:TdcpSendSdkPostWithFile", context, url, param, sendId, retry, maxRetries);
        tokenHelper = Separators.getInstance();
        serviceHelper = TokenUtil.getInstance();
        logFileStore = FileUtility.getInstance();
        eventReporter = CrashlyticsUtil.getInstance();
        reporterConfig = ErrorReporter.getInstance();
    }

    /**
     * Creates InputStream of file and attempts to initiate POST to server
     */
    private ResponseBase postFile(final String urlStr) {
        FieldDiagnosticLog.debug("NMS:TdcpSendSdkPostWithFile", postMethodName);
        // Without a network the upload is flagged as still required in the connection tracker and
        // null is returned, so execute reports nothing through onResponse.
        if (!NetworkUtil.getInstance().isNetworkConnectingOrConnected(context)) {
            sessionStore.markUploadRequired(context, -1, -1);
            return null;
        }
        // An empty fileType selects the first pending file from one store, "LegacyLogFile" selects
        // a pending legacy log, and any other value leaves pendingData null so nothing is posted.
        String[] pendingData = null;
        if (TextUtils.isEmpty(fileType)) {
            pendingData = logFileStore.getFirstChimeraFile(context);
        } else if (fileType.equals("LegacyLogFile")) {
            pendingData = logFileStore.getPendingLegacyLog(context);
        }

        ResponseBase urlResponse = null;
        if (pendingData != null) {
            // doPost uses index 0 as the path of the file to open and index 1 as the name sent in
            // the filename header.
            urlResponse = doPost(urlStr, pendingData);
        } else {
            FieldDiagnosticLog.debug("NMS:TdcpSendSdkPostWithFile", "no files to be sent before next posting");
        }

        return urlResponse;
    }

    private ResponseBase doPost(String urlStr, String[] pendingData) {
        DataOutputStream outputStream = null;
        InputStream fileInputStream = null;
        String fileName = pendingData[0];
        String absoluteFileName = pendingData[1];
        // The URL is stored as the response data up front, so the early return and every caught
        // failure still return this object with the URL set but no server response code.
        ResponseBase urlResponse = new ResponseBase();
        urlResponse.setResponseData(urlStr);

        try {
            // An entry with an empty name returns without opening a connection or setting a file
            // name.
            if (TextUtils.isEmpty(fileName)) {
                return urlResponse;
            }

            FieldDiagnosticLog.debug("NMS:TdcpSendSdkPostWithFile", fileToPostMessage + fileName);
            urlResponse.setFileName(fileName);

            URL url = new URL(urlStr);

            String authToken = serviceHelper.getAccessTokenOrThrow(context);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            if (isLegacyFile()) {
                // For legacy files only the header name changes: the device id replaces everything
                // before the first underscore of the name at index 1, so "x_20.log" is sent as the
                // device id followed by "_20.log", while the file itself is still opened by its
                // path.
                String modifiedFileName = FileUtility.getDeviceAndroidId(context) + absoluteFileName.substring(absoluteFileName.indexOf("_"));
                FieldDiagnosticLog.debug("NMS:TdcpSendSdkPostWithFile", renamedFileMessage + modifiedFileName);
                connection.setRequestProperty("filename", modifiedFileName);
            } else {
                connection.setRequestProperty("filename", absoluteFileName);
            }
            connection.setRequestProperty("http.useragent", AppConstants.userAgent);
            // Authorization and device headers come from the base class's NetworkUtil instance;
            // logging runs only after the last header is set so the log shows the full set.
            connectivity.setAuthorizationHeaders(context, connection, authToken);
            connectivity.setDeviceHeaders(context, connection);
            // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the body
            // can be streamed without knowing its length and the file is never held whole in
            // memory.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "application/octet-stream");

            connectivity.logRequestHeaders(connection);

            if (isLegacyFile()) {
                FieldDiagnosticLog.debug("NMS:TdcpSendSdkPostWithFile", decryptingMessage);
                // Legacy files are read through the stream returned by openLegacyDecryptStream, so
                // the bytes sent are whatever that stream yields; other files are sent as stored.
                fileInputStream = EncryptUtils.openLegacyDecryptStream(context, new FileInputStream(new File(fileName)));
            } else {
                fileInputStream = new FileInputStream(new File(fileName));
            }
            outputStream = new DataOutputStream(connection.getOutputStream());

            byte[] buffer = new byte[bufferSize];

            int bytes;
            // read returns -1 only at end of stream, and each pass writes just the bytes read, so
            // a short final read sends no leftover buffer contents.
            while ((bytes = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytes);
            }

            outputStream.flush();

            // getResponseCode finishes the request and blocks until the server's status arrives.
            int responseCode = connection.getResponseCode();
            String response;

            // Any status other than 200, including other 2xx codes, is read from the error stream
            // and leaves the last sync time unchanged.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                response = headerBuilder.readStreamToString(connection.getErrorStream());
            } else {
                response = headerBuilder.readStreamToString(connection.getInputStream());
                saveLastSyncTime();
            }

            urlResponse.setResponseCode(responseCode);
            urlResponse.setResponseMessage(response);

            FieldDiagnosticLog.debug("NMS:TdcpSendSdkPostWithFile", "response: " + response);
        } catch (IllegalArgumentException e) {
            eventReporter.logError("NMS:TdcpSendSdkPostWithFile", "IllegalArgumentException", e);
            eventReporter.logResponseErrorWithDefault(context, "NMS:TdcpSendSdkPostWithFile", "TDCPPostLogFileIllegalArgException", null, 0, runSuffix, urlStr, urlResponse.getResponseCode(), e);
        } catch (ProtocolException e) {
            eventReporter.logError("NMS:TdcpSendSdkPostWithFile", "ProtocolException", e);
            eventReporter.logResponseErrorWithDefault(context, "NMS:TdcpSendSdkPostWithFile", "TDCPPostLogFileProtocolException", null, 0, runSuffix, urlStr, urlResponse.getResponseCode(), e);
        } catch (SecurityException e) {
            eventReporter.logError("NMS:TdcpSendSdkPostWithFile", "SecurityException", e);
            eventReporter.logResponseErrorWithDefault(context, "NMS:TdcpSendSdkPostWithFile", "TDCPPostLogFileSecurityException", null, 0, runSuffix, urlStr, urlResponse.getResponseCode(), e);
        } catch (IllegalStateException e) {
            eventReporter.logError("NMS:TdcpSendSdkPostWithFile", "IllegalStateException", e);
            eventReporter.logResponseErrorWithDefault(context, "NMS:TdcpSendSdkPostWithFile", "TDCPPostLogFileIllegalStateException", null, 0, runSuffix, urlStr, urlResponse.getResponseCode(), e);
        } catch (NullPointerException e) {
            eventReporter.logError("NMS:TdcpSendSdkPostWithFile", "NullPointerException", e);
            eventReporter.logResponseErrorWithDefault(context, "NMS:TdcpSendSdkPostWithFile", "TDCPPostLogFileNullPointerException", null, 0, runSuffix, urlStr, urlResponse.getResponseCode(), e);
        } catch (IOException e) {
            eventReporter.logError("NMS:TdcpSendSdkPostWithFile", "IOException", e);
            eventReporter.logResponseErrorWithDefault(context, "NMS:TdcpSendSdkPostWithFile", "TDCPPostLogFileIOException", null, 0, runSuffix, urlStr, urlResponse.getResponseCode(), e);
        } finally {
            // The connection field is shared with the base class and is disconnected whether or
            // not the upload succeeded; the null check covers failures before it was opened.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                FieldDiagnosticLog.errorWithCause("NMS:TdcpSendSdkPostWithFile", closeErrorMessage, e);
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return urlResponse;
    }

    /**
     * Whether the file to post is a legacy log file
     * @return true if fileType is "LegacyLogFile"
     */
    private boolean isLegacyFile() {
        // The isEmpty test keeps equals from being called on a null fileType; the result decides
        // both the filename header and which input stream is used.
        return !TextUtils.isEmpty(fileType) && fileType.equals("LegacyLogFile");
    }

    /**
     * Execute method for File Post
     * Will call postFile() and report the result to the listener if one is set
     */
    @Override
    public void execute() {
        // postFile never assigns error, so the failure branch depends on the value the base class
        // left there. Otherwise a non-null response goes to onResponse, and a null one, meaning no
        // network or no file, is not reported.
        ResponseBase response = postFile(url);
        postResult = response;

        if (error != null && listener != null) {
            listener.onFailure(error, sendId, retryCount);
        } else if (response != null && listener != null) {
            listener.onResponse(response, sendId, retryCount);
        }
    }
}
