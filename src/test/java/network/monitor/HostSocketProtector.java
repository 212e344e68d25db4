package network.monitor;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * The protector of a host without a VPN: the engine's sockets can't loop back into a tunnel, so
 * they go out as they are.
 */
public class HostSocketProtector extends SocketProtector {
    @Override
    public void protectDatagram(DatagramSocket datagramSocket) {
    }

    @Override
    public void protectSocket(Socket socket) {
    }
}
