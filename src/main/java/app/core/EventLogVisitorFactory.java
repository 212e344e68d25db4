/*
 * Builds a new EventLogResponseVisitor on each call from the given context and retry listener,
 * without caching.
 */
package app.core;

import android.content.Context;

import app.util2.EventLogRequestListener;

/**
 * Simple factory for creating response visitors.
 */
public class EventLogVisitorFactory
{
    public EventLogResponseVisitor createVisitor(Context context, EventLogRequestListener retryScheduler) {
        return new EventLogResponseVisitor(context, retryScheduler);
    }
}
