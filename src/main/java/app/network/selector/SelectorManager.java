/*
 * Runs one NIO Selector for the sessions made from intercepted IP packets. Each new TCP or UDP
 * session gets a nonblocking socket that is protected, connected and registered: TCP with read and
 * connect interest, UDP with read interest and a lock object attached. The driving loop alternates
 * select(), which waits up to 250 ms while holding selectLock, with processSelectedKeys, which
 * hands each ready key to its session's handleSelect and throttles write interest. Registration
 * and key inspection share keyLock and selectLock, so a registering thread must wake the selector
 * before it can take selectLock.
 */
package app.network.selector;

import android.util.Log;

import app.codec.FrameCodes;
import app.stream2.PacketSender;
import app.vpn.state.LockHolder;
import app.vpn.state.PacketFormatter;
import network.monitor.ProtectorRegistry;
import nmp.util.ThreadCache;
import nmp.util.ThreadCache.ThreadBuffers;
import peer.PeerSessionCache;
import peer.PeerTcpSession;
import udp.UdpSession;
import udp.UdpSessionPool;
import tcpstate.TcpStateCloseWait;
import tcpstate.TcpStateClosed;
import tcpstate.TcpStateEstablished;
import vpn.ip.GenericPacketFactory;
import vpn.ip.IpPacket;
import vpn.ip.PacketParser;
import vpn.packet.PacketUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

public class SelectorManager {
   private final ProtectorRegistry socketConfigurator;
   private final SessionLogger debugListener;
   private final GenericPacketFactory protocolFactory;
   private final ThreadPoolExecutor executor;
   private final FrameCodes resolver;
   private final PacketUtil packetParser;
   private final PeerSessionCache sessionPool;
   private final UdpSessionPool udpSessionPool;
   private final LockHolder attachmentSource;
   private long lastUpdateTime;
   private final int registerOps;
   private final long selectTimeoutMs;
   /**
    * Held around select(), selected-key access and registration, so that the selected-key set and
    * interest changes are never touched while a selection runs.
    */
   private final Object selectLock;
   /**
    * Taken before selectLock by registering threads, and around key inspection in the handlers, so
    * that a wakeup and the following register happen as one step.
    */
   private final Object keyLock;
   private final PacketFormatter sessionIdResolver;
   private final String logTag;
   private final String noSessionWriteMessage;
   private final String udpNoSessionMessage;
   private final String noSessionMessage;
   private final String invalidKeyPrefix;
   private final String keyInvalidatedMessage;
   private final byte mode;
   private final Selector selector;

   /**
    * Opens the Selector and gathers the shared singletons; registration and selection are usable
    * as soon as construction finishes.
    */
   public SelectorManager(ThreadPoolExecutor executor) throws IOException {
      this.logTag = "ARO:SelectorManager";
      this.noSessionWriteMessage = "prepareSessionForWrite - ARO:Session was null, so this packet was not processed with session: ";
      this.udpNoSessionMessage = "UDP ARO:Session == null.  ";
      this.noSessionMessage = "ARO:Session was null";
      this.invalidKeyPrefix = "Invalid Key: ";
      this.keyInvalidatedMessage = "Key was invalidated";
      this.protocolFactory = GenericPacketFactory.getInstance();
      this.resolver = FrameCodes.getInstance();
      this.packetParser = PacketUtil.getInstance();
      this.sessionPool = PeerSessionCache.getInstance();
      this.udpSessionPool = UdpSessionPool.getInstance();
      this.attachmentSource = LockHolder.getInstance();
      this.socketConfigurator = ProtectorRegistry.getInstance();
      this.sessionIdResolver = PacketFormatter.getInstance();
      this.debugListener = SessionLoggerProvider.get().getLogger();
      this.mode = 5;
      // OP_READ | OP_CONNECT
      this.registerOps = 9;
      this.selectTimeoutMs = 250L;
      this.selectLock = new Object();
      this.keyLock = new Object();
      this.lastUpdateTime = 0L;
      this.executor = executor;
      this.selector = Selector.open();
   }

