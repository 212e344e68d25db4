package app.udpstate;

import app.udp.UdpSession;
import net.welretia.Session;

/**
 * A UDP flow that has sent. It has no end of its own, so it is closed once it has been idle as
 * long as the idle sweep waits; the sweep, which enters the state on every pass, then takes it.
 */
public class EstablishedState extends ListenState {
    private static final EstablishedState INSTANCE = new EstablishedState();
    private final long timeoutMillis = 120000;

    private EstablishedState() {
        super("ESTABLISHED");
    }

    public static EstablishedState getInstance() {
        return INSTANCE;
    }

    @Override
    public String getStateName(Session session) {
        return ((UdpSession) session).getRemoteTag();
    }

    @Override
    public int getStateIndex() {
        return 11;
    }

    @Override
    protected long getTimeoutMs() {
        return timeoutMillis;
    }

    @Override
    protected void onEnterState(Session session) {
        if (System.currentTimeMillis() - session.lastActivityTime > getTimeoutMs()) {
            moveToState(session, parentState);
        }
    }
}
