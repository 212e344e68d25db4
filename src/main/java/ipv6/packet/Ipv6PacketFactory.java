/*
 * Converts IPv6 packet headers between raw bytes and Ipv6Packet objects through one shared
 * singleton. parseIpv6Header reads the fixed 40-byte header, then walks the extension headers,
 * linking each parsed header after the previous one in the packet's header chain. The walk stops
 * at code 6, 17, 58 or the no-next-header code 59, and that end link records the protocol and the
 * summed header length. toBytes reverses this: it writes the fixed header and then each extension
 * header of the chain into a buffer sized by that stored length, and copyPacket rebuilds a chain
 * link by link. Scratch arrays come from the app-wide buffer pool, while the log builder and the
 * packets come from the calling thread's ThreadCache buffers.
 */
package ipv6.packet;

import ipv6.exception.Ipv6ParseException;
import vpn.ip.IpPacket;
import lombok.SneakyThrows;
import nmp.util.AppComponents;
import nmp.util.BufferPool;
import app.util2.CrashlyticsUtil;
import app.util2.Separators;
import nmp.util.ThreadCache;
import packet.PacketUtil;

import android.util.Log;

import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton: the private constructor fills the code lists and every caller shares the one instance
 * from getInstance, so header classes such as Ipv6RoutingHeader read their type codes from this
 * same object.
 */
public class Ipv6PacketFactory {

    /**
     * Used as the log tag, as the crash-report tag and as the owner tag passed to every buffer
     * pool allocate and borrow call.
     */
    private static final String TAG = "ARO:IPv6PacketFactory";

    private static final Ipv6PacketFactory instance = new Ipv6PacketFactory();

    public final boolean debugEnabled = false;
    public final boolean verboseEnabled = false;

    private final Separators platformHolder = Separators.getInstance();
    private final PacketUtil byteConverter = PacketUtil.getInstance();

    private final String fragmentWriteMethodName = "writeIPv6FragmentHeaderToBuffer";
    private final String routingWriteMethodName = "writeIPv6RoutingHeaderToBuffer";
    private final String optionsWriteMethodName = "writeIPv6OptionsHeaderToBuffer";
    private final String nullNextHeaderMessage = "Break loop, because next header is null.";

    /**
     * Fixed pieces of verbose log lines and exception messages; each verbose step clears the
     * thread's shared StringBuilder, appends one of these and then the value before logging.
     */
    private final String createHeaderLabel = "createIPv6Header";
    private final String bufferLengthLabel = "Buffer for parsing length = ";
    private final String startPositionLabel = " start position = ";
    private final String binaryFirstBytesLabel = "Binary view of first 4 bytes:";
    private final String optionsExtensionLengthLabel = "createIPv6OptionsExtensionHeader - Header Extension Length = ";
    private final String totalOptionsLengthLabel = " Total Options Data Length = ";
    private final String nextHeaderLabel = "Next Header = ";
    private final String hopLimitLabel = "Hop Limit = ";

    private final String binaryNextBytesLabel = "Binary view of next 2 bytes: ";
    private final String ipVersionLabel = "Ip version = ";
    private final String dscpLabel = "Differentiated Services Code Point = ";
    private final String ecnLabel = "Explicit Congestion Notification = ";
    private final String flowLabelLabel = "Flow Label = ";
    private final String payloadLengthLabel = "Payload Length = ";
    private final String totalHeaderLengthLabel = "createIPv6HeaderData - Total IPv6 header length = ";
    private final String routingTypeLabel = "   Routing Type = ";
    private final String segmentsLeftLabel = "   Segments Left = ";
    private final String totalRoutingLengthLabel = "   Total Routing Data Length = ";
    private final String routingExtensionLengthLabel = "createIPv6RoutingHeader - Header Extension Length = ";
    private final String getProtocolName = "getProtocol";
    private final String sourceAddressLabel = "sourceAddress      = ";
    private final String destinationAddressLabel = "destinationAddress = ";
    private final String notEnoughBufferMessage = "Not enough buffer length";
    private final String noNextHeaderMessage = "IPv6 does not have next header. Attempt to write incorrect IPv6 Header.";
    private final String headerLengthMismatchMessage = "Mismatch between input IP Header Length and output buffer length.";
    private final String protocolVersionUnsetMessage = "Protocol version don't set for this IPv6 Header. Attempt to write incorrect IPv6 Header.";
    private final String headerLengthUnsetMessage = "IP header length not set for this IPv6 Header. Attempt to write incorrect IPv6 Header.";
    private final String breakLoopCodeLabel = "Break loop, because next header code = ";
    private final String unknownNextHeaderMessage = "Unknown next header code. Break next header parsing.";
    private final String fragmentOffsetLabel = "createIPv6FragmentHeader - Fragment Offset = ";
    private final String flagLabel = " Flag = ";
    private final String identificationLabel = " Identification = ";
    private final String notImplementedPrefix = "Not implemented: ";

    /**
     * Size of the fixed IPv6 header; parsing rejects input with fewer bytes after the start
     * position, and both the extension walk and toBytes begin at this offset.
     */
    public final byte headerLength = 40;
    /**
     * Unit of an extension header's length byte: a header whose length byte is n spans n * 8 bytes
     * beyond its first 8, so n = 2 gives a 24-byte header.
     */
    public final byte extensionUnitSize = 8;
    /**
     * Smallest extension header and the whole size of a fragment header; each parse and write
     * helper checks that at least this many bytes remain before touching the buffer.
     */
    public final byte defaultExtensionSize = 8;

