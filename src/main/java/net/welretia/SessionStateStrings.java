/*
 * Holds fixed log text for session states in one instance built when the class loads.
 * SessionState.closeConnection3 writes closeLabel followed by the state name, but only when the
 * session still has entries in its pendingPackets list.
 */
package net.welretia;

public class SessionStateStrings
{
    public final String ignoredHandleLabel;
    public final String stateNameLabel;
    public final String closeIgnoredLabel;
    public final String resetLabel;
    public final String timeoutLabel;
    public final String enterStateLabel;
    public final String moveLabel;
    public final String resetReason;
    public final String closeLabel;
    private static final SessionStateStrings INSTANCE = new SessionStateStrings();
    public static SessionStateStrings getInstance()
    {
        return INSTANCE;
    }

    public SessionStateStrings()
    {
        this.ignoredHandleLabel = " onHandlePacket() ignored";
        this.stateNameLabel = " SessionState name: ";
        this.closeIgnoredLabel = " closeConnection() ignored";
        this.resetLabel = " resetConnection -  SessionState name: ";
        this.timeoutLabel = " onStateTimeout() expired ";
        this.enterStateLabel = " enterState()";
        this.moveLabel = " moveToState ";
        this.resetReason = " handlePacket() reset non-VPN connection";
        // The label ends in ": " because the state name is appended right after it.
        this.closeLabel = "closeConnection -  SessionState name: ";
    }
}
