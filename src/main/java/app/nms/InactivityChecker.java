/*
 * Decides whether the meter has gone without user input for a short or a long period, and tells
 * the MeterUi when either state flips. getInstance hands out one lazily built checker, or a shared
 * no-op InactivityCheckerBase when the stored panelist id is invalid or the login helper is the
 * default one. Callers pass each check the meter status, the time of last input and the current
 * time. Thresholds come from ParamStore, and the singleton's shortInactive and longInactive flags
 * remember the last state so that notifications fire only on transitions.
 */
package app.nms;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.login.LoginHelperFactory;
import app.login.MeterUIInteractions;
import app.login.MeterUi;
import app.util2.ParamStore;
import app.util2.Separators;

/**
 * Tracks short and long inactivity periods of the meter.
 */
public class InactivityChecker extends InactivityCheckerBase {

    private static InactivityChecker instance;
	private static final InactivityCheckerBase DUMMY = new InactivityCheckerBase();

    private final String tag = "NMS:InactivityChecker";
    private final MeterUi meter;
    private final ParamStore preferenceStore = ParamStore.getInstance();
    private final Separators serviceConfig = Separators.getInstance();

	public final String shortInactiveKey = "time_short_inactive";
	public final String longInactiveKey = "time_long_inactive";
	private long shortInactiveMillis;
	private long longInactiveMillis;
	private boolean longInactive = false;
	private boolean shortInactive = false;

    /**
     * Synchronized so that concurrent first calls build one checker; a null Context fails fast
     * with NullPointerException before any store lookup. The validity and helper checks run on
     * every call, so a later call can return the dummy even after the real checker exists.
     */
    public static synchronized InactivityCheckerBase getInstance(MeterUi meter) {
        Context context = meter.getContext();
        if (context == null) {
            throw new NullPointerException("Context was null");
        }

        boolean panelistInvalid = PanelistValidationUtil.getInstance().isPanelistInvalid(context, "NMS:InactivityChecker");
        if (!panelistInvalid && !isITAMApp()) {
			FieldDiagnosticLog.debug("NMS:InactivityChecker",
					"getInstance");
            if (instance == null) {
                instance = new InactivityChecker(meter);
            }

            return instance;
        }

        FieldDiagnosticLog.debug("NMS:InactivityChecker",
				"getInstance" + " panelist not valid or iTAM app, returning dummy InactivityChecker");
		return DUMMY;
    }

    private static boolean isITAMApp() {
        LoginHelperFactory helperFactory = LoginHelperFactory.getInstance();
        // True when the active helper is the same object as the factory's default helper; that
        // case gets the no-op checker.
        boolean result = (helperFactory.getHelper() == helperFactory.defaultHelper);
        FieldDiagnosticLog.debug("NMS:InactivityChecker",
                "isITAMApp: " + result);
        return result;
    }

    private InactivityChecker(MeterUi meter) {
        this.meter = meter;
        Context context = meter.getContext();
        // When nothing is stored, the thresholds default to 432000000 ms (five days) and
        // 2592000000 ms (30 days). These cached values are only fallbacks, because each check
        // re-reads the store.
        this.shortInactiveMillis = preferenceStore.getLongOrDefault(context, shortInactiveKey,
				432000000L);
        this.longInactiveMillis = preferenceStore.getLongOrDefault(context, longInactiveKey,
				2592000000L);

        FieldDiagnosticLog.debug(tag, shortInactiveKey + "="
                + shortInactiveMillis + " " + longInactiveKey + "="
                + longInactiveMillis);

        alwaysInactiveSince = preferenceStore.getLong(context, alwaysInactiveKey);
        // A negative stored value means no start time has been recorded yet. The current time is
        // taken and written back with the full long range as bounds, so later constructions find
        // it and keep it.
        if (alwaysInactiveSince < 0) {
            alwaysInactiveSince = System.currentTimeMillis();
            preferenceStore.setLongInRange(context, alwaysInactiveKey,
                    alwaysInactiveSince, Long.MIN_VALUE, Long.MAX_VALUE);
        }
    }

    @Override
    public void checkShortDaysInactive(MeterUIInteractions.MeterStatus status, long timeLastInput,
            long timeNow, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(shortMessage);
        sb.append(status);
        FieldDiagnosticLog.debug(tag, sb.toString());

        // The threshold is re-read on every call while a meter exists, so a changed preference
        // takes effect without rebuilding the singleton.
        long shortInactive = shortInactiveMillis;
        if (meter != null) {
            shortInactive = preferenceStore.getLongOrDefault(meter.getContext(),
					shortInactiveKey, 432000000L);
        }

        FieldDiagnosticLog.debug(tag, shortInactiveKey + "=" + shortInactive);

        // Only time strictly past the threshold counts as inactive. With timeLastInput 0 and a
        // threshold of 432000000, timeNow 432000001 is inactive while 432000000 is not.
        if ((timeLastInput + shortInactive) < timeNow) {
            // Only the false-to-true transition notifies the meter and refreshes its status;
            // repeated inactive checks just log.
            if (!instance.shortInactive) {
                sb.delete(0, sb.length());
                sb.append(shortMessage);
                sb.append(timeNow);
                FieldDiagnosticLog.debug(tag, sb.toString());
                instance.shortInactive = true;
                meter.notifyShortInactive();
                meter.updateStatus();
            }
        } else {
            // New input after an inactive spell clears the flag, passes the caller's status to
            // restoreStatus and then refreshes the meter.
            if (instance.shortInactive) {
                sb.delete(0, sb.length());
                sb.append(shortMessage);
                sb.append(timeNow);
                FieldDiagnosticLog.debug(tag, sb.toString());
                instance.shortInactive = false;
                meter.restoreStatus(status);
                meter.updateStatus();
            }
        }
    }

    @Override
    public void checkLongDaysInactive(MeterUIInteractions.MeterStatus status, long timeLastInput,
            long timeNow, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(longMessage);
        sb.append(status);
        FieldDiagnosticLog.debug(tag, sb.toString());

        long longInactive = longInactiveMillis;
        if (meter != null) {
            longInactive = preferenceStore.getLongOrDefault(meter.getContext(),
					longInactiveKey, 2592000000L);
        }

        FieldDiagnosticLog.debug(tag, longInactiveKey + "=" + longInactive);

        // Uses the same transition logic as the short check, but against the long threshold and
        // the separate longInactive flag, so both states can be set at once.
        if ((timeLastInput + longInactive) < timeNow) {
            if (!instance.longInactive) {
                sb.delete(0, sb.length());
                sb.append(longMessage);
                sb.append(timeNow);
                FieldDiagnosticLog.debug(tag, sb.toString());
                instance.longInactive = true;
                meter.notifyLongInactive();
                meter.updateStatus();
            }
        } else {
            if (instance.longInactive) {
                sb.delete(0, sb.length());
                sb.append(longMessage);
                sb.append(timeNow);
                FieldDiagnosticLog.debug(tag, sb.toString());
                instance.longInactive = false;
                meter.restoreStatus(status);
                meter.updateStatus();
            }
        }
    }

    @Override
    public boolean isShortInactive() {
        return instance.shortInactive;
    }

    @Override
    public boolean isLongInactive() {
        return instance.longInactive;
    }
}
