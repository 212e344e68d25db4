/*
 * Works out how long a media session actually played by walking its ordered event list once and
 * adding up the intervals between playback starts and pauses or ends. getDurations runs a small
 * state machine (None, Started, Paused, Resumed, End). isPlaybackActive decides when an interval
 * opens or resumes, the pause branch closes one, and isPlaybackEnd (with isPackageStateEnd)
 * decides when the last open interval closes and the loop stops. Audio-focus validation is
 * forwarded to the API 26 calculator through isValidDuration. All helpers share one
 * caller-supplied StringBuilder, clearing it before each log line. When no interval yields time,
 * the session's stored start and end times are used instead.
 */
package app.playback.duration;

import app.foreground.MediaEventHistoryUtil;

import app.records.DurationRecord;

import audio.focus.AudioMediaEventHistory;

import app.events2.EventRecord;
import app.events2.MediaInfo;

import android.content.Context;

import java.util.List;

import org.json.JSONException;

import app.diagnostics.FieldDiagnosticLog;

public class DurationCalculator2 extends DurationCalculator {

    private final String logTag = "NMS:MediaSession2DurationCalculator";
    /**
     * Shared singleton; in this class it is consulted only to classify pause events inside
     * getDurations.
     */
    private final AudioMediaEventHistory handler = AudioMediaEventHistory.getInstance();
    private final String sizeLogMessage = "getDuration - size: ";
    private final String playingLogMessage = "getDuration - PLAYING";
    private final String startLogMessage = "getDuration - START DURATION CALCULATION. This means duration did not start before, so start. time: ";
    private final String resumeLogMessage = "getDuration - RESUME Calculation. This means duration calculation has started but paused. Hence we need to resume the calculation. time: ";
    private final String notPlayingLogMessage = "getDuration - not PLAYING? current calculation state: ";
    private final String pauseLogMessage = "getDuration - PAUSE DURATION CALCULATION. This means we need to pause the existing duration calculation - pauseTime: ";
    private final String durationLogMessage = "getDuration - duration: ";
    private final String stoppedLogMessage = "getDuration - STOPPED or other end";
    private final String endLogMessage = "getDuration - END DURATION CALCULATION. This is where we end the current calculation and break the loop - final endTime: ";
    private final String ignoreEndLogMessage = "getDuration - Ignore end when in current calculation state: ";
    private final String endCauseLogMessage = "getDuration - isEnd - cause: ";
    private final String metadataEndLogMessage = "getDuration - MetadataEnd but already paused - so use the current duration";
    private final String metadataEndStateLogMessage = "Metadata Ending but current calculation state is: ";
    private final String foregroundTimeLogMessage = "getDuration - using Foreground time: ";
    private final String eventTimeLogMessage = "getDuration - using event time: ";
    private final String existingStartTimeLogMessage = "getDuration - using existing starTime: ";
    /**
     * Every isValidDuration call in this class is forwarded to this calculator, so focus-change
     * validity follows its rules.
     */
    private final DurationCalculator delegate = MediaDurationCalculatorApi26.getInstance();

    /**
     * The tag handed to the superclass is the same text as logTag, so both levels log under one
     * name.
     */
    public DurationCalculator2() {
        super("NMS:MediaSession2DurationCalculator");
    }

