package app.codec;

import java.io.ByteArrayOutputStream;

/**
 * Byte stream that is emptied with reset and filled again, keeping its grown array.
 */
public class ReusableByteArrayStream extends ByteArrayOutputStream {
    public ReusableByteArrayStream() {
        super();
    }

    public ReusableByteArrayStream(int size) {
        super(size);
    }
}
