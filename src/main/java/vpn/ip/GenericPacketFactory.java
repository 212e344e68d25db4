package vpn.ip;

import app.timing.TimedEntry;
import app.vpn.state.VpnLogMessages;

import oblanix.Ipv4PacketFactory;
import oblanix.Ipv4Protocol;

import ipv6.exception.Ipv6ParseException;
import ipv6.packet.Ipv6Handler;
import ipv6.packet.Ipv6PacketFactory;

import packet.PacketUtil;
import packet.ProtocolTypes;

import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import nmp.util.ThreadCache;

import android.util.Log;

import java.util.Objects;

/**
 * Shared entry point that chooses the IPv4 or IPv6 factory or parser from the IP version.
 */
public class GenericPacketFactory {

    private static final GenericPacketFactory instance = new GenericPacketFactory();
    private final String tag = "NMS:GenericPacketFactory";
    private final VpnLogMessages logger;
    private final PacketUtil ipVersionReader;
    private final ProtocolTypes protocolChecker;
    private final Ipv4PacketFactory ipv4Factory;
    private final Ipv6PacketFactory ipv6Factory;

    public GenericPacketFactory() {
        this.logger = VpnLogMessages.getInstance();
        this.ipVersionReader = PacketUtil.getInstance();
        this.protocolChecker = ProtocolTypes.getInstance();
        this.ipv4Factory = Ipv4PacketFactory.getInstance();
        this.ipv6Factory = Ipv6PacketFactory.getInstance();
    }

    public static GenericPacketFactory getInstance() {
        return instance;
    }

    /**
     * Builds a packet only for version 4 or 6. Any other version is logged and thrown as
     * Ipv6ParseException.
     */
    public IpPacket createPacket(byte[] packetData, int length, ThreadCache.ThreadBuffers buffers) {
        try {
            byte version = this.ipVersionReader.getVersion(packetData);
            Objects.requireNonNull(this.ipVersionReader);
            if (version == 4) {
                return this.ipv4Factory.createPacket(packetData, length, 0, buffers);
            }
            Objects.requireNonNull(this.ipVersionReader);
            if (version != 6) {
                Objects.requireNonNull(this.logger);
                String errorMsg = "********===> Unsupported IP Version: " + ((int) version);
                Ipv6ParseException exception = new Ipv6ParseException(errorMsg);
                CrashlyticsUtil instance2 = CrashlyticsUtil.getInstance();
                Objects.requireNonNull(ErrorReporter.getInstance());
                instance2.logError("NMS:GenericPacketFactory", "Exception", exception);
                throw exception;
            }
            return this.ipv6Factory.parseIpv6Header(packetData, length, 0, buffers, TimedEntry.debugEnabled);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null for any version other than 4 or 6.
     */
    public PacketParser getPacketParser(byte version) {
        Objects.requireNonNull(this.ipVersionReader);
        if (version == 4) {
            return Ipv4Protocol.getInstance();
        }
        Objects.requireNonNull(this.ipVersionReader);
        if (version != 6) {
            return null;
        }
        return Ipv6Handler.getInstance();
    }

    /**
     * True only for IANA protocol numbers 1 (ICMP) and 58 (ICMPv6).
     */
    public boolean isIcmpProtocol(byte protocolIndex) {
        Objects.requireNonNull(this.protocolChecker);
        if (protocolIndex != 1) {
            Objects.requireNonNull(this.protocolChecker);
            if (protocolIndex != 58) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only for protocol 1 or 58, after a warning. Every other protocol returns true;
     * on IPv6, protocols other than 6 and 17 are also logged as errors first.
     */
    public boolean isUnsupportedPacket(IpPacket packet) {
        byte version = packet.getVersion();
        byte protocol = packet.getProtocol();
        Objects.requireNonNull(this.ipVersionReader);
        if (version == 6) {
            Objects.requireNonNull(this.protocolChecker);
            if (protocol != 6) {
                Objects.requireNonNull(this.protocolChecker);
                if (protocol != 17) {
                    Objects.requireNonNull(this.logger);
                    Log.e("NMS:GenericPacketFactory", "******===> Unsupported protocol: " + ((int) protocol));
                    return true;
                }
            }
        }
        Objects.requireNonNull(this.protocolChecker);
        if (protocol != 1) {
            Objects.requireNonNull(this.protocolChecker);
            if (protocol != 58) {
                return true;
            }
        }
        Objects.requireNonNull(this.logger);
        Log.w("NMS:GenericPacketFactory", "******===> Unsupported protocol: " + ((int) protocol));
        return false;
    }

    // rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
