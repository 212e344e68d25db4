/*
 * Base for a per-connection state machine: each state belongs to one VpnSession, shares that
 * session's lock and knows which state to switch to on close. handlePacket2 records the packet on
 * the session and passes it to the subclass's onPacket only if it comes from the VPN interface;
 * any other source resets the connection. moveToState runs exit on the old state, installs the new
 * one and enters it, and entering stamps the time that checkTimeout measures from.
 */
package app.vpn;

import app.vpn.session.DebugFlags;
import app.vpn.session.Packet;
import ip.DataSink;
import monitor.Environment2;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public abstract class SessionState {
    private static String logTag = "CRO:SessionState";
    private final ReentrantLock lock;
    protected SessionState closeState;
    protected VpnSession session;
    protected String name;
    private String fullName;
    private long stateEnteredAt;
    protected Environment2 monitor = Environment2.getInstance();
    protected SessionRegistry status = SessionRegistry.getInstance();

    public SessionState(String name, VpnSession session, SessionState closeState) {
        this.name = name;
        this.session = session;
        // Fixed at construction from the session's description and the state name, and used in
        // every log line.
        this.fullName = this.session + "[" + name + "]";
        this.lock = this.session.getLock();
        this.closeState = closeState;
    }

    /**
     * A value of -1 means the state has no timeout; the base getTimeoutMillis returns -1, so
     * timeouts are off unless a subclass overrides it.
     */
    private boolean hasTimeout() {
        return this.getTimeoutMillis() != -1L;
    }

    public void checkTimeout() {
        // With a timeout of 30000 and entry at 1000, this fires only once the clock passes 31000;
        // stateEnteredAt stays 0 until enterState2 runs, so a state that was never entered expires
        // at its first check.
        if (this.hasTimeout() && this.stateEnteredAt + this.getTimeoutMillis() < System.currentTimeMillis()) {
            this.onStateTimeout2();
        }

    }

    public void closeConnection2() {
        if (DebugFlags.DEBUG) {
            Log.d(logTag, this.getFullName() + " closeConnection()");
        }

        this.moveToState(this.closeState);
    }

    protected void enterState2() {
        if (DebugFlags.DEBUG) {
            Log.d(logTag, this.getFullName() + " enterState()");
        }

        this.stateEnteredAt = System.currentTimeMillis();
    }

    protected void exitState() {
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getLogTag() {
        return logTag;
    }

    public long getTimeoutMillis() {
        return -1L;
    }

    public final void handlePacket2(byte[] data, DataSink header, Packet route) {
        this.session.setPacketInfo(header, route);
        // 167840257 == 10.1.10.1, the VPN interface address
        if (header.getSourceAddress() == 167840257) {
            this.onPacket(data, header, route);
        } else {
            if (DebugFlags.DEBUG) {
                Log.d(logTag, this.session + " handlePacket() reset non-VPN connection");
            }

            this.resetConnection2();
        }

    }

    protected void moveToState(SessionState nextState) {
        if (DebugFlags.DEBUG) {
            Log.d(logTag, this.getFullName() + " moveToState " + nextState);
        }

        // The move is skipped when the target is null or is this state, or when another thread
        // holds the session lock: tryLock does not wait, so the move is dropped, not delayed.
        if (nextState != null && this != nextState && this.lock.tryLock()) {
            try {
                this.exitState();
                this.session.setState(nextState);
                nextState.enterState2();
            } finally {
                this.lock.unlock();
            }

        }

    }

    public abstract void onPacket(byte[] data, DataSink header, Packet route);

    protected void onStateTimeout2() {
        if (DebugFlags.DEBUG) {
            Log.d(logTag, this.getFullName() + " onStateTimeout() expired " + this.getTimeoutMillis());
        }

    }

    public abstract void resetConnection2();

    @Override
    public String toString() {
        return this.name;
    }
}
