package app.foreground;

import android.content.Context;

/**
 * Media measurement meter with no-op methods
 */
public class MediaMeasurementMeter {
    /**
     * Both methods do nothing, so this serves as the disabled meter.
     */
    public void onStart(Context context) {}
    public void onStop(Context context) {}
}
