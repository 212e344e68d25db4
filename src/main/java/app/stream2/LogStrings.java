/*
 * Holds fixed text fragments for log messages as final instance fields, reached through the shared
 * INSTANCE or getInstance. The constructor is public, so other instances can be made, but each
 * carries the same strings.
 */
package app.stream2;

/**
 * Shared string pieces for building log messages.
 */
public class LogStrings
{
    public static final LogStrings INSTANCE = new LogStrings();

    public LogStrings()
    {
    }

    public final String handledPrefix = "SetHandled - ";

    public final String streamClosedSuffix = " Stream closed ";

    public final String completeResultsPrefix = "handleStream - complete results: ";

    public final String packetsQueuePrefix = "mPacketsQueue mId = ";

    public final String httpsPrefix = "HTTPS ";

    public final String arrowSeparator = " ---> ";
    public final String sizeLabel = ", size = ";

    public final String alreadyRunningWithPackets =
        "ParserRunnable Was Already Running - so run again now since it has packets";
    public final String alreadyRunningNoPackets =
        "ParserRunnable Was Already Running - but it does not have more packets";

    /** Returns the shared instance. */
    public static LogStrings getInstance()
    {
        return INSTANCE;
    }
}
