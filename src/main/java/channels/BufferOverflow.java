/*
 * Enumerates the three overflow policies that ChannelKt uses to choose between its two channel
 * implementations.
 */
package channels;

import enums.EnumEntries;
import enums.EnumEntriesFactory;

public enum BufferOverflow {
   SUSPEND,
   DROP_OLDEST,
   DROP_LATEST;

   private static final EnumEntries entries = EnumEntriesFactory.of(values());
}
