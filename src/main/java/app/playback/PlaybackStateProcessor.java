package app.playback;

import app.foreground.MediaOutOfAppProcessor;

/**
 * @see PictureInPicturePlaybackStateProcessorApi24
 */
public class PlaybackStateProcessor extends MediaOutOfAppProcessor {
    /**
     * The tag goes to MediaOutOfAppProcessor; this class adds no behaviour of its own.
     */
    public PlaybackStateProcessor(String TAG){
        super(TAG);
    }
}
