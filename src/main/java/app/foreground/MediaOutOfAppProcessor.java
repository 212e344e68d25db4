/*
 * Base class for out-of-app media processors: it holds shared singletons and a log tag, offers
 * isGainFocusEvent, and supplies default hooks for subclasses to override. By default
 * shouldProcess accepts every event, processEvent and processOutOfApp return false, and onStart
 * and onStop do nothing. isGainFocusEvent asks MediaEventHistoryUtil for the latest audio focus
 * change event and checks its source.
 */
package app.foreground;

import app.events2.EventRecord;
import app.events2.MediaInfo;
import app.diagnostics.FieldDiagnosticLog;
import app.media.session.PlaybackStateNames;
import app.util2.AppConfig2;
import app.util2.ClientIdentity;
import audio.focus.AudioFocusStrings;

import android.content.Context;

import org.json.JSONException;

/**
 * Base class for logic to handle media that plays out of the app
 */
public abstract class MediaOutOfAppProcessor {
    protected final AppConfig2 recoveryConfig = AppConfig2.getInstance();
    protected final ClientIdentity audioConfigEvents = ClientIdentity.getInstance();
    protected final MediaEventHistoryUtil offAppOperator = MediaEventHistoryUtil.getInstance();
    protected final EventFactory eventTypes = EventFactory.getInstance();
    protected final AudioFocusStrings eventNames = AudioFocusStrings.getInstance();
    protected final PlaybackStateNames timing = PlaybackStateNames.getInstance();
    protected final ProcessMessages messages = ProcessMessages.getInstance();
    private final String logTag;
    /**
     * The tag is info plus the base class name, for example "NGM" gives
     * "NGM:MediaOutOfAppProcessor", and subclasses get the same suffix; the tag itself is logged
     * once at construction.
     */
    public MediaOutOfAppProcessor(String info) {
        logTag = info
                + ":"
                + MediaOutOfAppProcessor.class.getSimpleName();

        FieldDiagnosticLog.debug(logTag, logTag);
    }

    /**
     * True only when the latest audio focus change event's source equals GAIN
     * AudioPlaybackConfiguration; with no such event the result is false. When loggingEnabled is
     * set, the builder is cleared and rewritten with the event's data text, or with null when
     * there is no event.
     */
    public boolean isGainFocusEvent(MediaInfo mediaInfo,
                                    StringBuilder mediaSessionCallbackLogMessage,
                                    boolean loggingEnabled) {
        boolean isAudioGainFocus = false;

        EventRecord lastFocusChangeReason = offAppOperator.getAudioFocusChangeEvent(mediaInfo);

        if (lastFocusChangeReason != null) {

            if (loggingEnabled) {
                mediaSessionCallbackLogMessage.delete(0, mediaSessionCallbackLogMessage.length());

                mediaSessionCallbackLogMessage.append(messages.lastAudioFocusMessage)
                .append(lastFocusChangeReason.dataText);

                FieldDiagnosticLog.debug(logTag,
                        mediaSessionCallbackLogMessage.toString());
            }

            if ("GAIN AudioPlaybackConfiguration".equals(lastFocusChangeReason.source)) {
                isAudioGainFocus = true;
            }
        } else if (loggingEnabled) {

            mediaSessionCallbackLogMessage.delete(0, mediaSessionCallbackLogMessage.length());

            mediaSessionCallbackLogMessage.append(messages.lastAudioFocusMessage)
                    .append("null");

            FieldDiagnosticLog.debug(logTag,
                    mediaSessionCallbackLogMessage.toString());
        }
        return isAudioGainFocus;
    }

    public boolean shouldProcess(MediaInfo mediaInfo, EventRecord data, StringBuilder key) {
        return true;
    }

    public boolean processEvent(
            Context context,
            MediaInfo mediaInfo,
            String settingsMessage,
            String nielsenApp,
            boolean anyPlaybackStateEvent,
            long onAudioChangeTime,
            StringBuilder processExitMessageBuilder) {
        return false;
    }

    public boolean processOutOfApp(Context context,
                                   String settingsMessage,
                                   long nowTime,
                                   StringBuilder processExitMessageBuilder) {
        return false;
    }

    /**
     * onStart and onStop declare JSONException, so overrides may throw it while working with event
     * JSON.
     */
    public void onStart(Context context,
                                        MediaInfo mediaInfo, long startTime,
                                        String endReason, StringBuilder logMessage)
            throws JSONException {

    }

    public void onStop(Context context,
                           MediaInfo mediaInfo,
                           long endTime,
                           String endReason,
                           StringBuilder closeLogMessage
    ) throws JSONException {

    }

}
