/*
 * Decides whether a media duration may be kept, and marks it as nullified when it may not.
 * hasValidDuration collects reasons into positives and negatives lists, using start and end times,
 * fallback events and a crediting check. nullifyDuration combines that verdict with the package
 * exclusion and notification-listener settings. A kept duration gets both lists written into its
 * event data. A rejected one gets a "duration_not_allowed" event and a nullify reason instead. One
 * shared instance is used through getInstance.
 */
package app.playback.duration;

import app.foreground.EventFactory;
import app.foreground.MediaEventHistoryUtil;
import app.foreground.MediaProcessor;
import app.foreground.MediaProcessorProvider;

import app.events2.EventRecord;
import app.events2.MediaDispatcher;
import app.events2.MediaInfo;

import android.content.Context;

import app.util2.ErrorReporter;
import app.util2.JsonObjectUtil;
import app.util2.Separators;

import app.diagnostics.FieldDiagnosticLog;

import durationlog.DurationMessages;

import media.config.MediaLogMessages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.meter.MeterSdk;

public class DurationNullifier {
  private static final DurationNullifier INSTANCE = new DurationNullifier();
  public final String nullifiedPrefix = "nullified=";
  private final String logTag = "NGM:DurationNullifierUtil";
  private final Separators settings = Separators.getInstance();
  private final JsonObjectUtil deviceHelper = JsonObjectUtil.getInstance();
  private final EventFactory packageUtil = EventFactory.getInstance();
  private final DurationMessages messages = DurationMessages.getInstance();
  private final MediaDispatcher keys = MediaDispatcher.getInstance();
  private final MediaEventHistoryUtil packageChecker = MediaEventHistoryUtil.getInstance();
  private final MediaProcessor creditChecker = MediaProcessorProvider.getMediaProcessor();
  private final String packageExclusionKey = "package_for_duration_exclusion";
  private final String foregroundKey = "package_is_foreground_or_out_of_app_state";
  private final String negativesKey = "negatives";
  private final String positivesKey = "positives";

  public static DurationNullifier getInstance() {
    return INSTANCE;
  }

  /**
   * Both lists must be empty on entry, because the branch below counts negatives to tell whether
   * both times failed. nullifyDuration always passes new lists.
   */
  private final boolean hasValidDuration(MediaInfo dur, List<String> negatives, List<String> positives, StringBuilder buffer) {
    // On an exception the validity reached so far is returned
    boolean validDuration = true;
    try {
      // A time counts as valid if it falls in the activity window or during playback.
      boolean startEventWasValid = dur.isInActivityWindow(dur.getStartTime()) || dur.isInPlayback(dur.getStartTime(), buffer);
      if (!startEventWasValid) {
        negatives.add("start time was not valid");
      }
      validDuration = startEventWasValid;

      if (!dur.isInActivityWindow(dur.getEndTime()) && !dur.isInPlayback(dur.getEndTime(), buffer)) {
        negatives.add("end time was not valid");
        validDuration = false;
      }

      List events = dur.getActiveEvents();
      if (!validDuration) {
        // Exactly two negatives means both start and end failed. Only a playback state change can
        // rescue that case; when only one time failed, a package-specific event is needed instead.
        if (negatives.size() == 2) {
          if (packageChecker.hasPlaybackStateChange(events, buffer)) {
            positives.add(messages.startValidMessage);
            validDuration = true;
          }
        } else if (!packageChecker.containsRelevantEvent(events, buffer)) {
          // Recording this message makes startInvalidOnly below true when the start time was the
          // one that failed.
          negatives.add(messages.endInvalidMessage);
        } else {
          positives.add("package specific event used in duration");
          validDuration = true;
        }
      }

      // Last-resort checks, in priority order: a start event, then an end event, then a media
      // event. The media event only counts when there is no "usingExistingDuration" event, the
      // start and end did not both fail, and the start-only failure case does not apply.
      if (!validDuration) {
        EventRecord state_start_event = dur.findLastEventByName(packageUtil.START_EVENT_KEY);
        EventRecord state_end_event = dur.findLastEventByName(packageUtil.END_EVENT_KEY);
        EventRecord media_event = packageChecker.findLastEvent(dur, buffer);
        EventRecord remote_event = dur.findLastEventByName("usingExistingDuration");
        boolean startInvalid = negatives.contains("start time was not valid");
        boolean notBothInvalid = !startInvalid || !negatives.contains("end time was not valid");
        boolean startInvalidOnly = startInvalid && negatives.contains(messages.endInvalidMessage);
        if (state_start_event != null) {
          positives.add(packageUtil.START_EVENT_KEY);
          validDuration = true;
        } else if (state_end_event != null) {
          positives.add(packageUtil.END_EVENT_KEY);
          validDuration = true;
        } else if (media_event != null && remote_event == null && notBothInvalid && !startInvalidOnly) {
          // Example: the end was invalid, the start was valid and no relevant event was found.
          // negatives then holds the end message plus endInvalidMessage, so startInvalidOnly is
          // false and a found media event makes the duration valid.
          positives.add(messages.lastEventOnlyMessage);
          validDuration = true;
        } else {
          if (state_start_event == null) {
            negatives.add(messages.startMissingMessage);
          }

          if (state_end_event == null) {
            negatives.add(messages.endMissingMessage);
          }

          if (media_event == null && remote_event == null && notBothInvalid) {
            negatives.add(messages.bothMissingMessage);
          }
        }
      }

      // Crediting runs whatever the verdict so far. An error overrides any positive result and
      // returns false at once.
      boolean creditingError = creditChecker.applyEvents(dur, events, false, buffer);
      if (creditingError) {
        MediaLogMessages.getInstance();
        negatives.add("crediting_error");
        return false;
      }
    } catch (JSONException e) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.errorWithCause(this.logTag, "Exception", e);
    }

