/*
 * Rates traffic for each foreground session and flags when its average throughput goes over the
 * configured limit. Each addUsage call finds or creates the Session for the entry, stamps
 * lastTime, recomputes totalTime from startTime and adds the new bytes, then logs the totals. When
 * elapsed time is positive, it derives bytes per second and compares the result with trafficLimit.
 * Over the limit, it records the true state and zeroes the session's counters; otherwise it
 * records the false state. The inherited handleSessions then logs every live session and queues
 * the timed-out ones.
 */
package app.threshold;

import nmp.util.ThreadCache;
import app.diagnostics.FieldDiagnosticLog;
import app.timing.TimedEntry;

public class ForegroundThreshold extends ThresholdBase {
    private final String msgSize = "addUsage - size: ";
    private final String msgNewBytes = "addUsage - newBytes: ";
    private final String msgTotalBytesPerSec = "addUsage - totalBytesPerSec: ";
    private final String msgExceeded = "addUsage - exceeded threshold";


    public ForegroundThreshold(String packageName) {
        super("NMS:ForegroundApplicationThreshold", packageName);
   }

    @Override
    public void addUsage(TimedEntry session, long newBytes, ThreadCache.ThreadBuffers buffers) {
        // A null entry or a non-positive byte count changes nothing.
        if (session != null && newBytes > 0L) {
            StringBuilder stringBuilder = new StringBuilder();
            Session session2 = getOrCreateSession(session);
            long lastTime = System.currentTimeMillis();
            session2.lastTime = lastTime;
            session2.totalTime = lastTime - session2.startTime;
            session2.totalBytes += newBytes;
            String description = session2.describeTotals(stringBuilder);
            // describeTotals has already copied its text into description, so the builder can be
            // cleared and reused for the log line.
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(msgNewBytes);
            stringBuilder.append(newBytes);
            stringBuilder.append(" for ");
            stringBuilder.append(description);
            FieldDiagnosticLog.debug("NMS:ForegroundApplicationThreshold", stringBuilder.toString());


            // A first call in the same millisecond the session was created gives totalTime 0, so
            // the rate is skipped to avoid a division by zero and no state is set.
            if (session2.totalTime > 0L) {
                long totalBytes = session2.totalBytes;
                // Example: 300000 bytes over 2000 ms gives 300000 * 1000 / 2000 = 150000 bytes per
                // second, which is above a limit of 142000.
                long totalBytesPerSec = totalBytes * 1000L / session2.totalTime;

                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append(msgTotalBytesPerSec);
                stringBuilder.append(totalBytesPerSec);
                stringBuilder.append(" for ");
                stringBuilder.append(description);
                FieldDiagnosticLog.debug("NMS:ForegroundApplicationThreshold", stringBuilder.toString());

                String state;
                if (totalBytesPerSec > trafficLimit) {
                    FieldDiagnosticLog.debug("NMS:ForegroundApplicationThreshold", msgExceeded);
                    state = msgThresholdTrue;
                    // Resetting restarts the averaging window at lastTime, so the next rate covers
                    // only bytes added after the breach; state stays true until it is recomputed.
                    resetSession(session2, lastTime);
                } else {
                    state = msgThresholdFalse;
                }

                session2.state = state;
                handleSessions(lastTime, stringBuilder);
            }
        }
    }

    @Override
    public void onBytesUpdated(long totalUsage, ThreadCache.ThreadBuffers buffers) {
        addUsage(null, totalUsage, buffers);
    }
}
