/*
 * Singleton calculator whose validity check accepts a duration only under all of these conditions:
 * audio metering is complete, the event source is "GAIN", the duration has no start yet
 * (Long.MAX_VALUE) or the phase is Paused, and the duration's config accepts it. Every other case
 * returns false.
 */
package app.playback.duration;

import app.diagnostics.FieldDiagnosticLog;

import app.events2.EventRecord;
import app.events2.MediaInfo;

public class MediaDurationCalculatorApi26 extends DurationCalculator {
   private static final MediaDurationCalculatorApi26 INSTANCE = new MediaDurationCalculatorApi26();

   private MediaDurationCalculatorApi26() {
    super("NMS:MediaDurationCalculatorAPI26");
   }

   public static MediaDurationCalculatorApi26 getInstance() {
      // Writes a debug log line on every call, not only the first.
      FieldDiagnosticLog.debug("NMS:MediaDurationCalculatorAPI26", "NMS:MediaDurationCalculatorAPI26");
      return INSTANCE;
   }

   @Override
   public boolean isValidDuration(MediaInfo dur, EventRecord event, CalculationState state, StringBuilder buffer) {
      boolean isAudioMeteringComplete = dur.episodeMetadata.audioMeteringComplete;
      if (isAudioMeteringComplete) {
         String source = event.source;
         
         // Calling equals on the constant makes a null source simply fail the check.
         if ("GAIN".equals(source) && (dur.getStartTime() == Long.MAX_VALUE || state == CalculationState.CALCULATION_STATE_Paused)) {
            boolean validDuration = dur.getConfig().acceptsDuration(dur, event, buffer);
            if (validDuration) {
               isAudioMeteringComplete = true;
               return isAudioMeteringComplete;
            }
         }
      }

      isAudioMeteringComplete = false;
      return isAudioMeteringComplete;
   }
}