    /* Extension codes */
    public final short hopByHopCode = 0;
    public final short destinationOptionsCode = 60;
    public final short routingCode = 43;
    public final short fragmentCode = 44;
    public final short authenticationCode = 51;
    public final short encapsulatingSecurityCode = 50;
    public final short mobilityCode = 135;
    public final short noNextHeaderCode = 59; // Stop processing

    /* Field sizes in bytes */
    private final short flowLabelBytes = 3;
    /**
     * Only half of this, 2 bytes, is read for the payload length; toBytes uses the full 4 as the
     * size of a scratch int and keeps its last 2 bytes.
     */
    private final short payloadLengthBytes = 4;
    private final short trafficClassBytes = 2;
    /**
     * Serves both as the identification length and, in writeFragmentHeader, as its offset inside
     * the fragment header, because the identification starts at byte 4.
     */
    private final short identificationBytes = 4;
    /**
     * Halved to 2 wherever it is used: the offset and flag bits occupy bytes 2 and 3 of the
     * fragment header.
     */
    private final short fragmentOffsetBytes = 4;


    // IP layer code
    public final List extensionCodes = new ArrayList();

    // TCP layer codes
    private final short tcpCode = 6;

    // UDP layer codes
    private final short udpCode = 17;

    // ICMP layer codes
    private final short icmpCode = 58;

    // All protocols code, that signal about end of the next header parsing
    public final List terminalCodes = new ArrayList();

    /**
     * Fills both code lists with boxed Short values; the parse loop looks up a short header type
     * with contains, which boxes it to Short as well, and lookups match only because the element
     * types agree.
     */
    private Ipv6PacketFactory(){
        extensionCodes.add(hopByHopCode);
        extensionCodes.add(destinationOptionsCode);
        extensionCodes.add(routingCode);
        extensionCodes.add(fragmentCode);
        extensionCodes.add(authenticationCode);
        extensionCodes.add(encapsulatingSecurityCode);
        extensionCodes.add(mobilityCode);
        extensionCodes.add(noNextHeaderCode);

        terminalCodes.add(tcpCode);
        terminalCodes.add(udpCode);
        terminalCodes.add(icmpCode);
    }

    public static Ipv6PacketFactory getInstance() {
        return instance;
    }

    /**
     * startPosition points at the reserved byte, one past the next-header byte, so offset and
     * flags are read from startPosition + 1 and startPosition + 2 and the 4-byte identification
     * from startPosition + 3. At least 8 bytes must remain from startPosition, otherwise
     * Ipv6ParseException is thrown.
     */
    private Ipv6FragmentHeader parseFragmentHeader(byte[] buffer, int bufferLength, int startPosition,
                                                   boolean verbose,
                                                   StringBuilder builder) throws Ipv6ParseException {

        if ((bufferLength - startPosition) < defaultExtensionSize) {

            throw new Ipv6ParseException(notEnoughBufferMessage);
        }

        // 13 bits of fragment offset, shifted right by 3 bits into two bytes
        short fragmentOffset;
        byte[] offsetBytes = new byte[fragmentOffsetBytes / 2];
        // Copies header bytes 2 and 3, which hold 13 offset bits followed by 2 reserved bits and
        // the more-fragments bit.
        System.arraycopy(buffer, startPosition + 1, offsetBytes, 0, fragmentOffsetBytes / 2);
        // Shifting the pair right by 3 drops the flag bits: bytes 0x00 0x19 become 0x00 0x03, an
        // offset of 3. Byte 1 is rebuilt first because it needs the low 3 bits of the old byte 0.
        offsetBytes[1] = (byte) (((offsetBytes[1] & 0xF8) >>> 3) | ((offsetBytes[0] & 0x07) << 5));
        offsetBytes[0] = (byte) ((offsetBytes[0] & 0xF8) >>> 3);

        fragmentOffset = byteConverter.readShort(offsetBytes, 0);

        boolean moreFragments;
        // The low bit of header byte 3 is the more-fragments flag; in the 0x19 example it is set,
        // so moreFragments is true.
        moreFragments = ((byte)(buffer[startPosition + (fragmentOffsetBytes / 2)] & (1))) == 1;

        // Reads header bytes 4 to 7 as an unsigned 32-bit value; a long keeps identifications of
        // 2^31 and above positive.
        long identification = readUnsignedValue(buffer, bufferLength, startPosition  + (fragmentOffsetBytes / 2) + 1,identificationBytes);

        if (verbose) {

            builder.delete(0, builder.length());
            builder.append(fragmentOffsetLabel);

            builder.append(fragmentOffset);
            builder.append(flagLabel);

            builder.append(moreFragments);
            builder.append(identificationLabel);
            builder.append(identification);
            Log.d(TAG, builder.toString());
        }

        return new Ipv6FragmentHeader(fragmentOffset,
                moreFragments,
                identification);
    }

