package app.tellebex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.diagnostics.FieldDiagnosticLog;
import app.login.HeartbeatUtil;
import app.login.MeterEngineStateMachine;
import app.login.MeterSdkWrapper;
import app.login.MeterState;
import app.login.NullMeterEngine;
import app.meter.MeterStatus;
import app.network.ConnectionTracker;
import app.nms.PanelistValidationUtil;
import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.ClientIdentity;
import app.util2.CrashlyticsUtil;
import app.util2.EulaKeys;
import app.util2.ErrorReporter;
import app.util2.EventLogRequestListener;
import vpn.service.NamedThreadFactory;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.PrefsHelper;
import app.util2.TimeUtils;
import eula.EulaUtil;
import meter.MeterCollectorFactory;

import org.json.JSONException;

/**
 * Routes MessageType messages for the meter engine on one Looper. These are TDCP commands from the
 * SMS queue, results of server posts, startup retries and EULA events. Commands that need the
 * network are parked in ConnectionTracker while offline.
 */
public class MeterEngineHandler {
    private final String logTag = "NMS:MeterEngineHandler";
    private final String commandPrefix = "processCommand: ";
    private final String successPrefix = "processCommand - success: ";
    private final String errorPrefix = "processCommand: Error!: ";
    private final String startupRetryMessage = "processCommand - STARTUP message received, remainTryCount = ";
    private final String nullStateMachineMessage = "processCommand - with null MeterEngineStateMachine";
    private final String startComponentsMessage = "startComponents - starting";
    private final String startComponentsFailMessage = "startComponents - unable to start with MeterEngineStateMachine";
    private final String heartbeatFailureMessage = "Heartbeat post failure.";
    private final String stopComponentsMessage = "stopComponents";
    private final String stopComponentsFailMessage = "stopComponents - unable to stop with MeterEngineStateMachine";
    private final String destroyComponentsMessage = "destroyComponents";
    private final String processAckRegMessage = "processAckReg";
    private final String regFromPlvMessage = "handleMessage - Not sending ACK_REG to server from registration from on PLV";
    private final String meterOffMessage = "processCommand - Attempted to process data collection when in meter off state";
    private final String eulaStateMessage = "In Eula State we do not process this command: ";
    private final int startRetryCount = 25;
    private final Context context;
    private final MeterSdkWrapper viewController;
    private final ServiceLocator deviceInfoProvider = ServiceLocator.getInstance();
    private final ConnectionTracker retryQueue = ConnectionTracker.getInstance();
    private final SmsCommandHandler commandQueue;
    private final CrashlyticsUtil errorLog = CrashlyticsUtil.getInstance();
    private final AppConfig2 config = AppConfig2.getInstance();
    private final ClientIdentity codec = ClientIdentity.getInstance();
    private final EulaKeys settingsKeys = EulaKeys.getInstance();
    private final ParamStore preferences = ParamStore.getInstance();
    private final AppConfig prefKeys = AppConfig.getInstance();
    private final EulaUtil eulaStatus = EulaUtil.getInstance();
    private final PanelistValidationUtil eulaChecker = PanelistValidationUtil.getInstance();
    private final TimeUtils tdcpConfig = TimeUtils.getInstance();
    private final NetworkUtil readinessCheck = NetworkUtil.getInstance();
    private final CommandDataProcessor paramHandler = CommandDataProcessor.getInstance();
    private final MeterStatus uiNotifier = MeterStatus.getInstance();
    private final AndroidConstants sessionInfo = AndroidConstants.getInstance();
    private final NullMeterEngine nullStateMachine = new NullMeterEngine();

    private final Handler messageHandler;
    private NullMeterEngine stateMachine;

