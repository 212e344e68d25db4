/*
 * Sends a meter command's status, or a stored acknowledgment, to a server chosen by locale, on a
 * pool thread, and then reports the result. Each start method copies its arguments into instance
 * fields and queues postTask. When the task runs, sendPost reads those fields and uses isAck to
 * pick the body format. It writes the body with an access token, and on HTTP 200 it releases any
 * stored ack and sends the pending-command count to the handler. On any other code or an exception
 * it may queue the status in AckQueue for a retry, and it ends every run by passing the response
 * code to the chosen MessageSender.
 */
package app.tellebex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.core.ThreadPoolConnector;
import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;

import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import app.util2.NetworkHolder;
import app.util2.NetworkUtil;
import app.util2.PermissionsUtility;
import app.util2.ServerErrorMessages;
import app.util2.Separators;
import app.util2.TimeUtils;
import app.util2.TokenUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.json.JSONObject;

public class TdcpSendPost {

    private static final String LOG_TAG = "NMS:TdcpSendPost";

    private final CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
    private final TokenUtil deviceInfo = TokenUtil.getInstance();
    private final ServiceLocator commandBuilder = ServiceLocator.getInstance();
    private final PermissionsUtility networkInfo = PermissionsUtility.getInstance();
    private final TimeUtils config = TimeUtils.getInstance();
    private final AppConfig jsonKeys = AppConfig.getInstance();
    private final NetworkHolder preferences = NetworkHolder.getInstance();
    private final NetworkUtil httpHelper = NetworkUtil.getInstance();
    /**
     * Holds the acks that sendAck queues and releaseAck removes, keyed by the ackId given to
     * startAck.
     */
    private final AckQueue cacheStore = AckQueue.getInstance();
    private final ThreadPoolConnector executor = ThreadPoolConnector.getInstance();

    // Log strings
    private final boolean DEBUG = false;
    private final boolean RETRY = false;
    private final String TEST = "Testing AckQueue";
    private final String TAG_START = "start - TdcpCommand: ";
    private final String TAG_START_ACK = "startAck - TdcpCommand: ";
    private final String TAG_SEND_POST_POST_COMMAND_SUCCESSFUL = "sendPost - POST command successful.";
    private final String TAG_SEND_POST_RECEIVED_RESPONSE = "sendPost - Error! Received the response code %d from the URL %s.";
    private final String TAG_SEND_POST_UNABLE_TO_FORMAT = "sendPost - Error! Unable to format POST message.";
    private final String TAG_COMMAND_TYPE = "::sendPost - CommandType: ";
    private final String TAG_UNABLE_TO_SEND_POST_SERVER_IO_EXCEPTION = "UnableToSendPostServerIOException";
    private final String TAG_SEND_POST_DATA = "sendPost - data: ";

    // Debug strings
    private final String DEBUG_SEND_POST = "sendPost: type=";
    private final String DEBUG_SEND_POST_URI = "sendPost: uri=";
    private final String DEBUG_COMMAND_ID = ", command_id=";
    private final String DEBUG_METER_STATE = ", meter_state=";
    private final String DEBUG_STATUS_CODE = ", status_code=";
    private final String DEBUG_STATUS_MESSAGE = ", status_message=";

    // Parameter strings
    private final String PARAM_POST_DATA = "postdata";

    // Thread variables
    private Context context = null;
    /**
     * Only startWithCallback assigns label, so an ack run formats with whatever value an earlier
     * start left here, or null.
     */
    private String label = null;
    private Handler handler = null;

    // Local ack data
    private String ackId = null;

    // Local data fields
    private String commandName;             // command name
    /**
     * Each start call copies its arguments into these fields, and sendPost reads them later on the
     * executor thread. A second start before the task runs replaces them for both queued runs.
     */
    private CommandType commandType = null; // command type
    private int commandId = 0;              // command ID
    private String meterState = null;       // meter state
    private String statusCode = null;       // status code
    private String statusMessage = null;    // status message

    // Local ack data fields
    private boolean isAck = false;

