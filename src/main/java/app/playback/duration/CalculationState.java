/*
 * Lists the phases of a duration calculation. Each constant carries a readable label, which
 * toString returns in place of the constant name.
 */
package app.playback.duration;

public enum CalculationState {
   CALCULATION_STATE_None("None"),
   CALCULATION_STATE_Started("Started"),
   CALCULATION_STATE_Paused("Paused"),
   CALCULATION_STATE_Resumed("Resumed"),
   CALCULATION_STATE_End("End");

   private final String value;

   private CalculationState(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      // Returns the label, so CALCULATION_STATE_Paused prints as "Paused".
      return this.value;
   }
}