    return validDuration;
  }

  /**
   * Returns true to keep the duration and false to nullify it. On false, the buffer's previous
   * contents are discarded and replaced with the nullify reason.
   */
  public boolean nullifyDuration(Context context, MediaInfo dur, EventRecord event, String source, long startTime, StringBuilder buffer) throws JSONException {
    boolean isExcludedPackage = MeterSdk.getMediaConfigOrThrow().isExcludedFromDuration(dur.getPackageName());
    List<String> positives = new ArrayList<>();
    List<String> negatives = new ArrayList<>();
    boolean validForNominalDuration = this.hasValidDuration(dur, negatives, positives, buffer);
    // When the notification listener is disabled, a duration is kept even if it failed validation.
    // An excluded package is never kept.
    if (!isExcludedPackage && (validForNominalDuration || !MeterSdk.isNotificationListenerEnabled(context))) {
      JSONObject eventData = event.getData();
      eventData.put(this.negativesKey, this.deviceHelper.listToJsonArray(negatives));
      eventData.put(this.positivesKey, this.deviceHelper.listToJsonArray(positives));
      return true;
    }

    JSONObject object = new JSONObject();
    // Only present when true, so an excluded but otherwise valid duration carries just this flag.
    if (isExcludedPackage) {
      object.put("package_for_duration_exclusion", isExcludedPackage);
    }

    // The validation details and the source are recorded only when validation failed.
    if (!validForNominalDuration) {
      object.put("package_is_foreground_or_out_of_app_state", validForNominalDuration);
      object.put("negatives", deviceHelper.listToJsonArray(negatives));
      object.put("positives", deviceHelper.listToJsonArray(positives));
      object.put(keys.sourceKey, source);
    }

    EventRecord disallowedEvent = new EventRecord("duration_not_allowed", object, startTime);
    dur.addEvent(context,  disallowedEvent, buffer);
    // The buffer is reused to build the reason. For example, source "timer" gives
    // "nullified=timer".
    buffer.delete(0, buffer.length());
    buffer.append(this.nullifiedPrefix);
    buffer.append(source);
    dur.nullifyReason = buffer.toString();
    return false;
  }
}
