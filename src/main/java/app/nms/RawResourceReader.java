/*
 * Loads a raw Android resource fully into memory and returns it as a String, through one shared
 * instance.
 */
package app.nms;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RawResourceReader {

    private static final RawResourceReader INSTANCE = new RawResourceReader();

    public static RawResourceReader getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the whole raw resource, 8096 bytes at a time, and decodes the collected bytes with the
     * platform default charset.
     */
    public String readRawResource(Context context, int resourceId) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        // The 8096-byte buffer only sets the chunk size; resources of any length are collected in
        // the ByteArrayOutputStream.
        byte[] buffer = new byte[8096];
        int readCount;
        do {
            readCount = inputStream.read(buffer);
            // read may return 0 without the stream ending, so only positive counts are copied, and
            // the loop stops only on -1.
            if (readCount > 0) {
                builder.write(buffer, 0, readCount);
            }
        } while (readCount != -1);
        inputStream.close();
        return new String(builder.toByteArray());
    }
}
