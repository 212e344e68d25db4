/*
 * Answers questions about a MediaInfo's ordered event history: the latest event of a type, the
 * last one before a time, and whether playback, audio gain or relevant session events happened at
 * or after the activity's first event. Most methods read mediaInfo.getMediaEvents() and scan it
 * forward or backward, stopping at the first match. Several methods that take a StringBuilder
 * clear it and reuse it as a scratch log line that the caller supplies. The compound checks, such
 * as isRecentCloseEvent, are built from the small lookup getters. getEventTime turns a missing
 * event into Long.MIN_VALUE so it can be used in comparisons. A shared instance comes from
 * getInstance.
 */
package app.foreground;

import app.events2.EventRecord;
import app.events2.MediaDispatcher;
import app.events2.MediaInfo;
import app.diagnostics.FieldDiagnosticLog;
import app.media.session.PlaybackStateNames;
import audio.focus.AudioFocusStrings;
import audio.focus.AudioMediaEventHistory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for analyzing media events and events sent to
 * MediaController.Callback to help with determining the likely end time for an app
 * having or recently having an active media session
 */
public class MediaEventHistoryUtil {
    /**
     * Shared instance returned by getInstance; the constructor is still public, so other instances
     * can exist.
     */
    private static final MediaEventHistoryUtil INSTANCE = new MediaEventHistoryUtil();

    /**
     * Tag passed to every FieldDiagnosticLog call in this class, built from the class name.
     */
    private final String logTag = "NGM" + ":" + MediaEventHistoryUtil.class.getSimpleName();

    private final boolean loggingEnabled = false;
    private final String anyPlaybackStateLabel;
    private final String outOfOrderMessage;
    private final String closeLogPrefix;
    private final String pausedPackageLogPrefix;
    private final String pausedAudioLogPrefix;
    private final String lastEventLogPrefix;
    /**
     * Width in milliseconds of the time buckets used by isEventOrderValid, so two events in the
     * same bucket never count as out of order.
     */
    private final long bucketSizeMs;
    private final AudioFocusStrings mediaConfig = AudioFocusStrings.getInstance();
    private final PlaybackStateNames sessionSettings = PlaybackStateNames.getInstance();
    private final MediaDispatcher eventTypes = MediaDispatcher.getInstance();
    private final EventFactory eventNames = EventFactory.getInstance();
    private final TimeoutPolicy timing = TimeoutPolicy.getInstance();

    public MediaEventHistoryUtil() {
        anyPlaybackStateLabel = "isAnyPlaybackStateEvent: "
                + "true";
        outOfOrderMessage = "MediaEvent was not in order "
                + "(probably needs Insertion Sort): ";
        // Log prefixes written to the start of the scratch builder by isRecentCloseEvent,
        // isPackageEventAfterActivityPaused, isAudioConfigurationAfterActivityPaused and
        // findLastEventBeforeTime, respectively.
        closeLogPrefix = "isLastPackageOrPictureInPictureEventClose -";
        pausedPackageLogPrefix = "isPackageSpecificMediaEventAfterActivityPaused - ";
        pausedAudioLogPrefix = "isAudioConfigurationPairMediaEventsAfterActivityPaused - ";
        lastEventLogPrefix = "getLastMediaEventBeforeTime - ";
        bucketSizeMs = 1000L;
    }

    public static MediaEventHistoryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the most recent event that AudioMediaEventHistory.isQualifyingEvent accepts, or null
     * when none does or the list is empty; the builder is only passed on to that check.
     */
    public EventRecord findLastEvent(MediaInfo mediaInfo, StringBuilder lastPlaybackStateMessage) {
        EventRecord record = null;

        AudioMediaEventHistory mediaController = AudioMediaEventHistory
                .getInstance();

        List<EventRecord> mediaEvents = mediaInfo.getMediaEvents();

        // Search backwards starting from the most recent event
        for (int i = (mediaEvents.size() - 1); i >= 0; i -= 1) {

            record = mediaEvents.get(i);

            if (mediaController.isQualifyingEvent(mediaInfo, record,
                    lastPlaybackStateMessage)) {
                break;
            } else {
                // Reset so that a loop ending without a match returns null rather than the oldest
                // event it examined.
                record = null;
            }
        }

        return record;
    }

