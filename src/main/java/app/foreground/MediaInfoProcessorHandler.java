package app.foreground;

import app.battery.FeatureFlags;

import android.content.Context;

/**
 * Holds the media measurement meter, a no-op one when media measurement is disabled
 */
public class MediaInfoProcessorHandler {
    private final String logTag = "NGM" + ":" + MediaInfoProcessorHandler.class.getSimpleName();
    public final MediaMeasurementMeter meter;
    public MediaInfoProcessorHandler(Context context) {
        // When the flag is on, the no-op base meter is used. Otherwise the shared
        // MediaInfoProcessor instance is used.
        if (FeatureFlags.getInstance().isEnabled(context,
                "disable_media_measurement_meter")) {
            meter = new MediaMeasurementMeter();
        } else {
            meter = MediaInfoProcessor.getInstance();
        }
    }
}