    /**
     * Serves both hop-by-hop and destination-options headers; headerType is kept so the link
     * before this one can write it as its next-header value. startPosition points at the length
     * byte, and the options run from the next byte for length * 8 + 6 bytes, so the whole header
     * with its next-header and length bytes is length * 8 + 8. Length 1 gives 14 option bytes in a
     * 16-byte header.
     */
    private Ipv6OptionsHeader parseOptionsHeader(short headerType, byte[] buffer, int bufferLength, int startPosition,
                                                 boolean verbose,
                                                 StringBuilder builder) throws Ipv6ParseException {

        if ((bufferLength - startPosition) < defaultExtensionSize) {

            throw new Ipv6ParseException(notEnoughBufferMessage);
        }

        // [startPosition] byte - contain length of extension header. Minimum length = 6 bytes
        short length = (short)(buffer[startPosition] & 0xFF);
        // Example: a length byte of 0 gives 0 * 8 + 8 - 2 = 6 option bytes, the smallest options
        // block.
        int optionsLength = (length * extensionUnitSize) + defaultExtensionSize - 2;

        // A second check once the declared length is known, since the first one only covers the
        // minimum 8 bytes.
        if ((bufferLength - startPosition - 1) < optionsLength) {

            throw new Ipv6ParseException(notEnoughBufferMessage);
        }

        // The options array comes from the shared buffer pool and is handed to the returned
        // header, so it is not recycled here.
        byte[] options = AppComponents.getInstance().bufferPool.allocate(optionsLength, TAG);

        System.arraycopy(buffer, startPosition + 1, options, 0,
                optionsLength);

        if (verbose) {

            builder.delete(0, builder.length());
            builder.append(optionsExtensionLengthLabel);

            builder.append(length);
            builder.append(totalOptionsLengthLabel);
            builder.append(options.length);

            Log.d(TAG, builder.toString());
        }

        return new Ipv6OptionsHeader(headerType, length, options);
    }

    /**
     * startPosition points at the length byte, followed by routing type, segments left and 4
     * reserved bytes; routing data starts 7 bytes after startPosition and is headerExtLength * 8
     * bytes long. With headerExtLength 2 the data is 16 bytes and the whole header, next-header
     * byte included, is 24.
     */
    private Ipv6RoutingHeader parseRoutingHeader(byte[] buffer, int bufferLength, int startPosition,
                                                 boolean verbose,
                                                 ThreadCache.ThreadBuffers threadBuffers,
                                                 StringBuilder builder) throws Ipv6ParseException {

        if ((bufferLength - startPosition) < defaultExtensionSize) {

            throw new Ipv6ParseException(notEnoughBufferMessage);
        }

        // Read all routing header fields
        short headerExtLength = (short)(buffer[startPosition] & 0xFF);
        short routingType = (short)(buffer[startPosition + 1] & 0xFF);
        short segmentsLeft = (short)(buffer[startPosition + 2] & 0xFF);

        // Checks that the declared routing data fits after the 7 fixed bytes that follow
        // startPosition, before any copy is made.
        if ((bufferLength - startPosition - (defaultExtensionSize - 1)) < headerExtLength * extensionUnitSize) {

            throw new Ipv6ParseException(notEnoughBufferMessage);
        }

        // The reserved bytes come from the pool while the routing data is a fresh array; both are
        // handed to the returned header.
        byte[] reservedBytes = AppComponents.getInstance().bufferPool.allocate(4, TAG);
        System.arraycopy(buffer, startPosition + 3, reservedBytes, 0, reservedBytes.length);

        // Zero is allowed: headerExtLength 0 gives an empty routing data array and an 8-byte
        // header.
        int totalRoutingDataLength = headerExtLength * extensionUnitSize;
        byte[] routingData = new byte[totalRoutingDataLength];

        System.arraycopy(buffer, startPosition + defaultExtensionSize - 1, routingData, 0,
                totalRoutingDataLength);


        if (verbose) {

            builder.delete(0, builder.length());
            builder.append(routingExtensionLengthLabel);
            builder.append(headerExtLength);
            Log.d(TAG, builder.toString());

            builder.delete(0, builder.length());
            builder.append(routingTypeLabel);
            builder.append(routingType);
            Log.d(TAG, builder.toString());

            builder.delete(0, builder.length());
            builder.append(segmentsLeftLabel);
            builder.append(segmentsLeft);
            Log.d(TAG, builder.toString());

            builder.delete(0, builder.length());
            builder.append(totalRoutingLengthLabel);
            builder.append(totalRoutingDataLength);
            Log.d(TAG, builder.toString());
        }

        return new Ipv6RoutingHeader(headerExtLength, routingType, segmentsLeft, reservedBytes,
                routingData);
    }