    /**
     * Scans forward from index 0 and returns the first event in list order of the given type whose
     * time is strictly below time2, or null. With events of that type at 100, 200 and 300 and
     * time2 = 250, it returns the one at 100, not the one at 200; findLastEventBeforeTime returns
     * the latest such event instead.
     */
    public EventRecord findFirstEventBefore(
            final MediaInfo mediaInfo,
            String eventType, long time2) {
        EventRecord lastMediaEvent = null;
        final List<EventRecord> mediaEvents = mediaInfo.getMediaEvents();
        final int size = mediaEvents.size();
        int i = 0;

        EventRecord event;

        while (i < size) {

            event = mediaEvents.get(i);

            if (event.getEventType() == eventType && (event.getTime() < time2)) {
                lastMediaEvent = event;
                break;
            }

            i += 1;
        }

        return lastMediaEvent;
    }


    /**
     * These getters return the latest event of a fixed type through MediaInfo.getLastEventOfType;
     * callers such as isEventRecent and isEndTimeInForeground handle a null result.
     */
    public EventRecord getPackageToBackgroundEvent(MediaInfo mediaInfo) {
        return mediaInfo.getLastEventOfType("setPackageToBackground");
    }

    public EventRecord getPackageToForegroundEvent(MediaInfo mediaInfo) {
        return mediaInfo.getLastEventOfType("setPackageToForeground");
    }

    public EventRecord getPackageToUserInteractionEvent(MediaInfo mediaInfo) {
        return mediaInfo.getLastEventOfType("setPackageToUserInteraction");
    }

    public EventRecord getAudioFocusChangeEvent(MediaInfo mediaInfo) {
        return mediaInfo.getLastEventOfType("onAudioFocusChange - focusChange: ");
    }

    /**
     * Needs at least one event: with an empty list, get(-1) throws IndexOutOfBoundsException.
     */
    public EventRecord getLastEvent(MediaInfo mediaInfo) {
        List<EventRecord> mediaEvents = mediaInfo.getMediaEvents();

        return mediaEvents.get(mediaEvents.size() - 1);
    }

    /**
     * Search for the last MediaInfo event of the given type before the given time and return
     * that event if it is found.
     * Search in reverse from the last event down to startEventIndex
     */
    public EventRecord findLastEventBeforeTime(
            final MediaInfo mediaInfo,
            final String eventDataPrefix,
            final long time1,
            final int startEventIndex,
            StringBuilder lastEventLogMessage) {
        EventRecord lastMediaEvent = null;
        List<EventRecord> mediaEvents = mediaInfo.getMediaEvents();

        // The caller's builder is cleared and reused for each log line, so whatever it held before
        // is lost.
        lastEventLogMessage.delete(0, lastEventLogMessage.length());
        lastEventLogMessage.append(lastEventLogPrefix).append(time1);

        FieldDiagnosticLog.debug(logTag, lastEventLogMessage.toString());

        EventRecord event;

        // startEventIndex is inclusive, and matches at lower indexes are never seen. Example:
        // events of this type at 100, 200 and 300 with time1 = 250 log 300 and then 200, and the
        // event at 200 is returned.
        for (int i = (mediaEvents.size() - 1); i >= startEventIndex; i -= 1) {

            event = mediaEvents.get(i);

            if (event.getEventType() == eventDataPrefix) {
                lastEventLogMessage.delete(0, lastEventLogMessage.length());
                lastEventLogMessage.append(lastEventLogPrefix)
                        .append(eventDataPrefix)
                        .append(event.getTime());
                FieldDiagnosticLog.debug(logTag, lastEventLogMessage.toString());
                // Strictly before: an event exactly at time1 is skipped and the search continues
                // backward.
                if (event.getTime() < time1) {
                    lastMediaEvent = event;
                    break;
                }
            }
        }

        return lastMediaEvent;
    }

