package com.torvetia.odm.utilities;

import android.content.Context;

import app.meter.MeterSdk;
import app.util2.SdkState;
import app.util2.ParamStore;

/**
 * Singleton that switches the meter between a one-minute test cadence and its restored state.
 */
public class MeterTestManager {
    private static final MeterTestManager INSTANCE = new MeterTestManager();
    private final String logTag = "NMS:TestMeterSdk";
    private final ParamStore meterSdk = ParamStore.getInstance();
    /**
     * 60000 ms is one minute.
     */
    public final long intervalMillis = 60000L;

    public MeterTestManager() {
    }

    public static MeterTestManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stops the Meter SDK service, either sets every in-use interval to
     * {@link #intervalMillis} or restores the meter state, and starts the service again.
     *
     * @param context the application context required to stop and start the Meter SDK service.
     * @param enabled true to use one-minute intervals, false to restore the meter state.
     */
    public void setMeterEnabled(Context context, boolean enabled) {
        // The service is stopped before the intervals change and started afterwards, so it comes
        // back up with the new values.
        MeterSdk.stopMeterSdkService(context);
        if (!enabled) {
            MeterSdk.restoreMeterState(context);
        } else {
            startAllMeterServices(context);
        }
        MeterSdk.startCollectionIfEnabled(context);
        MeterSdk.startMeterSdkService(context);
    }

    /**
     * Saves {@link #intervalMillis} as the value of every in-use interval key.
     *
     * @param context the application context required to save the intervals.
     */
    private void startAllMeterServices(Context context) {
        SdkState meterKeys = SdkState.getInstance();
        for (String key : meterKeys.meterInUseIntervalKeys) {
            // Null entries in the key list are skipped.
            if (key != null) {
                // The bounds span the whole long range, so 60000 always falls inside them.
                meterSdk.setLongInRange(context, key, intervalMillis, Long.MIN_VALUE, Long.MAX_VALUE);
            }
        }
    }
}
