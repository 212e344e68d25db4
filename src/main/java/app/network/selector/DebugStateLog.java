/*
 * Writes one Log.d line per session-state event. Most messages start with the state's
 * describe(session) text, followed by a fixed phrase. It reuses the builder from the inherited
 * threadCache, clearing it first, and reads the inherited logMessages and strings along with its
 * own StateMessages instance. Start, exit and generic messages are handed to the inherited helpers
 * logSessionStarted, logStateExited and logMessage. logPacketIgnoredFlagged also changes the
 * session: it sets session.paused, so its message appears once per session while that flag stays
 * set.
 */
package app.network.selector;

import android.util.Log;

import app.logging.StateMessages;
import ipv6.packet.Ipv6Handler;
import peer.PeerTcpSession;
import tcp.TcpPacket;
import vpn.ip.IpPacket;
import vpn.service.AddressConstants;

import java.util.Objects;

public class DebugStateLog extends StateLog {
    protected final StateMessages stateHelper;

    public DebugStateLog() {
        this.stateHelper = StateMessages.getInstance();
    }

    @Override
    public void logSessionStart(Session session, String str, SessionState state){
        // The message format comes from the inherited logSessionStarted.
        logSessionStarted(session, str, state);
    }

    @Override
    public void logCloseIgnored(Session session, String str, SessionState state) {
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(state.describe(session));
        Objects.requireNonNull(this.logMessages);
        sb.append(" closeConnection() ignored");
        Log.d(str,sb.toString());
    }

    @Override
    public void logEnterState(Session session, String str, SessionState state) {
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(state.describe(session));
        Objects.requireNonNull(this.logMessages);
        sb.append(" enterState()");
        Log.d(str,sb.toString());
    }

    @Override
    public void logEnterStateIgnored(Session session, String str, SessionState state) {
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(state.describe(session));
        Objects.requireNonNull(this.stateHelper);
        sb.append(" enterState() ignored");
        Log.d(str,sb.toString());
    }

    @Override
    public void logResetAddressLength(Session session, String str, IpPacket ipPacket) {
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        // Appends the session through its own toString, unlike the other methods, which use
        // state.describe.
        sb.append(session);
        Objects.requireNonNull(this.logMessages);
        sb.append(" handlePacket() reset non-VPN connection address length: ");
        // Logs three lengths separated by '/': the packet address, the local IPv4 bytes and the
        // Ipv6Handler's local IPv6 bytes.
        sb.append(ipPacket.getAddress().getAddress().length).append('/');
        sb.append(AddressConstants.getInstance().localIpv4Bytes.length).append('/');
        sb.append(Ipv6Handler.getInstance().localIpv6Bytes.length);
        Log.d(str,sb.toString());
    }

    @Override
    public void logMoveToState(Session session, String str, SessionState fromState, SessionState toState) {
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(fromState.describe(session));
        Objects.requireNonNull(this.logMessages);
        sb.append(" moveToState ");
        // toState goes through toString, which SessionState returns as its label. A null target
        // prints "null", because moveToState logs before it checks for null.
        sb.append(toState);
        Log.d(str,sb.toString());
    }

    @Override
    public void logAckWithData(Session session, String str, SessionState session_state, int i) {
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        // The line is ackPrefix, then the state description, then the count. For example, i = 512
        // ends with ":ack with data and total added: 512".
        sb.append(this.strings.ackPrefix).append(session_state.describe(session));
        Objects.requireNonNull(this.strings);
        sb.append(":ack with data and total added: ").append(i);
        Log.d(str,sb.toString());
    }

    @Override
    public void logAck(Session session, String str, SessionState state){
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(this.strings.ackPrefix).append(state.describe(session));
        Log.d(str,sb.toString());
    }

    @Override
    public void logPacketIgnored(Session session, String str, SessionState state, IpPacket ipPacket, TcpPacket tcpPacket) {
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(state.describe(session));
        Objects.requireNonNull(this.logMessages);
        sb.append(" onHandlePacket() ignored");
        Log.d(str,sb.toString());
    }

    @Override
    public void logPacketIgnoredFlagged(Session session, String str, SessionState state) {
        // Logs only once, then marks the session as paused.
        if(!session.paused){
            // The flag is set before logging, so this path logs at most once while paused stays
            // true.
            session.paused = true;
            StringBuilder sb = this.threadCache.getBuffers().builder;
            sb.delete( 0, sb.length());
            sb.append(state.describe(session));
            Objects.requireNonNull(this.logMessages);
            sb.append(" onHandlePacket() ignored");
            Log.d(str,sb.toString());
        }


    }

    @Override
    public void logStateExit(Session session, String str, SessionState state) {
        logStateExited(session,str,state);
    }

    @Override
    public void logStateTimeout(Session session, String str, SessionState state) {
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(state.describe(session));
        Objects.requireNonNull(this.logMessages);
        // getTimeout() returns -1 for states that do not override it, so such a state logs
        // "expired -1".
        sb.append(" onStateTimeout() expired ").append(state.getTimeout());
        Log.d(str,sb.toString());
    }

    @Override
    public void logStateMessage(Session session, String str, SessionState state, String msg){
        logMessage(session,str,state,msg);
    }

    @Override
    public void logSendAck(PeerTcpSession peerSession, String str, SessionState state, long j, int i) {
        StringBuilder sb = this.threadCache.getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(state.describe(peerSession));
        Objects.requireNonNull(this.strings);
        sb.append(" sendAckToClient");
        Log.d(str,sb.toString());
        // Two lines are written. The builder is cleared between them so the second line does not
        // repeat the " sendAckToClient" marker.
        sb.delete( 0, sb.length());
        sb.append(state.describe(peerSession));
        sb.append(this.strings.ackValuePrefix);
        // Shows the ack arithmetic as recv + i = j. For example, a recv value of 1000 with i = 200
        // and j = 1200 prints "1000 + 200 = 1200". j is printed as passed in, not recomputed.
        sb.append(peerSession.getRecvAckValue());
        sb.append(' ');
        sb.append('+');
        sb.append(' ');
        sb.append(i);
        sb.append(' ');
        sb.append('=');
        sb.append(' ');
        sb.append(j);
        Log.d(str,sb.toString());
    }
}
