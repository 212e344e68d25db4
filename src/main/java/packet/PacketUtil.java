package packet;

import app.vpn.parser.ParserConfig;
import app.vpn.parser.StreamParser;

import app.util2.ErrorReporter;

import android.util.Log;

import vpn.ip.IpPacket;
import vpn.ip.PacketParser;

import java.net.InetAddress;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared singleton for packet checks; every field is fixed at construction.
 */
public class PacketUtil {
    private static final PacketUtil instance = new PacketUtil();
    public final String tag = "BRO:PacketUtil";
    private final ProtocolTypes protocols = ProtocolTypes.getInstance();
    private final String unknownOptionPrefix = "unknown option: ";
    public final String sizePrefix = "size: ";
    public final byte ipv4Version = 4, ipv6Version = 6, invalidVersion = -128;
    private final StreamParser addressSpace = ParserConfig.getInstance().parser;
    private AtomicInteger counter = new AtomicInteger(0);

    public static PacketUtil getInstance() {
        return instance;
    }

    private boolean isIpVersion(byte version) {
        return version == ipv4Version || version == ipv6Version;
    }

    /**
     * The shift is signed, so 0x45 gives 4 but a first byte with the top bit set gives a negative
     * value, which isIpVersion then rejects.
     */
    public byte getVersion(byte[] buffer) {
        // first byte of packet is ip-version & header length
        return (byte) (buffer[0] >> 4);
        // left 4 bits store version, right 4 bits store header length
    }

    /**
     * Returns true when the options are rejected: kind 23, a length byte below 2, or any
     * exception. Returns false only after every option byte has been scanned. Unknown kinds are
     * logged and advance by one byte.
     */
    public boolean checkOptions(TcpPacket tcp) {
        boolean invalidOption = true;
        try {
            byte[] options = tcp.getOptions();
            byte current;
            for (int j = 0; j < tcp.optionLength; j++) {
                current = options[j];
                // each case skips the remaining bytes of the option,
                // the loop increment skips the kind byte itself
                switch (current) {
                    case 0: // end of option list, 1 byte

                    case 1: // no-operation, 1 byte

                        // Kinds 0 and 1 fall through to here and occupy a single byte.
                        continue; // no trailing bytes

                    case 3:  // window scale, 3 bytes

                    case 14: // TCP alternate checksum request, 3 bytes

                        j += 2;

                        break;

                    case 2: // maximum segment size, 4 bytes
                        j += 3;
                        break;

                    case 4: // selective ack permitted, 2 bytes

                        j += 1;

                        break;

                    case 5: // SACK blocks, explicit length

                    case 15: // TCP alternate checksum data, explicit length

                        // An explicit length below 2 cannot cover the kind and length bytes, so
                        // the options are rejected.
                        if ((options[j + 1] & 0xFF) < 2)
                            return invalidOption;
                        j += (options[j + 1] & 0xFF) - 1;

                        break;

                    case 8: // timestamp option, 10 bytes

                        j += 9;

                        break;

                    case 23:

                        return invalidOption;

                    default:

                        Log.e(tag, unknownOptionPrefix + current);
                }
            }
            invalidOption = false;
        } catch (Throwable th) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(tag, "Exception", th);
        }
        return invalidOption;
    }

    /**
     * This compares raw bytes, so an IPv4 address (4 bytes) never equals an IPv6 address (16
     * bytes).
     */
    public boolean sameAddress(InetAddress a1, InetAddress a2) {
        return arraysEqual(a1.getAddress(), a2.getAddress());
    }

    public boolean arraysEqual(byte[] arr1, byte[] arr2) {
        if (arr1.length != arr2.length)
            return false;
        for (int i = 0, len = arr1.length; i < len; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean isSiteLocal(InetAddress address) {
        return address.isSiteLocalAddress();
    }

    /**
     * Unsigned big-endian value of count bytes from offset; bytes at or past length are not read.
     */
    public long readBigEndian(byte[] buffer, int length, int offset, int count) {
        long value = 0;
        for (int i = offset; i < offset + count && i < length; i++) {
            value = (value << 8) | (buffer[i] & 0xFF);
        }
        return value;
    }

    public short readShort(byte[] buffer, int offset) {
        return (short) readBigEndian(buffer, buffer.length, offset, 2);
    }

    /**
     * Source port: the first two bytes after the IP header.
     */
    public int readShortAtOffset(byte[] packet, int length, int ipHeaderLength) {
        return (int) readBigEndian(packet, length, ipHeaderLength, 2);
    }

    /**
     * Destination port: bytes 2 and 3 after the IP header.
     */
    public int readDestPort(byte[] packet, int length, int ipHeaderLength) {
        return (int) readBigEndian(packet, length, ipHeaderLength + 2, 2);
    }

    /**
     * Writes the low count bytes of value big-endian at offset.
     */
    public void writeInt(long value, byte[] into, int offset, int count) {
        for (int i = count - 1; i >= 0; i--, value >>= 8) {
            into[offset + i] = (byte) value;
        }
    }

    /**
     * Writes two bytes big-endian at offset; nothing when fewer than two remain before intoLength.
     */
    public void writeShort(short value, byte[] into, int intoLength, int offset) {
        if (intoLength - offset >= 2) {
            writeInt(value, into, offset, 2);
        }
    }

    /**
     * Internet checksum (RFC 1071) of count bytes from offset, such as an IPv4 header whose checksum
     * field is zero.
     */
    public int checksum(byte[] buffer, int length, int offset, int count) {
        return fold(sum(buffer, offset, count, 0));
    }

    /**
     * IPv4 TCP or UDP checksum of the length bytes of segment at offset, over the pseudo header of
     * the two addresses, the protocol in byte 9 of the IP header at the start of buffer and the
     * segment length. The checksum field in the segment must be zero.
     */
    public int transportChecksum(byte[] buffer, int offset, int length, InetAddress destination, InetAddress source) {
        long sum = sum(source.getAddress(), 0, 4, 0);
        sum = sum(destination.getAddress(), 0, 4, sum) + (buffer[9] & 0xFF) + length;
        return fold(sum(buffer, offset, length, sum));
    }

    /**
     * IPv6 form of transportChecksum: 16-byte addresses, and the packet's upper-layer protocol as
     * next header.
     */
    public int computePacketChecksum(IpPacket packet, byte[] buffer, int offset, int length, byte[] destination, byte[] source) {
        long sum = sum(source, 0, 16, 0);
        sum = sum(destination, 0, 16, sum) + (packet.getProtocol() & 0xFF) + length;
        return fold(sum(buffer, offset, length, sum));
    }

    // Adds count bytes as 16-bit big-endian words; an odd last byte is the high half of a word.
    private long sum(byte[] buffer, int offset, int count, long sum) {
        for (int i = 0; i < count; i += 2) {
            sum += (buffer[offset + i] & 0xFF) << 8;
            if (i + 1 < count) {
                sum += buffer[offset + i + 1] & 0xFF;
            }
        }
        return sum;
    }

    // One's complement of the sum folded to 16 bits.
    private int fold(long sum) {
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    /**
     * The version is checked first, so the parser is asked only about IPv4 or IPv6 buffers. Only
     * TCP and UDP pass.
     */
    public boolean isValidPacket(PacketParser parser, byte[] buffer, IpPacket packet) {
        byte version = getVersion(buffer);
        return isIpVersion(version)
                && protocols.isTransportProtocol(version, parser, buffer, packet);
    }
}