   /**
    * Looks up or creates the pooled TCP session for the 4-tuple, lets the manager set its proxy
    * address, then opens and connects its channel; it returns null when the channel cannot be
    * opened or registered.
    */
   private PeerTcpSession createTcpSession(PacketParser parser, SessionManager manager, InetAddress srcAddr, int srcPort, InetAddress dstAddr, int dstPort, ThreadBuffers buffers) {
      StringBuilder sb = buffers.builder;
      // 6 = TCP protocol number
      long id = parser.computeSessionKey(6, srcAddr, srcPort, dstAddr, dstPort);
      PeerTcpSession session = (PeerTcpSession) this.sessionPool.obtainSession(
          id, parser, srcAddr, srcPort, dstAddr, dstPort, buffers);
      session.onEndpoints(srcAddr, srcPort, dstAddr, dstPort);
      manager.applyProxyAddress(session);
      return (PeerTcpSession) this.openTcpChannel(session, sb);
   }

   /**
    * Write readiness is handled before read readiness: a writable key drains queued work on the
    * executor, and a readable key submits a read task only if the session is idle.
    */
   private void dispatchReadyOps(SelectionKey key, Session session) {
      if (key.isValid()) {
         if (key.isWritable()) {
            session.drainWorker(this.executor);
         }
         if (key.isReadable()) {
            session.submitIfIdle(this.executor);
         }
      }
   }

   /**
    * Example: interest 9 (read|connect) minus 8 gives 1, and then OR 5 gives 5 (read|write);
    * interest 5 minus 4 gives 1. Errors are only logged, so a cancelled key leaves the session
    * unchanged.
    */
   private void updateInterestOps(Session session, int opsToRemove) {
      SelectionKey key = session.getKey();
      if (key != null) {
         try {
            if (key.isValid()) {
               int ops = key.interestOps() & ~opsToRemove;
               // Once OP_CONNECT is dropped, listen for read and write instead
               if ((opsToRemove & 8) != 0) {
                  ops |= 5;
               }
               key.interestOps(ops);
            }
         } catch (Throwable t) {
            Log.d(this.logTag, "Exception", t);
         }
      }
   }

   /**
    * On a nonblocking channel, connect returns true only for an immediate connection; false means
    * the connection is pending or failed. Each failure is logged and leaves the session
    * uninitialized, and handleTcpConnect finishes pending connects later.
    */
   public void connectTcp(Session session, SocketChannel channel, int port, StringBuilder sb) {
      InetSocketAddress remote = new InetSocketAddress(session.getRemoteAddress(), port);
      this.debugListener.logConnectingTcp(this.logTag, session, sb);

      boolean connected;
      try {
         session.setTimestamp(System.currentTimeMillis());
         connected = channel.connect(remote);
      } catch (ClosedChannelException e) {
         Log.e(this.logTag, "ClosedChannelException" + session.describe(sb), e);
         connected = false;
      } catch (UnresolvedAddressException e) {
         Log.e(this.logTag, "UnresolvedAddressException" + session.describe(sb), e);
         connected = false;
      } catch (UnsupportedAddressTypeException e) {
         Log.e(this.logTag, "UnsupportedAddressTypeException" + session.describe(sb), e);
         connected = false;
      } catch (SecurityException e) {
         Log.e(this.logTag, "SecurityException" + session.describe(sb), e);
         connected = false;
      } catch (SocketException e) {
         Log.e(this.logTag, "SocketException" + session.describe(sb), e);
         connected = false;
      } catch (IOException e) {
         Log.e(this.logTag, "IOException" + session.describe(sb), e);
         connected = false;
      }

      session.setInitialized(connected);
   }