    public MeterEngineHandler(Context ctx, MeterSdkWrapper view) {
        // nullStateMachine is a sentinel compared by identity. Until initStateMachine runs, every
        // call goes to the NullMeterEngine.
        stateMachine = nullStateMachine;
        // The no-argument Handler binds to the Looper of the constructing thread, so this object
        // must be built on a thread with a Looper. All cases below then run one at a time on that
        // thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    MessageType cmd = MessageType.fromCode(msg.what);
                    StringBuilder sb = new StringBuilder();

                    sb.append("handleMessage: ");
                    sb.append(cmd.toString());
                    sb.append(msg.toString());
                    FieldDiagnosticLog.debug(logTag, sb.toString());

                    boolean isError;
                    String message;
                    switch (cmd) {
                        case STARTUP:
                            // see if we were able to successfully set up everything yet
                            int remainTryCount = msg.arg1;
                            FieldDiagnosticLog.debug(logTag, startupRetryMessage + remainTryCount);
                            boolean doRetry = stateMachine.startStateMachine();
                            // STARTUP counts down in arg1. startComponents posts it with 25 after
                            // 2000 ms, and each retry resends it with one less after 1000 ms. The
                            // last attempt (arg1 = 1) therefore comes about 26 seconds after
                            // start. A retry happens only while startStateMachine returns false
                            // and the machine is not running.
                            if (!doRetry && !stateMachine.isRunning() && (remainTryCount > 1)) {
                                // we still have some initialisation to complete so wait a bit and retry the startup message
                                Message retryMsg = Message.obtain(msg);
                                retryMsg.arg1 = (remainTryCount - 1);
                                messageHandler.sendMessageDelayed(retryMsg, 1000);
                            } else if (doRetry || stateMachine.isRunning()) {
                                // start the SMS command queue as we should now be able to perform the necessary network requests
                                commandQueue.start(context, viewController.getMeterKey());
                            }
                            break;
                        case ACK_HEARTBEAT:
                            if (context != null) {
                                // The cast unboxes msg.obj, so a result without a Boolean obj
                                // throws and ends in the catch below without acting.
                                boolean isHeartbeatError = (Boolean)msg.obj;
                                if (isHeartbeatError) {
                                    FieldDiagnosticLog.debug(logTag, errorPrefix + heartbeatFailureMessage);
                                    uiNotifier.incrementHeartbeatFailed(context);
                                    uiNotifier.appendErrorMessage(context, errorPrefix + heartbeatFailureMessage, sb);
                                    stateMachine.pauseHeartbeat();
                                } else {
                                    FieldDiagnosticLog.debug(logTag, successPrefix + cmd.toString());
                                    long nextHeartbeatInSeconds = stateMachine.getNextHeartbeatTime();
                                    if (nextHeartbeatInSeconds != -1) {
                                        uiNotifier.recordHeartbeat(context, nextHeartbeatInSeconds);
                                    }
                                }
                            }
                            break;
                        case TDCP_COMMAND: {
                            CommandType command = CommandType.fromCode(msg.arg1);
                            // Clears the shared builder so this log line holds only the command
                            // name.
                            sb.delete(0, sb.length());
                            FieldDiagnosticLog.debug(logTag, sb.append("handleMessage: ").append(command.toString()).toString());
                            // A disallowed command is either acked at once with transaction "1"
                            // and marked done by its number in arg2, or, if not deferrable, only
                            // logged and not acked.
                            if (!stateMachine.acceptsCommand(command)) {
                                if (stateMachine.allowsEulaCommand(command)) {
                                    String payload = command.toString();
                                    int msgNum = msg.arg2;
                                    boolean isEula01 = false;
                                    boolean isEula02 = false;
                                    boolean isPlv = false;
                                    String transactionId = "1";
                                    String status = deviceInfoProvider.getCache().buildStatus(context, uiNotifier, isEula01, isEula02, isPlv, false);
                                    String meterState = stateMachine.loadMeterState(context).toString();
                                    TdcpSendPost settings = new TdcpSendPost();
                                    settings.startAck(context, messageHandler, null, command, payload, msgNum, meterState, transactionId, status);
                                    commandQueue.ackCommand(msg.arg2);
                                } else {
                                    FieldDiagnosticLog.debug(logTag, eulaStateMessage + command);
                                }
                            } else {
                                dispatchTdcpCommand(command, msg);
                            }
                            break;
                        }
                        // ACK_REG and ACK_CONFIG update the state machine and restore the queue
                        // before falling through. On a successful download onReceivedReg therefore
                        // runs twice for them.
                        case ACK_REG:
                        case ACK_CONFIG:
                            stateMachine.onReceivedReg();
                            commandQueue.restoreQueue();
                            stateMachine.onConfigChanged();
                            // fall through to report the download result and send the acknowledgement
                        case ACK_THIRDPARTY:
                        case ACK_HTTPFILTERLIST:
                        case ACK_FILE_DIRECTORY:
                            isError = (Boolean)msg.obj;
                            if (isError) {
                                FieldDiagnosticLog.debug(logTag, errorPrefix + " Download config file failed.");
                                FieldDiagnosticLog.requestUpload(context, "config");
                                uiNotifier.appendErrorMessage(context, "Config File download failure.", sb);
                            } else {
                                FieldDiagnosticLog.debug(logTag, commandPrefix + "Config file download success.");
                                stateMachine.onReceivedReg();
                            }
                            MessageType type = MessageType.ACK_REG;
                            CommandType configCommand = CommandType.UNKNOWN;
                            if (cmd == type) {
                                configCommand = CommandType.TDCP_CMD_REG_ACK;
                            }
                            type = MessageType.ACK_CONFIG;
                            if (cmd == type) {
                                configCommand = CommandType.TDCP_CMD_CONFIG_ACK;
                            }
                            int commandNum = msg.arg1;
                            int transactionId = msg.arg2;
                            // Sent as "1" when the download failed and "0" on success.
                            // configCommand stays UNKNOWN for third-party, filter-list and
                            // file-directory results.
                            String transactionIdAck = (isError) ? "1" : "0";
                            String healthStatusAck = deviceInfoProvider.getCache().buildStatus(context, uiNotifier, false, false, false, false);
                            String appStateAck = stateMachine.loadMeterState(context).toString();
                            // An arg2 of -1 marks an ACK_REG raised locally by
                            // acknowledgeRegistration or acknowledgeEulaOne. Those still update
                            // the state machine and queue above, but nothing is sent to the
                            // server. ACK_CONFIG is sent even with -1.
                            if ((cmd == MessageType.ACK_REG) && (transactionId == -1)) {
                                FieldDiagnosticLog.debug(logTag, regFromPlvMessage);
                            } else {
                                TdcpSendPost dataSenderAck = new TdcpSendPost();
                                dataSenderAck.start(context, viewController.getMeterKey(), messageHandler, configCommand, commandNum, appStateAck, transactionIdAck, healthStatusAck);
                            }
                            break;
                        case ACK_UNINSTALL:
                            int responseCode = msg.arg2;
                            if (responseCode != 200) {
                                // 300000 ms is five minutes.
                                messageHandler.sendEmptyMessageDelayed(MessageType.UNINSTALL_RETRY.getCode(), 300000);
                            } else {
                                // the uninstall intent is prepared but not started
                                Uri packageUri = Uri.parse("package:com.example.odm");
                                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            break;
                        case UNINSTALL_RETRY:
                            break;
                        case ACK_SETODM_PARAM:
                            isError = (Boolean)msg.obj;
                            if (isError) {
                                FieldDiagnosticLog.debug(logTag, errorPrefix + cmd.toString());
                            } else {
                                FieldDiagnosticLog.debug(logTag, commandPrefix + cmd.toString());
                            }
                            break;
                        case ACK_RESET:
                            handleResetResult(msg, cmd.toString(), sb);
                            break;
                        case ACK_UNREG:
                            handleUnregResult(msg, cmd.toString());
                            break;
                        case ACK_STATUS:
                        case ACK_METER:
                            isError = (Boolean)msg.obj;
                            if (isError) {
                                message = errorPrefix + cmd.toString();
                                FieldDiagnosticLog.debug(logTag, message);
                                uiNotifier.appendErrorMessage(context, message, sb);
                            } else {
                                FieldDiagnosticLog.debug(logTag, successPrefix + cmd.toString());
                            }
                            // Result messages carry the queue command number in arg1, whereas
                            // TDCP_COMMAND messages carry it in arg2.
                            commandQueue.ackCommand(msg.arg1);
                            break;
                        case ACK_SET_PARAM:
                        case ACK_GET_PARAM:
                        case ACK_ACK_REG:
                        case ACK_ACK_CONFIG:
                        case ACK_GO_SILENT:
                        case ACK_GET_EVENT_LOG:
                            isError = (Boolean)msg.obj;
                            if (isError) {
                                message = errorPrefix + cmd.toString();
                                FieldDiagnosticLog.debug(logTag, message);
                                uiNotifier.appendErrorMessage(context, message, sb);
                            } else {
                                FieldDiagnosticLog.debug(logTag, successPrefix + cmd.toString());
                            }
                            commandQueue.ackCommand(msg.arg1);
                            break;
                        case ACK_GETFDL:
                            FieldDiagnosticLog.debug(logTag, successPrefix + cmd.toString());
                            commandQueue.ackCommand(msg.arg1);
                            break;
                        case ACCEPT_EULA_ONE:
                            acknowledgeEulaOne();
                            break;
                        case ACCEPT_EULA:
                        case EULA_REFUSE_WITH_LET_DEVICE_ENABLED:
                            // Registration is acknowledged only when the EULA is accepted and the
                            // meter state is not an unregistered one.
                            boolean eulaFlag = eulaStatus.isAccepted(context);
                            boolean isUnregistered = eulaChecker.isUnregisterState(context, stateMachine.loadMeterState(context));
                            if (eulaFlag && !isUnregistered) {
                                acknowledgeRegistration();
                            }
                            break;
                        case LOGOUT:
                            logout();
                            break;
                        case PROCESS_CQ_COMMAND:
                            // A null obj throws here and is caught below.
                            commandQueue.setStatus(msg.obj.toString());
                            break;
                        case LIMIT_CQ:
                            // A nonzero arg1 means true.
                            commandQueue.setGoSilent((msg.arg1 != 0));
                            break;
                        case DISABLE_CQ:
                            commandQueue.setEnabled((msg.arg1 != 0));
                            break;
                        case FORCE_CHECK_CQ:
                            commandQueue.requestCheck();
                            break;
                        case LOG_UPLOADED:
                            if (commandQueue != null) {
                                commandQueue.cancelPending();
                            }
                            break;
                        case ACK_CHECK_FOR_CMDS:
                            // Only a true obj clears the status; false leaves the queue as it is.
                            boolean hasCommands = (Boolean) msg.obj;
                            if (hasCommands) {
                                // forcibly clear the SMS queue status, which should start new commands being processed
                                commandQueue.setStatus(null);
                            }
                            break;
                        case PB_CMD_QUEUE_SIZE:
                            if (commandQueue != null) {
                                commandQueue.onCommandsReceived(msg.arg1);
                            }
                            break;
                        case SELFSTOP_MSG:
                            break;
                        case EMULATE_EULA_UPDATE:
                            FieldDiagnosticLog.debug(logTag, commandPrefix + cmd.toString());
                            int commandType = msg.arg1;
                            // The flag is stored before the thread starts, so handleSmsCommand on
                            // that thread runs with it already set.
                            final String eulaCommand = ServiceLocator.getInstance().getHandler().buildCommand(context, commandType);
                            preferences.setBooleanValue(context, "eula.update.emulation", true);

                            Runnable eulaProcessingRunnable = new Runnable() {
                                public void run() {
                                    try {
                                        // Runs off the handler thread, so exceptions are caught
                                        // here rather than by the handler's catch.
                                        commandQueue.handleSmsCommand("", eulaCommand);
                                    }
                                    catch(Exception e) {
                                        ErrorReporter reporter = ErrorReporter.getInstance();
                                        errorLog.logError("NMS:MeterEngineHandler:Runnable", "Exception", e);
                                    }
                                }
                            };
                            Thread eulaProcessingThread = NamedThreadFactory.getInstance().newThread(eulaProcessingRunnable, "NMS:MeterEngineHandler:Runnable");
                            eulaProcessingThread.start();
                            break;

                        case COMMAND_CONFIG_CHANGED:
                            commandQueue.restoreQueue();
                            break;

                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
                // catch exceptions thrown in the thread running this handler
                catch (Exception e) {
                    ErrorReporter reporter = ErrorReporter.getInstance();
                    FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
                }
            }

            private void logout() {
                int commandNum = 0;
                MessageType command = MessageType.LOGOUT;
                // Message.obtain(handler, what, obj) sets what to 0 and obj to FALSE. The reset
                // handling therefore takes the success path and acks command number 0 from the
                // default arg1. The message is passed directly, not sent.
                Message obtainMsg = Message.obtain(messageHandler, commandNum, Boolean.FALSE);
                StringBuilder logBuffer = new StringBuilder();
                handleResetResult(obtainMsg, command.toString(), logBuffer);
                Handler uiHandler = new Handler(Looper.getMainLooper());
                // Cleanup runs 500 ms later on the main thread, after handleResetResult has chosen
                // the next screen and the state machine has taken the reset.
                uiHandler.postDelayed(()-> {
                            cleanup();
                },500);
            }

            private void cleanup() {
                MeterCollectorFactory.getCollector(context).clear(context);
                preferences.clearAll(context);
                PrefsHelper.clearPreferences(context);
                viewController.onAppPause();
            }

            // Runs whether or not the reset failed: ack, refresh, notify the state machine, then
            // choose the next screen.
            private void handleResetResult(Message msg, String message, StringBuilder sb) {
                String toastMsg;
                if ((Boolean)msg.obj) {
                    toastMsg = errorPrefix + message;
                    FieldDiagnosticLog.debug(logTag, toastMsg);
                    // The error text goes into a fresh builder; the caller's sb is reused only for
                    // the log line below.
                    uiNotifier.appendErrorMessage(context, toastMsg, new StringBuilder());
                } else {
                    FieldDiagnosticLog.debug(logTag, successPrefix + message);
                }
                commandQueue.ackCommand(msg.arg1);
                viewController.refreshState();
                stateMachine.onReceivedReset();

                // get the last UI screen used and have MeterEngine decide what to do next
                String viewType = preferences.getStringOrDefault(context, "reset_view_result", "login");

                sb.delete(0, sb.length());
                FieldDiagnosticLog.debug(logTag, sb.append("reset_view_result").append(viewType).toString());
                // Any stored value other than "login" or "main" leaves the screen unchanged.
                if (viewType.compareTo("login") == 0) {
                    viewController.onAppResume(context);
                } else if (viewType.compareTo("main") == 0) {
                    viewController.showMainScreen();
                }
            }

            // Runs whether or not the unregistration failed: ack, refresh, notify the state
            // machine, then reset the meter.
            private void handleUnregResult(Message msg, String message) {
                String toastMsg;
                StringBuilder sb = new StringBuilder();

                if ((Boolean)msg.obj) {
                    toastMsg = errorPrefix + message;
                    FieldDiagnosticLog.debug(logTag, toastMsg);
                    uiNotifier.appendErrorMessage(context, toastMsg, sb);
                } else {
                    FieldDiagnosticLog.debug(logTag, successPrefix + message);
                }
                commandQueue.ackCommand(msg.arg1);
                viewController.refreshState();
                stateMachine.onReceivedUnreg();
                viewController.resetMeter();
            }
        };

        // The handler reads context, commandQueue and viewController when a message is handled,
        // not when it is created. Its looper belongs to this thread, so these fields are set
        // before any message can be dispatched.
        FieldDiagnosticLog.debug(logTag, logTag);
        context = ctx;
        commandQueue = new SmsCommandHandler(ctx, messageHandler);
        viewController = view;
    }

