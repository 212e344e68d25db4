/*
 * Sends the session's pending output through its DatagramChannel, slicing it to fit the worker's
 * buffer.
 */
package app.datagram;

import app.vpn.SocketDataWorker;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/** Writes the session's pending output to its channel. */
public class DatagramWriter extends SocketDataWorker {
    public DatagramWriter(DatagramSession tunnel) {
        super(tunnel);
    }

    /** Writes all pending output in chunks of at most the buffer's capacity. */
    @Override
    protected void processData(ByteBuffer buf) throws IOException {
        // Returns before drainOutput when nothing is pending.
        if (!((DatagramSession) session).hasOutputData()) return;
        final DatagramChannel ch = (DatagramChannel) ((DatagramSession) session).getChannel();
        final byte[] data = ((DatagramSession) session).drainOutput();
        final int len = data.length;
        int remaining = len;
        final int max = buf.capacity();

        while (remaining > 0) {
            // With 3000 bytes and a 1024-byte buffer, the slices are 1024, 1024 and 952; each
            // write result is subtracted from remaining, which moves the next slice's start.
            buf.put(data, len - remaining, remaining > max ? max : remaining);
            ((Buffer) buf).flip();

            while (buf.hasRemaining()) {
                remaining -= ch.write(buf);
            }
            ((Buffer) buf).clear();
        }
    }
}