   /**
    * Returns null if the socket cannot be opened or registered. Nagle is left on and keep-alive is
    * enabled before the channel goes nonblocking.
    */
   public Session openTcpChannel(Session session, StringBuilder sb) {
      SocketChannel channel = null;
      try {
         channel = SocketChannel.open();
         channel.socket().setTcpNoDelay(false);
         channel.socket().setKeepAlive(true);
         channel.socket().setSoTimeout(0);
         channel.configureBlocking(false);
         this.debugListener.logCreateSession(this.logTag, channel, sb);
      } catch (SocketException e) {
         Log.e(this.logTag, "SocketException" + session.describe(sb), e);
         closeQuietly(channel);
         return null;
      } catch (IOException e) {
         Log.e(this.logTag, "IOException" + session.describe(sb), e);
         closeQuietly(channel);
         return null;
      }

      this.debugListener.logNewChannel(this.logTag, session, sb);
      // Protection is applied before connectTcp, so it is already in place when the connect
      // attempt starts.
      this.socketConfigurator.protectSocket(channel.socket());
      this.debugListener.logProtectedChannel(this.logTag, session, sb);
      // The result of the connect is not checked here; the channel is registered for connect
      // interest anyway, and readiness decides what comes next.
      this.connectTcp(session, channel, session.getMode(), sb);

      try {
         synchronized(this.keyLock) {
         	// select() holds selectLock for up to 250 ms, and register blocks while a selection is
         	// in progress, so the selector is woken first to free both.
         	this.selector.wakeup();
            
            synchronized(this.selectLock) {
            	SelectionKey key = channel.register(this.selector, this.registerOps);
               session.setKey(key);
               this.debugListener.logTcpRegistered(this.logTag, session, key, sb);
            }
         }
      } catch (ClosedChannelException e) {
         Log.e(this.logTag, "ClosedChannelException" + session.describe(sb), e);
         return null;
      }
      session.setChannel(channel);
      this.debugListener.logChannelCreated(this.logTag, session, sb);

      return session;
   }

   /**
    * Unlike TCP, a DatagramChannel connect only fixes the peer address, so isConnected gives the
    * result at once; on any exception the initialized flag is not written.
    */
   public void connectUdp(Session session, DatagramChannel channel, int port, StringBuilder sb) {
      InetSocketAddress remote = new InetSocketAddress(session.getRemoteAddress(), port);
      this.debugListener.logUdpInitialized(this.logTag, session, sb);

      try {
         session.setTimestamp(System.currentTimeMillis());
         channel.connect(remote);
         boolean connected = channel.isConnected();
         session.setInitialized(connected);
      } catch (ClosedChannelException e) {
         Log.e(this.logTag, "ClosedChannelException" + session.describe(sb), e);
      } catch (UnresolvedAddressException e) {
         Log.e(this.logTag, "UnresolvedAddressException" + session.describe(sb), e);
      } catch (UnsupportedAddressTypeException e) {
         Log.e(this.logTag, "UnsupportedAddressTypeException" + session.describe(sb), e);
      } catch (SecurityException e) {
         Log.e(this.logTag, "SecurityException" + session.describe(sb), e);
      } catch (SocketException e) {
         Log.e(this.logTag, "SocketException" + session.describe(sb), e);
      } catch (IOException e) {
         Log.e(this.logTag, "IOException" + session.describe(sb), e);
      }

   }

   /**
    * The packet's destination address and port are passed into the source parameters of the create
    * methods, and its source values into the destination parameters. Protocols other than TCP and
    * UDP yield null.
    */
   public Session createSessionFromPacket(PacketParser parser, IpPacket packet, SessionManager manager, byte[] data, int length, ThreadBuffers buffers) {
      byte ipVersion = this.packetParser.getIpVersion(data);
      byte protocol = parser.getNextProtocol(ipVersion, data, packet);
      InetAddress destAddr = parser.readDestinationAddress(ipVersion, data, length);
      int destPort = parser.readDestinationPort(ipVersion, data, length, packet);
      InetAddress sourceAddr = parser.readSourceAddress(ipVersion, data, length);
      int sourcePort = parser.readSourcePort(ipVersion, data, length, packet);
      Session session;
      // IP protocol numbers: 6 = TCP, 17 = UDP
      if (protocol == 6) {
         session = this.createTcpSession(parser, manager, destAddr, destPort, sourceAddr, sourcePort, buffers);
      } else if (protocol == 17) {
         session = this.createUdpSession(parser, manager, destAddr, destPort, sourceAddr, sourcePort, buffers);
      } else {
         session = null;
      }
      return session;
   }

