/*
 * No-op inactivity checker: both checks only log the status, and both queries report not inactive.
 * InactivityChecker overrides all four methods and shares the message prefixes, the
 * alwaysInactiveKey name and the alwaysInactiveSince field, which only that subclass's constructor
 * fills.
 */
package app.nms;

import app.diagnostics.FieldDiagnosticLog;
import app.login.MeterUIInteractions;

public class InactivityCheckerBase {
    public long alwaysInactiveSince;
    private final String tag = "NMS:InactivityCheckerBase";

    protected final String shortMessage = "checkShortDaysInactive - MeterUIInteractions.MeterStatus: ";
    protected final String longMessage = "checkLongDaysInactive - MeterUIInteractions.MeterStatus: ";
    public final String alwaysInactiveKey = "time_always_inactive";

    public void checkLongDaysInactive(MeterUIInteractions.MeterStatus status, long timeLastInput, long timeNow,
            StringBuilder sb) {
        FieldDiagnosticLog.debug(tag, "checkLongDaysInactive - MeterUIInteractions.MeterStatus: "
                + status);
    }

    public void checkShortDaysInactive(MeterUIInteractions.MeterStatus status, long timeLastInput, long timeNow,
            StringBuilder sb) {
        FieldDiagnosticLog.debug(tag, "checkShortDaysInactive - MeterUIInteractions.MeterStatus: "
                + status);
    }

    /**
     * Returning false means callers holding the dummy never treat the meter as inactive.
     */
    public boolean isLongInactive() {
        return false;
    }

    public boolean isShortInactive() {
        return false;
    }
}