    public void initStateMachine(Context ctx) {
        // Replaces the sentinel; this must run before startComponents.
        stateMachine = new MeterEngineStateMachine(ctx, viewController.getMeterKey(), messageHandler);
    }

    public void registerCallback(TdcsCommand callback) {
        commandQueue.execute(callback);
    }

    /**
     * Acks with transaction "0" and every status flag false.
     */
    private void sendCommandAck(CommandType command, int commandNum) {
        boolean isEula01 = false;
        boolean isEula02 = false;
        boolean isPlv = false;
        String status = deviceInfoProvider.getCache().buildStatus(context, uiNotifier, isEula01, isEula02, isPlv, false);
        String meterState = stateMachine.loadMeterState(context).toString();
        TdcpSendPost settings = new TdcpSendPost();
        settings.start(context, viewController.getMeterKey(), messageHandler, command, commandNum, meterState, "0", status);
    }

    public Handler getHandler() {
        return messageHandler;
    }

    public MeterState getMeterState() {
        return stateMachine.loadMeterState(context);
    }

    private void handleGetFdl(int commandNum) {
        // The ack is started before the upload is requested.
        sendCommandAck(CommandType.TDCP_CMD_GETFDL_ACK, commandNum);
        FieldDiagnosticLog.clearLastSendDate(context);
        FieldDiagnosticLog.requestUpload(context, "get");
    }

