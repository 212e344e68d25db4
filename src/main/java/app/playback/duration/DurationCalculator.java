/*
 * Base class for duration calculators. It holds the shared singletons, fixed state codes, and
 * label and key strings that subclasses read while working out durations. It also declares the two
 * entry points. The constructor assigns every constant and builds the log tag from the subclass's
 * tag. getDurations returns an empty array unless a subclass overrides it, and each concrete
 * subclass must implement isValidDuration, as MediaDurationCalculatorApi26 does.
 */
package app.playback.duration;

import app.foreground.EventFactory;
import app.media.session.PlaybackStateNames;

import app.events2.EventRecord;
import app.events2.MediaDispatcher;
import app.events2.MediaInfo;

import android.content.Context;

import app.util2.AppConfig2;

import org.json.JSONException;

public abstract class DurationCalculator {
  /**
   * Started, paused, resumed and end use codes 0 to 3, and none uses 4. These codes do not match
   * the ordinals of CalculationState, where None is 0 and Started is 1, so never convert between
   * them by ordinal.
   */
  protected final int STATE_NONE;
  protected final int STATE_STARTED;
  protected final int STATE_PAUSED;
  protected final int STATE_RESUMED;
  protected final int STATE_END;
  /**
   * These singletons are fetched once per instance at construction and shared with subclasses
   * through protected access.
   */
  protected final audio.focus.AudioFocusStrings helper = audio.focus.AudioFocusStrings.getInstance();
  protected final MediaDispatcher stateHelper = MediaDispatcher.getInstance();
  protected final EventFactory settings = EventFactory.getInstance();
  protected final PlaybackStateNames mediaUtils = PlaybackStateNames.getInstance();
  private final String noSuffix;
  private final String appEndSuffix;
  private final String noAdvertSuffix;
  private final String noAdvertAppEndSuffix;
  /**
   * The order is fixed: plain, with app end, without advert time, then without advert time and
   * with app end. Any code that indexes this array depends on that order; for example, index 2
   * gives " Without Advert time: ".
   */
  private final String[] suffixes;
  private final String historyPrefix;
  private final String atIndexPrefix;
  protected final String stateMoreDurationLog;
  protected final String stateAddEndDurationLog;
  protected final String audioMoreDurationLog;
  protected final String audioAddEndDurationLog;
  protected final String mixedMoreDurationLog;
  protected final String mixedAddEndDurationLog;
  protected final String finalDurationLog;
  protected final String noGainOrStartSuffix;
  protected final String normalContentNoStart;
  protected final String xDurationNormalEnd;
  protected final String normalContentEnd;
  protected final String normalContentEnd2;
  protected final String nextIterationLog;
  protected final String advertStartKey;
  protected final String advertStartInvalidKey;
  protected final String stateEndDurationLog;
  protected final String stateEndDuration2Log;
  protected final String statePlayingSkippedKey;
  protected final String audioEndDurationLog;
  protected final String audioEndDuration2Log;
  protected final String totalDurationKey;
  protected final String totalDurationNoAdvertKey;
  private final String logTag;
 /**
  * The tag only feeds the log tag. For example, "NMS:MediaDurationCalculatorAPI26" becomes
  * "NMS:MediaDurationCalculatorAPI26:DurationCalculator".
  */
 public DurationCalculator(String tag) {
    this.STATE_NONE = 4;
    this.STATE_STARTED = 0;
    this.STATE_PAUSED = 1;
    this.STATE_RESUMED = 2;
    this.STATE_END = 3;
    AppConfig2.getInstance();
    this.noSuffix = "";
    this.appEndSuffix = " With App End: ";
    this.noAdvertSuffix = " Without Advert time: ";
    this.noAdvertAppEndSuffix = " Without Advert time and with App End: ";
    this.suffixes = new String[]{this.noSuffix, this.appEndSuffix, this.noAdvertSuffix, this.noAdvertAppEndSuffix};
    this.historyPrefix = "Duration Calculation History: ";
    this.atIndexPrefix = "At index: ";
    this.stateMoreDurationLog = "getStateDuration - more duration: ";
    this.stateAddEndDurationLog = "getStateDuration - add end duration: ";
    this.audioMoreDurationLog = "getAudioDurations - more duration: ";
    this.audioAddEndDurationLog = "getAudioDuration - add end duration: ";
    this.mixedMoreDurationLog = "getMixedDurations - more duration: ";
    this.mixedAddEndDurationLog = "getMixedDuration - add end duration: ";
    this.finalDurationLog = "final duration: ";
    this.noGainOrStartSuffix = " without GAIN or valid start";
    this.normalContentNoStart = "Normal Content without valid start";
    this.xDurationNormalEnd = "getXDuration - Normal Content end duration";
    this.normalContentEnd = "Normal Content end duration";
    this.normalContentEnd2 = "Normal Content end duration 2: ";
    this.nextIterationLog = "next_iteration - ";
    this.advertStartKey = "advert_start";
    this.advertStartInvalidKey = "advert_start_was_not_valid";
    this.stateEndDurationLog = "state_end_duration - ";
    this.stateEndDuration2Log = "state_end_duration_2 - ";
    this.statePlayingSkippedKey = "state_playing_skipped";
    this.audioEndDurationLog = "audio_end_duration - ";
    this.audioEndDuration2Log = "audio_end_duration_2 - ";
    this.totalDurationKey = "total_duration";
    this.totalDurationNoAdvertKey = "total_duration_without_advert_time";
    this.logTag = tag + ":DurationCalculator";
  }

  /**
   * The base version ignores every argument and returns a length-0 array. A caller must check the
   * length before indexing, because a subclass that keeps this default yields no durations at all.
   */
  public long[] getDurations(Context context, long networkTime, long appEndTime, MediaInfo info, long fallbackDuration, StringBuilder buffer) throws JSONException {
    return new long[0];
  }

  /**
   * Decides whether a duration may count, given the media info, the event that started the state,
   * and the current calculation phase. The buffer is passed along for diagnostic text.
   */
  public abstract boolean isValidDuration(MediaInfo metadata, EventRecord state_start_event, CalculationState calculation_state, StringBuilder buffer);
}
