package net.welretia;

import app.util2.ErrorReporter;
import vpn.capture.PacketDispatcher;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the tasks that move a session's data between its remote channel and the client. A task
 * is busy from start until its run ends, so the selector never runs it twice at once and the idle
 * sweep keeps the session meanwhile.
 */
public abstract class SessionWorker implements IoTask, Runnable {
    private final String tag = "BRO:SessionWorker";
    protected final Session session;
    // Large enough for any datagram.
    protected final ByteBuffer byteBuffer = ByteBuffer.allocate(65535);
    protected final PacketDispatcher clientWriter = PacketDispatcher.getInstance();
    private final AtomicBoolean busy = new AtomicBoolean();

    protected SessionWorker(Session session) {
        this.session = session;
    }

    protected abstract void doWork() throws IOException;

    @Override
    public boolean isBusy() {
        return busy.get();
    }

    @Override
    public void start(ThreadPoolExecutor pool) {
        busy.set(true);
        pool.execute(this);
    }

    @Override
    public void reset() {
        busy.set(false);
    }

    /**
     * Each run counts as activity for the idle sweep. A failed read or write closes the session
     * the way its state closes it.
     */
    @Override
    public void run() {
        try {
            doWork();
            session.lastActivityTime = System.currentTimeMillis();
            session.setLastUpdateTime(session.lastActivityTime);
        } catch (IOException e) {
            Log.e(tag, ErrorReporter.getInstance().ERROR_TAG + session.getLabel(), e);
            session.onClose();
        } finally {
            busy.set(false);
        }
    }
}
