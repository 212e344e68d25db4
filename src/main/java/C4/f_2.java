/*
 * Declares a byte source that is also a z_2 and a ReadableByteChannel. Its readers return strings,
 * byte arrays, g_2 values, primitives or an InputStream. Most methods that consume a fixed count
 * or a primitive declare EOFException, while R, U, s0, Y and y declare no checked exception.
 */
package C4;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface f_2 extends z_2, ReadableByteChannel {
    String B(long byteCount) throws EOFException;

    long E0() throws EOFException;

    InputStream F0();

    String R(Charset charset);

    long U(g_2 bytes);

    boolean Y(long byteCount);

    void c(long byteCount);

    int d(q_2 table);

    d_2 e();

    String e0() throws EOFException;

    byte[] i0(long byteCount) throws EOFException;

    long j(x_2 sink);

    g_2 o(long byteCount) throws EOFException;

    byte readByte() throws EOFException;

    int readInt() throws EOFException;

    short readShort() throws EOFException;

    long s0(g_2 bytes);

    void x0(long byteCount) throws EOFException;

    boolean y();
}