    /**
     * Returns true only for three package-state events: foreground for another package, background
     * and stopped. Even then, MediaEventHistoryUtil must also report the event's timestamp as an
     * end time in foreground; any other event name gives false. Names are compared with ==, so a
     * match needs the same String instance as the helper constant.
     */
    private boolean isPackageStateEnd(MediaInfo mediaInfo, EventRecord event, StringBuilder logMsg) {

        String em = event.getEventName();

        // Each branch clears the shared builder first so the logged line holds only the cause.
        if (em == helper.setPackageToForegroundForAnotherPackage) {
            logMsg.delete(0, logMsg.length());
            logMsg.append(endCauseLogMessage);
            logMsg.append(helper.setPackageToForegroundForAnotherPackage);
            FieldDiagnosticLog.debug(logTag, logMsg.toString());
            return MediaEventHistoryUtil.getInstance().isEndTimeInForeground(mediaInfo, event.getTimestamp());
        }
        else if (em == helper.setPackageToBackground) {
            logMsg.delete(0, logMsg.length());
            logMsg.append(endCauseLogMessage);
            logMsg.append(helper.setPackageToBackground);
            FieldDiagnosticLog.debug(logTag, logMsg.toString());
            return MediaEventHistoryUtil.getInstance().isEndTimeInForeground(mediaInfo, event.getTimestamp());
        }
        else if (em == helper.setPackageToStopped ) {
            logMsg.delete(0, logMsg.length());
            logMsg.append(endCauseLogMessage);
            logMsg.append(helper.setPackageToStopped);
            FieldDiagnosticLog.debug(logTag, logMsg.toString());
            return MediaEventHistoryUtil.getInstance().isEndTimeInForeground(mediaInfo, event.getTimestamp());
        }

        return false;
    }

