/*
 * Schedules a periodic heartbeat that posts a TDCP heartbeat command message to a handler supplied
 * through init on each tick. init must run first: it stores the handler and calls the base setup,
 * and onPeriodic sends through that handler. configHasChanged reloads the interval from ParamStore
 * and tells the scheduler whether a running task needs rescheduling.
 */
package app.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.battery.PeriodicScheduler;

import app.diagnostics.FieldDiagnosticLog;

import app.tellebex.CommandType;
import app.tellebex.MessageType;

import app.util2.LocaleUtils;
import app.util2.ParamStore;
import app.util2.PrefsHelper;

public class HeartbeatTask extends PeriodicScheduler {

    private String logTag = "NMS:Heartbeat";
    private final String initTag = "init";
    private final String heartbeatRunMessage =
            "runOperationInternal - In Heartbeat timer expiration...";
    private final String lastAttemptTimeKey = "heartbeat_last_attempt_time";
    private final String previousPeriodPrefix = "readConfigData: Previous period=";
    private final String newPeriodSeparator = ", new period=";
    /**
     * Holds the last interval seen by configHasChanged; Long.MIN_VALUE means none yet, so the
     * first call always counts as a change.
     */
    private long period2 = Long.MIN_VALUE;
    private Handler handler2 = null;

    // Checks if heartbeat interval has changed
    @Override
    protected boolean configHasChanged() {
        long heartbeatInterval = ParamStore.getInstance().getLong(mContext,
                "heartbeat_interval");
        // A negative stored interval becomes period 0, and the delay is always set equal to the
        // period.
        if (heartbeatInterval >= 0) {
            setPeriod(heartbeatInterval);
        } else {
            // Default value
            setPeriod(0);
        }
        setDelay(getPeriod());

        boolean ret = false;
        if (period2 == heartbeatInterval) {
            ret = false;
        } else {
            FieldDiagnosticLog.debug(logTag, previousPeriodPrefix + period2
                    + newPeriodSeparator + heartbeatInterval);
            // Reports a change only if the task is already started. For example, a stored 1800000
            // replacing 3600000 while started returns true; when not started, the new value is
            // still recorded but false is returned.
            ret = started;
            period2 = heartbeatInterval;
        }
        return ret;
    }

    @Override
    protected synchronized void onPeriodic() {
        FieldDiagnosticLog.debug(logTag, heartbeatRunMessage);
        String country = PrefsHelper.getString(mContext,
                "user_selected_market", "");
        // Heartbeats are skipped for markets that LocaleUtils treats as extended countries; an
        // unset market is read as the empty string.
        if (!LocaleUtils.getInstance().isExtendedCountry(country)) {
            // Builds the message with what set to the TDCP command id, arg1 to the heartbeat
            // command id, arg2 to 0 and obj to the PERIODIC reason string.
            handler2.sendMessage(Message.obtain(handler2,
                    MessageType.TDCP_COMMAND.getId(),
                    CommandType.TDCP_CMD_HEARTBEAT.getId(),
                    0,
                    HeartbeatUtil.HeartbeatReason.PERIODIC.toString()));
        }
    }

    /**
     * Starts the periodic task that sends heartbeat messages.
     */
    public void init(Context context, Handler handler) {
        FieldDiagnosticLog.debug(logTag, initTag);
        // The handler is stored before setup so onPeriodic has a target. onPeriodic running before
        // init would use a null handler.
        handler2 = handler;
        super.setup(logTag, context, lastAttemptTimeKey);
    }

}
