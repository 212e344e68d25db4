package app.events2;

/**
 * Names of the media events added when a media info is ended.
 */
public class MediaDispatcher {
    private static final MediaDispatcher INSTANCE = new MediaDispatcher();
    public final String endEventType = "end";

    public static MediaDispatcher getInstance() {
        return INSTANCE;
    }
}
