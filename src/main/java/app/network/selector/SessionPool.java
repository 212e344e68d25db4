/*
 * A recycling pool of sessions built on ListCache. obtainSession reuses the last item in the list,
 * reinitialising it with the new endpoints, and calls the subclass's createSession only when the
 * pool is empty.
 */
package app.network.selector;

import nmp.util.ListCache;
import nmp.util.ThreadCache;
import vpn.ip.PacketParser;

import java.net.InetAddress;

public abstract class SessionPool extends ListCache<Session> {
    protected SessionPool(String str, int i) {
        super(str,i);
    }

    public abstract Session createSession(long startedAt, PacketParser parser, InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort, ThreadCache.ThreadBuffers buffers);

    public Session obtainSession(long startedAt, PacketParser parser, InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort, ThreadCache.ThreadBuffers buffers) {
        int size =  this.items.size();
        Session session = null;
        if (size > 0) {
            // Taking from the end of the list avoids shifting the remaining elements.
            session = this.items.remove(size -1);
            session.reinitialize(startedAt,parser,localAddress,localPort, remoteAddress, remotePort, buffers);
        }
        if (session == null) {
            session = createSession(startedAt,parser,localAddress,localPort, remoteAddress, remotePort, buffers);
            // longIdx is incremented only for new creations, never for reuses.
            longIdx++;
        }
        return session;
    }
}
