/*
 * Base session logger whose methods all do nothing, so callers can log unconditionally.
 * VerboseSessionLogger overrides each method to write to the Android log. SessionLoggerProvider
 * decides which of the two is used.
 */
package app.network.selector;

import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Each method takes a tag and usually a caller-supplied StringBuilder that the verbose subclass
 * clears and reuses.
 */
public class SessionLogger {

    public void logConnectingTcp(String tag, Session session, StringBuilder sb) {}
    public void logUdpInitialized(String tag, Session session, StringBuilder sb) {}
    public void logChannelCreated(String tag, Session session, StringBuilder sb) {}
    public void logUdpRegistered(String tag, Session session) {}
    public void logNewChannel(String tag, Session session, StringBuilder sb) {}
    public void logTcpConnecting(String tag, Session session, StringBuilder sb) {}
    public void logTcpConnectedImmediately(String tag, Session session, StringBuilder sb) {}
    public void logTcpConnected(String tag, Session session, StringBuilder sb) {}
    public void logFinishConnect(String tag, Session session, boolean isConnected, StringBuilder sb) {}
    public void logTryConnect(String tag, Session session, SocketChannel channel, StringBuilder sb) {}
    public void logProtectedChannel(String tag, Session session, StringBuilder sb) {}
    public void logTcpRegistered(String tag, Session session, SelectionKey key, StringBuilder sb) {}
    public void logSelectCount(String tag, int count) {}
    public void logSetChannel(String tag, Channel channel, StringBuilder sb) {}
    public void logCreateSession(String tag, Channel channel, StringBuilder sb) {}
}
