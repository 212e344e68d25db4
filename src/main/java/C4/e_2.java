/*
 * Declares a chainable byte sink that is also an x_2 and a WritableByteChannel. Its write,
 * writeByte, writeInt and writeShort methods return e_2, so calls can be chained.
 */
package C4;

import java.nio.channels.WritableByteChannel;

public interface e_2 extends x_2, WritableByteChannel {
    e_2 B0(long value);

    e_2 L(String text);

    e_2 O(g_2 bytes);

    e_2 W(String text, int start, int end);

    e_2 X(long value);

    d_2 e();

    @Override
    void flush();

    e_2 write(byte[] source);

    e_2 write(byte[] source, int offset, int count);

    e_2 writeByte(int value);

    e_2 writeInt(int value);

    e_2 writeShort(int value);
}
