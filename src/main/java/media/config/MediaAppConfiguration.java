package media.config;

import app.events2.AppIdentity;
import app.events2.AppIdentityFactory;
import app.events2.EventRecord;
import app.events2.MediaInfo;
import app.foreground.MediaEventHistoryUtil;
import app.media.AdvertDetector;
import app.media.MatchFilter;
import app.media.MediaValidator;
import app.media.TimeSource;
import audio.focus.AudioMediaAppConfigurationBase;

import java.util.List;

/**
 * How the media of one app is measured: the app's versions it applies to, its duration
 * calculators, validator, advert detector, metadata filter and audio configuration, and its
 * traffic and picture-in-picture switches.
 */
public class MediaAppConfiguration {
    /** Whether a media info keeps playing while its app's transport notification shows. */
    public static class TransportNotificationCheck {
        private final boolean enabled;

        TransportNotificationCheck(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public final String name;
    /** The app versions this configuration applies to; none makes it the app's default. */
    public final List<String> packageNames;
    public final AppIdentity appIdentity;
    public final TimeSource timeSource;
    public final MediaValidator validator;
    public final AdvertDetector advertDetector;
    public final MatchFilter matchFilter;
    public final AudioMediaAppConfigurationBase audioConfiguration;
    public final boolean trackUrls;
    public final boolean isLive;
    public final boolean sendGetUris;
    public final int audioDurationId;
    public final boolean pictureInPicture;
    public final boolean isSingleDefaultPackage;
    public final TransportNotificationCheck transportNotificationCheck;

    public MediaAppConfiguration(String name, List<String> packageNames, AppIdentity appIdentity, TimeSource timeSource,
                                 MediaValidator validator, AdvertDetector advertDetector, MatchFilter matchFilter,
                                 AudioMediaAppConfigurationBase audioConfiguration, boolean trackUrls, boolean isLive,
                                 boolean sendGetUris, int audioDurationId, boolean pictureInPicture) {
        this.name = name;
        this.packageNames = packageNames;
        this.appIdentity = appIdentity;
        this.timeSource = timeSource;
        this.validator = validator;
        this.advertDetector = advertDetector;
        this.matchFilter = matchFilter;
        this.audioConfiguration = audioConfiguration;
        this.trackUrls = trackUrls;
        this.isLive = isLive;
        this.sendGetUris = sendGetUris;
        this.audioDurationId = audioDurationId;
        this.pictureInPicture = pictureInPicture;
        this.isSingleDefaultPackage = packageNames.isEmpty();
        this.transportNotificationCheck = new TransportNotificationCheck(appIdentity != AppIdentityFactory.getInstance().defaultIdentity);
    }

    /** A focus gain counts as playing when the app reports no playback state, or reports playing then. */
    public boolean isPlayingOnFocusGain(MediaInfo mediaInfo, EventRecord event, StringBuilder logMessage) {
        return MediaEventHistoryUtil.getInstance().getPlaybackStateEvent(mediaInfo) == null
                || mediaInfo.isInPlayback(event.getTime(), logMessage);
    }

    /** Audio focus gives duration only to the apps whose configuration names an audio duration. */
    public boolean acceptsDuration(MediaInfo mediaInfo, EventRecord event, StringBuilder logMessage) {
        return audioDurationId != 0;
    }
}
