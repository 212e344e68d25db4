/*
 * Formats a byte range as a readable dump. A header gives the byte count and an optional label,
 * and uppercase hex pairs follow, wrapped to fit 80 columns. Continuation lines are indented with
 * tabs so they line up under the first byte.
 */
package encoding;

public abstract class HexDump {
   private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

   public static String dump(String label, byte[] data) {
      return dumpRange(label, data, 0, data.length);
   }

   public static String dumpRange(String label, byte[] data, int offset, int length) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(length + "b");
      if (label != null) {
         buffer.append(" (" + label + ")");
      }

      buffer.append(':');
      // Column of the first hex byte, rounded up to the next tab stop
      int indent = buffer.toString().length() + 8 & -8;
      buffer.append('\t');
      // With indent 8, each line holds (80 - 8) / 3 = 24 bytes, each taking two digits and a
      // space.
      int bytesPerLine = (80 - indent) / 3;

      for(int i = 0; i < length; ++i) {
         if (i != 0 && i % bytesPerLine == 0) {
            buffer.append('\n');

            for(int tab = 0; tab < indent / 8; ++tab) {
               buffer.append('\t');
            }
         }

         byte value = data[offset + i];
         char[] digits = hexDigits;
         // Masking with 255 before the shift stops negative bytes from sign-extending into a
         // negative index.
         buffer.append(digits[(value & 255) >> 4]);
         buffer.append(digits[value & 15]);
         buffer.append(' ');
      }

      buffer.append('\n');
      return buffer.toString();
   }
}
