/*
 * An extension header holding a type, a length and raw option bytes; the array is stored as given
 * and returned without copying.
 */
package ipv6.packet;

public class Ipv6OptionsHeader extends Ipv6TypedHeader {
    private short length;
    private byte[] options;

    Ipv6OptionsHeader(short s, short s2, byte[] bArr) {
        super(s);
        this.length = s2;
        this.options = bArr;
    }

    public byte[] getOptions() {
        return this.options;
    }

    public short getLength() {
        return this.length;
    }
}
