package app.media;

import android.content.Context;

import app.events2.MediaInfo;
import app.playback.duration.DurationCalculator;

import org.json.JSONException;

/**
 * The duration calculators of a media app configuration.
 */
public class TimeSource {
    private final DurationCalculator[] calculators;

    public TimeSource(DurationCalculator[] calculators) {
        this.calculators = calculators;
    }

    /** The play time of the media info by the first calculator that gives one; 0 when none does. */
    public long getDuration(Context context, MediaInfo mediaInfo, long likelyEndTime, StringBuilder logMessage) throws JSONException {
        for (DurationCalculator calculator : calculators) {
            long[] durations = calculator.getDurations(context, Long.MAX_VALUE, Long.MAX_VALUE, mediaInfo, likelyEndTime, logMessage);
            if (durations.length > 0) {
                return durations[0];
            }
        }
        return 0;
    }
}