    /**
     * Inverse of parseFragmentHeader, except that destinationStartPosition points at the header's
     * first byte, the next-header field. The header must have a following link, whose type becomes
     * that field; both the room check and the link check throw before anything is written.
     */
    private void writeFragmentHeader(Ipv6FragmentHeader fragmentHeader, byte[] destination,
                                     int destinationLength, int destinationStartPosition,
                                     ThreadCache.ThreadBuffers threadBuffers) throws Ipv6ParseException {

        if (destinationLength - destinationStartPosition < defaultExtensionSize) {
            throw new Ipv6ParseException(notEnoughBufferMessage);
        }

        if (!fragmentHeader.hasNext()) {

            throw new Ipv6ParseException(noNextHeaderMessage);
        }

        // Next header type
        destination[destinationStartPosition] = (byte)(fragmentHeader.getNext().getType() & 0xFF);

        // Reserved byte
        destination[destinationStartPosition + 1] = 0;

        // A 2-byte pooled scratch array receives the offset before it is shifted into place, and
        // it goes back to the pool once both bytes are copied out.
        BufferPool bufferPool = AppComponents.getInstance().bufferPool;
        byte[] offsetBytes = bufferPool.borrow(2, TAG);
        byteConverter.writeShort(
                fragmentHeader.getFragmentOffset(),
                offsetBytes,
                2,
                0);

        // Shift the 13-bit fragment offset left by 3 bits and put the "more fragments" flag into the lowest bit
        byte lowByte = offsetBytes[1];
        // Shifts left by 3, the reverse of parsing: offset 3 with more fragments set gives bytes
        // 0x00 and 0x19. The old low byte is saved first because byte 0 takes its top 3 bits after
        // byte 1 has been overwritten.
        offsetBytes[0] = (byte)(((lowByte & 0xE0) >>> 5) | ((offsetBytes[0] & 0x1F) << 3));
        offsetBytes[1] = (byte)(((lowByte & 0xFF) << 3) | (fragmentHeader.isMoreFragments() ? 1 : 0));

        destination[destinationStartPosition + 2] = offsetBytes[0];
        destination[destinationStartPosition + 3] = offsetBytes[1];

        bufferPool.recycle(offsetBytes);

        // The identification goes to bytes 4 to 7; writeUnsignedInt skips the write silently when
        // fewer than 4 bytes remain, which the 8-byte check above already rules out.
        writeUnsignedInt(fragmentHeader.getIdentification(), destination, destinationLength,
                destinationStartPosition + identificationBytes);
    }

    /**
     * Writes the next-header type and length byte, then at most length * 8 + 6 option bytes from
     * byte 2, so a shorter options array leaves the rest of the header as it was in destination.
     * The room check covers the full length * 8 + 8 bytes.
     */
    private void writeOptionsHeader(Ipv6OptionsHeader optionsHeader, byte[] destination,
                                           int destinationLength, int destinationStartPosition
    ) throws Ipv6ParseException {

        if (destinationLength - destinationStartPosition < optionsHeader.getLength()
                *extensionUnitSize + defaultExtensionSize) {

            throw new Ipv6ParseException(notEnoughBufferMessage);
        }

        if (!optionsHeader.hasNext()) {

            throw new Ipv6ParseException(noNextHeaderMessage);
        }

        // Next header type and length of the extension header
        destination[destinationStartPosition] = (byte)(optionsHeader.getNext().getType() & 0xFF);
        destination[destinationStartPosition + 1] = (byte)(optionsHeader.getLength() & 0xFF);

        // Options data fills the rest of the header after the next header and length bytes
        int optionsLength = Math.min(optionsHeader.getOptions().length,
                optionsHeader.getLength() * extensionUnitSize + defaultExtensionSize - 2);

        System.arraycopy(optionsHeader.getOptions(), 0, destination, destinationStartPosition + 2,
               optionsLength);
    }

    /**
     * Lays out next type, length, routing type and segments left in bytes 0 to 3, the reserved
     * bytes from byte 4 and the routing data from byte 8, mirroring parseRoutingHeader. Both
     * arrays are copied at their own lengths, so they must fit within the headerExtLength * 8 + 8
     * bytes that the room check covers.
     */
    private void writeRoutingHeader(Ipv6RoutingHeader routingHeader, byte[] destination,
                                           int destinationLength, int destinationStartPosition
                                           ) throws Ipv6ParseException {

        if (destinationLength - destinationStartPosition < routingHeader.getHeaderExtLength()
                *extensionUnitSize + defaultExtensionSize) {

            throw new Ipv6ParseException(notEnoughBufferMessage);
        }

        if (!routingHeader.hasNext()) {

            throw new Ipv6ParseException(noNextHeaderMessage);
        }

        // Next header type, length of the extension header, routing type and segments left
        destination[destinationStartPosition] = (byte)(routingHeader.getNext().getType() & 0xFF);
        destination[destinationStartPosition + 1] = (byte)(routingHeader.getHeaderExtLength() & 0xFF);
        destination[destinationStartPosition + 2] = (byte)(routingHeader.getRoutingType() & 0xFF);
        destination[destinationStartPosition + 3] = (byte)(routingHeader.getSegmentsLeft() & 0xFF);

        System.arraycopy(routingHeader.getReservedBytes(), 0, destination, destinationStartPosition + 4,
                routingHeader.getReservedBytes().length);

        System.arraycopy(routingHeader.getRoutingData(), 0, destination, destinationStartPosition + 8,
                routingHeader.getRoutingData().length);
    }

