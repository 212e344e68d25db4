package app.playback;

public class PlaybackStateProcessorHolder {

    /**
     * Created when the class loads. Both processors are built once and shared by every caller.
     */
    private static final PlaybackStateProcessorHolder instance = new PlaybackStateProcessorHolder();
    private final PlaybackStateProcessor nonPipProcessor;
    private final PlaybackStateProcessor pipProcessor;

    private PlaybackStateProcessorHolder(){
        // The tag is the literal string "null", not a null reference.
        nonPipProcessor = new PlaybackStateProcessor("null");
        pipProcessor = new PictureInPicturePlaybackStateProcessorApi24();
    }

    public static PlaybackStateProcessorHolder getInstance(){
        return instance;
    }

    /**
     * The same instance is returned on every call for a given flag.
     */
    public PlaybackStateProcessor getProcessor(boolean isPipEnabled){
        if(isPipEnabled){
            return pipProcessor;
        }else{
            return nonPipProcessor;
        }
    }
}
