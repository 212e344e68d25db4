/*
 * Provides a shared instance whose reset and record methods have empty bodies, so calls to them
 * record nothing and change nothing.
 */
package app.foreground;

import android.content.Context;

/**
 * Media event recorder with no-op methods
 */
public class MediaEventRecorder {
    private static final MediaEventRecorder INSTANCE = new MediaEventRecorder();

    public void reset() {}

    public void record(Context context, String eventType, String packageNameAndEvent,
                       long time, long nowTime, boolean csvDataRecorded) {}

    public static MediaEventRecorder getInstance() {
        return INSTANCE;
    }
}
