package net.welretia;

import app.stream2.PacketSender;
import app.stream4.StreamSettings;
import app.udp.UdpSession;
import app.udp.UdpSessionCache;
import network.monitor.NetworkListener;
import network.monitor.NetworkState;
import network.monitor.NetworkStateController;
import app.util2.ErrorReporter;
import nmp.util.ThreadCache;
import packet.PacketUtil;
import tcpsession.TcpSessionCache;
import vpn.ip.IpPacket;
import vpn.ip.PacketParser;
import vpn.service.AddressConstants;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Top-level object for managing sessions on transport connections for a VPN.
 * <p>
 * The session list is protected with a lock since it gets used on multiple threads.
 */
public class SessionManager
{
    /**
     * All access to sessions goes through sessionsLock. proxyAddress is guarded by proxyLock.
     */
    private final SessionLogStrings sessionHelper;
    private final PacketUtil proxyHelper;
    private final SessionManager2 keyHelper;
    private final TcpSessionCache serverHelper;
    private final UdpSessionCache pollHelper;
    private final Object sessionsLock;
    private final ArrayList sessions;
    private final NetworkListener proxyListener;
    private final Object proxyLock;
    private final String tcpTag;
    private final String udpTag;
    private final String createTag;
    public final SelectorManager sessionPool;
    private InetAddress proxyAddress;
    private NetworkStateController proxy;

    /**
     * @param pool - thread pool used by the selector manager
     * @throws IOException
     */
    public SessionManager(ThreadPoolExecutor pool) throws IOException
    {
        this.sessionHelper = SessionLogStrings.getInstance();
        this.proxyHelper = PacketUtil.getInstance();
        this.keyHelper = SessionManager2.getInstance();
        this.serverHelper = TcpSessionCache.getInstance();
        this.pollHelper = UdpSessionCache.getInstance();
        this.tcpTag = "removeClosedSessions - current total: ";
        this.udpTag = "removeClosedSessions - ARO:Session: ";
        this.createTag = "createSession - with key: ";
        this.proxyLock = new Object();
        this.proxyListener = new ProxyListener();
        this.sessionsLock = new Object();
        this.sessions = new ArrayList();
        // Until a proxy reports an address, site-local sessions are compared with this broadcast
        // address.
        this.proxyAddress = AddressConstants.getInstance().broadcastAddress;
        this.sessionPool = new SelectorManager(pool);
    }

    /**
     * Close all the channels.
     */
    private void closeAllSessions()
    {
        if (StreamSettings.debugEnabled)
        {
            Log.d("BRO:SessionManager", StreamSettings.getInstance().countPrefix + sessions.size());
        }
        synchronized (sessionsLock)
        {
            // Sessions are closed but stay in the list. Only removeClosedSessions takes them out.
            int total = sessions.size();
            for (int index = 0; index < total; index++)
            {
                closeSession((Session) sessions.get(index));
            }
        }
    }

    /**
     * closeSession
     * Close the selection key and then the channel for a session.
     *
     * @param session - TCP/UDP connection
     */

    private void closeSession(Session session)
    {
        if (null == session)
        {
            return;
        }
        PacketSender.factory.closeSession(session);
        PacketSender.fallbackFactory.closeSession(session);
        SelectionKey key = session.getSelectionKey();
        if (key != null)
        {
            // The key is cancelled before the channel is closed, so the selector stops reporting
            // it even if canCloseChannel refuses the close.
            key.cancel();
        }
        Channel channel = (Channel) session.getChannel();
        if (null != channel && session.canCloseChannel(channel))
        {
            try
            {
                channel.close();
            } catch (IOException e)
            {
                Log.e("BRO:SessionManager", ErrorReporter.getInstance().ERROR_TAG + session.getLabel(), e);
            }
        }
    }

    /**
     * createSession
     * Create a new session and add it to the tracked sessions.
     *
     * @param parser       - the packet parser
     * @param packetBuffer - the parsed packet
     * @param buffer       - byte buffer
     * @param buffSize     - size of the data in the buffer
     */
    public Session createSession(PacketParser parser, IpPacket packetBuffer, byte[] buffer, int buffSize, ThreadCache.ThreadBuffers builders)
    {
        Session session = sessionPool.createSession(parser, packetBuffer, this, buffer, buffSize, builders);
        // A null result from the selector is returned without being tracked.
        if (session != null)
        {
            synchronized (sessionsLock)
            {
                sessions.add(session);
            }
            if (StreamSettings.debugEnabled)
            {
                Log.d("BRO:SessionManager", createTag + session.getSessionKey());
            }
        }
        return session;
    }

    /**
     * updateProxyForSession
     * Enable the packet stream for a session, unless its site-local source address differs from the proxy address.
     *
     * @param session
     */
    public void updateProxyForSession(Session session)
    {
        synchronized (proxyLock)
        {
            InetAddress sourceAddress = session.getSourceAddress();
            boolean enabled = false;
            // A source address that is not site-local always gets the stream. A site-local one
            // gets it only when it equals the current proxy address.
            if (proxyHelper.isSiteLocal(sourceAddress))
            {
                enabled = proxyHelper.sameAddress(sourceAddress, proxyAddress);
            } else
            {
                enabled = true;
            }
            session.setStreamEnabled(enabled);
        }
    }

