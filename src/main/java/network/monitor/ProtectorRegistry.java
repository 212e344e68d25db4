/*
 * Holds one process-wide SocketProtector and forwards datagram and stream sockets to it.
 */
package network.monitor;

import java.net.DatagramSocket;
import java.net.Socket;

public class ProtectorRegistry {
    private static final ProtectorRegistry INSTANCE;
    private SocketProtector protector;

    static {
        INSTANCE = new ProtectorRegistry();
    }

    private ProtectorRegistry() {
        this.protector = null;
    }

    public static ProtectorRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first non-null protector is kept. Passing null leaves the slot open, and later
     * calls cannot replace a set protector.
     */
    public void setProtector(SocketProtector socketProtector) {
        if (this.protector == null) {
            this.protector = socketProtector;
        }
    }

    public void protectDatagram(DatagramSocket socket) {
        // Calling either protect method before a protector is set throws NullPointerException.
        this.protector.protectDatagram(socket);
    }

    public void protectSocket(Socket socket) {
        this.protector.protectSocket(socket);
    }
}
