package app.gallano;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.tellebex.CommandType;
import app.util2.MeterJsonUtility;
import app.util2.StreamUtil;
import app.util2.TokenRegistrar;
import eula.EulaUtil;

import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lays out the TDCP posts of command results and acks, the same way as the heartbeat:
 * {"tdcp":{"data_object":{"device":{..}},"cmd":{"<command>":{"id":..,"status_code":..,..}}}}, and
 * reads the server's reply to them.
 */
public class TdcpSendPostJson {
    private static final TdcpSendPostJson INSTANCE = new TdcpSendPostJson();
    private final String TAG = "NMS:TdcpSendPostJson";

    public static TdcpSendPostJson getInstance() {
        return INSTANCE;
    }

    public String formatAckPost(String tag, Context context, String label, CommandType type, int id, String statusCode, String statusMessage) {
        return format(tag, context, label, type, id, null, statusCode, statusMessage, null);
    }

    public String formatCommandPost(String tag, Context context, String label, CommandType type, int id, String meterState, String statusCode, String statusMessage, String mode) {
        return format(tag, context, label, type, id, meterState, statusCode, statusMessage, mode);
    }

    /**
     * A setOdmParam post names its param where a command names the meter state, and carries the
     * param's value. A status message that is JSON goes in as an object. Null on a layout failure.
     */
    private String format(String tag, Context context, String label, CommandType type, int id, String meterState, String statusCode, String statusMessage, String mode) {
        try {
            JSONObject root = new JSONObject();
            MeterJsonUtility.getInstance().addTdcpData(root, context, label, type.toString(), null);
            JSONObject command = new JSONObject();
            command.put("id", id);
            if (type == CommandType.TDCP_CMD_SETODM_PARAM) {
                command.put(meterState, odmParamValue(context, meterState));
            } else {
                command.put("meter_state", meterState);
            }
            command.put("status_code", statusCode);
            Object status = statusMessage.startsWith("{") ? new JSONTokener(statusMessage).nextValue() : statusMessage;
            command.put("status_msg", status);
            command.put("mode", mode);
            root.getJSONObject("tdcp").put("cmd", new JSONObject().put(type.toString(), command));
            return root.toString();
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(tag, "format", e);
            return null;
        }
    }

    private String odmParamValue(Context context, String name) {
        EulaUtil eulaUtil = EulaUtil.getInstance();
        if (name.equals(eulaUtil.statusReportCommand)) {
            return eulaUtil.getEulaFullStatus(context);
        }
        return name.equals("fcm_token_report") ? TokenRegistrar.getInstance().getToken() : null;
    }

    /**
     * The reply's count of commands still waiting on the server; 0 for a reply without one.
     */
    public int readQueueSize(InputStream in) {
        try {
            String body = StreamUtil.getInstance().readStream(in);
            return new JSONObject(body).optInt("pendingCommands", 0);
        } catch (Exception e) {
            FieldDiagnosticLog.debug(TAG, "readQueueSize: " + e);
            return 0;
        }
    }
}
