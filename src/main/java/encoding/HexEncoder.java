/*
 * Converts a byte array to uppercase hexadecimal text, two characters per byte with no separators;
 * an empty array gives an empty string.
 */
package encoding;

import java.io.ByteArrayOutputStream;

public abstract class HexEncoder {
   public static String toHexString(byte[] bytes) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      for(int i = 0; i < bytes.length; ++i) {
         short value = (short)(bytes[i] & 255);
         stream.write("0123456789ABCDEF".charAt((byte)(value >> 4)));
         stream.write("0123456789ABCDEF".charAt((byte)(value & 15)));
      }

      return new String(stream.toByteArray());
   }
}
