/*
 * Replays stored media events. b reads every unsent row from the data store, rebuilds a MediaInfo
 * from each row's id, package name and JSON, and hands it to its configuration's processRecovered.
 * c builds a MediaInfo for a fixed audio SDK package from one event and runs
 * processAudioConfigChange on it. Both depend on the media app configurations from MeterSdk, and b
 * logs and returns early when these are null. In b, a single StringBuilder is shared across all
 * rows as scratch space for messages.
 */
package app.foreground;

import app.events2.AppIdentityFactory;
import app.events2.EventRecord;
import app.events2.NoOpEvent;
import app.events2.MediaInfo;
import media.config.MediaAppConfigurations;
import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;
import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;
import emm.db.DataStore;
import emm.db.DataStoreProvider;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaInfoRecoveryProcessor {
    private static final MediaInfoRecoveryProcessor INSTANCE = new MediaInfoRecoveryProcessor();

    private final String logTag = "NGM" + ":" + MediaInfoRecoveryProcessor.class.getSimpleName();
    private final AppConfig2 recoveryConfig = AppConfig2.getInstance();
    private final AppIdentityFactory packageNameResolver = AppIdentityFactory.getInstance();
    private final String rowsDeletedPrefix = "rowsDeleted: ";
    private final String mediaInfoIdSuffix = " for MediaInfo with id: ";
    public MediaInfoRecoveryProcessor() {}
    public static MediaInfoRecoveryProcessor a() {
        return INSTANCE;
    }

    /**
     * An exception from one row is logged and only that row is skipped; an exception while loading
     * the store or its unsent rows ends the whole call.
     */
    public void b(Context context) {
        try {

            MediaAppConfigurations mediaAppConfigurations = MeterSdk.getMediaConfig();

            if (mediaAppConfigurations == null) {
                FieldDiagnosticLog.errorWithCause(logTag,
                        "Media Processing Not Ready (MeterSdk.getMediaAppConfigurations was null)",
                        new Exception());
                return;
            }

            StringBuilder messageBuilder = new StringBuilder();

            DataStore dbHelper = DataStoreProvider.getStore(context);

            JSONArray unsent = dbHelper.getUnsent();

            int totalUnsent = unsent.length();

            messageBuilder.append("init: ")
                    .append(totalUnsent);

            FieldDiagnosticLog.debug(logTag, messageBuilder.toString());

            // Each row has its own try, so one failing row does not stop processing of the rows
            // after it.
            for (int i = 0; i < totalUnsent; i += 1) {
                try {
                JSONObject json = unsent.getJSONObject(i);
                int eventId = json.getInt("id");

                String packageName = packageNameResolver.internPackageName(
                        json.getString("package_name")
                );

                MediaInfo
                        mediaInfo = new NoOpEvent(context,
                        packageName,
                        eventId,
                        mediaAppConfigurations.getConfiguration(
                                packageName),
                        true,
                        messageBuilder);

                // The MediaInfo is rebuilt from the row's JSON before processRecovered sees it.
                mediaInfo.restoreFromJson(json, messageBuilder);

                mediaInfo.getConfig().
                        processRecovered(context, mediaInfo, messageBuilder);

                // The count returned for this row's id is logged as rows deleted, for example
                // "rowsDeleted: 1 for MediaInfo with id: 7".
                long rowsDeleted = dbHelper.countUnsentOfType(eventId);

                messageBuilder.delete(0, messageBuilder.length())
                        .append(rowsDeletedPrefix)
                        .append(rowsDeleted)
                        .append(mediaInfoIdSuffix)
                        .append(eventId);

                FieldDiagnosticLog.debug(logTag, messageBuilder.toString());
                } catch (Exception e) {
                    CrashlyticsUtil.getInstance().logException(logTag,
                            "Exception", e);
                }
            }
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logException(logTag,
                    "Exception", e);

        }
    }

    /**
     * Adds the event to a new MediaInfo for the audio SDK package and processes it.
     */
    public void c(Context context,
                                EventRecord reason,
                                long onAudioConfigChangeTime,
                                StringBuilder logMessageBuilder) {
        String sdkPackageName = AppIdentityFactory.getInstance()
                .internPackageName("example.metersdk.audio");

        // Passes -1 where b passes a stored row id.
        MediaInfo mediaInfo = new NoOpEvent(
            context,
            sdkPackageName,
            -1,
            MeterSdk.getMediaConfigOrThrow()
                    .getConfiguration(sdkPackageName),
            false,
            logMessageBuilder);

        // The event is added with addEventInOrder before processAudioConfigChange reads the
        // MediaInfo. Unlike b, c has no try, so any exception here reaches the caller.
        mediaInfo.addEventInOrder(context, reason, logMessageBuilder);

        mediaInfo.getConfig().processAudioConfigChange(context, mediaInfo, onAudioConfigChangeTime,
                logMessageBuilder);
    }
}
