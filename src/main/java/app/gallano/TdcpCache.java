package app.gallano;

import android.content.Context;

import app.meter.MeterStatus;

/**
 * Gives the meter's health status as the text a command result carries.
 */
public class TdcpCache {
    private static final TdcpCache INSTANCE = new TdcpCache();

    public static TdcpCache getInstance() {
        return INSTANCE;
    }

    /**
     * The flags reset the counters, reset the timers, clear the error message and clear the error
     * flags once they are read.
     */
    public String buildStatus(Context context, MeterStatus status, boolean resetCounters, boolean resetTimers, boolean clearErrorMessage, boolean clearErrorFlags) {
        return status.buildStatusJson(context, resetCounters, resetTimers, clearErrorMessage, clearErrorFlags).toString();
    }
}