    /**
     * Builds a new packet from cache with the same fixed-header values and a rebuilt header chain.
     * Addresses are rebuilt from their bytes; if that fails, the stack trace is printed and the
     * copy gets a null address. Protocol and total length are copied last, after the chain.
     */
    public Ipv6Packet copyPacket(Ipv6Packet packet, Ipv6HeaderCache cache) {
        Inet6Address sourceAddress = null;
        Inet6Address destinationAddress = null;

        try {

           sourceAddress = Inet6Address.getByAddress(null, packet.getSourceAddress().getAddress(), -1);
           destinationAddress = Inet6Address.getByAddress(null, packet.getDestinationAddress().getAddress(), -1);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        Ipv6Packet result = cache.acquirePacket(null);

        result.initialize(packet.getTrafficClass(), packet.getExplicitCongestionNotification(), packet.getFlowLabel(),
                packet.getPayloadLength(),
                packet.getHopLimit(), sourceAddress, destinationAddress);

        Ipv6HeaderLink current = packet.getHeaderChain();
        Ipv6HeaderLink newLink = result.getHeaderChain();

        // Walks both chains in step: each pass appends a new link after newLink and then advances
        // both cursors, so for the types handled below newLink ends on the copy of current's link.
        while (current.hasNext()) {

            switch (current.getNext().getType()) {

                case 0:
                // The options copy takes its type from the source header, so hop-by-hop and
                // destination-options headers keep their own code.
                case 60: {

                    Ipv6OptionsHeader header = (Ipv6OptionsHeader)current.getNext();
                    newLink.setNext(new Ipv6OptionsHeader(header.getType(),
                            header.getLength(),
                            header.getOptions()));

                    break;
                }

                case 43: {

                    Ipv6RoutingHeader header = (Ipv6RoutingHeader)current.getNext();
                    // Ipv6RoutingHeader stores the arrays it is given, so this copy shares its
                    // reserved and routing data arrays with the source packet.
                    newLink.setNext(new Ipv6RoutingHeader(header.getHeaderExtLength(),
                            header.getRoutingType(),
                            header.getSegmentsLeft(),
                            header.getReservedBytes(),
                            header.getRoutingData()));

                    break;
                }

                case 44: {

                    Ipv6FragmentHeader header = (Ipv6FragmentHeader)current.getNext();
                    Ipv6FragmentHeader fragment = new Ipv6FragmentHeader(header.getFragmentOffset(),
                            header.isMoreFragments(),
                            header.getIdentification());

                    newLink.setNext(fragment);
                    // Registers the new fragment link on the copy, so its fragment reference
                    // points into its own chain and not into the source's.
                    result.setFragmentHeader(fragment);

                    break;
                }

                case 6:
                case 17:
                case 58:
                case 59: {

                    // End types become plain typed links that carry only their code.
                    newLink.setNext(new Ipv6TypedHeader(current.getNext().getType()));

                    break;
                }
            }

            current = current.getNext();
            newLink = newLink.getNext();
        }

        result.setProtocol(packet.getProtocol());
        result.setTotalLength(packet.getTotalLength());

        return result;
    }

    public IpPacket parsePacket(byte[] source, int sourceLength) {

        try {

            return parseIpv6Header(source, sourceLength, 0, ThreadCache.getInstance().getBuffers(),
                    false);
        } catch (Exception e) {

            CrashlyticsUtil.getInstance().logError(TAG, "Exception", e);
        }

        return null;
    }

    @SneakyThrows
    public Ipv6Packet parseIpv6Header(byte[] source, int sourceLength, int sourcePosition,
                                      ThreadCache.ThreadBuffers threadBuffers,
                                      boolean verbose) {

        if (sourceLength - sourcePosition < headerLength) {

            throw new Ipv6ParseException(notEnoughBufferMessage);
        }

        StringBuilder builder = threadBuffers.builder;

        // ipVersion holds the top 4 traffic-class bits, which are joined with the top 2 bits of
        // byte 1 into the 6-bit DSCP. Example: bytes 0x6B 0x8C give 0xB = 11, then 11 << 2 | 2 =
        // 46.
        byte ipVersion = (byte)(source[sourcePosition] & 0xF); // 0, 1, 2, 3 bits of the first byte
        // Access to the 4, 5, 6, 7, 8, 9 bits of the first and 0, 1 bits of the second byte
        // Shift the first << two bits and set last two bits from the higher (because, in java byte is signed int we need store only positive values)
        byte dscp = (byte)((ipVersion << 2) | (byte)((source[sourcePosition + 1] & 0xC0) >>> 6));

        // ECN is the 0x30 bits of byte 1; with byte 1 = 0x8C it is 0.
        byte electionCongestionNotification = (byte)((source[sourcePosition + 1] & 0x30) >>> 4);

        BufferPool bufferPool = AppComponents.getInstance().bufferPool;
        // The flow label is the low 20 bits of bytes 1 to 3; masking the first copied byte with
        // 0x0F drops the DSCP and ECN bits before the 3 bytes are read as one number.
        byte[] threeBytes = bufferPool.borrow(flowLabelBytes, TAG);
        System.arraycopy(source, sourcePosition + 1, threeBytes, 0, flowLabelBytes);
        threeBytes[0] &= (0x0F); // remained all bits except 4,5,6,7, because these bits are ECN
        int flowLabel = (int)byteConverter.readBigEndian(threeBytes, flowLabelBytes, 0, flowLabelBytes);
        bufferPool.recycle(threeBytes);

        // Only bytes 4 and 5 hold the payload length, hence the halved field size.
        int payloadLength = (int)byteConverter.readBigEndian(source, sourceLength,
                sourcePosition + 4, payloadLengthBytes / 2);

        short nextHeaderType = (short)(source[sourcePosition + 6] & 0xFF); // this can be extension header type or protocol type
        short hopLimit = (short)(source[sourcePosition + 7] & 0xFF);

        // Addresses sit at offsets 8 and 24, 16 bytes each; readAddress returns null on failure,
        // and the verbose block checks for that before logging them.
        Inet6Address sourceAddress = readAddress(source, sourcePosition + 8);
        Inet6Address destinationAddress = readAddress(source, sourcePosition + 24);


        if (verbose) {

            // Log verbose statistic

            Log.d(TAG, createHeaderLabel);

            // ARRAY BOUNDS

            builder.delete(0, builder.length());
            builder.append(bufferLengthLabel);
            builder.append(sourceLength);
            builder.append(startPositionLabel);
            builder.append(sourcePosition);
            Log.d(TAG, builder.toString());

            // FIRST 4 BYTES

            Log.d(TAG, binaryFirstBytesLabel);
            builder.delete(0, builder.length());

            // The '& 255 | 256' sets a ninth bit, so toBinaryString always gives 9 digits;
            // dropping the first leaves 8 with leading zeros, so 0x05 prints as 00000101.
            for (byte i = 0; i < 4; i++) {

                builder.append(" ");
                builder.append(Integer.toBinaryString(source[sourcePosition + i] & 255 | 256).substring(1));
            }

            Log.d(TAG, builder.toString());

            // DSCP

            builder.delete(0, builder.length());
            builder.append(dscpLabel);
            builder.append(dscp);
            Log.d(TAG, builder.toString());

            // EXPLICIT CONGESTION NOTIFICATION

            builder.delete(0, builder.length());
            builder.append(ecnLabel);
            builder.append(electionCongestionNotification);
            Log.d(TAG, builder.toString());

            // FLOW LABEL

            builder.delete(0, builder.length());
            builder.append(flowLabelLabel);
            builder.append(flowLabel);
            Log.d(TAG, builder.toString());

            // PAYLOAD LENGTH

            Log.d(TAG, binaryNextBytesLabel);

            builder.delete(0, builder.length());

            for (byte i = 4; i < 6; i++) {

                builder.append(" ");
                builder.append(Integer.toBinaryString(source[sourcePosition + i] & 255 | 256).substring(1));
            }

            Log.d(TAG, builder.toString());

            builder.delete(0, builder.length());
            builder.append(payloadLengthLabel);
            builder.append(payloadLength);
            Log.d(TAG, builder.toString());

            // NEXT HEADER TYPE ( OR PROTOCOL)

            Log.d(TAG, binaryNextBytesLabel);

            builder.delete(0, builder.length());

            for (byte i = 6; i < 8; i++) {

                builder.append(" ");
                builder.append(Integer.toBinaryString(source[sourcePosition + i] & 255 | 256).substring(1));
            }

            Log.d(TAG, builder.toString());

            builder.delete(0, builder.length());
            builder.append(nextHeaderLabel);
            builder.append(nextHeaderType);
            Log.d(TAG, builder.toString());

            // HOP LIMIT

            builder.delete(0, builder.length());
            builder.append(hopLimitLabel);
            builder.append(hopLimit);
            Log.d(TAG, builder.toString());

            builder.delete(0, builder.length());

            if (destinationAddress != null && sourceAddress != null) {

                // SOURCE ADDRESS

                builder.delete(0, builder.length());
                builder.append(sourceAddressLabel);
                builder.append(sourceAddress.getHostAddress());
                builder.append('%');
                builder.append(sourceAddress.getScopeId());
                Log.d(TAG, builder.toString());

                // DESTINATION ADDRESS

                builder.delete(0, builder.length());
                builder.append(destinationAddressLabel);
                builder.append(destinationAddress.getHostAddress());
                builder.append('%');
                builder.append(destinationAddress.getScopeId());
                Log.d(TAG, builder.toString());
            }
        }


        // Starting create result Packet
        Ipv6Packet packet = threadBuffers.getIpv6HeaderCache().acquirePacket(null);
        packet.initialize(dscp, electionCongestionNotification, flowLabel, payloadLength, hopLimit, sourceAddress, destinationAddress);
        final Ipv6HeaderLink header = packet.getHeaderChain();
        Ipv6HeaderLink current = header;

        // Change position on the next header type field
        int position = sourcePosition + headerLength;
        short followingHeaderType;

        // Loops while the type is a listed extension code other than 59; terminal protocol codes
        // and unknown codes leave the loop and are handled after it.
        while (extensionCodes.contains(nextHeaderType) && nextHeaderType != noNextHeaderCode) {

            // Guards the read of the next-header byte below; the parse helpers then check their
            // own lengths.
            if (position >= sourceLength) {

                throw new Ipv6ParseException(notEnoughBufferMessage);
            }

            // The first byte of the current extension header holds the type of the header after it
            followingHeaderType = (short)(source[position] & 0xFF);

            // According to the current header type parse this header, detect its length,
            // move the position and put the created header into current as next link.
            // Then set current as next (move on the next header).
            if (nextHeaderType == hopByHopCode || nextHeaderType == destinationOptionsCode) {

                Ipv6OptionsHeader options = parseOptionsHeader(nextHeaderType, source, sourceLength,
                        position + 1, verbose, builder);
                current.setNext(options);
                // Advances past the whole header, next-header byte included: length 0 moves 8
                // bytes and length 2 moves 24.
                position+=(options.getLength() * extensionUnitSize + defaultExtensionSize);
            }
            else  if (nextHeaderType == routingCode) {

                Ipv6RoutingHeader routing = parseRoutingHeader(source, sourceLength,
                        position + 1, verbose, threadBuffers, builder);
                current.setNext(routing);
                position+=((routing.getHeaderExtLength() * extensionUnitSize) + defaultExtensionSize);
            }
            else if (nextHeaderType == fragmentCode) {

                Ipv6FragmentHeader fragment = parseFragmentHeader(source, sourceLength,
                        position + 1, verbose, builder);
                current.setNext(fragment);
                // The packet also keeps a direct reference to its fragment header besides the
                // chain link.
                packet.setFragmentHeader(fragment);

                position+=defaultExtensionSize;
            }
            else {

                // Authentication, ESP and mobility headers are listed but not parsed.
                throw new Ipv6ParseException(notImplementedPrefix + nextHeaderType);
            }

            current = current.getNext();

            if (verbose) {

                builder.delete(0, builder.length());
                builder.append(nextHeaderLabel);
                builder.append(followingHeaderType);
                Log.d(TAG, builder.toString());
            }

            nextHeaderType = followingHeaderType;
        }

        // Starting create other header and full packet and calculate some values

        // This will be the last header
        if (nextHeaderType == noNextHeaderCode || terminalCodes.contains(nextHeaderType)){

            // Stop process, because the next header absent
            current.setNext(new Ipv6TypedHeader(nextHeaderType));

            packet.setProtocol((byte)(nextHeaderType & 0xFF));

            packet.setTotalLength(position - sourcePosition);

            if (verbose) {

                builder.delete(0, builder.length());
                builder.append(breakLoopCodeLabel);
                builder.append(nextHeaderType);
                Log.d(TAG, builder.toString());
            }
        } else {

            // Any other code ends parsing with an exception whose message ends with that code,
            // built in the thread's shared builder.
            builder.delete(0, builder.length());
            builder.append(unknownNextHeaderMessage);
            builder.append(nextHeaderType);
            throw new Ipv6ParseException(builder.toString());
        }

        return packet;
    }

    /**
     * Serialises only the headers, fixed and extension, into a pooled array of getTotalLength()
     * bytes; no payload is written. It needs a non-empty chain and a protocol and total length
     * other than -128, and returns null on any Ipv6ParseException, including a final position that
     * differs from the stored total length.
     */
    public byte[] toBytes(Ipv6Packet ipv6Header) {

        try {
        ThreadCache.ThreadBuffers threadBuffers = ThreadCache.getInstance().getBuffers();
        StringBuilder builder = threadBuffers.builder;

        if (!ipv6Header.getHeaderChain().hasNext()) {

            throw new Ipv6ParseException(noNextHeaderMessage);
        }

        // -128 marks a value that is not set
        if (ipv6Header.getProtocol() == -128) {

            throw new Ipv6ParseException(protocolVersionUnsetMessage);
        }

        if (ipv6Header.getTotalLength() == -128) {

            throw new Ipv6ParseException(headerLengthUnsetMessage);
        }

        int totalLength = ipv6Header.getTotalLength();

        BufferPool bufferPool = AppComponents.getInstance().bufferPool;
        // The pool supplies the output array, which is returned to the caller and so is not
        // recycled here.
        byte[] result = bufferPool.allocate(totalLength, TAG);

        int currentPosition = 0;

        byte version = ipv6Header.getVersion();
        // The traffic class value is the 6-bit DSCP that parseIpv6Header stored, split across
        // bytes 0 and 1 below. Example: DSCP 46 with version 6 gives byte 0 = 0x6B, and with ECN 0
        // the top 4 bits of byte 1 become 1000.
        byte election = ipv6Header.getTrafficClass();

        // Version and the 4 high bits of DSCP
        result[currentPosition] = (byte)((byte)((election & 0x3F) >>> 2) | (byte)((version & 0x0F) << 4));
        // The 2 low bits of DSCP and ECN
        election = (byte)((byte)((election & 0x3F) << 6)
                | (byte)((ipv6Header.getExplicitCongestionNotification() & 0x03) << 4));

        // A 4-byte scratch int receives the flow label; its bytes 1 to 3 are taken, the first
        // masked to its low nibble so it cannot disturb the DSCP and ECN bits already in output
        // byte 1.
        byte[] threeBytes = bufferPool.borrow(flowLabelBytes + 1, TAG);
        byteConverter.writeInt(ipv6Header.getFlowLabel(), threeBytes, 0, threeBytes.length);
        result[currentPosition + 1] = (byte)(election | (byte)(threeBytes[flowLabelBytes - 2] & 0x0F));
        result[currentPosition + 2] = threeBytes[flowLabelBytes - 1];
        result[currentPosition + 3] = threeBytes[flowLabelBytes];
        currentPosition += flowLabelBytes + 1;
        bufferPool.recycle(threeBytes);

        // Only the last 2 of the 4 scratch bytes go to output bytes 4 and 5, because the payload
        // length field is 16 bits.
        byte[] fourBytes = bufferPool.borrow(payloadLengthBytes, TAG);
        byteConverter.writeInt(ipv6Header.getPayloadLength(), fourBytes, 0, fourBytes.length);
        result[currentPosition] = fourBytes[payloadLengthBytes - 2];
        result[currentPosition + 1] = fourBytes[payloadLengthBytes - 1];
        bufferPool.recycle(fourBytes);
        currentPosition += 2;

        // Byte 6 names the first link of the chain, which is either the first extension header or
        // the protocol link.
        result[currentPosition] =
                (byte)(ipv6Header.getHeaderChain().getNext().getType() & 0xFF);

        currentPosition++;

        // Byte 7, the hop-limit position, receives getHopLimit(), which mirrors parseIpv6Header.
        result[currentPosition] = (byte)(ipv6Header.getHopLimit() & 0xFF);

        currentPosition++;

      System.arraycopy(ipv6Header.getSourceAddress().getAddress(), 0, result, currentPosition, 16);

      currentPosition+=16;
      System.arraycopy(ipv6Header.getDestinationAddress().getAddress(), 0, result, currentPosition, 16);

      Ipv6HeaderLink current = ipv6Header.getHeaderChain();
      // Extension headers start right after the 40-byte fixed header; the terminal link (6, 17, 58
      // or 59) matches no case below and adds no bytes.
      currentPosition = headerLength;

      while (current.hasNext()) {

          switch (current.getNext().getType()) {

              case 0:
              case 60: {

                  Ipv6OptionsHeader optionHeader = (Ipv6OptionsHeader)current.getNext();
                  // A failing write helper only prints its stack trace; the walk still advances by
                  // the header's declared size.
                  try {
                      writeOptionsHeader(optionHeader, result, totalLength,
                              currentPosition);
                  } catch (Ipv6ParseException e) {
                      e.printStackTrace();
                  }

                  currentPosition += (optionHeader.getLength() * extensionUnitSize + defaultExtensionSize);

                  break;
              }

              case 43: {

                  Ipv6RoutingHeader routingHeader = (Ipv6RoutingHeader)current.getNext();
                  try {
                      writeRoutingHeader(routingHeader, result, totalLength,
                              currentPosition);
                  } catch (Ipv6ParseException e) {
                      e.printStackTrace();
                  }

                  currentPosition += ((routingHeader.getHeaderExtLength() * extensionUnitSize) + defaultExtensionSize);

                  break;
              }

              case 44: {

                  Ipv6FragmentHeader fragmentHeader = (Ipv6FragmentHeader)current.getNext();
                  try {
                      writeFragmentHeader(fragmentHeader, result, totalLength,
                              currentPosition, threadBuffers);
                  } catch (Ipv6ParseException e) {
                      e.printStackTrace();
                  }

                  currentPosition += defaultExtensionSize;

                  break;
              }
          }

          current = current.getNext();
      }

      // Result bytes is created

          if (currentPosition != ipv6Header.getTotalLength()) {

              // Reached when the summed header sizes of the chain differ from the stored total
              // length; the catch below turns it into a null result.
              throw new Ipv6ParseException(headerLengthMismatchMessage);
          }

            return result;

        }catch (Ipv6ParseException e) {

          // Every Ipv6ParseException thrown in this method ends here, so callers see only null.
          return null;
      }
    }

    /**
     * Copies the 16 bytes at sourcePosition into a new array and wraps them; if Inet6Address
     * rejects them, the error goes to crash logging and null is returned. System.arraycopy throws
     * if fewer than 16 bytes follow.
     */
    public Inet6Address readAddress(byte[] source, int sourcePosition) {

        Inet6Address address = null;

        byte[] destination = new byte[16];

        // Copy the 16 address bytes
        System.arraycopy(source, sourcePosition, destination, 0, destination.length);

        try {

            address = Inet6Address.getByAddress(null, destination, -1);
        } catch (UnknownHostException e) {

            CrashlyticsUtil.getInstance().logError(TAG, "Exception", e);
        }

        return address;
    }

    // Java has no unsigned int and long types, so an unsigned big-endian value of up to 8 bytes is read into a long
    public long readUnsignedValue(byte[] fromBytes, int fromLength, int fromOffset, int length) {

        long mask = 0;

        // lengthInBytes is an end index: the smaller of fromOffset plus at most 8 bytes and
        // fromLength, so a read near the array end returns fewer bytes rather than failing.
        int lengthInBytes = fromOffset + (length < Long.BYTES? length : Long.BYTES) < fromLength?
                fromOffset + (length < Long.BYTES? length : Long.BYTES) : fromLength;
        long result = 0;

        // Each byte is ORed into the low 8 bits and the value shifts left except after the last
        // byte, giving big-endian order: 00 00 01 02 reads as 258. The 0xFF mask stops negative
        // bytes from sign-extending.
        for (int i = fromOffset; i < lengthInBytes; i++) {

            mask = 0xFFL & fromBytes[i];
            result = result | mask;

            if (i < lengthInBytes - 1) {
                result = result << Byte.SIZE;
            }
        }

        return result;
    }

    /**
     * Returns the packet's protocol, or the -128 marker together with an error log carrying a
     * stack trace when packet is null.
     */
    public byte getProtocol(byte[] rawBytes, IpPacket packet) {

        // -128 marks a protocol that is not set
        byte result = -128;

        if (packet != null) {

            result = packet.getProtocol();
        } else {

            Log.e(TAG, getProtocolName, new Exception());
        }

        return result;
    }

    /**
     * Writes the low 32 bits of value big-endian at currentPosition, or nothing when fewer than 4
     * bytes remain. Each pass masks one byte, starting with bits 24 to 31, and shifts it down, so
     * 258 becomes 00 00 01 02.
     */
    public void writeUnsignedInt(long value, byte[] into, int intoLength, int currentPosition) {

        long mask = 0;

        int lengthInBytes = 4;

        if (intoLength - currentPosition < 4) {

            return;
        }

        for (int i = 0; i < lengthInBytes; i++) {

            mask = 0x00000000FF000000L >> (i * 8);
            into[currentPosition + i] = (byte) ((value & mask) >> ((lengthInBytes - i - 1) * 8));
        }
    }
}
