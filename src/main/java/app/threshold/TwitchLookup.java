/*
 * Chooses a traffic limit per package, compared against bytes per second: 142000 when the name
 * contains the keyword field, otherwise 1048576, which also applies to null names.
 */
package app.threshold;

import app.tellebex.ByteUnits;

public class TwitchLookup {
   private static final TwitchLookup INSTANCE = new TwitchLookup();

   private final ByteUnits settings = ByteUnits.getInstance();
   private final String keyword = "twitch";
   private final long defaultLimit = 142000L;
   public long limitFor(String packageName) {
       return packageName != null && packageName.indexOf(keyword) >= 0 ? this.defaultLimit : 1048576L;
   }
   public TwitchLookup() { }
   public static TwitchLookup getInstance() {
      return INSTANCE;
   }
}