    // Reports the POST result, chosen per meter state
    private MessageSender callback = MessageSender.getInstance();

    // POST task, run on the executor
    private final Runnable postTask = new Runnable() {
        // Catches every exception so that a failure in sendPost is logged instead of escaping onto
        // the pool thread. onStop is logged either way.
        public void run() {
            try {
                AndroidConstants.getInstance();
                FieldDiagnosticLog.debug(LOG_TAG, "onStart");

                sendPost();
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
    private void sendPost() {
        HttpURLConnection con = null;
        StringBuilder sb = new StringBuilder();
        // Stays 0 whenever no response is read, for example when the host is not found, formatting
        // fails or an exception comes before getResponseCode. That 0 is what reaches the callback.
        int responseCode = 0;
        String postData = null;
        String uri = null;
        // Turns false only after a 200 response is fully handled, which lets the callback tell
        // that case apart from every failure path.
        Boolean isMqttResponse = true;

        // Log parameters
        sb.append(DEBUG_SEND_POST).append(commandName).append(DEBUG_COMMAND_ID).append(commandId).append(DEBUG_METER_STATE).append(
                meterState).append(DEBUG_STATUS_CODE).append(statusCode).append(DEBUG_STATUS_MESSAGE).append(statusMessage);
        FieldDiagnosticLog.debug(LOG_TAG, sb.toString());

        try {
            uri = LinkUtils.getInstance().selectLinkForCurrentLocale(context, "server_post_links", true);

            // Log server
            sb.delete(0, sb.length());
            sb.append(DEBUG_SEND_POST_URI).append(uri);
            FieldDiagnosticLog.debug(LOG_TAG, sb.toString());

            // Check for a valid server address
            URL mURL = new URL(uri);
            InetAddress address = httpHelper.resolveHostAddress(mURL);
            // A null address only logs. No ack is queued, and control falls through to the
            // callback with responseCode 0.
            if (address == null) {
                FieldDiagnosticLog.error(LOG_TAG, "sendPost: Error! Host not found using getByName()");
            }

            else {
                FieldDiagnosticLog.debug(LOG_TAG, "sendPost: Found server " + address);

                // Format the command for posting
                final String mode = networkInfo.getAppUsageState(context);

                // An ack post carries neither meter state nor usage mode, while a command post
                // carries both.
                if (isAck) {
                    postData = commandBuilder.getStatusStore().formatAckPost(
                            LOG_TAG,
                            context,
                            label,
                            commandType,
                            commandId,
                            statusCode,
                            statusMessage);
                } else {
                    postData = commandBuilder.getStatusStore().formatCommandPost(
                            LOG_TAG,
                            context,
                            label,
                            commandType,
                            commandId,
                            meterState,
                            statusCode,
                            statusMessage,
                            mode);
                }
                // A null body only logs. Nothing is sent, no ack is queued and the callback still
                // receives 0.
                if (postData != null) {
                    // Get the access token
                    sb.delete(0, sb.length());
                    // Runs before any connection is opened. If it throws, one of the catch blocks
                    // below calls sendAck.
                    String accessToken = deviceInfo.getAccessTokenOrThrow(context);

                    // Open a connection to the server
                    con = (HttpURLConnection) mURL.openConnection();
                    // Both timeouts are in milliseconds, so each one is 60 seconds.
                    con.setReadTimeout(60000);
                    con.setConnectTimeout(60000);
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);

                    // Headers must be set before getOutputStream, because HttpURLConnection
                    // refuses request property changes once it is connected.
                    httpHelper.setAuthorizationHeaders(context, con, accessToken);
                    httpHelper.setDeviceHeaders(context, con);
                    httpHelper.logRequestHeaders(con);

                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    // Writes the whole body as UTF-8. Closing the writer also closes the
                    // underlying stream.
                    writer.write(postData, 0, postData.length());
                    writer.flush();
                    writer.close();
                    os.close();

                    // Get the response from the server after the POST has been sent
                    con.connect();
                    responseCode = con.getResponseCode();

                    // On failure queue the status for a later retry
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        FieldDiagnosticLog.error(LOG_TAG, String.format(TAG_SEND_POST_RECEIVED_RESPONSE, responseCode, uri));
                        sendAck();
                    } else {
                        FieldDiagnosticLog.debug(LOG_TAG, TAG_SEND_POST_POST_COMMAND_SUCCESSFUL);
                        // If reading the body below throws, the catch still calls sendAck. For an
                        // ack run with an id, that queues nothing, so the released ack is not
                        // re-added.
                        releaseAck();

                        BufferedInputStream inputStream = new BufferedInputStream(con.getInputStream());
                        // The count parsed from the response body goes into arg1 of a
                        // PB_CMD_QUEUE_SIZE message, with arg2 set to 0.
                        int pendingCommandCount = commandBuilder.getStatusStore().readQueueSize(inputStream);
                        Message cmdQueueMessage = Message.obtain(handler, MessageType.PB_CMD_QUEUE_SIZE.getValue(), pendingCommandCount, 0);
                        handler.sendMessage(cmdQueueMessage);
                        isMqttResponse = false;
                    }
                    con.disconnect();
                } else {
                    // Unable to format
                    FieldDiagnosticLog.error(LOG_TAG, TAG_SEND_POST_UNABLE_TO_FORMAT);
                }

            }
        } catch (IOException ex) {
            ErrorReporter.getInstance();
            logger.logError(LOG_TAG, "IOException", ex);

            // Log command info
            sb.delete(0, sb.length());
            sb.append(TAG_COMMAND_TYPE);
            if (commandType != null) {
                sb.append(commandName);
            } else {
                sb.append(commandType);
            }
            String errorType = sb.toString();
            FieldDiagnosticLog.errorWithCause(LOG_TAG, TAG_UNABLE_TO_SEND_POST_SERVER_IO_EXCEPTION, ex);

            // Log server
            Separators.getInstance();
            sb.delete(0, sb.length());
            sb.append(uri).append(" ").append(PARAM_POST_DATA).append(":").append(" ").append(postData);
            String api = sb.toString();
            // Logs the URI and the body together. postData is still null if the IO failure came
            // before formatting, and responseCode may still be 0.
            logger.logResponseError(context, LOG_TAG, TAG_UNABLE_TO_SEND_POST_SERVER_IO_EXCEPTION, null, commandId, errorType, api, responseCode, ServerErrorMessages.getInstance(), ex);

            // Queue the status for a later retry
            sendAck();

        } catch (Exception ex) {
            ErrorReporter.getInstance();
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", ex);
            // Non-IO failures, such as JSON or runtime errors, also go to sendAck.
            sendAck();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Runs after every path, including host not found and format failure, using the sender
        // chosen when the run was started.
        callback.sendMessage(context, handler, meterState, commandType, commandId, responseCode, isMqttResponse);
    }

    /*************************************************************************
     * Thread ack methods
     *************************************************************************/

    public void sendAck() {
        try {
            // Queues only for an ack run that has no ackId. Command runs, and acks already stored
            // under an id, are never queued here. The keys match the ones startAckFromJson reads
            // back.
            if ((ackId == null) && isAck) {
                JSONObject targetObject = new JSONObject();
                targetObject.put("cmd", commandName);
                targetObject.put("id", commandId);
                targetObject.put("meter_state", meterState);
                targetObject.put("status_code", statusCode);
                targetObject.put("status_msg", statusMessage);
                cacheStore.addAck(context, targetObject);
            }
        } catch (Exception ex) {
            ErrorReporter.getInstance();
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", ex);
        }
    }

    public void releaseAck() {
        // Does nothing for command runs, because startWithCallback resets ackId to null.
        if (ackId != null) {
            cacheStore.removeAck(context, ackId);
        }
    }

    /*************************************************************************
     * Thread methods
     *************************************************************************/
    // Start the POST task on the executor.

    public void start(//

                      final Context context, //

                      final String label, //

                      final Handler handler, //

                      final CommandType commandType, //

                      final int commandId, //

                      final String meterState, //

                      final String statusCode, //

                      final String statusMessage) {
        // Asks the factory for a sender based on meterState, so callers that have no sender of
        // their own get the one for that state.
        startWithCallback(context, label, handler, commandType, commandId, meterState, statusCode, statusMessage, MessageSenderFactory.getInstance().getSender(context, meterState));
    }

    public void startWithCallback(//
                                  final Context context, //
                                  final String label, //
                                  final Handler handler, //
                                  final CommandType commandType, //
                                  final int commandId, //
                                  final String meterState, //
                                  final String statusCode, //
                                  final String statusMessage, //
                                  final MessageSender callbackValue) {
        // commandType must be non-null, because it is dereferenced here before the validity check
        // below.
        commandName = commandType.toString();   // Get the command name from the command type

        // Log command
        FieldDiagnosticLog.debug(LOG_TAG, TAG_START + commandName);

        // Set variables
        ackId = null;
        // Clearing both flags makes this a command run, so sendAck queues nothing and releaseAck
        // removes nothing.
        isAck = false;
        this.context = context;
        this.label = label;
        this.handler = handler;
        this.commandType = commandType;
        this.commandId = commandId;
        this.meterState = meterState;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        callback = callbackValue;

        try {
            // Invalid input logs and returns without queuing the task or calling the callback.
            // label is not checked.
            if ((this.context == null) || (this.handler == null) || (this.meterState == null) || (this.statusCode == null) || (this.statusMessage == null)) {
                FieldDiagnosticLog.error(LOG_TAG, "start: Error! Parameters not valid");
                return;
            }
            // The task reads the fields when it runs, not when it is queued.
            executor.execute(postTask);

        } catch (Exception ex) {
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "start: Error! Unable to start POST thread, ", ex);
        }
    }

    public void startAck(//
                         final Context context, //
                         final Handler handler, //
                         final String ackId, //
                         final CommandType commandType, //
                         final String commandName, //
                         final int commandId, //
                         final String meterState, //
                         final String statusCode, //
                         final String statusMessage) {
        // Log command
        FieldDiagnosticLog.debug(LOG_TAG, TAG_START_ACK + commandName);

        // Set variables
        this.ackId = ackId;         // Set the acknowledgment ID
        this.commandName = commandName;
        this.context = context;
        this.handler = handler;
        this.commandType = commandType;
        this.commandId = commandId;
        this.meterState = meterState;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        isAck = true;
        callback = MessageSenderFactory.getInstance().getSender(this.context, meterState);

        // Create and run the thread
        try {
            // Unlike startWithCallback, this method checks commandType here, because commandName
            // arrives as a separate argument and nothing earlier dereferences the type.
            if ((this.context == null) || (this.handler == null) || (this.commandType == null) || (this.meterState == null) || (this.statusCode == null) || (this.statusMessage == null)) {
                FieldDiagnosticLog.error(LOG_TAG, "start: Error! Parameters not valid");
                return;
            }
            executor.execute(postTask);

        } catch (Exception ex) {
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "start: Error! Unable to start POST thread, ", ex);
        }
    }

    /**
     * postStatusAcknowledgments becomes ackId, so a 200 response removes that stored ack. The id
     * must be a decimal string: "42" parses to 42, while a non-numeric id throws and is only
     * logged.
     */
    public void startAckFromJson(Context context, Handler handler, String postStatusAcknowledgments, JSONObject targetObject) {
        try {
            String command = targetObject.getString("cmd");
            String id = targetObject.getString("id");
            CommandType type = CommandType.fromString(command);
            int result = Integer.parseInt(id);

            // Start the ack
            startAck(//
                    context, //
                    handler, //
                    postStatusAcknowledgments, //
                    type, //
                    command, //
                    result, //
                    targetObject.getString("meter_state"), //
                    targetObject.getString("status_code"), //
                    targetObject.getString("status_msg"));
        } catch (Exception ex) {
            ErrorReporter.getInstance();
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", ex);
        }
    }
}
