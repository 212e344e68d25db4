package app.stream4;

/**
 * Debug switch of the TCP states and the labels of their ACK and FIN logs.
 */
public class StreamDebugConfig {
    private static final StreamDebugConfig INSTANCE = new StreamDebugConfig();
    public static boolean enabled;

    public final String labelAck = " ack# ";
    public final String labelSeq = " seq# ";
    public final String labelDraining = " draining, last ack# ";
    public final String labelAckSent = " got ack# ";
    public final String labelFin = " sendFinToClient";

    public static StreamDebugConfig getInstance() {
        return INSTANCE;
    }
}
