package net.welretia;

import app.udp.UdpDataReaderWorker;
import app.udp.UdpDataWriterWorker;
import app.udp.UdpSession;

/**
 * The I/O tasks of a UDP session.
 */
public class SessionDefaults implements IoTaskFactory {
    private static final SessionDefaults INSTANCE = new SessionDefaults();

    public static IoTaskFactory getDefault() {
        return INSTANCE;
    }

    @Override
    public IoTask createReadHandler(Session session) {
        return new UdpDataReaderWorker((UdpSession) session);
    }

    @Override
    public IoTask createWriteHandler(Session session) {
        return new UdpDataWriterWorker((UdpSession) session);
    }
}
