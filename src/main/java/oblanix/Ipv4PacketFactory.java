package oblanix;

import app.util2.CrashlyticsUtil;
import ipv6.exception.Ipv6ParseException;
import nmp.util.AppComponents;
import nmp.util.BufferPool;
import nmp.util.ThreadCache;
import packet.PacketUtil;
import vpn.ip.IpPacket;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Singleton that reads IPv4 headers out of raw packets into pooled Ipv4Header objects and writes
 * them back. A header's total length (getTotalLength) is the header's own length in bytes, as the
 * IPv6 side counts it; the length field of the packet is Ipv4Header.getLength.
 */
public class Ipv4PacketFactory {
    private static final Ipv4PacketFactory instance = new Ipv4PacketFactory();
    private final String tag = "ARO:IPv4PacketFactory";
    private final String notEnoughBufferMessage = "Not enough buffer length";
    public final int minHeaderLength = 20;
    private final PacketUtil byteHelper = PacketUtil.getInstance();

    public static Ipv4PacketFactory getInstance() {
        return instance;
    }

    /**
     * The header at offset, options included, must lie within length bytes.
     */
    public IpPacket createPacket(byte[] data, int length, int offset, ThreadCache.ThreadBuffers buffers) throws Ipv6ParseException {
        int headerLength = readHeaderLength(data, offset);
        if (length - offset < minHeaderLength || headerLength < minHeaderLength || length - offset < headerLength) {
            throw new Ipv6ParseException(notEnoughBufferMessage);
        }
        int optionLength = headerLength - minHeaderLength;
        byte[] options = null;
        BufferPool pool = null;
        if (optionLength > 0) {
            pool = AppComponents.getInstance().bufferPool;
            options = pool.allocate(optionLength, tag);
            System.arraycopy(data, offset + minHeaderLength, options, 0, optionLength);
        }
        int flagsAndOffset = (int) byteHelper.readBigEndian(data, length, offset + 6, 2);
        Ipv4Header header = buffers.getIpv4HeaderCache().obtain(null);
        // Flag 0x4000 is don't-fragment, which Ipv4Header keeps as mayFragment (bit 0x40 of its
        // flags); 0x2000 is more-fragments, kept as lastFragment (0x20).
        header.setValues(headerLength, headerLength, (byte) ((data[offset + 1] & 0xFF) >>> 2), (byte) (data[offset + 1] & 0x03),
                (int) byteHelper.readBigEndian(data, length, offset + 2, 2),
                (int) byteHelper.readBigEndian(data, length, offset + 4, 2),
                (flagsAndOffset & 0x4000) != 0, (flagsAndOffset & 0x2000) != 0, (short) (flagsAndOffset & 0x1FFF),
                data[offset + 8], data[offset + 9], (int) byteHelper.readBigEndian(data, length, offset + 10, 2),
                readAddress(data, offset + 12), readAddress(data, offset + 16), options, optionLength, pool);
        return header;
    }

    /**
     * A copy taken from cache; its options are copied into an array of its own.
     */
    public Ipv4Header copyHeader(Ipv4Header header, Ipv4HeaderCache cache) {
        Ipv4Header copy = cache.obtain(null);
        copy.copyFrom(header, AppComponents.getInstance().bufferPool);
        return copy;
    }

    /**
     * Writes the header with its options at offset. The checksum field is left zero; it is
     * computed over the written bytes afterwards (Ipv4Protocol.onBytesRead).
     */
    public void writeHeader(Ipv4Header header, byte[] buffer, int offset) {
        buffer[offset] = (byte) (0x40 | (header.getHeaderLength() / 4));
        buffer[offset + 1] = (byte) ((header.getDscp() << 2) | (header.getEcn() & 0x03));
        byteHelper.writeInt(header.getLength(), buffer, offset + 2, 2);
        byteHelper.writeInt(header.getIdentification(), buffer, offset + 4, 2);
        byteHelper.writeInt(((header.getFlags() & 0x60) << 8) | (header.getFragmentOffset() & 0x1FFF), buffer, offset + 6, 2);
        buffer[offset + 8] = header.getTimeToLive();
        buffer[offset + 9] = header.getProtocol();
        buffer[offset + 10] = buffer[offset + 11] = 0;
        System.arraycopy(header.getSourceAddress().getAddress(), 0, buffer, offset + 12, 4);
        System.arraycopy(header.getDestinationAddress().getAddress(), 0, buffer, offset + 16, 4);
        if (header.getOptionLength() > 0) {
            System.arraycopy(header.getOptions(), 0, buffer, offset + minHeaderLength, header.getOptionLength());
        }
    }

    /**
     * The four address bytes at offset; null, after the error is logged, if they can't be read.
     */
    public InetAddress readAddress(byte[] buffer, int offset) {
        byte[] address = new byte[4];
        System.arraycopy(buffer, offset, address, 0, 4);
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            CrashlyticsUtil.getInstance().logError(tag, "Exception", e);
            return null;
        }
    }

    public int readHeaderLength(byte[] buffer) {
        return readHeaderLength(buffer, 0);
    }

    private int readHeaderLength(byte[] buffer, int offset) {
        return (buffer[offset] & 0x0F) * 4;
    }

    public byte readProtocol(byte[] buffer) {
        return buffer[9];
    }
}