    /**
     * Called from isPlaybackActive, so true here means a focus-change event counts as playback
     * starting or resuming. Only events named as a focus change can return true. Sources other
     * than the two GAIN configuration texts go to isValidDuration. The "continue" source also goes
     * there once a calculation has begun. Plain GAIN, or "continue" while still in None, is judged
     * by the config's isPlayingOnFocusGain.
     */
    private boolean isAudioFocusEnd(MediaInfo mediaInfo, EventRecord event, CalculationState currentState, StringBuilder logMsg) {
        String em = event.getEventName();
        if (em == "onAudioFocusChange - focusChange: ") {
            // Traced: source "GAIN ... continue" with state None makes both parts false and falls
            // to the focus-gain check. The same source with state Started makes the second part
            // true and goes to isValidDuration.
            if (event.source != "GAIN AudioPlaybackConfiguration" &&
                    (event.source != "GAIN AudioPlaybackConfiguration continue" || currentState != CalculationState.CALCULATION_STATE_None)) {
                if (isValidDuration(mediaInfo, event, currentState, logMsg)) {
                    return true;
                }
                return false;
            }
            if (mediaInfo.getConfig().isPlayingOnFocusGain(mediaInfo, event, logMsg)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Checks run in order and the first match decides. STATE_STOPPED ends playback, while extras
     * changes never do. An episode_name metadata change, a process destroy, a likely end time from
     * an active-sessions change and a new media session all end it. Another notification stopping
     * use also ends it, unless the transport-notification check is enabled and the event is a
     * transport notification. Anything else ends only through a package-state change while the
     * session is not in playback.
     */
    private boolean isPlaybackEnd(MediaInfo mediaInfo, EventRecord event, StringBuilder logMsg) {
        String em = event.getEventName();
        if (event.getEventName() == "playback_state") {
            if (event.source == "STATE_STOPPED") {
                logMsg.delete(0, logMsg.length());
                logMsg.append(endCauseLogMessage);
                logMsg.append("STATE_STOPPED");
                FieldDiagnosticLog.debug(logTag, logMsg.toString());
                return true;
            }
        }
        if (em == helper.onExtrasChanged) {
            return false;
        }
        else if (em == helper.onMediaMetadata && event.source == "episode_name") {
            // The flag outlives this call; getDurations reads it right after to decide whether the
            // end time should come from the last pause instead of this event.
            mediaInfo.onMetadataEnd = true;
            logMsg.delete(0, logMsg.length());
            logMsg.append(endCauseLogMessage);
            logMsg.append(helper.onMediaMetadata);
            FieldDiagnosticLog.debug(logTag, logMsg.toString());
            return true;
        }
        else if (em == helper.processDestroy) {
            logMsg.delete(0, logMsg.length())
                    .append(endCauseLogMessage)
                    .append(helper.processDestroy);
            FieldDiagnosticLog.debug(logTag, logMsg.toString());
            return true;
        }
        else if (em == "using likelyEndTime: " && event.source == helper.onActiveSessionsChanged) {
            logMsg.delete(0, logMsg.length());
            logMsg.append(endCauseLogMessage);
            logMsg.append(helper.onActiveSessionsChanged);
            FieldDiagnosticLog.debug(logTag, logMsg.toString());
            return true;
        }
        else if (em == helper.stopUsingByOtherNotification && (!mediaInfo.getConfig().transportNotificationCheck.isEnabled() ||
                !mediaInfo.isTransportNotification(event.getTimestamp(), logMsg))) {
            logMsg.delete(0, logMsg.length());
            logMsg.append(endCauseLogMessage);
            logMsg.append(helper.stopUsingByOtherNotification);
            FieldDiagnosticLog.debug(logTag, logMsg.toString());
            return true;
        }
        else if (em == helper.setNewMediaSession) {
            logMsg.delete(0, logMsg.length());
            logMsg.append(endCauseLogMessage);
            logMsg.append(helper.setNewMediaSession);
            FieldDiagnosticLog.debug(logTag, logMsg.toString());
            return true;
        }
        else {
            // Short-circuit order matters: isPackageStateEnd, including its logging and history
            // lookup, runs only when the session is not in playback at the event time.
            return (!mediaInfo.isInPlayback(event.getTimestamp(), logMsg) && isPackageStateEnd(mediaInfo, event, logMsg));
        }
    }

    /**
     * A PLAYING playback state always counts as active; otherwise the focus rules decide, which is
     * why the current state is passed through.
     */
    private boolean isPlaybackActive(MediaInfo mediaInfo, EventRecord event, CalculationState currentState, StringBuilder logMsg) {
        if (event.getEventName() == "playback_state" && event.source == "STATE_PLAYING") {
                return true;
            }

        if (isAudioFocusEnd(mediaInfo, event, currentState, logMsg)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a one-element array holding the summed played time in the events' timestamp units.
     * Each closed interval is also stored on mediaInfo as a pip interval. Processing stops at the
     * first end event that closes an open interval, so later events are not counted.
     */
    @Override
    public long[] getDurations(Context context, long startTimeFromForeground, long endTimeFromForeground,
                               MediaInfo mediaInfo, long likelyEndTime, StringBuilder logMsg) throws JSONException {

        List<EventRecord> events = mediaInfo.getEvents();
        logMsg.delete(0, logMsg.length());
        logMsg.append(sizeLogMessage);
        logMsg.append(events.size());
        FieldDiagnosticLog.debug(logTag, logMsg.toString());

        int size = events.size();
        EventRecord event;
        // -1 marks that no interval is open; a pause resets it to -1 so the next active event
        // starts a fresh interval.
        long startTimeWithEvent = -1L;
        long startTime;
        long endTime;
        long duration = 0;
        CalculationState currentState = CalculationState.CALCULATION_STATE_None;

        // The pip interval list is rebuilt on every call, so clearing first keeps repeated calls
        // from duplicating intervals.
        mediaInfo.clearPipIntervals();

        for (int i = 0; i < size; i++) {

            event = events.get(i);

            // Every event takes one of three branches. Active events open or resume an interval.
            // Events that are neither a non-PLAYING, non-STOPPED playback state nor a pause are
            // tested as possible ends. Everything else is treated as a pause.
            if (isPlaybackActive(mediaInfo, event, currentState, logMsg)) {    //View each event and sequence in order
                FieldDiagnosticLog.debug(logTag, playingLogMessage);
                // A repeated active event while Started changes nothing. End is reopened here
                // because End is only reached when no interval was open.
                if (currentState == CalculationState.CALCULATION_STATE_None ||
                        currentState == CalculationState.CALCULATION_STATE_Started ||
                        currentState == CalculationState.CALCULATION_STATE_End) {
                    //{START, PAUSE, RESUME, START, PAUSE ...etc}
                    if (currentState != CalculationState.CALCULATION_STATE_Started) {
                        if (startTimeWithEvent == -1L) {
                            // For a continued focus gain the start is backdated:
                            // startTimeFromForeground if set (not MAX_VALUE), else the activity's
                            // foreground time if set, else the event time. Example:
                            // startTimeFromForeground MAX_VALUE, foregroundTime 1000, event at
                            // 1500 gives start 1000.
                            if (event.source == "GAIN AudioPlaybackConfiguration continue") {
                                startTimeWithEvent = mediaInfo.activityTimes.foregroundTime;
                                if (startTimeFromForeground != Long.MAX_VALUE) {
                                    startTimeWithEvent = startTimeFromForeground;
                                    FieldDiagnosticLog.debug(logTag,
                                            existingStartTimeLogMessage + startTimeWithEvent);
                                } else if (mediaInfo.activityTimes.foregroundTime != Long.MAX_VALUE) {
                                    FieldDiagnosticLog.debug(logTag,
                                            foregroundTimeLogMessage + mediaInfo.activityTimes.foregroundTime);
                                } else {
                                    startTimeWithEvent = event.getTimestamp();
                                    FieldDiagnosticLog.debug(logTag,
                                            eventTimeLogMessage + startTimeWithEvent);
                                }

                            } else {
                                startTimeWithEvent = event.getTimestamp();
                            }
                        }
                        startTime = startTimeWithEvent;
                        logMsg.delete(0, logMsg.length());
                        logMsg.append(startLogMessage);
                        logMsg.append(startTime);
                        FieldDiagnosticLog.debug(logTag, logMsg.toString());
                        // mediaInfo records the start together with the triggering event and the
                        // log text, once per transition out of None or End.
                        mediaInfo.setStartTime(context, event, startTime, logMsg.toString(), logMsg);
                        currentState = CalculationState.CALCULATION_STATE_Started;
                    }
                    //First time Start calculation once
                } else if (currentState == CalculationState.CALCULATION_STATE_Paused) {
                    //{START, PAUSE, RESUME, START, PAUSE ...etc}
                    if (startTimeWithEvent == -1L) {
                        startTimeWithEvent = event.getTimestamp();
                    }
                    startTime = startTimeWithEvent;
                    logMsg.delete(0, logMsg.length());
                    logMsg.append(resumeLogMessage);
                    logMsg.append(startTime);
                    FieldDiagnosticLog.debug(logTag, logMsg.toString());
                    currentState = CalculationState.CALCULATION_STATE_Resumed;
                }

            // A playback_state other than PLAYING/STOPPED or a pause event pauses the calculation
            } else if (!(event.getEventName() == "playback_state" && event.source != "STATE_PLAYING" && event.source != "STATE_STOPPED")
                    && !handler.isPauseEvent(mediaInfo, event, logMsg)) {

                // STATE_STOPPED reaches this test because the condition above lets it through;
                // other non-PLAYING playback states never do.
                if (isPlaybackEnd(mediaInfo, event, logMsg)) {

                    FieldDiagnosticLog.debug(logTag, stoppedLogMessage);
                    // An end seen before any start (state None) is only logged and does not affect
                    // the total.
                    if (currentState != CalculationState.CALCULATION_STATE_None) {

                        // With no open interval the loop keeps going in End state, so a later
                        // active event can still open a new interval.
                        if (startTimeWithEvent != -1L) {
                            endTime = event.getTimestamp();
                            //If onMetadata episode is end time, meaning current ending event has been paused. So, last pause time is the end time
                            if (mediaInfo.onMetadataEnd) {
                                FieldDiagnosticLog.debug(logTag, metadataEndStateLogMessage + currentState);
                                //If ending with metadata, we should use the last pause time
                                if (currentState == CalculationState.CALCULATION_STATE_Paused) {
                                    FieldDiagnosticLog.debug(logTag, metadataEndLogMessage);
                                    endTime = startTimeWithEvent + duration;
                                }
                            }

                            logMsg.delete(0, logMsg.length());
                            logMsg.append(endLogMessage);
                            logMsg.append(endTime);
                            FieldDiagnosticLog.debug(logTag, logMsg.toString());

                            // Example: start 1000 and end 4000 add an interval of 3000, stored
                            // with -1 in its third field.
                            long pipDurationRecord = endTime - startTimeWithEvent;
                            mediaInfo.addPipInterval(new DurationRecord(startTimeWithEvent, startTimeWithEvent + pipDurationRecord, -1L, pipDurationRecord));

                            duration += pipDurationRecord;

                            mediaInfo.setEndTimeFromEvent(context, event, endTime, logMsg);

                            //Calculation end!!! to get the proper duration and for the next duration calculation

                            logMsg.delete(0, logMsg.length());
                            logMsg.append(durationLogMessage);
                            logMsg.append(duration);
                            FieldDiagnosticLog.debug(logTag, logMsg.toString());

                            // Stops the loop so only events up to the first closing end are
                            // counted.
                            break;
                        }
                         else {
                            currentState = CalculationState.CALCULATION_STATE_End;
                        }
                    }
                    else {
                        logMsg.delete(0, logMsg.length());
                        logMsg.append(ignoreEndLogMessage);
                        logMsg.append(currentState);
                        FieldDiagnosticLog.debug(logTag, logMsg.toString());
                    }
                }
            }
            else {
                logMsg.delete(0, logMsg.length());
                logMsg.append(notPlayingLogMessage);
                logMsg.append(currentState);
                FieldDiagnosticLog.debug(logTag, logMsg.toString());

                // Only an open Started or Resumed interval is closed; in None, Paused or End a
                // pause changes nothing.
                if (currentState == CalculationState.CALCULATION_STATE_Started ||
                        currentState == CalculationState.CALCULATION_STATE_Resumed) {
                    logMsg.delete(0, logMsg.length());
                    logMsg.append(pauseLogMessage);
                    logMsg.append(event.getTimestamp());
                    FieldDiagnosticLog.debug(logTag, logMsg.toString());

                    if (startTimeWithEvent != -1L) {

                        // The pausing event is recorded in the active events once, even if the
                        // method runs again over the same list.
                        if (!mediaInfo.getActiveEvents().contains(event)) {
                            mediaInfo.getActiveEvents().add(event);
                        }

                        // Example: open start 1000 and pause at 1600 add 600 and reset the start
                        // to -1.
                        long pipDurationRecord = event.getTimestamp() - startTimeWithEvent;
                        mediaInfo.addPipInterval(new DurationRecord(startTimeWithEvent, startTimeWithEvent + pipDurationRecord, -1L, pipDurationRecord));

                        duration += pipDurationRecord;

                        //initialise the start time so that next calculation will be possible
                        startTimeWithEvent = -1L;

                        logMsg.delete(0, logMsg.length());
                        logMsg.append(durationLogMessage);
                        logMsg.append(duration);
                        FieldDiagnosticLog.debug(logTag, logMsg.toString());
                    }
                    currentState = CalculationState.CALCULATION_STATE_Paused;
                }
            }
        }

        // Fallback when the loop summed nothing: if both stored times are set (not MAX_VALUE) and
        // end follows start, their difference is used. A usingExistingDuration event is then
        // inserted at likelyEndTime. For example, start 5000 and end 8000 give 3000 and one pip
        // interval.
        if (duration == 0 && mediaInfo.getStartTime() != Long.MAX_VALUE && mediaInfo.getEndTime() != Long.MAX_VALUE) {
            if (mediaInfo.getEndTime() > mediaInfo.getStartTime()) {
                event = new EventRecord(helper.usingExistingDuration,
                        helper.defaultData, likelyEndTime);
                mediaInfo.addEventInOrder(context, event, logMsg);
                duration = mediaInfo.getEndTime() - mediaInfo.getStartTime();

                long pipDurationRecord = duration;
                mediaInfo.addPipInterval(new DurationRecord(mediaInfo.getStartTime(), mediaInfo.getStartTime() + pipDurationRecord, -1L, pipDurationRecord));
            }
        }

        // The array always has exactly one element, and it is 0 when neither the loop nor the
        // fallback produced time.
        return new long[]{duration};
    }

    /**
     * Overrides the superclass check by forwarding unchanged to the API 26 calculator, which
     * isAudioFocusEnd relies on.
     */
    @Override
    public boolean isValidDuration(MediaInfo mediaInfo, EventRecord event, CalculationState currentState, StringBuilder logMsg) {
        return delegate.isValidDuration(mediaInfo, event, currentState, logMsg);
    }

}
