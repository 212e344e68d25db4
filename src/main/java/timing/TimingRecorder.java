package timing;

/**
 * When the VPN interface was last asked for, in System.nanoTime units.
 */
public class TimingRecorder {
    private static final TimingRecorder INSTANCE = new TimingRecorder();
    public volatile long startNanos;

    public static TimingRecorder getInstance() {
        return INSTANCE;
    }
}