   /**
    * Returns null if the channel cannot be opened, connected or registered. Called from
    * createSessionFromPacket, srcPort here is the packet's destination port, and it is used as the
    * connect port.
    */
   public UdpSession createUdpSession(PacketParser parser, SessionManager manager, InetAddress srcAddr, int srcPort, InetAddress dstAddr, int dstPort, ThreadBuffers buffers) {
      StringBuilder sb = buffers.builder;
      // 17 = UDP protocol number
      long id = parser.computeSessionKey(17, srcAddr, srcPort, dstAddr, dstPort);
      UdpSession session = (UdpSession) this.udpSessionPool.obtainSession(
          id, parser, srcAddr, srcPort, dstAddr, dstPort, buffers);

      DatagramChannel channel = null;
      try {
         channel = DatagramChannel.open();
         channel.socket().setSoTimeout(0);
         channel.configureBlocking(false);
      } catch (SocketException e) {
         Log.e(this.logTag, "SocketException", e);
         closeQuietly(channel);
         return null;
      } catch (IOException e) {
         Log.e(this.logTag, "IOException", e);
         closeQuietly(channel);
         return null;
      }

      this.socketConfigurator.protectDatagram(channel.socket());
      this.connectUdp(session, channel, srcPort, sb);
      if (!channel.isConnected()) {
         closeQuietly(channel);
         return null;
      }
      // TCP keys are registered without an attachment, so a non-null attachment marks a key
      // registered here; processSelectedKeys relies on this to close orphaned UDP keys.
      Object peer = this.attachmentSource.createLock();

      try {
         synchronized(this.keyLock) {
         	this.selector.wakeup();
            synchronized(this.selectLock) {
               // DatagramChannel does not support OP_CONNECT, so the combined ops 9 would fail the
               // check below; an unconnected UDP channel was therefore already closed above.
               int ops = channel.isConnected() ? 1 : this.registerOps;
               // Register only if the channel supports every requested operation
               if ((ops & ~channel.validOps()) == 0) {
               	session.setKey(channel.register(this.selector, ops, peer));
               }
               this.debugListener.logUdpRegistered(this.logTag, session);
            }
         }
      } catch (ClosedChannelException e) {
         Log.e(this.logTag, "ClosedChannelException", e);
         return null;
      }

      // If the ops check failed, no key was set, yet the channel is still attached and the session
      // returned.
      session.setChannel(channel);
      this.debugListener.logChannelCreated(this.logTag, session, sb);

      return session;
   }

   /**
    * Called when data is queued for a session. It re-enables write interest, which
    * processSelectedKeys may have removed under load, and resets the counter that drives that
    * throttling. Usage is recorded even when the key is unusable.
    */
   public void prepareSessionForWrite(Session session, byte[] ipData, int length, ThreadBuffers buffers) {
      synchronized(this.selectLock) {
         SelectionKey key;
         if (session != null) {
            key = session.getKey();
            if (key != null && key.isValid() && session.isInitialized()) {
               key.interestOps(key.interestOps() | 4);
            	session.resetCounter();
            }

            PacketSender.factory.addUsage(session, (long)length, buffers);
            PacketSender.fallbackFactory.addUsage(session, (long)length, buffers);
         } else {
            // With no session, the packet is parsed only to build a readable key for the error
            // log; new Exception() adds the caller's stack trace.
            byte version = this.packetParser.getIpVersion(ipData);
            PacketParser parser = this.protocolFactory.getPacketParser(version);
            IpPacket packet = parser.parsePacket(version, ipData, length);
            InetAddress destAddr = parser.readDestinationAddress(version, ipData, length);
            InetAddress sourceAddr = parser.readSourceAddress(version, ipData, length);
            byte protocol = parser.getNextProtocol(version, ipData, packet);
            int destPort = parser.readDestinationPort(version, ipData, ipData.length, packet);
            int sourcePort = parser.readSourcePort(version, ipData, ipData.length, packet);
            long sessionId = this.sessionIdResolver.computeSequence(version, protocol, parser, packet, ipData, destAddr, destPort, sourceAddr, sourcePort);
            String sessionDesc = this.sessionIdResolver.describePacket(parser, packet, ipData, length, destAddr, sourceAddr);
            String key_ = this.sessionIdResolver.formatKey(sessionId, sessionDesc);
            StringBuilder sb = buffers.builder;
            sb.delete(0, sb.length());
            Log.e(this.logTag, sb.append(this.noSessionWriteMessage).append(key_).toString(), new Exception());
         }
      }
   }

