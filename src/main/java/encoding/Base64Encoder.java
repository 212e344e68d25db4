/*
 * Produces standard Base64 text using '+', '/' and '=' padding. encode works on three-byte groups.
 * encodeWithLineBreaks wraps encode's output into lines of a fixed length, each started with the
 * given prefix.
 */
package encoding;

import java.io.ByteArrayOutputStream;

public abstract class Base64Encoder {
   public static String encodeWithLineBreaks(byte[] data, int lineLength, String prefix, boolean closeParen) {
      String encoded = encode(data);
      StringBuffer buffer = new StringBuffer();

      int end;
      // Each line takes lineLength characters and ends with a newline, except the last line, which
      // may be shorter and gets ' )' when closeParen is set. With 10 characters and lineLength 4,
      // the lines hold 4, 4 and 2. Empty input yields an empty string with no prefix.
      for(int start = 0; start < encoded.length(); start = end) {
         buffer.append(prefix);
         end = start + lineLength;
         if (end >= encoded.length()) {
            buffer.append(encoded.substring(start));
            if (closeParen) {
               buffer.append(" )");
            }
         } else {
            buffer.append(encoded.substring(start, end));
            buffer.append("\n");
         }
      }

      return buffer.toString();
   }

   public static String encode(byte[] data) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      // Rounds up, so 4 bytes give 2 groups and the second group holds one real byte.
      for(int group = 0; group < (data.length + 2) / 3; ++group) {
         short[] block = new short[3];
         short[] indices = new short[4];

         // Missing bytes are marked with -1
         for(int i = 0; i < 3; ++i) {
            int offset = group * 3 + i;
            if (offset < data.length) {
               block[i] = (short)(data[offset] & 255);
            } else {
               block[i] = -1;
            }
         }

         indices[0] = (short)(block[0] >> 2);
         short second = block[1];
         if (second == -1) {
            // With only one real byte, its low two bits move to the top of the second index and
            // the remaining bits are zero.
            indices[1] = (short)((block[0] & 3) << 4);
         } else {
            indices[1] = (short)(((block[0] & 3) << 4) + (second >> 4));
         }

         second = block[1];
         // Index 64 is the '=' padding character
         if (second == -1) {
            // One real byte ends the group with "==". For example, 0x4D gives indices 19 and 16,
            // which encode as "TQ==".
            indices[3] = 64;
            indices[2] = 64;
         } else {
            short third = block[2];
            if (third == -1) {
               indices[2] = (short)((second & 15) << 2);
               indices[3] = 64;
            } else {
               indices[2] = (short)(((second & 15) << 2) + (third >> 6));
               indices[3] = (short)(block[2] & 63);
            }
         }

         for(int i = 0; i < 4; ++i) {
            // Index 64 selects '=', the 65th character of this table.
            stream.write("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(indices[i]));
         }
      }

      return new String(stream.toByteArray());
   }
}
