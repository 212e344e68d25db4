/*
 * Holds three fixed log message strings, reachable through one shared instance.
 */
package app.logging;

public class StateMessages {
    /**
     * Created eagerly at class load; the public constructor still lets callers build separate
     * copies with the same strings.
     */
    private static final StateMessages instance = new StateMessages();

    public final String udpStateMessage;
    public final String udpDataMessage;
    public final String enterStateIgnoredMessage;

    public StateMessages() {
        udpStateMessage = "ARO:UdpState - addClientUDPData";
        udpDataMessage = "added UDP data for bg worker to send: ";
        enterStateIgnoredMessage = " enterState() ignored";
    }

    public static StateMessages getInstance() {
        return instance;
    }
}
