package app.tellebex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.core.ThreadPoolConnector;
import app.diagnostics.FieldDiagnosticLog;
import app.gallano.TdcpCommandResponseVisitor;
import app.links.LinkUtils;
import app.meter.MeterStatus;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.StreamUtil;
import app.util2.TokenUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * The meter's command queue. Server commands (pushed, or fetched from the server) run one at a
 * time: each goes to the engine handler as a TDCP_COMMAND message with the server's command id in
 * arg2, and a command whose result the handler acks holds the queue until that id is acked. While
 * started, the queue asks the server for commands every cmd_check_normal_period (first after
 * cmd_check_initial_period, again after cmd_retry_period up to cmd_retry_count times when a check
 * fails), and it sends the acks the server has not taken yet again.
 */
public class SmsCommandHandler {
    private final String TAG = "NMS:SmsCommandHandler";
    private final Context context;
    private final Handler handler;
    private final ParamStore preferences = ParamStore.getInstance();
    private final MeterStatus meterStatus = MeterStatus.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final LinkedList<TdcsCommand> queue = new LinkedList<>();

    private String key;
    private boolean started = false;
    private boolean enabled = true;
    private boolean limited = false;
    // The name of the command that runs, or null when the next one may start.
    private String status = null;
    private int runningId = -1;
    private int failedChecks = 0;

    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            // A silent or switched-off meter does not ask; pushed commands still run.
            if (!limited) {
                requestCheck();
            }
            scheduleCheck(preferences.getLongOrDefault(context, "cmd_check_normal_period", 3600000L));
        }
    };

    private final Runnable fetchCommands = new Runnable() {
        @Override
        public void run() {
            fetch();
        }
    };

    public SmsCommandHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void start(Context context, String key) {
        FieldDiagnosticLog.debug(TAG, "start");
        this.key = key;
        started = true;
        restoreQueue();
    }

    /**
     * Sends the queued acks again and plans the next check from the current config.
     */
    public void restoreQueue() {
        for (String ack : AckQueue.getInstance().getAcks(context)) {
            try {
                new TdcpSendPost().startAckFromJson(context, handler, ack, new JSONObject(ack));
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(TAG, "restoreQueue", e);
            }
        }
        if (started) {
            scheduleCheck(preferences.getLongOrDefault(context, "cmd_check_initial_period", 60000L));
        }
    }

    public void execute(TdcsCommand command) {
        FieldDiagnosticLog.debug(TAG, "execute: " + command);
        synchronized (this) {
            queue.add(command);
        }
        runNext();
    }

    /**
     * Parses a command list, {"tdcp":{"cmd":{..}}} or the command object alone, and queues its
     * commands.
     */
    public void handleSmsCommand(String sender, String payload) {
        FieldDiagnosticLog.debug(TAG, "handleSmsCommand: " + sender + " " + payload);
        try {
            JSONObject json = new JSONObject(payload);
            JSONObject tdcp = json.optJSONObject("tdcp");
            queueCommands(tdcp != null ? tdcp.getJSONObject("cmd") : json);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "handleSmsCommand", e);
        }
    }

    /**
     * Returns whether the object held any command.
     */
    private boolean queueCommands(JSONObject commands) throws Exception {
        TdcpCommandResponseVisitor visitor = new TdcpCommandResponseVisitor(context);
        visitor.visit(context, commands);
        List received = visitor.commands;
        for (Object command : received) {
            execute((TdcsCommand) command);
        }
        return !received.isEmpty();
    }

    public void ackCommand(int commandId) {
        synchronized (this) {
            if (status == null || commandId != runningId) {
                return;
            }
            status = null;
        }
        runNext();
    }

    /**
     * A null status lets the next command start, whether or not the running one was acked.
     */
    public void setStatus(String status) {
        synchronized (this) {
            this.status = status;
        }
        runNext();
    }

    public void setGoSilent(boolean limited) {
        this.limited = limited;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        runNext();
    }

    /**
     * The server holds commands for the meter: ask for them now.
     */
    public void onCommandsReceived(int pendingCommands) {
        FieldDiagnosticLog.debug(TAG, "onCommandsReceived: " + pendingCommands);
        if (pendingCommands > 0) {
            requestCheck();
        }
    }

    public void requestCheck() {
        ThreadPoolConnector.getInstance().execute(fetchCommands);
    }

    /**
     * The planned check is dropped for one a full period from now.
     */
    public void cancelPending() {
        if (started) {
            scheduleCheck(preferences.getLongOrDefault(context, "cmd_check_normal_period", 3600000L));
        }
    }

    private void scheduleCheck(long delayMs) {
        handler.removeCallbacks(periodicCheck);
        handler.postDelayed(periodicCheck, delayMs);
        meterStatus.setTimeOfNextCheckCmds(context, System.currentTimeMillis() + delayMs);
    }

    private void runNext() {
        TdcsCommand command;
        CommandType type;
        int id;
        boolean holdsQueue;
        synchronized (this) {
            if (!enabled || status != null || queue.isEmpty()) {
                return;
            }
            command = queue.poll();
            type = CommandType.fromString(command.getCommand());
            // The server's ids are numbers; an id that is not counts as 0.
            try {
                id = Integer.parseInt(command.getCommandId());
            } catch (NumberFormatException e) {
                id = 0;
            }
            // The handler acks the queue for every command but heartbeats, uninstall and unknown
            // ones, so only the others hold it.
            holdsQueue = type != CommandType.UNKNOWN && type.getCommand() != MessageType.ACK_HEARTBEAT && type.getCommand() != MessageType.ACK_UNINSTALL;
            if (holdsQueue) {
                status = command.getCommand();
                runningId = id;
            }
        }
        Object data;
        if (type == CommandType.TDCP_CMD_SETPARAM) {
            data = command;
        } else if (type == CommandType.TDCP_CMD_GOSILENT) {
            data = command.getGoSilentMode();
        } else {
            data = command.getValue("text");
        }
        if (command.getCommand().equals("pendingCmds")) {
            requestCheck();
        } else {
            handler.sendMessage(Message.obtain(handler, MessageType.TDCP_COMMAND.getCode(), type.getCode(), id, data));
        }
        if (!holdsQueue) {
            runNext();
        }
    }

    /**
     * Asks server_post_links for the meter's commands (GET) and queues them. The handler hears
     * ACK_CHECK_FOR_CMDS with whether any came.
     */
    private void fetch() {
        meterStatus.setTimeOfCheckCmds(context, System.currentTimeMillis());
        HttpURLConnection connection = null;
        try {
            String link = LinkUtils.getInstance().selectLinkForCurrentLocale(context, "server_post_links", true);
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setRequestMethod("GET");
            networkUtil.configureConnection(connection);
            networkUtil.setAuthorizationHeaders(context, connection, TokenUtil.getInstance().getAccessTokenOrThrow(context));
            networkUtil.setDeviceHeaders(context, connection);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("response code " + responseCode);
            }
            String body = StreamUtil.getInstance().readStream(connection.getInputStream());
            boolean received = queueCommands(new JSONObject(body));
            failedChecks = 0;
            handler.sendMessage(Message.obtain(handler, MessageType.ACK_CHECK_FOR_CMDS.getCode(), received));
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "fetch - key: " + key, e);
            if (started && ++failedChecks <= preferences.getIntOrDefault(context, "cmd_retry_count", 3)) {
                scheduleCheck(preferences.getLongOrDefault(context, "cmd_retry_period", 300000L));
            } else {
                failedChecks = 0;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