    /**
     * Restricts findLastEventBeforeTime to indexes at or above the position that
     * MediaInfo.getEventIndex reports for the eventDataPrefixAfter type.
     */
    public EventRecord findLastEventBeforeTimeAfter(
            final MediaInfo mediaInfo,
            final String eventDataPrefix,
            final long time1,
            final String eventDataPrefixAfter,
            StringBuilder lastEventLogMessage) {

        return findLastEventBeforeTime(
                mediaInfo,
                eventDataPrefix,
                time1,
                mediaInfo.getEventIndex(eventDataPrefixAfter),
                lastEventLogMessage
        );
    }

    public EventRecord getPictureInPictureEvent(MediaInfo mediaInfo) {
        return mediaInfo.getLastEventOfType("picture_in_picture");
    }

    public EventRecord getPlaybackStateEvent(MediaInfo mediaInfo) {
        return mediaInfo.getLastEventOfType("playback_state");
    }

    /**
     * Returning Long.MIN_VALUE for a null event makes a missing event compare as earlier than any
     * real time.
     */
    public long getEventTime(EventRecord event) {
        if (event == null) {
            return Long.MIN_VALUE;
        } else {
            return event.getTime();
        }
    }

    /**
     * True when any continued event's JSON has had_playback_state_playing set to true. A
     * JSONException is logged and gives false, because a true result breaks out of the loop before
     * any later read.
     */
    public boolean hadPlaybackStatePlaying(MediaInfo mediaInfo) {
        boolean hadPlayback = false;

        try {
            List<EventRecord> mediaInfoEvents = mediaInfo.getMediaEvents();

            int size = mediaInfoEvents.size();

            for (int i = 0; i < size; i += 1) {
                EventRecord event = mediaInfoEvents.get(i);

                if (event.getEventType() == "continued") {
                    JSONObject json = event.getJson();

                    if (json.has("had_playback_state_playing")
                            && json.getBoolean("had_playback_state_playing")) {
                        hadPlayback = true;
                        break;
                    }
                }
            }
        } catch (JSONException error) {
            FieldDiagnosticLog.errorWithCause(logTag, "Exception", error);
        }

        return hadPlayback;
    }

    /**
     * True when at least one event passes isRelevantEvent; an empty list gives false.
     */
    public boolean containsRelevantEvent(List<EventRecord> reasons, StringBuilder reasonMessage) {
        boolean isRelevant = false;

        EventRecord reason;

        for (int i = 0, size = reasons.size(); i < size; i += 1) {
            reason = reasons.get(i);

            if (isRelevantEvent(reason)) {
                isRelevant = true;
                break;
            }
        }

        return isRelevant;
    }

    /**
     * Remembers the source of the first relevant playback_state event and returns true at the
     * first later one whose source differs. Example: sources STATE_PAUSED, STATE_PAUSED,
     * STATE_PLAYING give true at the third; a single distinct source, or fewer than two such
     * events, gives false.
     */
    public boolean hasPlaybackStateChange(List<EventRecord> reasons, StringBuilder reasonMessage) {
        boolean hasPlaybackStateChange = false;
        String lastEvent = null;
        EventRecord reason;
        for (int i = 0, size = reasons.size(); i < size; i += 1) {
            reason = reasons.get(i);
            if (isRelevantEvent(reason)) {
                if (reason.getEventType() == "playback_state") {
                    if (lastEvent == null) {
                        lastEvent = reason.source;
                    } else if (lastEvent != reason.source) {
                        hasPlaybackStateChange = true;
                        break;
                    }
                }
            }
        }

        return hasPlaybackStateChange;
    }

    /**
     * Looks at the whole history, not just the latest state: one playback_state event with source
     * STATE_PLAYING anywhere in the list makes this true, even if a later event changed the state.
     */
    public boolean isPlaying(MediaInfo mediaInfo) {
        boolean isPlaying = false;

        List<EventRecord> reasons = mediaInfo.getMediaEvents();

        EventRecord reason;
        for (int i = 0, size = reasons.size(); i < size; i += 1) {
            reason = reasons.get(i);
            if (reason.getEventType() == "playback_state"
                    && reason.source == "STATE_PLAYING") {
                isPlaying = true;
                break;
            }
        }

        return isPlaying;
    }

