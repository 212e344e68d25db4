package app.foreground;

import android.content.Context;

import app.battery.AppAuditMeter;
import app.diagnostics.FieldDiagnosticLog;
import app.events2.AppIdentityFactory;
import app.events2.EventRecord;
import app.events2.MediaEvent;
import app.events2.MediaInfo;
import app.meter.MeterSdk;
import media.config.MediaAppConfiguration;
import media.config.MediaAppConfigurations;
import media.config.MediaLogMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The media measurement meter. It keeps the open media info of each configured app, adds the
 * media events the media sessions report to it, and when the media ends, stores it with the
 * duration its configuration calculates as one Get MEDIA event.
 */
public class MediaInfoProcessor extends MediaMeasurementMeter {
    private static final MediaInfoProcessor INSTANCE = new MediaInfoProcessor();
    private static final String TAG = "NGM:MediaInfoProcessor";
    private static final int GET_MEDIA_EVENT = 106;
    private final MediaLogMessages messages = MediaLogMessages.getInstance();
    private final MediaEventHistoryUtil history = MediaEventHistoryUtil.getInstance();
    private final Map<String, MediaInfo> mediaInfos = new HashMap<>();
    /** The last metadata of each app's session: the listener hands it only when it changes. */
    private final Map<String, MediaInfo.EpisodeMetadata> lastMetadata = new HashMap<>();
    private boolean running;

    public static MediaInfoProcessor getInstance() {
        return INSTANCE;
    }

    /** Loads the media configurations, with the installed apps audited first when no audit ran yet. */
    @Override
    public synchronized void onStart(Context context) {
        MediaAppConfigurations configurations = MeterSdk.getMediaConfig();
        if (configurations != null) {
            if (AppIdentityFactory.getInstance().getIdentities().isEmpty()) {
                new AppAuditMeter(context).runAudit();
            }
            configurations.loadHomePackages(context);
        }
        running = true;
    }

    /** Ends every open media info. */
    @Override
    public synchronized void onStop(Context context) {
        long now = System.currentTimeMillis();
        for (MediaInfo mediaInfo : new ArrayList<>(mediaInfos.values())) {
            end(context, mediaInfo, new EventRecord("processDestroy", null, null, now));
        }
        running = false;
    }

    /**
     * Adds the event to the app's open media info; a playback state opens one when there is none.
     * An ending event ends it.
     */
    public synchronized void onEvent(Context context, String packageName, EventRecord event, boolean ending) {
        MediaInfo mediaInfo = getMediaInfo(packageName, event.getEventType() == "playback_state" && !ending);
        if (mediaInfo != null && ending) {
            end(context, mediaInfo, event);
        } else if (mediaInfo != null) {
            mediaInfo.addEventInOrder(context, event, new StringBuilder());
        }
    }

    /**
     * Sets what plays. When the configuration's filter sees other media in it, the media info
     * ends and a new one continues in the playback state the app was in.
     */
    public synchronized void onMetadata(Context context, String packageName, String title, String artistName, long time) {
        MediaInfo mediaInfo = getMediaInfo(packageName, true);
        if (mediaInfo == null) {
            return;
        }
        if (!mediaInfo.getMediaEvents().isEmpty()
                && mediaInfo.getConfig().matchFilter.isMediaChange(mediaInfo.episodeMetadata.name, title)) {
            EventRecord playbackState = history.getPlaybackStateEvent(mediaInfo);
            end(context, mediaInfo, new EventRecord("onMediaMetadata", null, "episode_name", time));
            mediaInfo = getMediaInfo(packageName, true);
            if (playbackState != null) {
                FieldDiagnosticLog.debug(TAG, messages.continueMetadataPlaybackStateMessage);
                mediaInfo.addEventInOrder(context, new EventRecord("playback_state", null, playbackState.source, time), new StringBuilder());
            }
        }
        mediaInfo.episodeMetadata.name = title;
        mediaInfo.episodeMetadata.artistName = artistName;
    }

    /**
     * The app's open media info, or a new one when create is set. Null while the meter is stopped
     * or without configurations, and for the apps the configurations don't measure.
     */
    private MediaInfo getMediaInfo(String packageName, boolean create) {
        MediaInfo mediaInfo = mediaInfos.get(packageName);
        if (mediaInfo != null || !create || !running) {
            return mediaInfo;
        }
        MediaAppConfigurations configurations = MeterSdk.getMediaConfig();
        if (configurations == null) {
            FieldDiagnosticLog.debug(TAG, "Media Processing Not Ready (MeterSdk.getMediaAppConfigurations was null)");
            return null;
        }
        MediaAppConfiguration configuration = configurations.getConfiguration(packageName);
        if (configuration.appIdentity == AppIdentityFactory.getInstance().defaultIdentity
                || configurations.excludedPackages.contains(packageName)) {
            FieldDiagnosticLog.debug(TAG, messages.mediaInfoIgnoredMessage + packageName);
            return null;
        }
        mediaInfo = new MediaInfo(packageName, -1, configuration);
        MediaInfo.EpisodeMetadata metadata = lastMetadata.get(packageName);
        if (metadata != null) {
            mediaInfo.episodeMetadata.name = metadata.name;
            mediaInfo.episodeMetadata.artistName = metadata.artistName;
        }
        mediaInfos.put(packageName, mediaInfo);
        return mediaInfo;
    }

    /** Closes the media info with the event; with play time in it, it is stored. */
    private void end(Context context, MediaInfo mediaInfo, EventRecord event) {
        mediaInfos.remove(mediaInfo.getPackageName());
        lastMetadata.put(mediaInfo.getPackageName(), mediaInfo.episodeMetadata);
        StringBuilder logMessage = new StringBuilder();
        try {
            mediaInfo.addEventInOrder(context, event, logMessage);
            long duration = mediaInfo.getConfig().timeSource.getDuration(context, mediaInfo, event.getTime(), logMessage);
            logMessage.delete(0, logMessage.length()).append(messages.handleMediaInfoMessage);
            mediaInfo.appendPackageAndId(logMessage);
            logMessage.append(messages.durationIdsMessage).append(duration);
            if (duration > 0) {
                MediaEvent mediaEvent = new MediaEvent(GET_MEDIA_EVENT);
                mediaEvent.time = event.getTime();
                mediaEvent.mediaInfo = mediaInfo;
                mediaEvent.writeToDb(TAG, context);
                logMessage.append(messages.storingSuffix);
            } else {
                logMessage.append(messages.excludedSuffix);
            }
            FieldDiagnosticLog.debug(TAG, logMessage.toString());
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
    }
}
