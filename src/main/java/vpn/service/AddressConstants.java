/*
 * Holds one shared set of fixed network values for the VPN: the local IPv4 host address as bytes,
 * as a string and as an InetAddress, a local IPv6 address, wildcard addresses, HTTP and HTTPS port
 * strings, DNS server bytes and the IPv4 limited broadcast address.
 */
package vpn.service;

import app.util2.CrashlyticsUtil;

import java.net.Inet4Address;
import java.net.InetAddress;

public class AddressConstants {
    private static final AddressConstants INSTANCE = new AddressConstants();
    private final String tag = "NMS:AddressConstants";
    public final byte[] localIpv4Bytes = new byte[]{10, 1, 10, 1};
    public final String localIpv4 = "10.1.10.1";
    public final String localIpv6 = "fd00:1:fd00:1:fd00:1:fd00:1";
    public final String anyIpv4 = "0.0.0.0";
    public final String anyIpv6 = "::0";
    public final String httpsPort = "443";
    public final String httpPort = "80";
    public final byte[][] dnsPrimaryBytes = new byte[][]{{8, 8, 8, 8}, {8, 8, 8, 8}};
    public final byte[][] dnsSecondaryBytes = new byte[][]{{8, 8, 4, 4}, {8, 8, 4, 4}};
    public final InetAddress broadcastAddress;
    public final Inet4Address localIpv4Address;

    private AddressConstants() {
        InetAddress broadcast = null;
        Inet4Address ipv4 = null;
        try {
            // Each -1 byte is 0xFF, which gives 255.255.255.255. A failure is logged rather than
            // thrown, so a field whose conversion did not finish stays null.
            broadcast = InetAddress.getByAddress(new byte[]{-1, -1, -1, -1});
            ipv4 = (Inet4Address) InetAddress.getByAddress(this.localIpv4Bytes);
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logError(tag, "Exception", e);
        }
        this.broadcastAddress = broadcast;
        this.localIpv4Address = ipv4;
    }

    public static AddressConstants getInstance() {
        return INSTANCE;
    }
}