    protected void dispatchTdcpCommand(CommandType command, Message msg) throws JSONException {
        String deviceInfoObject;
        String meterState;
        TdcpSendPost settings;
        // A missing state machine is only logged; the command still runs against the
        // NullMeterEngine.
        if (stateMachine == nullStateMachine) FieldDiagnosticLog.debug(logTag, nullStateMachineMessage);
        int commandNum = msg.arg2;
        StringBuilder sb = new StringBuilder();
        FieldDiagnosticLog.debug(logTag, commandPrefix + command.toString() + msg.toString());
        switch (command) {
            case TDCP_CMD_GETEVENTLOG:
            case TDCP_CMD_SENDEVENTLOG:
                // don't process data collection while the meter is off
                MeterState currentState = stateMachine.loadMeterState(context);
                // Returns before any ack is sent.
                if (currentState == MeterState.ODM_METER_STATE_METER_OFF) {
                    FieldDiagnosticLog.warn(logTag, meterOffMessage);
                    return;
                }

                Runnable workingRunnable = new Runnable() {
                    private final String logTag = "NMS:MeterEngineHandler:Runnable";

                    public void run() {
                        // Runs off the handler thread. The ack is sent only if the collector send
                        // returned without throwing, and both event log commands ack as
                        // TDCP_CMD_GETEVENTLOG_ACK.
                        try {
                        EventLogRequestListener eventLogRequest = new EventLogRequestListener(context, viewController.getMeterKey(), new EventLogAckVisitorFactory(commandNum, messageHandler));
                        MeterCollectorFactory.getCollector(context).send(1, eventLogRequest, viewController.getMeterKey(), false);
                        sendCommandAck(CommandType.TDCP_CMD_GETEVENTLOG_ACK, commandNum);
                        }
                        catch(Exception e) {
                            ErrorReporter reporter = ErrorReporter.getInstance();
                            FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
                        }
                    }
                };

                Thread workingThread = NamedThreadFactory.getInstance().newThread(workingRunnable, logTag);
                workingThread.start();
                break;

            case TDCP_CMD_SETPARAM:
                // defer the command until the network is available
                if (!readinessCheck.isNetworkConnectingOrConnected(context)) {
                    // A copy is stored because msg is recycled after dispatch; the deferred
                    // command is filed under its command name.
                    retryQueue.setMessageForType(Message.obtain(msg), command.toString());
                    return;
                }
                boolean setParamsApplied = paramHandler.processSetParams(context, viewController.getMeterKey(), stateMachine, msg);
                // "1" when processSetParams applied the values. When it did not, handleReset runs
                // after the ack has been started.
                String transactionIdSetParams = setParamsApplied ? "1" : "0";
                String healthStatusSetParams = deviceInfoProvider.getCache().buildStatus(context, uiNotifier, false, false, false, false);
                String appStateSetParams = stateMachine.loadMeterState(context).toString();
                TdcpSendPost dataSenderSetParams = new TdcpSendPost();
                dataSenderSetParams.start(context, viewController.getMeterKey(), messageHandler, command, commandNum, appStateSetParams, transactionIdSetParams, healthStatusSetParams);
                if (!setParamsApplied) {
                    paramHandler.handleReset(stateMachine, msg);
                }
                break;

            case TDCP_CMD_GETPARAM:
            case TDCP_CMD_STATUS:
                // defer the command until the network is available
                if (!readinessCheck.isNetworkConnectingOrConnected(context)) {
                    retryQueue.setMessageForType(Message.obtain(msg), command.toString());
                    return;
                }
                String transactionIdGetParams = "0";
                String healthStatusGetParams = deviceInfoProvider.getCache().buildStatus(context, uiNotifier, false, false, false, false);
                String appStateGetParams = stateMachine.loadMeterState(context).toString();
                TdcpSendPost dataSender = new TdcpSendPost();
                dataSender.start(context, viewController.getMeterKey(), messageHandler, command, commandNum, appStateGetParams, transactionIdGetParams, healthStatusGetParams);
                break;

            case TDCP_CMD_GOSILENT:
                // defer the command until the network is available
                if (!readinessCheck.isNetworkConnectingOrConnected(context)) {
                    retryQueue.setMessageForType(Message.obtain(msg), command.toString());
                    return;
                }
                String infoObjectSilent = (String) msg.obj;
                // Without an obj no ack is sent; the command is only logged.
                if (infoObjectSilent == null) {
                    ErrorReporter reporter = ErrorReporter.getInstance();
                    FieldDiagnosticLog.errorWithCause(logTag, "Exception", new Exception());
                    break;
                }
                boolean silentEnabled = codec.decode(infoObjectSilent);
                boolean originalSilent = stateMachine.setSilent(silentEnabled);
                // "1" when setSilent returns true, otherwise "0".
                String transactionIdSilent = (originalSilent) ? "1" : "0";
                String healthStatusSilent = deviceInfoProvider.getCache().buildStatus(context, uiNotifier, false, false, false, false);
                String appStateSilent = stateMachine.loadMeterState(context).toString();
                TdcpSendPost dataSenderSilent = new TdcpSendPost();
                dataSenderSilent.start(context, viewController.getMeterKey(), messageHandler, command, commandNum, appStateSilent, transactionIdSilent, healthStatusSilent);
                break;

            case TDCP_CMD_METER:
                // defer the command until the network is available
                if (!readinessCheck.isNetworkConnectingOrConnected(context)) {
                    retryQueue.setMessageForType(Message.obtain(msg), command.toString());
                    return;
                }
                String infoObjectMeter = (String) msg.obj;
                if (infoObjectMeter == null) {
                    ErrorReporter reporter = ErrorReporter.getInstance();
                    FieldDiagnosticLog.errorWithCause(logTag, "Exception", new Exception());
                    break;
                }
                boolean meterOn = codec.decode(infoObjectMeter);
                boolean origMeterOn = stateMachine.setMeterOn(meterOn);
                // "1" when setMeterOn returns true, otherwise "0".
                String transactionIdMeter = (origMeterOn) ? "1" : "0";
                String healthStatusMeter = deviceInfoProvider.getCache().buildStatus(context, uiNotifier, false, false, false, false);
                String appStateMeter = stateMachine.loadMeterState(context).toString();
                TdcpSendPost dataSenderMeter = new TdcpSendPost();
                dataSenderMeter.start(context, viewController.getMeterKey(), messageHandler, command, commandNum, appStateMeter, transactionIdMeter, healthStatusMeter);
                break;
            case TDCP_CMD_HEARTBEAT:
            case TDCP_CMD_GET_HEARTBEAT:
                // With the meter off, heartbeat commands are dropped with no ack and no deferral.
                if (stateMachine.isMeterOn()) {
                    if (!readinessCheck.isNetworkConnectingOrConnected(context)) {
                        retryQueue.setMessageForType(Message.obtain(msg), command.toString());
                        return;
                    }
                    String extraHeartbeatInfo;
                    // arg2 is both the command number and the heartbeat reason. An arg2 of 2 with
                    // no obj means GET_HEARTBEAT, 3 means ACCEPT_EULA, and otherwise obj holds the
                    // reason. For example, the heartbeat from acknowledgeRegistration has arg2 =
                    // 3, so it is sent as command number 3 with reason ACCEPT_EULA.
                    if (msg.arg2 == 2 && msg.obj == null) {
                        extraHeartbeatInfo = HeartbeatUtil.HeartbeatReason.GET_HEARTBEAT.toString();
                    }
                    else if (msg.arg2 == 3) {
                        extraHeartbeatInfo = HeartbeatUtil.HeartbeatReason.ACCEPT_EULA.toString();
                    }
                    else {
                        extraHeartbeatInfo = (String) msg.obj;
                    }
                    sb.delete(0, sb.length());
                    FieldDiagnosticLog.debug(logTag, sb.append("heartbeat").append(" reason: ").append(msg.arg2).toString());
                    new HeartbeatSender().start(context, viewController.getMeterKey(), messageHandler, command, commandNum, extraHeartbeatInfo);
                }
                break;

            case TDCP_CMD_UNREG:
            case TDCP_CMD_RESET:
                // defer the command until the network is available
                if (!readinessCheck.isNetworkConnectingOrConnected(context)) {
                    retryQueue.setMessageForType(Message.obtain(msg), command.toString());
                    return;
                }
                String transactionIdUnregReset = "0";
                deviceInfoObject = deviceInfoProvider.getCache().buildStatus(context, uiNotifier, false, false, false, false);
                meterState = stateMachine.loadMeterState(context).toString();
                settings = new TdcpSendPost();
                settings.start(context, viewController.getMeterKey(), messageHandler, command, commandNum, meterState, transactionIdUnregReset, deviceInfoObject);
                break;
            case TDCP_CMD_GETFDL:
                handleGetFdl(commandNum);
                break;
            case TDCP_CMD_CONFIG:
                // defer the command until the network is available
                if (!readinessCheck.isNetworkConnectingOrConnected(context)) {
                    retryQueue.setMessageForType(Message.obtain(msg), command.toString());
                    return;
                }
                ThrowableReporter reporter = new ThrowableReporter();
                // The wait passed is 60000 ms. CONFIG passes no obj, whereas REG forwards msg.obj,
                // which may be null.
                reporter.startRegistration(context, viewController.getMeterKey(), messageHandler, command, commandNum, null, 60000);
                break;
            case TDCP_CMD_REG:
                // defer the command until the network is available
                if (!readinessCheck.isNetworkConnectingOrConnected(context)) {
                    retryQueue.setMessageForType(Message.obtain(msg), command.toString());
                    return;
                }
                String infoObjectReg = (String) msg.obj;
                ThrowableReporter reporterReg = new ThrowableReporter();
                reporterReg.startRegistration(context, viewController.getMeterKey(), messageHandler, command, commandNum, infoObjectReg, 60000);
                break;

            case TDCP_CMD_UNINSTALL:
                break;
            case TDCP_CMD_GETFDL_ACK:
            default:
                // For TDCP_COMMAND messages arg1 holds the command code, so the log names the code
                // that was not handled.
                errorLog.logError(logTag, commandPrefix + "Unknown or unimplemented SMS command: " + msg.arg1, new Exception());
                break;
        }

    }

