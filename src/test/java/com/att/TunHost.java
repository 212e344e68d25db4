package com.att;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * The host's tun device: establish hands the service one end of a connected pair of UDP sockets on
 * 127.0.0.1, so each read and each write carries one whole packet as on a tun; the test holds the
 * other end, the apps' side. Addresses given as text are parsed here, as the JVM lacks Android's
 * InetAddress.parseNumericAddress.
 */
@Implements(VpnService.Builder.class)
public class TunHost {
    public static volatile DatagramChannel appSide;
    /** The service's end, kept referenced while the service uses it: a collected channel closes its descriptor. */
    private static volatile DatagramChannel serviceSide;
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        DatagramChannel apps = DatagramChannel.open().bind(new InetSocketAddress(localhost, 0));
        DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress(localhost, 0));
        apps.connect(tun.getLocalAddress());
        tun.connect(apps.getLocalAddress());
        appSide = apps;
        serviceSide = tun;
        FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(tun);
        return new ParcelFileDescriptor(fd);
    }
}
