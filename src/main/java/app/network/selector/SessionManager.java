/*
 * Keeps the list of live sessions and handles their creation, lookup, periodic removal and
 * shutdown. Sessions are built by SelectorManager.createSessionFromPacket and added to a list
 * guarded by sessionsLock; lookups scan that list linearly. A proxy address, guarded by
 * addressLock and replaced by ProxyAddressListener when an attached NetworkStateController reports
 * a change, decides whether sessions to private addresses are monitored. removeClosedSessions
 * drops idle, closed sessions and recycles them into the TCP or UDP cache by tag. stop detaches
 * the listener and closes every remaining session.
 */
package app.network.selector;

import android.util.Log;

import app.stream2.PacketSender;
import app.timing.TimedEntry;
import app.vpn.state.PacketFormatter;
import network.monitor.NetworkListener;
import network.monitor.NetworkState;
import network.monitor.NetworkStateController;
import app.util2.ErrorReporter;
import app.util2.Separators;
import nmp.util.ThreadCache;
import peer.PeerSessionCache;
import peer.PeerSessionManagerUtil;
import udp.UdpSessionCache;
import vpn.ip.IpPacket;
import vpn.ip.PacketParser;
import vpn.packet.PacketUtil;
import vpn.service.AddressConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

public class SessionManager {
    public static final boolean DEBUG = TimedEntry.debugEnabled;
    private final PacketUtil addressFilter;
    private final PacketFormatter configHolder;
    private final PeerSessionCache tcpCleaner;
    private final UdpSessionCache udpCleaner;
    private final Separators poolHolder;
    private final PeerSessionManagerUtil ipPool;
    private final String peerSessionTag;
    private final String connectedPeerText;
    private final SessionLog sessionLog;
    private final NetworkListener proxyListener;
    /**
     * sessionsLock guards the sessions list, and addressLock guards proxyAddress. The listener
     * takes them one after the other, never nested.
     */
    private final Object sessionsLock;
    private final ArrayList<Session> sessions;
    private final Object addressLock;
    private NetworkStateController proxyMonitor;
    private InetAddress proxyAddress;
    public final SelectorManager sessionFactory;
    public SessionManager(ThreadPoolExecutor executor)  throws IOException {
        this.addressFilter = PacketUtil.getInstance();
        this.configHolder = PacketFormatter.getInstance();
        this.tcpCleaner = PeerSessionCache.getInstance();
        this.udpCleaner = UdpSessionCache.getInstance();
        this.poolHolder = Separators.getInstance();
        this.ipPool = PeerSessionManagerUtil.getInstance();
        this.peerSessionTag = "Peer Sessions: ";
        this.connectedPeerText = " is connected peer session with";
        this.sessionLog = SessionLogHolder.getInstance().getSessionLog();
        this.proxyListener = new ProxyAddressListener();
        this.sessionsLock = new Object();
        this.sessions = new ArrayList<>();
        this.addressLock = new Object();
        // Until a listener reports an address, private-address sessions are matched against the
        // broadcast address.
        this.proxyAddress = AddressConstants.getInstance().broadcastAddress;
        this.sessionFactory = new SelectorManager(executor);
    }

    private void closeAllSessions() {
        this.sessionLog.logCloseAll("ARO:SessionManager", this.sessions);
        // Sessions are closed but stay in the list; only removeClosedSessions takes them out.
        synchronized (this.sessionsLock) {
            int size = this.sessions.size();
            for (int i = 0; i < size; i++) {
                closeSession(this.sessions.get(i));
            }
        }
    }

