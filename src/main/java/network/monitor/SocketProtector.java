/*
 * Abstract base for socket protectors: subclasses implement protection for a DatagramSocket and
 * for a Socket, and ProtectorRegistry forwards calls to these two methods.
 */
package network.monitor;

import java.net.DatagramSocket;
import java.net.Socket;

public abstract class SocketProtector {
    private final String tag;

    public abstract void protectDatagram(DatagramSocket datagramSocket);

    public abstract void protectSocket(Socket socket);

    public SocketProtector() {
        this.tag = "XRO:IProtectSocket";
    }
}
