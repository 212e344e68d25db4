package audio.focus;

/**
 * Types of the media events that come from the media sessions, the package states and the
 * notifications, and the data of an event that has none.
 */
public class AudioFocusStrings {
    private static final AudioFocusStrings INSTANCE = new AudioFocusStrings();
    public final String defaultData = "";
    public final String onActiveSessionsChanged = "onActiveSessionsChanged";
    public final String onExtrasChanged = "onExtrasChanged";
    public final String onMediaMetadata = "onMediaMetadata";
    public final String processDestroy = "processDestroy";
    public final String setNewMediaSession = "setNewMediaSession";
    public final String setPackageToBackground = "setPackageToBackground";
    public final String setPackageToForegroundForAnotherPackage = "setPackageToForegroundForAnotherPackage";
    public final String setPackageToStopped = "setPackageToStopped";
    public final String stopUsingByOtherNotification = "stopUsingByOtherNotification";
    public final String usingExistingDuration = "usingExistingDuration";

    public static AudioFocusStrings getInstance() {
        return INSTANCE;
    }
}