    private void closeSession(Session session) {
        if (session == null) {
            return;
        }
        // Detaches the session from both PacketSender tables before its key and channel are
        // released.
        PacketSender.factory.remove(session);
        PacketSender.fallbackFactory.remove(session);
        SelectionKey selectionKey = session.getKey();
        if (selectionKey != null) {
            // Cancelling the key deregisters the channel from its selector at the next selection.
            // The channel itself is closed only when isAccepting(channel) is true, and an
            // IOException from close is logged, not rethrown.
            selectionKey.cancel();
        }
        Channel channel = session.getChannel();
        if (channel != null && session.isAccepting(channel)) {
            try {
                channel.close();
            } catch (IOException ex) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.e("ARO:SessionManager", "IOException" + session.getName(), ex);
            }
        }
        this.sessionLog.logSessionClose("ARO:SessionManager", session);
    }

    public Session createSession(PacketParser parser, IpPacket packet, byte[] data, int length, ThreadCache.ThreadBuffers buffers) {
        // The factory may return null; only non-null sessions are stored and logged.
        Session session = this.sessionFactory.createSessionFromPacket(parser,packet,this,data,length,buffers);
        if (session != null) {
            synchronized (this.sessionsLock) {
                this.sessions.add(session);
            }
            this.sessionLog.logCreateSession( "ARO:SessionManager", session);
        }
        return session;
    }

    public void applyProxyAddress(Session session) {
        synchronized (this.addressLock) {
            InetAddress remoteAddress = session.getRemoteAddress();
            // A remote address the filter counts as private is monitored only if it matches the
            // current proxy address. Any other address is monitored.
            session.setMonitored(this.addressFilter.isPrivateAddress(remoteAddress) ? this.addressFilter.isSameAddress(remoteAddress, this.proxyAddress) : true);
        }
    }

    public Session findSessionByChannel(SelectableChannel selectableChannel) {
        synchronized (this.sessionsLock) {
            int size = this.sessions.size();
            for (int i = 0; i < size; i++) { 
                Session session = this.sessions.get(i);
                // Compares by identity, so only the exact channel instance held by the session
                // matches.
                if (session.getChannel() == selectableChannel) {
                    return session;
                }
            }
            return null;
        }
    }

    public Session findSessionById(long id, String str) {
        Objects.requireNonNull(this.configHolder);
        // An id of -1 means no id and returns null without scanning.
        if (id == -1) {
            return null;
        }
        Session session = null;
        Object obj = this.sessionsLock;
        synchronized (obj) {
            int size = this.sessions.size();
            // The loop does not break, so if several sessions share a start time the last one in
            // the list is returned.
            for (int i = 0; i < size; i++) {
                Session session2 = this.sessions.get(i);
                if (id == session2.getStartTime()) {
                    session = session2;
                }
            }
        }
        return session;
    }

    public void logAllSessions() {
        SessionLog sessionLog = this.sessionLog;
        // The counter is reset to 0 before listing, and the size is logged before the lock is
        // taken.
        sessionLog.updateCounter( 0);
        this.sessionLog.logAllSessions2("ARO:SessionManager", this.sessions);
        synchronized (this.sessionsLock) {
            int size = this.sessions.size();
            for (int i = 0; i < size; i++) {
                Session session = this.sessions.get(i);
                // Tags are compared by reference with ==, so a match needs the same String
                // instance. TCP sessions are listed before UDP ones, and sessions with any other
                // tag are skipped.
                if (session.getTag() == "ARO:TcpSession") {
                    SessionLog sessionLog2 = this.sessionLog;
                    Objects.requireNonNull(sessionLog2);
                    sessionLog2.logSessionWithTag("ARO:SessionManager", session, sessionLog2.logTag);
                }
            }
            for (int i2 = 0; i2 < size; i2++) {
                Session session2 = this.sessions.get(i2);
                if (session2.getTag() == "ARO:UdpSession") {
                    SessionLog sessionLog3 = this.sessionLog;
                    Objects.requireNonNull(sessionLog3);
                    sessionLog3.logSessionWithTag("ARO:SessionManager", session2, sessionLog3.logTag);
                }
            }
        }
    }

    public void removeClosedSessions(ArrayList list) {
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (this.sessionsLock) {
            int size = this.sessions.size();
            // The total logged is the count before this pass removes anything.
            this.sessionLog.logSessionTotal("ARO:SessionManager", size);
            for (int i = 0; i < size; i++) {
                Session session = this.sessions.get(i);
                // cleanup runs on every session on each pass, whether or not the session is
                // removed.
                session.cleanup();
                // All four conditions must hold: last use over 120 s ago, creation over 30 s ago,
                // closed, and not busy. For example, a session last used 150 s ago, created 200 s
                // ago, closed and idle is removed; the same session last used 100 s ago is kept.
                if (currentTimeMillis - session.lastUsed > 120000L && currentTimeMillis - session.getCreatedTime() > 30000L && session.isClosed() && !session.isBusy()) {
                    list.add(session);
                }
            }
        }
        // The caller's list is scratch space: any sessions already in it are also removed and
        // recycled, and the list is cleared on return. The lock is taken per removal rather than
        // across the whole pass.
        int size2 = list.size();
        for (int i2 = 0; i2 < size2; i2++) {
            Session session2 = (Session) list.get(i2);
            synchronized (this.sessionsLock) {
                this.sessions.remove(session2);
            }
            SessionLog sessionLog = this.sessionLog;
            Objects.requireNonNull(sessionLog);
            sessionLog.logSessionWithTag("ARO:SessionManager", session2, sessionLog.removeLogTag);
            // Only TCP and UDP sessions are recycled; a session with any other tag is just dropped
            // from the list.
            if (session2.getTag() == "ARO:TcpSession") {
                this.tcpCleaner.recycle(session2);
            } else if (session2.getTag() == "ARO:UdpSession") {
                this.udpCleaner.recycle(session2);
            }
        }
        list.clear();
    }

    public void attachProxyMonitor(NetworkStateController networkStateController) {
        if (networkStateController != null) {
            // Switching controllers first unregisters the listener from the old one. A null
            // argument leaves the current controller in place.
            if (this.proxyMonitor != null) {
                this.proxyMonitor.removeListener(this.proxyListener);
            }
            this.proxyMonitor = networkStateController;
            this.proxyMonitor.addListener(this.proxyListener);
        }
    }

    public void stop() {
        // Stops the factory, detaches the listener and clears proxyMonitor, then closes the
        // sessions. The list itself is not emptied.
        this.sessionFactory.onIdle();
        NetworkStateController networkStateController = this.proxyMonitor;
        if (networkStateController != null) {
            networkStateController.removeListener(this.proxyListener);
            this.proxyMonitor = null;
        }
        closeAllSessions();
    }

    private class ProxyAddressListener implements NetworkListener {
        private final String addressChangeMessage;
        private ProxyAddressListener() {
            this.addressChangeMessage = "onProxyAddressChange - address: ";
        }

        @Override
        public void onAddress(InetAddress address) {
            // The new address is stored under addressLock, and the sessions are then rescanned
            // under sessionsLock. Only sessions with private remote addresses are updated, so
            // others keep their monitored flag.
            synchronized (SessionManager.this.addressLock) {
                SessionManager.this.proxyAddress = address;
            }
            Log.d("ARO:SessionManager", this.addressChangeMessage + address);
            synchronized (SessionManager.this.sessionsLock) {
                int size = SessionManager.this.sessions.size();
                for (int i = 0; i < size; i++) {
                    Session session = SessionManager.this.sessions.get(i);
                    InetAddress remoteAddress = session.getRemoteAddress();
                    if (SessionManager.this.addressFilter.isPrivateAddress(remoteAddress)) {
                        session.setMonitored(SessionManager.this.addressFilter.isSameAddress(remoteAddress, address));
                    }
                }
            }
        }

        /**
         * The remaining callbacks are ignored; only address changes affect sessions.
         */
        @Override
        public void onError(String error) {}

        @Override
        public void onStateChanged(NetworkState networkState) {}

        @Override
        public void onStateUpdated(NetworkState state) {}

        @Override
        public void onClosed() {}
    }
}
