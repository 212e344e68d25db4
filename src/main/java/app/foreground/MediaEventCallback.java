/*
 * Declares a single abstract hook that subclasses implement to react to a media event for a
 * MediaInfo, given a context, two untyped arguments, an audio-change time and a log builder.
 */
package app.foreground;

import app.events2.MediaInfo;

import android.content.Context;

/**
 * Handles a media event for a MediaInfo
 */
public abstract class MediaEventCallback {
    abstract public void onMediaEvent(Context context,
                                       MediaInfo mediaInfo,
                                       Object arg1,
                                       Object arg2,
                                       long onAudioChangeTime,
                                       StringBuilder logMessage);
}