    public void applyMeterState(Integer state) {
        // state is unboxed, so null throws; its value is read as an ordinal of MeterEvent.
        stateMachine.onMeterEvent(MeterEngineStateMachine.MeterEvent.fromOrdinal(state));
    }

    public void startComponents() {
        // Start component threads
        if (stateMachine != nullStateMachine) {
            FieldDiagnosticLog.debug(logTag, startComponentsMessage);
            stateMachine.start();
            // Start our SMS command queue handler once it becomes available
            Message startupMsg = Message.obtain(messageHandler, MessageType.STARTUP.getCode());
            startupMsg.arg1 = startRetryCount;
            messageHandler.sendMessageDelayed(startupMsg, 2000);
        } else {
            FieldDiagnosticLog.warn(logTag, startComponentsFailMessage);
        }
    }

    public void stopComponents(boolean isAppDestroyed) {
        // Stop component threads
        messageHandler.removeMessages(MessageType.STARTUP.getCode());
        if (stateMachine != nullStateMachine) {
            if (isAppDestroyed) {
                stateMachine.reset();
            }
            stateMachine.stopStateMachine();
            FieldDiagnosticLog.debug(logTag, stopComponentsMessage);
            // Restoring the sentinel means initStateMachine must run again before startComponents
            // will start anything.
            stateMachine = nullStateMachine;
        } else {
            FieldDiagnosticLog.debug(logTag, stopComponentsFailMessage);
        }
    }

