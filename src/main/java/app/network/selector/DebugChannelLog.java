/*
 * Formats each channel event into a reused StringBuilder and writes it with Log.d under the
 * caller's tag. Methods given a ThreadBuffers argument write into that caller's builder; the
 * others fetch the builder from ThreadCache.getInstance().getBuffers(). Every builder-based method
 * clears the builder before appending, so text left from earlier use never leaks into a message.
 * collectSessionName does the same list append as the base class, but inside this instance's
 * private lock.
 */
package app.network.selector;

import android.util.Log;

import app.vpn.state.VpnLogMessages;
import app.writer.ClientPacket;
import nmp.util.AppContext;
import nmp.util.ThreadCache;

import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.util.ArrayList;
import java.util.Objects;

public class DebugChannelLog extends ChannelLog {
    private final VpnLogMessages helper;
    private final String stopReadMessage;
    private final String resumeReadMessage;
    /**
     * Guards only the list append in collectSessionName. It serialises adds only among callers
     * going through this same instance.
     */
    private final Object lock;
    public DebugChannelLog(){
        this.helper = VpnLogMessages.getInstance();
        this.stopReadMessage = "Stop reading from total length of ";
        this.resumeReadMessage = "Resume reading from total length of ";
        this.lock = new Object();
    }

    @Override
    public void logCloseChannelReason(String str,String sessionName, String reason) {
        // Clearing first discards whatever the shared builder held, so this method must not run
        // while the same builder is still being filled for another message.
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.helper);
        sb.append(sessionName).append(":close channel: ");
        // Throws NullPointerException if AppContext has no instance, before anything is logged.
        Objects.requireNonNull(AppContext.getInstance());
        sb.append( " reason: ").append(reason);
        Log.d(str,sb.toString());
    }

    @Override
    public void logCloseChannelOnly(String str, String sessionName) {
        Objects.requireNonNull(this.helper);
        // Builds the message by string concatenation rather than with the cached builder.
        Log.d(str,sessionName+":close channel: ");
    }

    @Override
    public void logCloseNullChannel(String str, String sessionName) {
        Objects.requireNonNull(this.helper);
        Log.d(str,sessionName+" :close - but channel was null");
    }

    @Override
    public void logCloseWithoutSession(String str) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.helper);
        sb.append("closeWithoutSession");
        Objects.requireNonNull(this.helper);
        sb.append(":close channel: ");
        Log.d(str,sb.toString());
    }

    @Override
    public void logCloseWithoutSessionChannel(String str, Channel channel) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.helper);
        sb.append("closeWithoutSession");
        Objects.requireNonNull(this.helper);
        // StringBuilder.append(Object) writes the channel's toString(), or the text "null" for a
        // null channel.
        sb.append(":close channel: ").append(channel);
        Log.d(str,sb.toString());
    }

    @Override
    public void logCloseWithoutSessionNullChannel(String str) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.helper);
        sb.append("closeWithoutSession");
        Objects.requireNonNull(this.helper);
        sb.append(" :close - but channel was null");
        Log.d(str,sb.toString());
    }

    @Override
    public void logStopReading(String str,String sessionName, int size, ThreadCache.ThreadBuffers buffers){
        // Uses the caller-supplied buffers, so the caller's builder is overwritten here.
        StringBuilder sb = buffers.builder;
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.helper);
        sb.append(sessionName).append(":handlePacket (from VPN Interface) size: ");
        // For session "s1" and size 1500 the line reads "s1:handlePacket (from VPN Interface)
        // size: Stop reading from total length of 1500".
        sb.append(this.stopReadMessage).append(size);
        Log.d(str,sb.toString());
    }

    @Override
    public void logVpnPacket(String str, String sessionName, ClientPacket clientPacket, ThreadCache.ThreadBuffers buffers) {
        StringBuilder sb = buffers.builder;
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.helper);
        // clientPacket must be non-null, because its size field is read directly.
        sb.append(sessionName).append(":handlePacket (from VPN Interface) size: ").append(clientPacket.size);
        Log.d(str,sb.toString());
    }

    @Override
    public void logResumeReading(String str, String sessionName, int size, ThreadCache.ThreadBuffers buffers) {
        StringBuilder sb = buffers.builder;
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.helper);
        sb.append(sessionName).append(":handlePacket (from VPN Interface) size: ");
        // For session "s1" and size 1500 the line reads "s1:handlePacket (from VPN Interface)
        // size: Resume reading from total length of 1500".
        sb.append(this.resumeReadMessage).append(size);
        Log.d(str,sb.toString());

    }

    @Override
    public void logSetChannel(String str, String sessionName, SelectableChannel channel) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.helper);
        // A null channel is appended as "null".
        sb.append(sessionName).append(":setting Channel :").append(channel);
        Log.d(str,sb.toString());
    }

    @Override
    public void logSendingDataSize(String str, String sessionName, int size) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.helper);
        sb.append(sessionName).append(":setSendingData - size: ").append(size);
        Log.d(str,sb.toString());
    }

    @Override
    public void collectSessionName(String str, String sessionName, ArrayList list, SessionState state) {
        // The lock serialises adds made through this logger only; other code touching the same
        // list is not covered.
        synchronized (this.lock){
            list.add(state.getLabel());
        }
    }
}
