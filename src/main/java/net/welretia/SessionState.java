package net.welretia;

import nmp.util.ThreadCache;
import vpn.capture.PacketDispatcher;
import vpn.ip.IpPacket;
import app.writer.PacketInfo;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * This represents a state in a current protocol connection, for example TCP or UDP.
 * This is a framework for the common state model used when moving data on the network.
 */

public abstract class SessionState
{
    /**
     * A state object holds no per-connection data. Everything about a session is stored on the
     * Session, so one state can serve many sessions.
     */
    private static String logTag = "BRO:SessionState";
    private final int stateId = -1;
    protected final SessionStateStrings stateStrings;
    protected final PacketDispatcher stateContext;
    protected final ThreadCache logging;
    protected final String name;
    protected final SessionState parentState;

    /**
     * @param name
     */
    public SessionState(String name, SessionState parent)
    {
        this.stateStrings = SessionStateStrings.getInstance();
        this.stateContext = PacketDispatcher.getInstance();
        this.logging = ThreadCache.getInstance();
        this.name = name;
        this.parentState = parent;
    }

    /**
     * enter
     * Enter this state.
     *
     * @param session - a connection session for the client VPN, TCP or UDP
     */

    public void enter(Session session)
    {
        onEnterState(session);
    }

    /**
     * closeConnection
     * Close a connection by moving the session to the parent state.
     *
     * @param session - a connection session for the client, TCP or UDP
     */
    public void closeConnection3(Session session)
    {
        // The log is written only when the session has recorded state changes. The move is skipped
        // if parentState is null.
        if (!session.isIdle()) {
            StringBuilder sbuilder = ThreadCache.getInstance().getBuffers().builder;
            sbuilder.delete(0, sbuilder.length());
            Log.d(logTag,
                    sbuilder.append(stateStrings.closeLabel)
                            .append(getStateName(session)).toString()
            );
        }
        moveToState(session, parentState);
    }

    protected void markStateTimestamp(Session session)
    {
        // getStateIndex must be in the range 0 to 12, the length of stateTimestamps.
        session.stateTimestamps[getStateIndex()] = System.currentTimeMillis();
    }


    /**
     * Clean up specific data for the state right before moving out of it.
     */
    protected void onExit()
    {
    }

    public abstract String getStateName(Session session);

    public abstract int getStateIndex();


    /**
     * @return the name for display purposes
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * getTimeoutMs
     *
     * @return the timeout amount, where -1 is specified for no timeout operation
     */

    protected long getTimeoutMs()
    {
        // -1 is the no-timeout value that hasTimeout checks for.
        return -1;
    }

    /****
     * handlePacketInState
     * Set the current packet on the session, then handle it in this state
     * if it is valid, or reset the connection otherwise.
     *
     * @param session - a connection for the VPN client, TCP or UDP
     */

    public final void handlePacketInState(Session session, byte[] data, int packetSize, IpPacket packet, PacketInfo packetInfo, ThreadCache.ThreadBuffers builders)
    {
        // The packet is set before the validity check, so resetConnection also sees the rejected
        // packet.
        session.setCurrentPacket(packet, packetInfo, builders);
        if (packet.parser.isValidPacket(packet))
        {
            onPacket(session, data, packetSize, packet, packetInfo);
        } else
        {
            resetConnection(session, logTag);
        }
    }

    /**
     * @return true of timeouts are enabled for this state
     */
    protected boolean hasTimeout()
    {
        return getTimeoutMs() != -1;
    }

    /**
     * moveToState
     * Move to another state, if it differs from this one and the session lock is free.
     *
     * @param nextState - the next state to move to
     */

    protected void moveToState(Session session, SessionState nextState)
    {
        StringBuilder sbuilder = logging.getBuffers().builder;
        sbuilder.delete(0, sbuilder.length());
        ReentrantLock  lock = session.getStateLock();
        // If another thread holds the session lock, the move is skipped, not waited for. A null
        // next state or the same state also leaves the session unchanged.
        if (null != nextState && (this != nextState) && lock.tryLock())
        {
            try
            {
                // onExit runs before the state changes, and the timestamp is stored at the index
                // of the next state.
                onExit();
                session.setState(nextState);
                nextState.markStateTimestamp(session);
            } finally
            {
                lock.unlock();
            }
        }
    }

    public abstract void onPacket(Session session, byte[] data, int packetSize, IpPacket packet, PacketInfo packetInfo);

    /**
     * onEnterState
     * Called when the state is entered.
     *
     * @param session - connection session
     */

    protected void onEnterState(Session session)
    {
    }

    public abstract void resetConnection(Session session, String message);

    @Override
    public String toString()
    {
        return name;
    }

}