    public void sendPayload(String info) {
        commandQueue.handleSmsCommand("", info);
    }

    public void acknowledgeRegistration() {
        FieldDiagnosticLog.debug(logTag, processAckRegMessage);
        // With arg1 = 25 and arg2 = -1 the handler treats this as a local registration. It updates
        // state and the queue without sending an ACK_REG to the server.
        Message m = Message.obtain(messageHandler, MessageType.ACK_REG.getCode(), Boolean.FALSE);
        m.arg1 = this.startRetryCount;
        m.arg2 = -1;
        messageHandler.sendMessage(m);

        // acknowledgeEulaOne sets this flag and it is cleared here, so the EULA_TWO heartbeat goes
        // out at most once per EULA one acceptance.
        if (preferences.getBoolean(context, "isEulaTwoAvailable")) {
            preferences.setBooleanValue(context, "isEulaTwoAvailable", false);
            Message heartbeat = Message.obtain(messageHandler, MessageType.TDCP_COMMAND.getCode(), CommandType.TDCP_CMD_HEARTBEAT.getCode(),2, HeartbeatUtil.HeartbeatReason.EULA_TWO.toString());
            messageHandler.sendMessageDelayed(heartbeat, 2000);
        }

        //Send heartbeat when new registration
        Message SendHearbeat = Message.obtain(messageHandler, MessageType.TDCP_COMMAND.getCode(), CommandType.TDCP_CMD_HEARTBEAT.getCode(), 3);
        messageHandler.sendMessageDelayed(SendHearbeat, 6000);
    }

    public void acknowledgeEulaOne() {
        FieldDiagnosticLog.debug(logTag, processAckRegMessage);
        int commandNum = 25;
        Message m = Message.obtain(messageHandler, MessageType.ACK_REG.getCode(), Boolean.FALSE);
        m.arg1 = commandNum;
        m.arg2 = -1;
        messageHandler.sendMessage(m);
        // Sent 2 s later with arg2 = 2 and a reason in obj, so the heartbeat case uses EULA_ONE as
        // the reason.
        Message heartbeat = Message.obtain(messageHandler, MessageType.TDCP_COMMAND.getCode(), CommandType.TDCP_CMD_HEARTBEAT.getCode(),2, HeartbeatUtil.HeartbeatReason.EULA_ONE.toString());
        messageHandler.sendMessageDelayed(heartbeat, 2000);
        // Arms the one-time EULA_TWO heartbeat in acknowledgeRegistration.
        preferences.setBooleanValue(context, "isEulaTwoAvailable", true);
    }
}
