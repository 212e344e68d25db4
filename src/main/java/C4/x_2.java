/*
 * Declares a closeable, flushable sink whose close and flush override the inherited ones without
 * declaring IOException.
 */
package C4;

import java.io.Closeable;
import java.io.Flushable;

public interface x_2 extends Closeable, Flushable {
    @Override
    void close();

    void d0(d_2 source, long byteCount);

    A_2 f();

    @Override
    void flush();
}
