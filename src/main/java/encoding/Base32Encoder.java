/*
 * Encodes bytes as Base32-style text. Input is read five bytes at a time, and each group is split
 * into eight 5-bit indices into the configured alphabet. A short final group writes fewer
 * characters, optionally followed by '=' filler. The three constructor fields are fixed per
 * instance and shape every call to encode.
 */
package encoding;

import java.io.ByteArrayOutputStream;

public class Base32Encoder {
   /**
    * Needs at least 32 characters, because every index built in encode is masked to the range 0 to
    * 31.
    */
   private String alphabet;
   private boolean padding;
   private boolean lowerCase;

   public Base32Encoder(String alphabet, boolean padding, boolean lowerCase) {
      this.alphabet = alphabet;
      this.padding = padding;
      this.lowerCase = lowerCase;
   }

   // Number of padding characters for a final group holding the given number of bytes
   private static int charCountForBytes(int byteCount) {
      if (byteCount != 1) {
         if (byteCount != 2) {
            if (byteCount != 3) {
               if (byteCount != 4) {
                  // Five bytes fill all 40 bits, so no padding is needed. The -1 result never
                  // arises from encode, since its last group always holds at least one real byte.
                  return byteCount != 5 ? -1 : 0;
               } else {
                  return 1;
               }
            } else {
               return 3;
            }
         } else {
            // Two bytes are 16 bits, which need four 5-bit characters (20 bits), leaving four of
            // the eight positions as padding.
            return 4;
         }
      } else {
         return 6;
      }
   }

   public String encode(byte[] data) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      // (length + 4) / 5 rounds up, so 7 bytes give 2 groups; empty input gives 0 groups and an
      // empty string.
      for(int group = 0; group < (data.length + 4) / 5; ++group) {
         short[] block = new short[5];
         int[] indices = new int[8];
         int byteCount = 5;

         for(int i = 0; i < 5; ++i) {
            int offset = group * 5 + i;
            if (offset < data.length) {
               block[i] = (short)(data[offset] & 255);
            } else {
               // Missing bytes are zeroed so their bits add nothing to the last real character,
               // while byteCount keeps how many bytes were real.
               block[i] = 0;
               --byteCount;
            }
         }

         int padCount = charCountForBytes(byteCount);
         // Split the five bytes into eight 5-bit alphabet indices
         indices[0] = (byte)(block[0] >> 3 & 31);
         indices[1] = (byte)(block[0] & 7) << 2 | block[1] >> 6 & 3;
         indices[2] = (byte)(block[1] >> 1 & 31);
         indices[3] = (byte)(block[1] & 1) << 4 | block[2] >> 4 & 15;
         int fourth = block[3];
         indices[4] = (byte)(1 & fourth >> 7) | (byte)(block[2] & 15) << 1;
         indices[5] = (byte)(fourth >> 2 & 31);
         short fifth = block[4];
         indices[6] = (byte)(fifth >> 5 & 7) | (byte)(fourth & 3) << 3;
         indices[7] = (byte)(fifth & 31);
         int pos = 0;

         while(true) {
            // With two real bytes, padCount is 4, so only indices 0 to 3 are written; when padding
            // is on, four '=' characters (code 61) follow.
            int charCount = 8 - padCount;
            if (pos >= charCount) {
               if (this.padding) {
                  for(int p = charCount; p < 8; ++p) {
                     stream.write(61);
                  }
               }
               break;
            }

            char c = this.alphabet.charAt(indices[pos]);
            char out = c;
            if (this.lowerCase) {
               out = Character.toLowerCase(c);
            }

            stream.write(out);
            ++pos;
         }
      }

      return new String(stream.toByteArray());
   }
}
