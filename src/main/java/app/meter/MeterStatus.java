package app.meter;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;
import app.util2.ParamStore;
import app.util2.TimeUtils;

import org.json.JSONObject;

/**
 * The type Meter status.
 */
public class MeterStatus {
    /**
     * Built once, eagerly. Every counter, flag and time lives in ParamStore, so this object keeps
     * no state of its own besides the keys.
     */
    private static final MeterStatus instance = new MeterStatus();
    private final String tag = "NMS:MeterStatus";
    private final AppConfig2 config = AppConfig2.getInstance();
    private final TimeUtils timer = TimeUtils.getInstance();
    private final String prefsName = "meter_status";
    private final String keyLastSuccessHeartbeat = "last_success_heartbeat";
    private final String keyOnCreateCount = "OnCreateCount";
    private final String keyOnStartCount = "OnStartCount";
    private final String keyOnVpnCreateCount = "OnVPNCreateCount";
    private final String keyOnVpnConnectedCount = "OnVPNConnectedCount";
    private final String keyRoamingCount = "RoamingCount";
    private final String keyHeartbeatFailedCount = "heartbeatFailedCount";
    private final String keyLogPostFailedCount = "LogPostFailedCount";
    private final String keyMissedOpsCount = "MissedOpsCount";
    private final String keyHeartbeatOverdueTime = "HeartbeatOverdueTime";
    private final String keyErrorFlags = "ErrorFlags";
    private final String keyErrorMessage = "ErrorMessage";
    /**
     * The Key time of heartbeat.
     */
    public final String keyTimeOfHeartbeat = "timeOfHeartbeat";
    /**
     * The Key elapsed time of event log upload.
     */
    public final String keyElapsedTimeOfEventLogUpload = "ElapsedTimeOfEventLogUpload";
    /**
     * The Key time of event log upload.
     */
    public final String keyTimeOfEventLogUpload = "TimeOfEventLogUpload";
    private final String keyOnAlarmCount = "OnAlarmCount";
    private final String keyTimeOfCheckCmds = "TimeOfCheckCmds";
    private final String keyTimeOfNextCheckCmds = "TimeOfNextCheckCmds";
    private final String keyLogFilesCount = "LogFilesCount";
    private final String keyLogFilesSize = "LogFilesSize";
    private final String keySysStateMessage = "SysStateMessage";
    private final String keySysEventMessage = "SysEventMessage";
    private final ParamStore store = ParamStore.getInstance();
    /**
     * Bits OR-ed into keyErrorFlags. In this class only flagOnCreate, flagOnStart,
     * flagHeartbeatFailed, flagLogPostFailed and flagStateChanged are ever set.
     */
    private final int flagOnCreate = 0x0001;
    private final int flagOnStart = 0x0002;
    private final int flagBit4 = 0x0004;
    private final int flagHeartbeatFailed = 0x0008;
    private final int flagBit16 = 0x0010;
    private final int flagLogPostFailed = 0x0020;
    private final int flagBit64 = 0x0040;
    private final int flagBit128 = 0x00080;
    private final int flagStateChanged = 0x0100;
    private final int flagBit2048 = 0x0800;

    private MeterStatus() {
    }

