package ipv6.exception;

/**
 * A packet header that cannot be read or written: too short for its own fields, an unknown next
 * header, or an IP version other than 4 and 6. Checked, so the packet loop catches it per packet.
 */
public class Ipv6ParseException extends Exception {
    public Ipv6ParseException(String message) {
        super(message);
    }
}
