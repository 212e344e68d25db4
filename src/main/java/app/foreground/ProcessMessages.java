/*
 * Holds fixed log message texts on a shared instance. For example,
 * MediaOutOfAppProcessor.isGainFocusEvent writes lastAudioFocusMessage followed by the event's
 * data text. processExitTag joins two literals into "processExit".
 */
package app.foreground;

/**
 * Log messages used while processing media events
 */
public class ProcessMessages {
    private static final ProcessMessages INSTANCE = new ProcessMessages();

    public final String lastPlaybackStateMessage = "process - lastPlaybackStateMediaEvent: ";
    public final String lastAudioFocusMessage = "process - lastAudioFocusChangeEvent: ";
    public final String falseMessage = "process - false";
    public final String foregroundMessage = "process - current app in foreground packageName: ";
    public final String trueMessage = "process - true - continued and has a foreground time";
    public final String processExitTag = "process" + "Exit";
    public final String noPipMessage = "process - no qualifying event for moving to PiP for: ";

    public ProcessMessages() {}

    public static ProcessMessages getInstance() {
        return INSTANCE;
    }
}
