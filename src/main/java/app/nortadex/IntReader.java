/*
 * Reads unsigned bytes from an InputStream and assembles them into ints of one to four bytes in
 * either byte order, counting the bytes consumed in position. reset rebinds the reader to a stream
 * and clears the count. close closes the stream and then resets to no stream, so reading again
 * needs a new reset.
 */
package app.nortadex;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ErrorReporter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class IntReader {
    private final String tag = "NMS:IntReader";

    private InputStream stream;
    private boolean bigEndian;
    private int position;

    public IntReader(InputStream stream, boolean bigEndian) {
        reset(stream, bigEndian);
    }

    public final void close() {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // An IOException from closing is logged and not rethrown, and the reader is reset even
            // when the close failed.
            Objects.requireNonNull(ErrorReporter.getInstance());
            FieldDiagnosticLog.error(tag, "IOException", e);
        }
        reset(null, false);
    }

    public final int readInt() throws IOException {
        return readIntBytes(4);
    }

    /**
     * bytes must be 0 to 4; 0 reads nothing and returns 0. Big-endian puts the first byte highest:
     * bytes 0x12 then 0x34 with bytes = 2 give 0x1234, while little-endian gives 0x3412. A
     * four-byte value whose top bit is set comes out negative. Reaching end of stream mid-value
     * throws EOFException, and the bytes already read stay consumed.
     */
    public final int readIntBytes(int bytes) throws IOException {
        int result = 0;
        if ((bytes < 0) || (bytes > 4)) {
            throw new IllegalArgumentException();
        }
        if (bigEndian) {
            for (int i = (bytes - 1) * 8; i >= 0; i -= 8) {
                int val = stream.read();
                if (val == -1) {
                    throw new EOFException();
                }
                position++;
                result |= (val << i);
            }
        } else {
            for (int i = 0, l = bytes * 8; i != l; i += 8) {
                int val = stream.read();
                if (val == -1) {
                    throw new EOFException();
                }
                position++;
                result |= (val << i);
            }
        }
        return result;
    }

    /**
     * Indices are not checked here: dest needs room for size ints from offset, and a size of zero
     * or less reads nothing.
     */
    public final void readIntsInto(int[] dest, int offset, int size)
            throws IOException {
        while(size > 0) {
            dest[offset] = readInt();
            size--;
            offset++;
        }
    }

    public final int[] readIntArray(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid array size (" + size + ").");
        }
        int[] result = new int[size];
        readIntsInto(result, 0, size);
        return result;
    }

    public final void reset(InputStream stream, boolean bigEndian) {
        this.stream = stream;
        this.bigEndian = bigEndian;
        this.position = 0;
    }

    public final void skipBytes(int bytes) throws IOException {
        if (bytes <= 0) {
            return;
        }
        // Any short skip, at end of stream or because skip returned fewer bytes, becomes an
        // EOFException, after position has counted the bytes actually skipped.
        long skipped = stream.skip(bytes);
        position += skipped;
        if (skipped != bytes) {
            throw new EOFException();
        }
    }

    public final void skipInt() throws IOException {
        skipBytes(4);
    }
}
