/*
 * A mutable, pooled IPv4 header: reset clears it to zeros and broadcast addresses, setValues fills
 * every field at once, and copyFrom duplicates another header through setValues. The flags byte
 * mirrors the two booleans, with bit 0x40 for mayFragment and bit 0x20 for lastFragment. The
 * options array is held together with the BufferPool it came from. setOptions hands the old array
 * back to that pool before taking a new one, so reset, setValues and copyFrom all release earlier
 * options.
 */
package oblanix;

import nmp.util.BufferPool;

import vpn.service.AddressConstants;
import vpn.ip.IpPacket;

import java.net.InetAddress;
import java.util.Objects;

public class Ipv4Header extends IpPacket {
    private byte dscp = 0; // differentiated services code point (class selector)
    private byte ecn = 0; // explicit congestion notification
    private int length = 0;


    private int identification = 0;
    private byte flags = 0;
    /**
     * setValues keeps both in step with bits 0x40 and 0x20 of flags, while setMayFragment updates
     * only the first.
     */
    private boolean mayFragment, lastFragment;
    private short fragmentOffset = 0;
    private byte timeToLive = 0;
    private int headerChecksum = 0;

    /**
     * Only the first optionLength bytes are meaningful, and the array belongs to optionsBuffer
     * when that is non-null.
     */
    private byte[] options;
    protected BufferPool optionsBuffer;
    private int optionLength;

    public Ipv4Header() {
        super(Ipv4Protocol.getInstance());
    }

    public void setMayFragment(boolean mayFragment) {
        this.mayFragment = mayFragment;
        // The mask clears only bit 0x40, so a flags value of 0x60 becomes 0x20 and lastFragment's
        // bit survives.
        if (mayFragment)
            flags |= 0x40; // binary: 01000000 Dont-Fragment-Mark is set
        else
            flags &= 0xbf; // binary: 10111111
    }

    public void setOptions(byte[] recv, int prefLength, final BufferPool buffer) {
        // The old array goes back to its pool only when a pool exists and the array is non-empty;
        // afterwards this header owns recv and its pool.
        if (options != null && options.length > 0 && optionsBuffer != null)
            optionsBuffer.release(options, "ARO:IPv4Header");
        options = recv;
        optionLength = prefLength;
        optionsBuffer = buffer;
    }
    public void setLength(int length) {
        this.length = length;
    }
    @Override
    public void appendDescription(StringBuilder builder) {

        // Throws NullPointerException when Notifier has no instance, before anything is appended.
        Objects.requireNonNull(Notifier.getInstance());
        builder.append("ARO:IPv4Header").append(' ')
                .append("DSCP: ").append(dscp).append(' ')
                .append("ECN: ").append(ecn).append(' ')

                .append("flag: ").append(flags).append(' ')
                .append("fragmentOffset: ").append(fragmentOffset).append(' ')
                .append("headerChecksum: ").append(headerChecksum).append(' ')
                .append("identification: ").append(identification).append(' ')
                .append("lastFragment: ").append(lastFragment).append(' ')
                .append("mayFragment: ").append(mayFragment).append(' ')
                .append("timeToLive: ").append(timeToLive).append(' ')
                .append("length: ").append(length).append(' ')
                .append("optionLength: ").append(optionLength);
    }

    @Override
    public byte getVersion() {
        return 4;
    }

    public void reset() {
        AddressConstants constants = AddressConstants.getInstance();
        // Zeroes protocol, header length and total length in IpPacket, and sets both addresses to
        // the broadcast address from AddressConstants.
        super.setHeader((byte)0, 0,0, constants.broadcastAddress, constants.broadcastAddress);
        dscp = ecn = flags = timeToLive = 0;
        length = identification = headerChecksum = fragmentOffset = 0;
        mayFragment = lastFragment = false;
        // Releases any pooled options, leaving options null and optionLength zero.
        setOptions(null,0, null);
    }

    public void setValues(int headerLen, int length, byte dscp, byte ecn, int totalLength,
              int id, boolean mayFragment, boolean lastFragment, short fragmentOffset,
              byte timeToLive, byte next, int checksum, InetAddress source, InetAddress destination,
              byte[] options,int optionsLength, final BufferPool optionsBuffer) {

        // headerLen and length go to IpPacket, while totalLength is stored here as this.length;
        // copyFrom relies on this split to carry both values across.
        super.setHeader(next, headerLen, length, source, destination);
        this.dscp = dscp;
        this.ecn = ecn;
        this.length = totalLength;
        this.identification = id;
        this.mayFragment = mayFragment;
        // Flag bits are set or cleared here, so a header that was not reset first does not keep
        // earlier bits: 0x40 is cleared when mayFragment is false.
        if (mayFragment)
            this.flags |= 0x40;
        else
            this.flags &= 0xbf; // binary: 10111111
        this.lastFragment = lastFragment;
        // Bit 0x20 follows the same pattern: with flags 0x60 and lastFragment false, the mask 0xdf
        // leaves 0x40.
        if (lastFragment)
            this.flags |= 0x20;
        else
            this.flags &= 0xdf; // binary: 11011111
        this.fragmentOffset = fragmentOffset;
        this.timeToLive = timeToLive;
        this.headerChecksum = checksum;

        // Releases any options this header held before adopting the given array and pool.
        setOptions(options,optionsLength,optionsBuffer);
    }

    public void copyFrom(final Ipv4Header from, final BufferPool buffer) {
        byte[] optionsCopy = from.options;
        // With a pool, the copy gets its own array of optionLength bytes, so releasing one
        // header's options never frees the other's. Without a pool or options, the same array is
        // shared, and with a null pool the copy never releases it.
        if (optionsCopy != null && optionsCopy.length > 0 && buffer != null) {
            optionsCopy = buffer.acquire(from.optionLength, "ARO:IPv4Header");
            System.arraycopy(from.options, 0, optionsCopy, 0, from.optionLength);
        }
        // from.totalLength fills IpPacket's length and from.length fills this.length, mirroring
        // the parameter split in setValues.
        setValues(from.headerLength, from.totalLength, from.dscp, from.ecn, from.length, from.identification,
                from.mayFragment, from.lastFragment, from.fragmentOffset, from.timeToLive, from.protocol,
                from.headerChecksum, from.getSourceAddress(), from.getDestinationAddress(), optionsCopy, from.optionLength, buffer);
    }

    public void setIdentification(int id) {
        identification = id;
    }
    public byte getDscp() { return dscp; }
    public byte getEcn() { return ecn; }
    public byte getFlags() { return flags; }
    public short getFragmentOffset() { return fragmentOffset; }
    public int getHeaderChecksum() { return headerChecksum; }
    public int getIdentification() { return identification; }
    public byte[] getOptions() { return options; }
    public int getOptionLength() { return optionLength; }
    public byte getTimeToLive() { return timeToLive; }
    public int getLength() { return length; }
}