    /**
     * findSessionByChannel
     * Get a session by the socket channel.
     *
     * @param channel - on TCP or UDP channel
     * @return the Session object, or null if not found
     */
    public Session findSessionByChannel(SelectableChannel channel)
    {
        synchronized (sessionsLock)
        {
            int total = sessions.size();
            for (int index = 0; index < total; index++)
            {
                Session session = (Session) sessions.get(index);
                // Channels are compared by identity and the first match wins. A null channel
                // matches the first session whose channel is unset.
                if (session.getChannel() == channel)
                {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * findSession
     * Find an existing session by its key.
     *
     * @param sessionKey - the session key, -1 for none
     * @param keyString  - unused
     * @return the session, or null if not found
     */

    public Session findSession(long sessionKey, String keyString)
    {
        Session result = null;
        // A key of -1 is never searched for. If several sessions share a key, the last one in the
        // list is returned.
        if (-1L != sessionKey)
        {
            synchronized (sessionsLock)
            {
                int total = sessions.size();
                for (int index = 0; index < total; index++)
                {
                    Session session = (Session) sessions.get(index);
                    if (sessionKey == session.getSessionKey())
                    {
                        result = session;
                    }
                }
            }
        }
        return result;
    }

    /**
     * removeClosedSessions
     * Remove idle sessions past the timeout period and return them to their caches.
     */
    public void removeClosedSessions()
    {
        long checkTime = System.currentTimeMillis();
        ArrayList closedSessions = new ArrayList();
        StringBuilder sbuilder = ThreadCache.getInstance().getBuffers().builder;
        synchronized (sessionsLock)
        {
            int total = sessions.size();
            for (int index = 0; index < total; index++)
            {
                Session session = (Session) sessions.get(index);
                // onReset runs on every tracked session each sweep, whether or not the session is
                // later removed.
                session.onReset();
                // A session is collected only after 120000 ms with no activity and 30000 ms with
                // no update, while isClosed() is true and neither handler is busy.
                if ((checkTime - session.lastActivityTime) > 120000L)
                {
                    if ((checkTime - session.getLastUpdateTime()) > 30000L &&
                            session.isClosed() && !session.hasPendingWork())
                    {
                        closedSessions.add(session);
                    }
                }
            }
        }
        int closedSize = closedSessions.size();
        for (int index = 0; index < closedSize; index++)
        {
            Session session = (Session) closedSessions.get(index);
            // Removal and release happen outside the scan lock, so releasing to a cache never
            // holds sessionsLock for the whole list.
            synchronized (sessionsLock)
            {
                sessions.remove(session);
            }
            // The == operator compares references, so this relies on getProtocolName returning
            // these same String instances. A session matching neither name is removed but not
            // released to a cache.
            if (session.getProtocolName() == "BRO:TcpSession")
            {
                serverHelper.release(session);
            } else if (session.getProtocolName() == UdpSession.logTag4)
            {
                pollHelper.release(session);
            }
        }
    }

    /**
     * setProxy
     * Set a reference to a network proxy.
     * @param value
     */
    public void setProxy(NetworkStateController value)
    {
        if (null != value)
        {
            // A null value is ignored and leaves the current proxy in place.
            this.proxy = value;
            value.addListener(proxyListener);
        }
    }

    /**
     * stop
     * Stop the selector manager, detach from the proxy and close all sessions.
     */
    public void stop()
    {
        this.sessionPool.idleTick();
        if (this.proxy != null)
        {
            // The listener is removed before the sessions close, so no address change can toggle
            // streams during shutdown.
            this.proxy.removeListener(proxyListener);
            this.proxy = null;
        }
        closeAllSessions();
    }

    /**
     * proxyListener - listen for changes to the proxy address.
     */
    private class ProxyListener implements NetworkListener
    {
        private final String proxyTag;

        private ProxyListener()
        {
            this.proxyTag = "onProxyAddressChange - address: ";
        }

        @Override
        public void onStateChanged(NetworkState state)
        {
        }

        @Override
        public void onStateUpdated(NetworkState state)
        {
        }

        @Override
        public void onError(String message)
        {
        }

        @Override
        public void onClosed()
        {
        }

        @Override
        public void onAddress(InetAddress address)
        {
            // The new address is stored under proxyLock, which is released before sessionsLock is
            // taken, so the two locks are never nested here.
            synchronized (proxyLock)
            {
                proxyAddress = address;
            }
            Log.d("BRO:SessionManager", proxyTag + address);
            synchronized (sessionsLock)
            {
                int total = sessions.size();
                for (int index = 0; index < total; index++)
                {
                    Session session = (Session) sessions.get(index);
                    InetAddress sourceAddress = session.getSourceAddress();
                    // Only site-local sessions are re-evaluated. Other sessions keep their stream
                    // setting.
                    if (proxyHelper.isSiteLocal(sourceAddress))
                    {
                        boolean enabled = proxyHelper.sameAddress(sourceAddress, address);
                        session.setStreamEnabled(enabled);
                    }
                }
            }
        }
    }
}
