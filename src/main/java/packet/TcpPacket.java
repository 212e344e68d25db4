package packet;

import app.writer.PacketInfo;

/**
 * A TCP header read from a packet: ports, sequence and acknowledgement numbers, flags, window and
 * the options (kept raw, and read for MSS, window scale and timestamps). The flag getters are
 * named for what the states do with them: isClose is RST, hasData is ACK, isAckRequired is FIN.
 */
public class TcpPacket extends PacketInfo {
    private static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;

    public final int optionLength;
    private final int sourcePort;
    private final int destPort;
    private final long seqNumber;
    private final long ackNumber;
    private final int headerLength;
    private final int flags;
    private final int window;
    private final byte[] options;
    private int maxSegmentSize;
    private int windowScale = -1;
    private boolean timestamps;
    private int timestampValue;

    /**
     * Reads the header at offset; its length (data offset) must already be checked against the
     * packet.
     */
    public TcpPacket(byte[] packet, int offset) {
        PacketUtil bytes = PacketUtil.getInstance();
        sourcePort = (int) bytes.readBigEndian(packet, packet.length, offset, 2);
        destPort = (int) bytes.readBigEndian(packet, packet.length, offset + 2, 2);
        seqNumber = bytes.readBigEndian(packet, packet.length, offset + 4, 4);
        ackNumber = bytes.readBigEndian(packet, packet.length, offset + 8, 4);
        headerLength = ((packet[offset + 12] & 0xFF) >>> 4) * 4;
        flags = packet[offset + 13] & 0x3F;
        window = (int) bytes.readBigEndian(packet, packet.length, offset + 14, 2);
        optionLength = headerLength - 20;
        options = new byte[optionLength];
        System.arraycopy(packet, offset + 20, options, 0, optionLength);
        // Kind 0 ends the list and kind 1 is one byte; every other kind carries its length. A
        // length below 2 or past the end stops the scan (PacketUtil.checkOptions reports those).
        int i = 0;
        while (i < optionLength && options[i] != 0) {
            if (options[i] == 1) {
                i++;
                continue;
            }
            int length = i + 1 < optionLength ? options[i + 1] & 0xFF : 0;
            if (length < 2 || i + length > optionLength) {
                break;
            }
            if (options[i] == 2 && length == 4) {
                maxSegmentSize = (int) bytes.readBigEndian(options, optionLength, i + 2, 2);
            } else if (options[i] == 3 && length == 3) {
                windowScale = options[i + 2] & 0xFF;
            } else if (options[i] == 8 && length == 10) {
                timestamps = true;
                timestampValue = (int) bytes.readBigEndian(options, optionLength, i + 2, 4);
            }
            i += length;
        }
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public int getDestPort() {
        return destPort;
    }

    public long getSeqNumber() {
        return seqNumber;
    }

    public long getAckNumber() {
        return ackNumber;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public int getWindow() {
        return window;
    }

    public byte[] getOptions() {
        return options;
    }

    /** 0 when the header has no MSS option. */
    public int getMaxSegmentSize() {
        return maxSegmentSize;
    }

    public boolean hasWindowScale() {
        return windowScale >= 0;
    }

    /** The window-scale shift, 0 when the header has none. */
    public int getWindowScale() {
        return Math.max(windowScale, 0);
    }

    public boolean hasTimestamps() {
        return timestamps;
    }

    /** The sender's timestamp value (TSval), which a reply echoes; 0 without timestamps. */
    public int getAckCount() {
        return timestampValue;
    }

    public boolean isSyn() {
        return (flags & SYN) != 0;
    }

    public boolean isClose() {
        return (flags & RST) != 0;
    }

    public boolean hasData() {
        return (flags & ACK) != 0;
    }

    public boolean isPush() {
        return (flags & PSH) != 0;
    }

    public boolean isAckRequired() {
        return (flags & FIN) != 0;
    }
}