    /**
     * Returns false when the latest setPackageToForeground event is later than endTime, and true
     * when there is none or it is at or before endTime. Example: a foreground event at 5000 with
     * endTime 4000 gives false.
     */
    public boolean isEndTimeInForeground(MediaInfo mediaInfo, long endTime) {
        boolean likelyEndTimeInForeground = false;

        EventRecord lastForegroundEvent = getPackageToForegroundEvent(
                mediaInfo);

        if ((lastForegroundEvent != null)
                && lastForegroundEvent.getTime() > endTime) {
            likelyEndTimeInForeground = true;

            FieldDiagnosticLog.debug(logTag,
                    "likelyEndTime was not the last event and is still in foreground "
                            + "so not ending");
        }

        return !likelyEndTimeInForeground;
    }

    /**
     * Clears the builder to its prefix and appends true only on success; a firstEvent of
     * Long.MIN_VALUE gives false without scanning.
     */
    public boolean isAudioConfigurationAfterActivityPaused(MediaInfo mediaInfo, StringBuilder logMessage) {
        logMessage.delete(0, logMessage.length())
                .append(pausedAudioLogPrefix);

        if (mediaInfo.activityTimes.firstEvent == Long.MIN_VALUE) {
            return false;
        }

        boolean isAudioAfterActivityPaused = false;
        List<EventRecord> reasons = mediaInfo
                .getMediaEvents();

        EventRecord reason;
        for (int i = 0, iSize = reasons.size(); i < iSize; i += 1) {
            reason = reasons.get(i);

            // A plain GAIN event counts only at or after firstEvent; the continue variant counts
            // at any time, but only when firstEvent is at or after startTime.
            if (reason.source == "GAIN AudioPlaybackConfiguration") {
                if (reason.getTime() >= mediaInfo.activityTimes.firstEvent) {
                    logMessage.append("true");
                    FieldDiagnosticLog.debug(logTag, logMessage.toString());
                    isAudioAfterActivityPaused = true;
                    break;
                }
            } else if (reason.source == "GAIN AudioPlaybackConfiguration continue" &&
                mediaInfo.activityTimes.firstEvent >= mediaInfo.activityTimes.startTime) {
                logMessage.append("true");
                FieldDiagnosticLog.debug(logTag, logMessage.toString());
                isAudioAfterActivityPaused = true;
                break;
            }

        }

        return isAudioAfterActivityPaused;
    }

    /**
     * Recent means less than 3000 ms before time, or later than time: an event at 10000 is recent
     * for time 12999 but not for 13000. A null event is never recent.
     */
    public boolean isEventRecent(EventRecord event, long time,
                                         String closeLogPrefix, StringBuilder closeLogMessage) {
        // An event within 3 seconds of the given time counts as recent
        return event != null
                && ((event.getTime() + 3000L) > time);
    }

    /**
     * Checks the latest background, playback-state and picture-in-picture events in that order and
     * stops at the first one that isEventRecent accepts; the builder is cleared to closeLogPrefix.
     */
    public boolean isRecentCloseEvent(MediaInfo mediaInfo, long time, StringBuilder logMessage) {

        logMessage.delete(0, logMessage.length())
                .append(closeLogPrefix);

        boolean closeStopsExist = false;

        EventRecord lastBackgroundEvent = getPackageToBackgroundEvent(mediaInfo);

        if (isEventRecent(lastBackgroundEvent, time, "setPackageToBackground",
                logMessage)) {
            closeStopsExist = true;
        } else {
            EventRecord lastPlaybackStateEvent = getPlaybackStateEvent(mediaInfo);

            if (isEventRecent(lastPlaybackStateEvent, time, "onPlaybackStateChanged: ",
                    logMessage)) {
                closeStopsExist = true;
            } else {
                EventRecord lastPipEvent = getPictureInPictureEvent(mediaInfo);

                if (isEventRecent(lastPipEvent, time, "picture_in_picture",
                        logMessage)) {
                    closeStopsExist = true;
                }
            }
        }

        return closeStopsExist;
    }

