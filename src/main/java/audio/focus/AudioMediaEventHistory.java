package audio.focus;

import app.events2.EventRecord;
import app.events2.MediaInfo;
import app.foreground.MediaEventHistoryUtil;

/**
 * Judges the audio focus events of a media info's history.
 */
public class AudioMediaEventHistory {
    private static final AudioMediaEventHistory INSTANCE = new AudioMediaEventHistory();

    public static AudioMediaEventHistory getInstance() {
        return INSTANCE;
    }

    /** A media session event or an audio focus change: an event that tells what the media did. */
    public boolean isQualifyingEvent(MediaInfo mediaInfo, EventRecord event, StringBuilder logMessage) {
        return "onAudioFocusChange - focusChange: ".equals(event.getEventType())
                || MediaEventHistoryUtil.getInstance().isRelevantEvent(event);
    }

    /** A loss of audio focus pauses the media. */
    public boolean isPauseEvent(MediaInfo mediaInfo, EventRecord event, StringBuilder logMessage) {
        return "onAudioFocusChange - focusChange: ".equals(event.getEventType())
                && "LOSS AudioPlaybackConfiguration".equals(event.source);
    }
}
