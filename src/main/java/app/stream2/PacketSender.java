/*
 * Defines the contract stream handlers implement around TimedEntry values: subclasses supply the
 * timing, flushing, sending, packet building, error and debug paths, while this class only holds
 * state. Static fields are shared by every subclass instance.
 */
package app.stream2;

import app.timing.TimedEntry;
import app.vpn.parser.ParserResultCache;
import app.vpn.parser.ResultHandler;

import nmp.util.ThreadCache;

import vpn.service.DefaultParserListener;
import vpn.service.UsageThresholdListener;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for handlers that receive stream data and build packets from it.
 */
public abstract class PacketSender {
    /** Shared default value of {@link #factory} and {@link #fallbackFactory}. */
    public static final UsageThresholdListener DEFAULT_HOLDER = new UsageThresholdListener();
    /**
     * Both listener slots start as the same DEFAULT_HOLDER object and are public and mutable, so a
     * reassignment is seen by every handler.
     */
    public static UsageThresholdListener factory = DEFAULT_HOLDER;
    public static UsageThresholdListener fallbackFactory = DEFAULT_HOLDER;
    /**
     * Starts at 1; being atomic, concurrent increments from different handlers still give distinct
     * values.
     */
    protected final static AtomicInteger nextId = new AtomicInteger(1);

    public final boolean closed = false;
    /**
     * Per-instance fields that nothing here sets; they stay zero or null until a caller assigns
     * them directly.
     */
    public long mTs;
    public Context ctx;
    public ResultHandler mUser;
    public DefaultParserListener mParserListener;

    public abstract long getDelay();

    public abstract void flushPending(TimedEntry e);

    public abstract void sendPacket(TimedEntry e,
            String relPath, byte[] bucket, int off, boolean shouldEnd, long rels);

    public abstract List buildPackets(TimedEntry e, ParserResultCache b,
            List l, ByteArrayOutputStream baos,
            ThreadCache.ThreadBuffers tb);

    public abstract void reportError(TimedEntry l, String e);

    public abstract void appendDebugInfo(TimedEntry e, StringBuilder buf);
}
