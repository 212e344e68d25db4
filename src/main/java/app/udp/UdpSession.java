/*
 * Represents one UDP flow and works as a state machine. The session starts in ListenState, and
 * incoming packets, close requests and resets are all handed to whatever SessionState object is
 * current. Packets are parsed through UdpPacketFactory and then passed to the state for handling.
 * Selector readiness is routed to SelectorManager.processUdpKey. onInit builds three log tags,
 * each made of the session label plus a state name, and the tag getters return null until onInit
 * has run.
 */
package app.udp;

import nmp.util.ThreadCache;
import nmp.util.ThreadCache.ThreadBuffers;

import app.udpstate.ClosedState;
import app.udpstate.EstablishedState;
import app.udpstate.ListenState;
import app.writer.PacketInfo;
import net.welretia.SelectorManager;
import net.welretia.Session;
import net.welretia.SessionDefaults;
import net.welretia.SessionState;
import net.udp.UdpPacketFactory;
import net.udp.UdpPacketInfo;
import vpn.ip.IpPacket;
import vpn.ip.PacketParser;

import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

public class UdpSession extends Session {
    public static String logTag4 = "BRO:UdpSession";
    private String localTag;
    private String remoteTag;
    private String sessionTag;

    public UdpSession(long sessionId, PacketParser packetParser, InetAddress srcAddress, int srcPort, InetAddress dstAddress,
                      int dstPort, ThreadCache.ThreadBuffers threadBuffers) {
        // The shared log tag is also reported as the protocol name, and default session settings
        // are used.
        super(logTag4, sessionId, packetParser, srcAddress, srcPort, dstAddress, dstPort, SessionDefaults.getDefault(), threadBuffers);
    }

    @Override
    public String getProtocolName() {
        return logTag4;
    }

    // IP protocol number of UDP
    @Override
    public int getProtocol() {
        return 17;
    }

    @Override
    protected void processPacket(byte[] buffer, int offset, IpPacket ipPacket, PacketInfo tcpPacket, ThreadBuffers threadBuffers) {
        // Narrows the generic PacketInfo to UDP info and then calls the overload at the end of the
        // class, which hands the packet to the current state.
        processPacket(buffer, offset, ipPacket, (UdpPacketInfo)tcpPacket, threadBuffers);
    }

    @Override
    protected void onSessionStart() {
        // Every new session begins listening, whatever state objects earlier sessions used.
        this.state = ListenState.getInstance();
    }

    @Override
    protected boolean canCloseChannel(Channel c) {
        DatagramChannel channel =  (DatagramChannel)c;
        // Because of the cast on the line above, a null channel reaches this check and raises a
        // RuntimeException instead of returning false.
        if(channel == null){
            throw new RuntimeException();
        }
        // Closing is allowed only for a channel that is connected.
        return channel.isConnected();
    }

    @Override
    public void processData(SelectorManager selectorManager, SelectionKey key, ThreadBuffers threadBuffers) {
        selectorManager.processUdpKey(key, this);
    }

    @Override
    public void onClose() {
        this.state.resetConnection(this, logTag4);
    }

    @Override
    public boolean isClosed() {
        SessionState s = ClosedState.getInstance();
        // Compares the name references with ==, so this is true only when the current state
        // returns the same String object as ClosedState.
        return this.state.getName() == s.getName();
    }

    @Override
    protected void onReset() {
        this.state.enter(this);
    }

    @Override
    public void onInit(ThreadBuffers threadBuffers) {
        SessionState listenState = ListenState.getInstance();
        SessionState closedState = ClosedState.getInstance();

        String label = getLabel();
        StringBuilder sb = threadBuffers.builder;

        // The StringBuilder belongs to the calling thread's buffers and may hold leftover text, so
        // it is cleared before each tag is built.
        sb.delete(0, sb.length());
        sb.append(label);
        sb.append('[');
        sb.append(listenState.getName());
        sb.append(']');
        // Each tag has the form label[stateName]; for example, label "A" with a state named "B"
        // gives "A[B]".
        this.localTag = sb.toString();

        sb.delete(0, sb.length());
        sb.append(label);
        sb.append('[');
        sb.append(EstablishedState.getInstance().getName());
        sb.append(']');
        this.remoteTag = sb.toString();

        sb.delete(0, sb.length());
        sb.append(label);
        sb.append('[');
        sb.append(closedState.getName());
        sb.append(']');
        this.sessionTag = sb.toString();
    }

    public String getSessionTag() {
        return this.sessionTag;
    }

    public String getRemoteTag() {
        return this.remoteTag;
    }

    @Override
    public PacketInfo parsePacket(byte[] buffer, int offset, IpPacket ipHeader) {
        // The parse length is the IP header's total length, counted from the given offset in the
        // buffer.
        return UdpPacketFactory.getInstance().parsePacket(buffer, offset, ipHeader.getTotalLength());
    }

    public String getLocalTag() {
        return this.localTag;
    }

    protected void processPacket(byte[] buffer, int offset, IpPacket ipHeader, UdpPacketInfo tcpHeader, ThreadBuffers threadBuffers) {
        this.state.handlePacketInState(this, buffer, offset, ipHeader, tcpHeader, threadBuffers);
    }
}
