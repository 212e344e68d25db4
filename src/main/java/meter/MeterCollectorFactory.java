package meter;

import android.content.Context;

/**
 * The one MeterCollector of the app, made on first use with the application context.
 */
public class MeterCollectorFactory {
    private static MeterCollector collector;

    public static synchronized MeterCollector getCollector(Context context) {
        // A new application context (a new process or host) gets its own collector.
        if (collector == null || collector.context != context.getApplicationContext()) {
            collector = new MeterCollector(context.getApplicationContext());
        }
        return collector;
    }
}
