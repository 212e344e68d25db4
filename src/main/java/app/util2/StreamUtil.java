package app.util2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a whole response stream as UTF-8 text.
 */
public class StreamUtil {
    private static final StreamUtil INSTANCE = new StreamUtil();

    public static StreamUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A null stream (a reply without a body) reads as "". The stream is closed.
     */
    public String readStream(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public String readStreamToString(InputStream in) throws IOException {
        return readStream(in);
    }
}
