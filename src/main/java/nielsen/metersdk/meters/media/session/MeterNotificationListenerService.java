package nielsen.metersdk.meters.media.session;

import android.app.Notification;
import android.content.ComponentName;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.AppIdentityFactory;
import app.events2.EventRecord;
import app.foreground.MediaInfoProcessor;
import app.media.session.PlaybackStateNames;
import app.util2.NotificationUtil;
import audio.focus.AudioFocusStrings;
import media.config.MediaLogMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The media meter's source. With notification access the system binds it; once connected it
 * follows the active media sessions and hands their playback states, metadata and ends, and the
 * apps' transport notifications, to the media measurement meter.
 */
public class MeterNotificationListenerService extends NotificationListenerService {
    private static final String TAG = "NMS:MeterNotificationListenerService";
    private final MediaInfoProcessor processor = MediaInfoProcessor.getInstance();
    private final AudioFocusStrings eventNames = AudioFocusStrings.getInstance();
    private final PlaybackStateNames stateNames = PlaybackStateNames.getInstance();
    private final Map<MediaSession.Token, SessionCallback> sessions = new HashMap<>();
    private final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener = this::onActiveSessionsChanged;
    private MediaSessionManager sessionManager;

    @Override
    public void onListenerConnected() {
        FieldDiagnosticLog.debug(TAG, "onListenerConnected");
        NotificationUtil.getInstance().setListener(this);
        sessionManager = getSystemService(MediaSessionManager.class);
        ComponentName component = new ComponentName(this, MeterNotificationListenerService.class);
        sessionManager.addOnActiveSessionsChangedListener(sessionsListener, component);
        onActiveSessionsChanged(sessionManager.getActiveSessions(component));
    }

    @Override
    public void onListenerDisconnected() {
        FieldDiagnosticLog.debug(TAG, "onListenerDisconnected");
        NotificationUtil.getInstance().setListener(null);
        if (sessionManager != null) {
            sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        }
        onActiveSessionsChanged(new ArrayList<>());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        onTransportNotification(notification, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        onTransportNotification(notification, false);
    }

    private void onTransportNotification(StatusBarNotification notification, boolean posted) {
        if (notification.getNotification().extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) {
            MediaLogMessages messages = MediaLogMessages.getInstance();
            FieldDiagnosticLog.debug(TAG, (posted ? messages.transportNotificationFoundMessage : messages.transportNotificationRemovedMessage)
                    + " " + notification.getPackageName());
            processor.onEvent(this, internPackageName(notification.getPackageName()),
                    new EventRecord("TransportNotification", null, posted ? "posted" : "removed", System.currentTimeMillis()), false);
        }
    }

    /** Follows the sessions that came; the media of the sessions that went ends. */
    private synchronized void onActiveSessionsChanged(List<MediaController> controllers) {
        Map<MediaSession.Token, SessionCallback> gone = new HashMap<>(sessions);
        for (MediaController controller : controllers) {
            if (gone.remove(controller.getSessionToken()) == null) {
                SessionCallback callback = new SessionCallback(controller);
                sessions.put(controller.getSessionToken(), callback);
                controller.registerCallback(callback);
                callback.onMetadataChanged(controller.getMetadata());
                callback.onPlaybackStateChanged(controller.getPlaybackState());
            }
        }
        sessions.keySet().removeAll(gone.keySet());
        for (SessionCallback callback : gone.values()) {
            callback.end(new EventRecord("using likelyEndTime: ", null, eventNames.onActiveSessionsChanged, System.currentTimeMillis()));
        }
    }

    private String internPackageName(String packageName) {
        return AppIdentityFactory.getInstance().internPackageName(packageName);
    }

    private class SessionCallback extends MediaController.Callback {
        private final MediaController controller;
        private final String packageName;

        SessionCallback(MediaController controller) {
            this.controller = controller;
            this.packageName = internPackageName(controller.getPackageName());
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            if (state != null) {
                String name = stateNames.getName(state.getState());
                processor.onEvent(MeterNotificationListenerService.this, packageName,
                        new EventRecord("playback_state", null, name, System.currentTimeMillis()), "STATE_STOPPED" == name);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            if (metadata != null) {
                processor.onMetadata(MeterNotificationListenerService.this, packageName, metadata.getString(MediaMetadata.METADATA_KEY_TITLE),
                        metadata.getString(MediaMetadata.METADATA_KEY_ARTIST), System.currentTimeMillis());
            }
        }

        @Override
        public void onSessionDestroyed() {
            synchronized (MeterNotificationListenerService.this) {
                sessions.remove(controller.getSessionToken());
            }
            end(new EventRecord(eventNames.processDestroy, null, null, System.currentTimeMillis()));
        }

        void end(EventRecord event) {
            controller.unregisterCallback(this);
            processor.onEvent(MeterNotificationListenerService.this, packageName, event, true);
        }
    }
}
