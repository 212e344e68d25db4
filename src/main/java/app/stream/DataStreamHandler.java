/*
 * Runs a background sweep over the session registry. Every three seconds it locks the registry,
 * reports each closed session to its SessionStream and removes it. The loop runs until the thread
 * is interrupted or an unexpected Throwable escapes. On every exit path it asks SessionCleaner to
 * clear.
 */
package app.stream;

import vpn.service.Packet;

import app.vpn.parser.ParserResultCache;

import app.vpn.session.SessionStream;

import app.vpn.SessionCleaner;
import app.vpn.SessionRegistry;
import app.vpn.VpnSession;

import app.timing.TimedEntry;

import app.util2.CrashlyticsUtil;
import nmp.util.ThreadCache;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class DataStreamHandler implements Runnable {
    private final String tag;
    /**
     * Passed to reportError as the reason text for every closed session the sweep drops.
     */
    private final String sessionClosedMessage;
    /**
     * Eager singleton: the constructor is private, so getInstance is the only way to obtain a
     * handler.
     */
    private static final DataStreamHandler INSTANCE = new DataStreamHandler();

    private DataStreamHandler() {
        this.tag = "CRO:DataStreamHandler";
        this.sessionClosedMessage = "Session Closed";
    }

    public static DataStreamHandler getInstance() {
        return INSTANCE;
    }

    public void handlePacket(Packet packet) {
    }

    public void run() {
        ParserResultCache cache = new ParserResultCache();
        List results = new ArrayList();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(65535);
        SessionRegistry sessionRegistry = SessionRegistry.getInstance();
        try {
            ThreadCache.getInstance().getBuffers();
            Thread current = Thread.currentThread();
            while (!current.isInterrupted()) {
                try {
                    // The 3000 ms sleep paces sweeps. An interrupt during the sleep throws
                    // InterruptedException, which returns from run.
                    Thread.sleep(3000);
                    // The whole sweep holds sessionRegistry.lock, so other code that takes the
                    // same lock waits until the sweep finishes.
                    synchronized (sessionRegistry.lock) {
                        Iterator iterator = sessionRegistry.iterator();
                        // The interrupt check here lets a long sweep stop part way instead of
                        // finishing the registry first.
                        while (iterator.hasNext() && !current.isInterrupted()) {
                            // Each entry must be a VpnSession whose listener is a SessionStream. A
                            // ClassCastException is not caught inside the loop, so it reaches the
                            // outer Throwable handler and ends the run.
                            TimedEntry session = (VpnSession) iterator.next();
                            SessionStream sessionStream = (SessionStream) session.listener;
                            // Closed sessions get reportError and are dropped through
                            // iterator.remove. If reporting throws, the session stays and is tried
                            // again next pass.
                            if (session.isClosed()) {
                                try {
                                    sessionStream.reportError(session, this.sessionClosedMessage);
                                    iterator.remove();
                                } catch (Throwable e) {
                                    Log.e(this.tag, sessionStream.id + " Error sessionStream.SetHandled()");
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Returning here still runs the finally block, so SessionCleaner is cleared on
                    // interrupt too.
                    return;
                } catch (ConcurrentModificationException e) {
                    // Only this sweep is abandoned; the loop continues with the next sleep and a
                    // fresh iterator.
                    CrashlyticsUtil.getInstance().logError(this.tag, "Error run DataStreamHandler - ConcurrentModificationException", e);
                }
            }
        } catch (Throwable t) {
            // Any other failure ends the thread after it is logged; no new sweep starts.
            CrashlyticsUtil.getInstance().logError(this.tag, "Error run DataStreamHandler", t);
        } finally {
            SessionCleaner.getInstance().clear();
        }
    }
}
