/*
 * Defines the channel-logging hooks as methods that do nothing, so callers can log without
 * checking whether debugging is on. The one method with an effect is collectSessionName, which
 * appends the state's label to the caller's list.
 */
package app.network.selector;

import app.writer.ClientPacket;
import nmp.util.ThreadCache;

import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.util.ArrayList;

public class ChannelLog {
    public void logCloseChannelReason(String str,String sessionName, String reason) {}

    public void logCloseChannelOnly(String str, String sessionName) {}

    public void logCloseNullChannel(String str, String sessionName) {}

    public void logCloseWithoutSession(String str) {}

    public void logCloseWithoutSessionChannel(String str, Channel channel) {}

    public void logCloseWithoutSessionNullChannel(String str) {}

    public void logStopReading(String str,String sessionName, int size, ThreadCache.ThreadBuffers buffers){}

    public void logVpnPacket(String str, String sessionName, ClientPacket clientPacket, ThreadCache.ThreadBuffers buffers) {}

    public void logResumeReading(String str, String sessionName, int size, ThreadCache.ThreadBuffers buffers) {}

    public void logSetChannel(String str, String sessionName, SelectableChannel channel) {}

    public void logSendingDataSize(String str, String sessionName, int size) {}

    /**
     * This hook does work in every build. It adds to the caller's raw list without any locking, so
     * a caller sharing the list between threads must guard it.
     */
    public void collectSessionName(String str, String sessionName, ArrayList list, SessionState state) {
        list.add(state.getLabel());
    }
}
