/*
 * A process-wide singleton picks, once at class initialisation, between two setups based on
 * TimedEntry.debugEnabled. With debugging on it uses the logging DebugChannelLog and
 * SessionInfoFactory counters; otherwise it uses the silent ChannelLog and plain SessionInfoHolder
 * counters. The choice is then fixed for the life of the process.
 */
package app.network.selector;

import app.timing.TimedEntry;
import app.vpn.state.SessionInfoFactory;
import app.vpn.state.SessionInfoHolder;

public class ChannelLogHolder {
    private static final ChannelLogHolder INSTANCE = new ChannelLogHolder();
    private final ChannelLog channelLog;
    private final SessionInfoHolder counters;
    public static ChannelLogHolder getInstance(){
        return INSTANCE;
    }

    private ChannelLogHolder() {
        if (TimedEntry.debugEnabled) {
            this.channelLog = new DebugChannelLog();
            this.counters = new SessionInfoFactory();
            // Returning here keeps each final field assigned exactly once.
            return;
        }
        this.channelLog = new ChannelLog();
        this.counters = new SessionInfoHolder();
    }

    public ChannelLog getChannelLog() {
        return this.channelLog;
    }

    public SessionInfoHolder getCounters() {
        return this.counters;
    }


}
