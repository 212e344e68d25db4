/*
 * Parses a string-pool chunk into raw int arrays and decodes strings from them on demand. Each
 * string is reached by a byte offset into stringData and stored as a 16-bit length followed by
 * that many 16-bit char units. getString decodes one entry and indexOf scans them all, both
 * ignoring offsets that fall outside stringData. Style offsets and style data are read and kept
 * but not interpreted here.
 */
package app.nortadex;

import java.io.IOException;

public class StringPool {

    private int[] stringOffsets;

    private int[] stringData;

    private int[] styleOffsets;

    private int[] styleData;

    private StringPool() {

    }

    /**
     * offset is in bytes, so dividing by 4 gives the int index it falls in.
     */
    private boolean isWithinStringData(long offset) {
        return offset >= 0 && stringData != null && offset / 4 < stringData.length;
    }

    /**
     * offset is a byte offset into an int array: the word is offset / 4, and byte positions 0–1
     * within it give the low 16 bits while 2–3 give the high 16 bits. For offset 6 that is word 1,
     * high half.
     */
    private static final int getUnsignedShort(int[] array, int offset) {
        int value = array[offset / 4];
        if (((offset % 4) / 2) == 0) {
            return (value & 0xFFFF);
        }
        return (value >>> 16);
    }


    public static StringPool parse(IntReader reader) throws IOException {

        // String pool chunk: type 0x0001 with header size 0x001C
        ChunkHeader.expectType(reader, 0x001C0001);

        int chunkSize = reader.readInt();
        int stringCount = reader.readInt();
        int styleCount = reader.readInt();
        // This header int is read past and not used.
        reader.readInt();
        int stringsOffset = reader.readInt();
        int stylesOffset = reader.readInt();

        // The size sums run in long so large counts cannot wrap. For example 2 strings and 1 style
        // need 28 + 8 + 4 = 40 bytes, so a chunkSize of 36 is rejected.
        if (chunkSize < 0x001C || stringCount < 0 || styleCount < 0
                || 0x001CL + 4L * stringCount + 4L * styleCount > chunkSize
                || stringsOffset < 0 || stringsOffset > chunkSize
                || stylesOffset < 0 || stylesOffset > chunkSize
                || (stylesOffset != 0 && stylesOffset < stringsOffset)) {
            throw new IOException("Invalid string pool header.");
        }

        final StringPool instance = new StringPool();
        instance.stringOffsets = reader.readIntArray(stringCount);

        if (styleCount != 0) {
            instance.styleOffsets = reader.readIntArray(styleCount);
        }

        // String data ends where style data begins, or at the chunk end without styles. With
        // chunkSize 100 and stringsOffset 40, stylesOffset 0 gives 60 bytes (15 ints), while
        // stylesOffset 80 gives 40 bytes of strings and 20 bytes (5 ints) of style data.
        int chunkDataEnd = stylesOffset == 0 ? chunkSize : stylesOffset;
        int stringDataCount = chunkDataEnd - stringsOffset;

        if ((stringDataCount % 4) != 0) {
            throw new IOException("String data size is not multiple"
                    + " of 4 (" + stringDataCount + ").");
        }

        // The string data is read right after the offset tables with nothing skipped, so the
        // stream is expected to be at stringsOffset here.
        instance.stringData = reader.readIntArray(stringDataCount / 4);

        if (stylesOffset != 0) {
            int stylesDwords = (chunkSize - stylesOffset);
            if ((stylesDwords % 4) != 0) {
                throw new IOException("Style data size is not multiple"
                        + " of 4 (" + stylesDwords + ").");
            }
            instance.styleData = reader.readIntArray(stylesDwords / 4);
        }

        return instance;
    }

    /**
     * Returns the first index whose entry matches the string exactly, or -1 for null or no match.
     */
    public int indexOf(String string) {
        if (string == null) {
            return -1;
        }

        for (int i = 0; i != stringOffsets.length; i++) {
            int offset = stringOffsets[i];
            if (!isWithinStringData(offset)) {
                continue;
            }
            int length = getUnsignedShort(stringData, offset);

            // The last char unit sits at offset + 2 × length, so checking that byte keeps every
            // read in the loop inside stringData.
            if (length == string.length()
                    && isWithinStringData((long) offset + 2L * length)) {
                int j = 0;
                for (; j != length; j++) {
                    offset += 2;
                    if (string.charAt(j) != getUnsignedShort(stringData, offset)) {
                        break;
                    }
                }
                if (j == length) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String getString(int idx) {
        if (idx < 0 || stringOffsets == null || idx >= stringOffsets.length) {
            return null;
        }

        int offset = stringOffsets[idx];
        if (!isWithinStringData(offset)) {
            return null;
        }
        // With offset 8 and length 3, the chars are read from byte offsets 10, 12 and 14, and 14
        // is the position bounds-checked below.
        int length = getUnsignedShort(stringData, offset);
        if (!isWithinStringData((long) offset + 2L * length)) {
            return null;
        }
        StringBuilder result = new StringBuilder(length);

        while (length != 0) {
            offset += 2;
            result.append((char) getUnsignedShort(stringData, offset));
            length--;
        }
        return result.toString();
    }
}
