package app.stream4;

/**
 * Debug switch of the selector manager and the log text it writes while opening, registering and
 * connecting channels.
 */
public class StreamDebug {
    private static final StreamDebug INSTANCE = new StreamDebug();
    public static boolean debugEnabled;

    public final String channelOpenPrefix = "open SocketChannel: ";
    public final String openChannelPrefix = "open channel: ";
    public final String sessionPrefix = "session: ";
    public final String registerPrefix = "register: ";
    public final String interestOpsPrefix = " interestOps: ";
    public final String connectingPrefix = "connecting to: ";
    public final String udpConnectPrefix = "connect udp: ";
    public final String udpOpenPrefix = "open udp channel: ";
    public final String tcpConnectPrefix = "connect tcp: ";
    public final String connectedPrefix = "connected: ";
    public final String connectFailPrefix = "not connected yet: ";
    public final String finishPrefix = "finishConnect: ";
    public final String finishResultPrefix = " finished: ";
    public final String connectedAfterFinishPrefix = "connected after finishConnect: ";

    public static StreamDebug getInstance() {
        return INSTANCE;
    }
}
