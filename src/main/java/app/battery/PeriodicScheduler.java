package app.battery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ParamStore;

/**
 * Runs onPeriodic every period on the main looper, the first time after the delay. A period of 0
 * or less schedules nothing. The time of the last operation is kept in ParamStore under the key
 * given to setup.
 */
public abstract class PeriodicScheduler {
    private final ParamStore store = ParamStore.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String tag = "NMS:PeriodicScheduler";
    private String lastAttemptKey;
    private long period;
    private long delay;

    protected Context mContext;
    protected boolean started = false;

    private final Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            recordOperation();
            onPeriodic();
            handler.postDelayed(this, period);
        }
    };

    /**
     * Reads the configuration; returns true when it changed while started.
     */
    protected abstract boolean configHasChanged();

    protected abstract void onPeriodic();

    protected void setup(String tag, Context context, String lastAttemptKey) {
        this.tag = tag;
        this.mContext = context;
        this.lastAttemptKey = lastAttemptKey;
        configHasChanged();
    }

    protected void setPeriod(long period) {
        this.period = period;
    }

    protected long getPeriod() {
        return period;
    }

    protected void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Starts the timer with the current configuration; does nothing while started.
     */
    public synchronized void onStart() {
        if (started) {
            return;
        }
        configHasChanged();
        started = true;
        FieldDiagnosticLog.debug(tag, "onStart - period=" + period + ", delay=" + delay);
        if (period > 0) {
            handler.postDelayed(periodicRunnable, Math.max(delay, 0));
        }
    }

    public synchronized void stop() {
        handler.removeCallbacks(periodicRunnable);
        started = false;
    }

    /**
     * Restarts the timer when configHasChanged reports a change.
     */
    public synchronized void restartIfConfigChanged() {
        if (configHasChanged()) {
            stop();
            onStart();
        }
    }

    /**
     * Records now as the time of the last operation.
     */
    public void recordOperation() {
        store.setLongValue(mContext, lastAttemptKey, System.currentTimeMillis());
    }

    /**
     * Returns the time of the last recorded operation in ms, or -1 when none is recorded, and
     * clears it.
     */
    public long resetAndGetLast() {
        long last = store.getLongOrDefault(mContext, lastAttemptKey, -1);
        store.setLongValue(mContext, lastAttemptKey, -1);
        return last;
    }
}