    /**
     * Reads through getCount, so a stored negative restarts from 0. Example: stored -1 reads as 0
     * and 1 is written. Incrementing Integer.MAX_VALUE wraps to Integer.MIN_VALUE, which then
     * reads back as 0.
     */
    private void incrementCounter(Context context, String key) {
        int count = getCount(context, key);
        store.setIntInRange(context, key, ++count, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Flags only accumulate. Example: 0x0008 with 0x0020 added becomes 0x0028. A bit stays set
     * until clearErrorFlags writes 0.
     */
    private void setErrorFlag(Context context, int flag) {
        int errorFlags = getErrorFlags(context);
        if (errorFlags >= 0) {
            errorFlags = errorFlags | flag;
        } else {
            errorFlags = flag;
        }
        store.setIntInRange(context, keyErrorFlags, errorFlags, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private void setHeartbeatTime(Context context, long timestamp) {
        store.setLongInRange(context, keyTimeOfHeartbeat, timestamp, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    private void clearErrorFlags(Context context) {
        store.setIntInRange(context, keyErrorFlags, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private int getErrorFlags(Context context) {
        return getCount(context, keyErrorFlags);
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static MeterStatus getInstance() {
        return instance;
    }

    /**
     * Negative stored values are clamped to 0, so callers and the status JSON never get a negative
     * count.
     */
    private int getCount(Context context, String key) {
        int count = store.getInt(context, key);
        return count < 0 ? 0 : count;
    }

    /**
     * Gets roaming count.
     *
     * @param context the context
     * @return the roaming count
     */
    public int getRoamingCount(Context context) {
        return getCount(context, keyRoamingCount);
    }

    /**
     * Gets time of event log upload.
     *
     * @param context the context
     * @return the time of event log upload
     */
    public long getTimeOfEventLogUpload(Context context) {
        // A missing key reads as 0, which the time-since and JSON code treat as "never uploaded".
        return store.getLongOrDefault(context, keyTimeOfEventLogUpload, 0);
    }

    /**
     * Gets last success heartbeat.
     *
     * @param context the context
     * @return the last success heartbeat
     */
    public long getLastSuccessHeartbeat(Context context) {
        return store.getLong(context, keyLastSuccessHeartbeat);
    }

    /**
     * Record heartbeat.
     *
     * @param context                 the context
     * @param heartbeatTimestampMilli the heartbeat timestamp milli
     */
    public void recordHeartbeat(Context context, long heartbeatTimestampMilli) {
        // A non-positive timestamp leaves keyTimeOfHeartbeat unchanged. The last-success time is
        // still set to now, and the flags and message are still cleared.
        if (heartbeatTimestampMilli > 0) {
            setHeartbeatTime(context, heartbeatTimestampMilli);
        }

        setLastSuccessHeartbeat(context);

        // No problems with heartbeat, reset flags
        clearErrorFlags(context);
        clearErrorMessage(context);

    }

    /**
     * Sets time of check cmds.
     *
     * @param context the context
     * @param timeMs  the time ms
     */
    public void setTimeOfCheckCmds(Context context, long timeMs) {
        store.setLongInRange(context, keyTimeOfCheckCmds, timeMs, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Sets time of next check cmds.
     *
     * @param context the context
     * @param timeMs  the time ms
     */
    public void setTimeOfNextCheckCmds(Context context, long timeMs) {
        store.setLongInRange(context, keyTimeOfNextCheckCmds, timeMs, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Append error message.
     *
     * @param context       the context
     * @param msg           the msg
     * @param stringBuilder the string builder
     */
    public void appendErrorMessage(Context context, String msg, StringBuilder stringBuilder) {
        // A null or empty msg writes nothing and sets no flag. Messages are joined with ';'. The
        // duplicate check is a substring test, so a msg contained in any existing text is not
        // added. Example: existing "timeout;dns" with msg "dns" stays as is, while msg "auth"
        // gives "timeout;dns;auth". The caller's stringBuilder is emptied and reused as scratch.
        if (msg != null && !msg.equals("")) {
            String finalMsg;
            String existingMsg = getErrorMessage(context);
            if (existingMsg != null && !existingMsg.equals("")) {
                if (!existingMsg.contains(msg)) {
                    stringBuilder.delete(0, stringBuilder.length());
                    stringBuilder.append(existingMsg);
                    stringBuilder.append(";");
                    stringBuilder.append(msg);
                    finalMsg = stringBuilder.toString();
                } else {
                    //don't add duplicate messages
                    finalMsg = existingMsg;
                }
            } else {
                finalMsg = msg;
            }
            store.setStringValue(context, keyErrorMessage, finalMsg);

            // Set even when the message was a duplicate, because the store write above happens in
            // both cases.
            setErrorFlag(context, this.flagStateChanged);

            CrashlyticsUtil.getInstance().log2(msg);
        }
    }

    /**
     * Increment heartbeat failed.
     *
     * @param context the context
     */
    public void incrementHeartbeatFailed(Context context) {
        setErrorFlag(context, flagHeartbeatFailed);
        incrementCounter(context, keyHeartbeatFailedCount);
    }

    /**
     * Increment log post failed.
     *
     * @param context the context
     */
    public void incrementLogPostFailed(Context context) {
        setErrorFlag(context, flagLogPostFailed);
        incrementCounter(context, keyLogPostFailedCount);
    }

    /**
     * Increment on create.
     *
     * @param context the context
     */
    public void incrementOnCreate(Context context) {
        // Unlike the VPN counters, onCreate and onStart also raise an error flag. They show in the
        // flags hex until the flags are cleared.
        setErrorFlag(context, flagOnCreate);
        incrementCounter(context, keyOnCreateCount);
    }

    /**
     * Increment on start.
     *
     * @param context the context
     */
    public void incrementOnStart(Context context) {
        setErrorFlag(context, flagOnStart);
        incrementCounter(context, keyOnStartCount);
    }

    /**
     * Counts the creation of the meter's post-login level, when the wrapper is created.
     *
     * @param context the context
     */
    public void start(Context context) {
        incrementOnCreate(context);
    }

    /**
     * Counts the meter's start, once the wrapper has started.
     *
     * @param context the context
     */
    public void update(Context context) {
        incrementOnStart(context);
    }

    /**
     * Increment on vpn connected.
     *
     * @param context the context
     */
    public void incrementOnVpnConnected(Context context) {
        incrementCounter(context, keyOnVpnConnectedCount);
    }

    /**
     * Increment on vpn create.
     *
     * @param context the context
     */
    public void incrementOnVpnCreate(Context context) {
        incrementCounter(context, keyOnVpnCreateCount);
    }

    /**
     * Sets time of event log upload.
     *
     * @param context                         the context
     * @param receivedLogPostTimestampInMilli the received log post timestamp in milli
     */
    public void setTimeOfEventLogUpload(Context context, long receivedLogPostTimestampInMilli) {
        store.setLongInRange(context, keyTimeOfEventLogUpload, receivedLogPostTimestampInMilli, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Sets last success heartbeat.
     *
     * @param context the context
     */
    public void setLastSuccessHeartbeat(Context context) {
        store.setLongInRange(context, keyLastSuccessHeartbeat, System.currentTimeMillis(), Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Reset next check cmds.
     *
     * @param context the context
     */
    public void resetNextCheckCmds(Context context) {
        // Long.MIN_VALUE marks "no next check". getNextCheckDelay maps any non-positive value to
        // 0.
        store.setLongInRange(context, keyTimeOfNextCheckCmds, Long.MIN_VALUE, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Reset counters.
     *
     * @param context the context
     */
    public void resetCounters(Context context) {
        // Log file count and size are not among these keys, so they survive a reset.
        store.setIntInRange(context, keyOnCreateCount, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        store.setIntInRange(context, keyOnStartCount, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        store.setIntInRange(context, keyRoamingCount, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        store.setIntInRange(context, keyHeartbeatFailedCount, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        store.setIntInRange(context, keyLogPostFailedCount, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        store.setIntInRange(context, keyMissedOpsCount, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        store.setIntInRange(context, keyOnAlarmCount, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        store.setIntInRange(context, keyOnVpnCreateCount, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        store.setIntInRange(context, keyOnVpnConnectedCount, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Clear error message.
     *
     * @param context the context
     */
    public void clearErrorMessage(Context context) {
        store.setStringValue(context, keyErrorMessage, "");
    }

    /**
     * Reset timers.
     *
     * @param context the context
     */
    public void resetTimers(Context context) {
        // The last-success heartbeat is left alone. buildStatusJson still reports timeOfHeartbeat
        // after this.
        store.setIntInRange(context, keyHeartbeatOverdueTime, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        store.setLongInRange(context, keyTimeOfHeartbeat, 0, Long.MIN_VALUE, Long.MAX_VALUE);
        store.setLongInRange(context, keyTimeOfEventLogUpload, 0, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Gets time of check cmds.
     *
     * @param context the context
     * @return the time of check cmds
     */
    public long getTimeOfCheckCmds(Context context) {
        return store.getLong(context, keyTimeOfCheckCmds);
    }

    /**
     * Gets time of next check cmds.
     *
     * @param context the context
     * @return the time of next check cmds
     */
    public long getTimeOfNextCheckCmds(Context context) {
        return store.getLong(context, keyTimeOfNextCheckCmds);
    }

    /**
     * Gets next check delay.
     *
     * @param context the context
     * @return the next check delay
     */
    public long getNextCheckDelay(Context context) {
        // Gives now minus the stored next-check time. It is negative while that time is still
        // ahead. Example: next = now + 60000 gives -60000. An unset value gives 0.
        long value = getTimeOfNextCheckCmds(context);
        if (value > 0) {
            value = TimeUtils.getCurrentTimeMillis() - value;
        } else {
            value = 0;
        }
        return value;
    }

    /**
     * Gets time since heartbeat.
     *
     * @param context the context
     * @return the time since heartbeat
     */
    public long getTimeSinceHeartbeat(Context context) {
        // Long.MIN_VALUE means no successful heartbeat was ever stored, which keeps it distinct
        // from an elapsed time of 0.
        long value = getLastSuccessHeartbeat(context);
        if (value > 0) {
            value = System.currentTimeMillis() - value;
        } else {
            value = Long.MIN_VALUE;
        }
        return value;
    }

    /**
     * Gets time since event log upload.
     *
     * @param context the context
     * @return the time since event log upload
     */
    public long getTimeSinceEventLogUpload(Context context) {
        // Same Long.MIN_VALUE marker as above when no upload time has been stored.
        long value = getTimeOfEventLogUpload(context);
        if (value > 0) {
            value = System.currentTimeMillis() - getTimeOfEventLogUpload(context);
        } else {
            value = Long.MIN_VALUE;
        }
        return value;
    }

    /**
     * Gets error message.
     *
     * @param context the context
     * @return the error message
     */
    public String getErrorMessage(Context context) {
        return store.getString(context, keyErrorMessage);
    }

    /**
     * Gets error flags hex.
     *
     * @param context the context
     * @return the error flags hex
     */
    public String getErrorFlagsHex(Context context, boolean resetErrorFlags) {
        // Read before any clear, so the caller gets the flags as they were. toHexString does not
        // pad: 0x0008 | 0x0020 gives "0x28".
        String hex = "0x" + Integer.toHexString(getErrorFlags(context));
        if (resetErrorFlags) {
            clearErrorFlags(context);
        }
        return hex;
    }

    /**
     * Gets heartbeat failed count.
     *
     * @param context the context
     * @return the heartbeat failed count
     */
    public int getHeartbeatFailedCount(Context context) {
        return getCount(context, keyHeartbeatFailedCount);
    }

    /**
     * Build status json json object.
     *
     * @param context           the context
     * @param resetCounters     the reset counters
     * @param resetTimers       the reset timers
     * @param clearErrorMessage the clear error message
     * @param clearErrorFlags   the clear error flags
     * @return json object
     */
    public JSONObject buildStatusJson(Context context,
                                      boolean resetCounters,
                                      boolean resetTimers,
                                      boolean clearErrorMessage,
                                      boolean clearErrorFlags) {
        // Every value is read before any reset below, so the JSON describes the state before the
        // reset. Counts are stored as strings. Any exception is logged, and whatever was filled in
        // so far is returned.
        JSONObject json = new JSONObject();
        try {
            json.put(keyErrorFlags, getErrorFlagsHex(context, clearErrorFlags));
            json.put(keyErrorMessage, getErrorMessage(context));

//counters
            json.put(keyOnCreateCount, String.valueOf(getOnCreateCount(context)));
            json.put(keyOnStartCount, String.valueOf(getOnStartCount(context)));
            json.put(keyRoamingCount, String.valueOf(getRoamingCount(context)));
            json.put(keyHeartbeatFailedCount, String.valueOf(getHeartbeatFailedCount(context)));
            json.put(keyLogPostFailedCount, String.valueOf(getLogPostFailedCount(context)));
            json.put(keyMissedOpsCount, String.valueOf(getMissedOpsCount(context)));

            // JSONObject.put with a null value removes the key, so these two never appear in the
            // output.
            json.put(keySysStateMessage, null);
            json.put(keySysEventMessage, null);

//durations
            if (getTimeSinceHeartbeat(context) > 0) {
                json.put(keyTimeOfHeartbeat, timer.formatIsoTimestamp(getLastSuccessHeartbeat(context)));
            }

            long timestamp = getTimeOfEventLogUpload(context);

            // The upload time and its elapsed duration are added only together, and only when an
            // upload time is stored.
            if (timestamp > 0) {
                json.put(keyTimeOfEventLogUpload, timer.formatIsoTimestamp(timestamp));
                json.put(keyElapsedTimeOfEventLogUpload, timer.formatClockDuration(getTimeSinceEventLogUpload(context)));
            }

            json.put(keyOnVpnCreateCount, String.valueOf(getOnVpnCreateCount(context)));
            json.put(keyOnVpnConnectedCount, String.valueOf(getOnVpnConnectedCount(context)));

            // Resets run last so that they cannot change the values already written above.
            if (resetCounters) {
                resetCounters(context);
            }
            if (resetTimers) {
                resetTimers(context);
            }
            if (clearErrorMessage) {
                clearErrorMessage(context);
            }

        } catch (Exception e) {
            FieldDiagnosticLog.exception(tag, "Exception", e);
        }

        return json;
    }

    /**
     * Gets log files count.
     *
     * @param context the context
     * @return the log files count
     */
    public int getLogFilesCount(Context context) {
        return getCount(context, keyLogFilesCount);
    }

    /**
     * Gets log files size.
     *
     * @param context the context
     * @return the log files size
     */
    public int getLogFilesSize(Context context) {
        return getCount(context, keyLogFilesSize);
    }

    /**
     * Gets log post failed count.
     *
     * @param context the context
     * @return the log post failed count
     */
    public int getLogPostFailedCount(Context context) {
        return getCount(context, keyLogPostFailedCount);
    }

    /**
     * Gets missed ops count.
     *
     * @param context the context
     * @return the missed ops count
     */
    public int getMissedOpsCount(Context context) {
        return getCount(context, keyMissedOpsCount);
    }

    /**
     * Gets on alarm count.
     *
     * @param context the context
     * @return the on alarm count
     */
    public int getOnAlarmCount(Context context) {
        return getCount(context, keyOnAlarmCount);
    }

    /**
     * Gets on create count.
     *
     * @param context the context
     * @return the on create count
     */
    public int getOnCreateCount(Context context) {
        return getCount(context, keyOnCreateCount);
    }

    /**
     * Gets on start count.
     *
     * @param context the context
     * @return the on start count
     */
    public int getOnStartCount(Context context) {
        return getCount(context, keyOnStartCount);
    }

    /**
     * Gets on vpn connected count.
     *
     * @param context the context
     * @return the on vpn connected count
     */
    public int getOnVpnConnectedCount(Context context) {
        return getCount(context, keyOnVpnConnectedCount);
    }

    /**
     * Gets on vpn create count.
     *
     * @param context the context
     * @return the on vpn create count
     */
    public int getOnVpnCreateCount(Context context) {
        return getCount(context, keyOnVpnCreateCount);
    }


}