    /**
     * The four event types that count as relevant session activity for containsRelevantEvent,
     * hasPlaybackStateChange and isPackageEventAfterActivityPaused.
     */
    public boolean isRelevantEvent(EventRecord reason) {

        if (reason.getEventType() == "playback_state") {
            return true;
        } else if (reason.getEventType() == "onMediaMetadata") {
            return true;
        } else if (reason.getEventType() == "MediaController callback changed") {
            return true;
        }

        return (reason.getEventType() == "onActiveSessionsChanged");
    }

    /**
     * True when any relevant event occurred at or after activityTimes.firstEvent, and true is then
     * appended to the builder; a firstEvent of Long.MIN_VALUE gives false without scanning.
     */
    public boolean isPackageEventAfterActivityPaused(MediaInfo mediaInfo, StringBuilder logMessage) {
        logMessage.delete(0, logMessage.length())
            .append(pausedPackageLogPrefix);

        if (mediaInfo.activityTimes.firstEvent == Long.MIN_VALUE) {
            return false;
        }

        boolean isAppEventAfterActivityPaused = false;
        List<EventRecord> reasons = mediaInfo.getMediaEvents();

        EventRecord reason;
        for (int i = 0, iSize = reasons.size(); i < iSize; i += 1) {
            reason = reasons.get(i);
            if (isRelevantEvent(reason) &&
                reason.getTime() >= mediaInfo.activityTimes.firstEvent) {
                logMessage.append("true");
                FieldDiagnosticLog.debug(logTag, logMessage.toString());
                isAppEventAfterActivityPaused = true;
                break;
            }
        }

        return isAppEventAfterActivityPaused;
    }

    /**
     * Checks that the events of the MediaInfo are in order; out-of-order pairs are logged.
     *
     * @return true if events were in order, false if they were not in order
     */
    public boolean isEventOrderValid(MediaInfo mediaInfo, StringBuilder exceptionStringBuilder) {
        // events are compared by their time bucket

        boolean eventsAreInOrder = true;

        List<EventRecord> events = mediaInfo.getMediaEvents();
        EventRecord event1;
        EventRecord event2;

        // Compares every pair with i < j, so the cost grows with the square of the event count,
        // and one early event with a large time is reported once for each later event.
        for (int i = 0, size = events.size(); i < size; i += 1) {
            event1 = events.get(i);
            String event1Type = event1.getEventType();
            // skip over the excluded event types for the validation
            if (event1Type != eventTypes.endEventType
                    && event1Type != "handleLikelyEndTimeNormal - reason: "
                    && event1Type != "handleLikelyEndTimeReverse - reason: "
                    && event1Type != "duration_not_allowed") {

                for (int j = i + 1; j < size; j += 1) {
                    event2 = events.get(j);
                    String event2Type = event2.getEventType();
                    // skip over the excluded event types for the validation
                    if (event2Type != eventTypes.endEventType
                            && event2Type != "handleLikelyEndTimeNormal - reason: "
                            && event2Type != "handleLikelyEndTimeReverse - reason: "
                            && event2Type != "duration_not_allowed") {
                        // Times are compared in whole buckets: 5999 listed before 5001 share
                        // bucket 5 and pass, while 6000 listed before 5999 gives 6 > 5 and is out
                        // of order.
                        if ((event1.getTime() / bucketSizeMs)
                                > (event2.getTime() / bucketSizeMs)) {

                            // continued events are not reported as out of order
                            if ((event1Type.indexOf("continued") == -1)
                                    && (event2Type.indexOf("continued") == -1)) {
                                // Each reported pair overwrites the builder, so when the method
                                // returns it holds only the last out-of-order pair; every pair is
                                // still logged.
                                eventsAreInOrder = false;
                                exceptionStringBuilder.delete(0, exceptionStringBuilder.length());
                                exceptionStringBuilder.append(outOfOrderMessage)
                                        .append(eventNames.describe(event1))
                                        .append(eventNames.describe(event2));

                                FieldDiagnosticLog.errorWithCause(logTag, "Exception", new Exception(
                                        exceptionStringBuilder.toString()));
                            }
                        }
                    }
                }
            }
        }

        return eventsAreInOrder;
    }
}
