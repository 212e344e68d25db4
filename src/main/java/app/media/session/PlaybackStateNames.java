package app.media.session;

/**
 * The names that playback_state media events carry as their source, by PlaybackState state.
 */
public class PlaybackStateNames {
    private static final PlaybackStateNames INSTANCE = new PlaybackStateNames();
    private final String[] names = {"STATE_NONE", "STATE_STOPPED", "STATE_PAUSED", "STATE_PLAYING",
            "STATE_FAST_FORWARDING", "STATE_REWINDING", "STATE_BUFFERING", "STATE_ERROR", "STATE_CONNECTING",
            "STATE_SKIPPING_TO_PREVIOUS", "STATE_SKIPPING_TO_NEXT", "STATE_SKIPPING_TO_QUEUE_ITEM"};

    public static PlaybackStateNames getInstance() {
        return INSTANCE;
    }

    public String getName(int state) {
        return state >= 0 && state < names.length ? names[state] : names[0];
    }
}
