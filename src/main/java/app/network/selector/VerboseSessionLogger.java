/*
 * Debug logger that builds each message by clearing the caller's StringBuilder, appending a fixed
 * prefix and the session or channel, and writing it with Log.d. Sessions print through toString or
 * getLabel, which both return the session identity's lastState. Only logSelectCount keeps state:
 * it remembers the previous count to suppress repeats.
 */
package app.network.selector;

import android.util.Log;

import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Objects;

import app.util2.Separators;
import app.vpn.state.VpnLogMessages;

public class VerboseSessionLogger extends SessionLogger {

    /**
     * Starts at 0, so a first count of 0 is never logged.
     */
    private int lastSelectCount;
    private final Separators logFormatter = Separators.getInstance();
    private final VpnLogMessages channelFormatter = VpnLogMessages.getInstance();

    private final String selectTotalPrefix = "select - total: ";
    private final String connectingPrefix = "processTCPSelectionKey - connecting to remote tcp server: ";
    public final String processSocketPrefix = "processTCPSelectionKey - setting SocketChannel:";
    private final String createSessionPrefix = "createTcpSession - setting SocketChannel :";
    private final String udpRegisteredPrefix = "Registered udp selector successfully for ";
    private final String newChannelPrefix = "created new socketchannel for ";
    private final String protectedChannelPrefix = "Protected new socketchannel for ";
    private final String initiateConnectPrefix = "initiate connecting to remote tcp server: ";
    private final String tcpRegisteredPrefix = "Registered tcp selector successfully for ";
    private final String udpInitPrefix = "initialized connection to remote UDP server: ";
    private final String interestOpsSuffix = ", selectkey.interestOps()=";
    private final String connectedImmediatePrefix = "processTCPSelectionKey connected immediately to remote tcp server: ";
    private final String tryConnectPrefix = "processTCPSelectionKey trying to connect to tcp server: ";
    private final String finishConnectPrefix = "processTCPSelectionKey finishConnect: ";
    private final String isConnectedSuffix = " isConnected=";
    private final String connectedPrefix = "processTCPSelectionKey connected to remote tcp server: ";
    /**
     * Kept alongside the other prefixes but not used by any method here.
     */
    private final String initialSeqPrefix = "Set Initial Sequence number: ";
    private final String idPrefix = "\r\nID# ";
    private final String ackPrefix = "\r\nACK: ";

    @Override
    public void logConnectingTcp(String tag, Session session, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(initiateConnectPrefix).append(session.remoteHost);
        Objects.requireNonNull(logFormatter);
        sb.append(":").append(session.identity.currentState);
        Log.d(tag, sb.toString());
    }

    @Override
    public void logUdpInitialized(String tag, Session session, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(udpInitPrefix).append(session.getLabel());
        Log.d(tag, sb.toString());
    }

    @Override
    public void logChannelCreated(String tag, Session session, StringBuilder sb) {
        sb.delete(0, sb.length());
        Objects.requireNonNull(channelFormatter);
        sb.append(":created channel: ").append(session.getLabel());
        Log.d(tag, sb.toString());
    }

    @Override
    public void logUdpRegistered(String tag, Session session) {
        Log.d(tag, udpRegisteredPrefix + session.getLabel());
    }

    @Override
    public void logNewChannel(String tag, Session session, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(newChannelPrefix).append(session.getLabel());
        Log.d(tag, sb.toString());
    }

    @Override
    public void logTcpConnecting(String tag, Session session, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(connectingPrefix).append(session);
        Log.d(tag, sb.toString());
    }

    @Override
    public void logTcpConnectedImmediately(String tag, Session session, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(connectedImmediatePrefix).append(session);
        Log.d(tag, sb.toString());
    }

    @Override
    public void logTcpConnected(String tag, Session session, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(connectedPrefix).append(session);
        Log.d(tag, sb.toString());
    }

    @Override
    public void logFinishConnect(String tag, Session session, boolean connected, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(finishConnectPrefix).append(session).append(isConnectedSuffix).append(connected);
        Log.d(tag, sb.toString());
    }

    @Override
    public void logTryConnect(String tag, Session session, SocketChannel channel, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(tryConnectPrefix).append(session);
        Objects.requireNonNull(logFormatter);
        sb.append(" ");
        Objects.requireNonNull(logFormatter);
        sb.append(" ").append(channel.isConnectionPending());
        Log.d(tag, sb.toString());
    }

    @Override
    public void logProtectedChannel(String tag, Session session, StringBuilder sb) {
        sb.delete(0, sb.length());
        Log.d(tag, protectedChannelPrefix + session);
    }

    @Override
    public void logTcpRegistered(String tag, Session session, SelectionKey key, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(tcpRegisteredPrefix).append(session).append(interestOpsSuffix).append(key.interestOps());
        Log.d(tag, sb.toString());
    }

    @Override
    public void logSelectCount(String tag, int count) {
        if (count != lastSelectCount) {
            Log.d(tag, selectTotalPrefix + count);
        }
        lastSelectCount = count;
    }

    @Override
    public void logSetChannel(String tag, Channel channel, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(processSocketPrefix).append(channel);
        Log.d(tag, sb.toString());
    }

    @Override
    public void logCreateSession(String tag, Channel channel, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(createSessionPrefix).append(channel);
        Log.d(tag, sb.toString());
    }
}