   /**
    * Any Throwable, checked or not, is rethrown unchanged through sneakyThrow, so callers see the
    * original exception.
    */
   public void handleTcpConnect(SessionManager manager, SelectionKey key, Session session, ThreadBuffers buffers) {
      try {
         synchronized(this.keyLock) {
            SocketChannel rawChannel = (SocketChannel)key.channel();
            SocketChannel channel = rawChannel;
            StringBuilder sb = buffers.builder;
            if (!session.isInitialized() && key.isConnectable()) {
               InetSocketAddress remote = new InetSocketAddress(session.getRemoteAddress(), session.getMode());
               this.debugListener.logTcpConnecting(this.logTag, session, sb);
               boolean connected = false;
               // connect is attempted only when no attempt is under way; if one is pending, it
               // falls through to finishConnect below.
               if (!channel.isConnected() && !channel.isConnectionPending()) {
                  this.debugListener.logTcpConnecting(this.logTag, session, sb);
                  try {
                     this.debugListener.logSetChannel(this.logTag, channel, sb);
                     connected = channel.connect(remote);
                  } catch (Exception e) {
                     // A connect failure starts closing the session; connected stays false, so no
                     // ready ops are dispatched.
                     Log.e(this.logTag, "Exception" + session.getFlags(), e);
                     session.onClosing(this.logTag);
                  }
               } else {
                  connected = false;
               }

               if (connected) {
                  session.setInitialized(true);
                  this.updateInterestOps(session, 8);
                  this.debugListener.logTcpConnectedImmediately(this.logTag, session, sb);
               } else {
                  this.debugListener.logTryConnect(this.logTag, session, channel, sb);
                  // finishConnect is only tried while the handler is not in close-wait,
                  // established or closed state; in those states the key stays as it is.
                  if (session.getHandler() != TcpStateCloseWait.getInstance() && session.getHandler() != TcpStateEstablished.getInstance() && session.getHandler() != TcpStateClosed.getInstance() && channel.isConnectionPending()) {
                     connected = channel.finishConnect();
                     session.setInitialized(connected);
                     this.debugListener.logFinishConnect(this.logTag, session, connected, sb);
                     if (connected) {
                        this.updateInterestOps(session, 8);
                        this.debugListener.logTcpConnected(this.logTag, session, sb);
                     }
                  }
               }

               // Ready ops are only dispatched after a successful connect; an already initialized
               // session, or a key that is not connectable, dispatches directly.
               if (connected) {
                  this.dispatchReadyOps(key, session);
               }
            } else {
               this.dispatchReadyOps(key, session);
            }

         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * On success the session gets the connected channel, and OP_CONNECT is swapped for read and
    * write interest. Dispatch depends on the channel being connected, not on the initialized flag.
    */
   public void handleUdpConnect(SessionManager manager, SelectionKey key, UdpSession session) {
      synchronized(this.keyLock) {
         DatagramChannel channel = (DatagramChannel)key.channel();
         if (!session.isInitialized() && key.isConnectable()) {
			int port = session.getMode();
			InetSocketAddress remote = new InetSocketAddress(session.getRemoteAddress(), port);

            try {
               channel = channel.connect(remote);
               session.setChannel(channel);
               ThreadBuffers buffers = ThreadCache.getInstance().getBuffers();
               StringBuilder sb = buffers.builder;
               this.debugListener.logChannelCreated(this.logTag, session, sb);
               boolean connected = channel.isConnected();
               session.setInitialized(connected);
               if (connected) {
                  this.updateInterestOps(session, 8);
               }
            } catch (Exception e) {
               Log.e(this.logTag, "Exception", e);
               session.onClosing(this.logTag);
            }
         }

         if (channel.isConnected()) {
            this.dispatchReadyOps(key, session);
         }
      }
   }

   /**
    * Each key is handled and then collected, and only those keys are removed from the selected set
    * at the end under selectLock.
    */
   public void processSelectedKeys(SessionManager manager, ThreadBuffers buffers) {
      ArrayList processed = new ArrayList();
      Set selected;
      synchronized(this.selectLock) {
         selected = this.selector.selectedKeys();
      }

      if (selected != null) {
         int count = selected.size();
         // The array from buffers is reused between calls. Only the first count entries are read,
         // so leftover slots beyond that are never used.
         SelectionKey[] keys = (SelectionKey[])selected.toArray(buffers.getKeys(count));

         for(int i = 0; i < count; ++i) {
            SelectionKey key = keys[i];
            boolean isValid;
            synchronized(this.keyLock) {
               isValid = key.isValid();
            }
            Session session = null;
            int readyOps;
            if (isValid) {
               Object peer = null;
               try {
                  synchronized(this.keyLock) {
                     peer = key.attachment();
                  }
                  // Sessions are found by channel, not by attachment; a missing session with a
                  // null attachment is simply skipped.
                  session = manager.findSessionByChannel(key.channel());
                  if (session != null) {
                     session.handleSelect(this, manager, key, buffers);
                  } else if (peer != null) {
                     // UDP key with an attachment but no session left
                     synchronized(this.keyLock) {
                        DatagramChannel channel = (DatagramChannel)key.channel();
                        StringBuilder sb = buffers.builder;
                        sb.delete(0, sb.length());
                        sb.append(this.udpNoSessionMessage);
                        sb.append(channel.getLocalAddress());
                        sb.append(" -> ");
                        sb.append(channel.getRemoteAddress());
                        Log.d(this.logTag, sb.toString());
                        // Orphaned UDP keys are closed through Session.closeWithoutSession, since
                        // there is no session to close them through.
                        Session.closeWithoutSession(key);
                     }
                  }
               } catch (CancelledKeyException e) {
                  if (session != null) {
                     StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
                     Log.e(this.logTag, "CancelledKeyException" + session.describe(sb), e);
                  } else {
                     Log.e(this.logTag, "CancelledKeyException", e);
                  }
               } catch (IOException e) {
                  if (session != null) {
                     StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
                     Log.e(this.logTag, "IOException" + session.describe(sb), e);
                  } else {
                     Log.e(this.logTag, "IOException", e);
                  }
                  // An IOException cancels the key; other failures only log and leave the key
                  // registered.
                  key.cancel();
               } catch (Throwable e) {
                  if (session != null) {
                     StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
                     Log.e(this.logTag, "Exception" + session.describe(sb), e);
                  } else {
                     Log.e(this.logTag, "Exception", e);
                  }
               }

               try {
                  synchronized(this.keyLock) {
                     if (key.isValid()) {
                        readyOps = key.readyOps();
                     } else {
                        Log.e(this.logTag, this.keyInvalidatedMessage);
                        readyOps = 0;
                     }
                  }
               } catch (Exception e) {
                  if (session != null) {
                     StringBuilder sb = buffers.builder;
                     sb.delete(0, sb.length());
                     Log.e(this.logTag, session.describe(sb));
                  }
                  // The exception leaves this method, so the keys handled so far are not removed
                  // from the selected set.
                  throw e;
               }

               // Ready to write while read or write interest is set
               if (session != null && (readyOps & 4) != 0 && (key.interestOps() & 5) != 0) {
                  session.incrementRequests();
                  if (session.isOverloaded()) {
                     this.updateInterestOps(session, 4);
                     session.resetCounter();
                  }
               }
            } else {
               // Invalid keys are still added to processed, so they leave the selected set.
               Log.d(this.logTag, this.invalidKeyPrefix + key);
            }

            processed.add(key);
         }

         synchronized(this.selectLock) {
            selected.removeAll(processed);
         }
      }

   }

   /**
    * Returns after at most 250 ms, or earlier on a wakeup, so a thread waiting to register is
    * blocked for no longer than that.
    */
   public void select() throws IOException {
      synchronized(this.selectLock) {
         int count = this.selector.select(this.selectTimeoutMs);
         this.debugListener.logSelectCount(this.logTag, count);
      }
   }

   public void onIdle() {
   }

   public void wakeupSelector() {
      synchronized(this.keyLock) {
         this.selector.wakeup();
      }

   }

   /**
    * Null-safe close that ignores IOException; used on open and connect failure paths where the
    * channel may not exist yet.
    */
   private static void closeQuietly(java.nio.channels.Channel channel) {
      if (channel != null) {
         try {
            channel.close();
         } catch (IOException ignored) {
         }
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so a checked Throwable can be thrown
      // without being declared; writing throw sneakyThrow(t) tells the caller's flow analysis the
      // call never returns.
      throw (T) thrown;
   }
}
