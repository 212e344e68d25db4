/*
 * Declares a closeable source whose close, unlike x_2's, may throw IOException.
 */
package C4;

import java.io.Closeable;
import java.io.IOException;

public interface z_2 extends Closeable {
    @Override
    void close() throws IOException;

    A_2 f();

    long v0(d_2 sink, long byteCount);
}
