package app.playback;

import app.foreground.CurrentMediaInfoProcessor;
import app.foreground.TimeoutPolicy;

import media.config.MediaAppConfigurations;

import app.events2.EventRecord;
import app.events2.MediaInfo;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.meter.MeterSdk;

import app.diagnostics.FieldDiagnosticLog;

/**
 * This Class is used to state if we are in PiP mode or not if on Android 24+ device.
 */
public class PictureInPicturePlaybackStateProcessorApi24 extends PlaybackStateProcessor {

    private final String logPipEnabledConfig = "process - PiP enabled app config: ";
    private final String logPipKeptMediaInfo =
            "process - true - Found Picture-In-Picture Mode so not ending and keeping MediaInfo for package: ";
    private final String logSetFalseLeavingPip = "setFalse - Found Picture-In-Picture App leaving PiP mode: ";
    private final String logLikelyInPipValid = "isValidForDuration (isLikelyInPiP) - MediaEvent occurred after valid PiP for MediaInfo";
    private final String logDuringPip = "isValidForDuration - MediaEvent was during PiP for MediaINfo";
    private final String logPossiblyWithinPipWindow = "isValidForDuration - MediaEvent was still possibly within the time that PiP could occur";
    private final String logForegroundNoValidation = "isValidForDuration - MediaEvent did not need validation since still in foreground";
    private final String  logValidationFalse = "isValidForDuration - false";
    private final String logLikelyInPipFalse = "isIsLikelyInPiP - false";

    /**
     * Read once when the instance is built, so later changes to diagnostic mode do not affect this
     * instance.
     */
    private final boolean debugEnabled = FieldDiagnosticLog.isDiagnosticMode();
    private final TimeoutPolicy pipConfig = TimeoutPolicy.getInstance();
    private final CurrentMediaInfoProcessor mediaInfoStore = CurrentMediaInfoProcessor.getInstance();

    private static final String TAG = "NMS:PictureInPicturePlaybackStateProcessorAPI24";

    public PictureInPicturePlaybackStateProcessorApi24(){
        super(TAG);
    }

    /**
     * True only when the PiP event came less than 3000 ms after going to the background. For
     * example, a background event at 10000 with PiP at 12500 gives 2500, which is true. PiP at
     * 13000 gives 3000, which is false. A PiP event before the background event gives a negative
     * difference, which is also true.
     */
    private boolean isWithinPipWindow(EventRecord pipEvent, long backgroundTime){
        long pipTime = pipEvent.getDeviceTime();
        long timeDiff = pipTime - backgroundTime;
        // PiP counts as likely when it was seen less than 3 seconds after going to the background
        if(timeDiff < 3000L){
            FieldDiagnosticLog.debug(TAG, logLikelyInPipValid);
            return true;
        }else{
            FieldDiagnosticLog.debug(TAG, logLikelyInPipFalse);
            return false;
        }
    }

    /**
     * A media event counts if it happened during PiP, possibly within the PiP window after going
     * to the background, or while the app was still in the foreground.
     */
    @Override
    public boolean shouldProcess(MediaInfo mediaInfo, EventRecord mediaEvent, StringBuilder builder){
        boolean isValid = false;

        EventRecord pipEvent = offAppOperator.findFirstEventBefore(mediaInfo, "picture_in_picture",
                mediaEvent.getDeviceTime());
        if(pipEvent != null){
            // PiP state is checked at the PiP event's own time, not at the media event's time.
            boolean wasInPip = mediaInfo.isPictureInPicture(pipEvent.getDeviceTime(), builder);
            if(wasInPip){
                isValid = true;
                FieldDiagnosticLog.debug(TAG, logDuringPip);
            }else{
                EventRecord lastBackgroundEvent = offAppOperator.findLastEventBeforeTimeAfter(mediaInfo,
                        "setPackageToBackground", pipEvent.getDeviceTime(),
                        "setPackageToForeground", builder);
                // Returns the window check directly, so this path never logs the final "false"
                // message.
                if(lastBackgroundEvent != null){
                    FieldDiagnosticLog.debug(TAG, logPossiblyWithinPipWindow);
                    return isWithinPipWindow(pipEvent, lastBackgroundEvent.getDeviceTime());
                }
                //else not in pip
            }
        }else{
            //check if still in foreground
            EventRecord lastBackgroundEvent = offAppOperator.findLastEventBeforeTimeAfter(mediaInfo, "setPackageToBackground",
                    mediaEvent.getDeviceTime(), "setPackageToForeground", builder);
            // No background event since the last foreground event means the app stayed in the
            // foreground, so no PiP check is needed.
            if(lastBackgroundEvent == null){
                FieldDiagnosticLog.debug(TAG, logForegroundNoValidation);
                isValid = true;
            }
        }

        if(!isValid)
            FieldDiagnosticLog.debug(TAG, logValidationFalse);
        return isValid;
    }

    /**
     * Process the logic to enter PiP mode for Android API24+ devices.
     *
     * @param context {@link Context} The context of the application
     * @param mediaInfo {@link MediaInfo} that wrapps the source info of the App/package that is
     *     hosting that media
     * @param appPackageName package name of the app currently in the foreground
     * @param appTitle title checked together with the package name against the media app configurations
     * @param appInForeground true to process the PiP state without checking the media app configurations
     * @param timestamp Timestamp of the event
     * @param builder {@link StringBuilder} for logging
     * @return true if the event was handled
     */
    @Override
    public boolean processEvent(Context context, MediaInfo mediaInfo, String appPackageName, String appTitle, boolean appInForeground, long timestamp, StringBuilder builder) {

        // The builder is shared scratch space, so it is cleared before each message is built.
        if(debugEnabled) {
            if (appPackageName != null) {
                FieldDiagnosticLog.debug(TAG, appPackageName);
            }
            builder.delete(0, builder.length());
            mediaInfo.appendPackageAndId(builder);
            FieldDiagnosticLog.debug(TAG, builder.toString());
        }

        try {
            // The media config's own PiP handling comes first; if it handles the event, the
            // generic logic below is skipped.
            if(mediaInfo.getConfig().handlePictureInPicture(mediaInfo, appPackageName, timestamp, builder)){
                return true;
            }
            MediaAppConfigurations appConfigs;
            if(debugEnabled) {
                builder.delete(0, builder.length());
                builder.append(logPipEnabledConfig);
                mediaInfo.appendPackageAndId(builder);
                FieldDiagnosticLog.debug(TAG, builder.toString());
            }

            // Throws when no media config is available; the catch below then leads to false.
            appConfigs = MeterSdk.getMediaConfigOrThrow();

            // appInForeground skips the title check. Otherwise the package name must be non-null
            // and match a configured PiP title.
            boolean currentAppInForegroundOrSpecialPackage = appInForeground || (appPackageName != null &&
                    appConfigs.isPipTitle(appPackageName, appTitle));
            if (currentAppInForegroundOrSpecialPackage) {
                if(debugEnabled) {
                    builder.delete(0, builder.length());
                    builder.append("process - current app in foreground packageName: ");
                    builder.append(appPackageName);
                    FieldDiagnosticLog.debug(TAG, builder.toString());
                }

                EventRecord lastPlaybackStateMediaEvent = offAppOperator.getPlaybackStateEvent(mediaInfo);
                if (lastPlaybackStateMediaEvent != null) {
                    if(debugEnabled) {
                        builder.delete(0, builder.length());
                        builder.append("process - lastPlaybackStateMediaEvent: ");
                        builder.append(lastPlaybackStateMediaEvent.dataText);
                        FieldDiagnosticLog.debug(TAG, builder.toString());
                    }
                    String oldState = lastPlaybackStateMediaEvent.source;
                    String playingState = "STATE_PLAYING";
                    if (oldState == playingState) {
                        onStop(context, mediaInfo, timestamp, playingState, builder);
                        return true;
                    }
                } else {
                    if(debugEnabled) {
                        builder.delete(0, builder.length());
                        builder.append("process - lastPlaybackStateMediaEvent: ");
                        builder.append("null");
                        FieldDiagnosticLog.debug(TAG, builder.toString());
                    }
                }

                // PiP is entered here only if a recent pause signal exists and either audio focus
                // was gained or the episode continued with a recorded foreground time. Every other
                // case falls through to Unknown.
                if(offAppOperator.isRecentCloseEvent(mediaInfo, timestamp, builder)
                        || offAppOperator.isPackageEventAfterActivityPaused(mediaInfo, builder)
                        || offAppOperator.isAudioConfigurationAfterActivityPaused(mediaInfo, builder)){
                    if(isGainFocusEvent(mediaInfo, builder, debugEnabled)){
                        onStop(context, mediaInfo, timestamp, "GAIN AudioPlaybackConfiguration", builder);
                        return true;
                    }else if(mediaInfo.episodeMetadata.continued &&
                            mediaInfo.activityTimes.foregroundTime != Long.MAX_VALUE){
                        onStop(context, mediaInfo, timestamp,
                                "process - true - continued and has a foreground time", builder);
                        return true;
                    }
                }else{
                    // Logged even when debug mode is off, unlike the other messages here.
                    builder.delete(0, builder.length());
                    String mediaInfoLabel = mediaInfo.toLogString(builder);
                    builder.delete(0, builder.length());
                    builder.append("process - no qualifying event for moving to PiP for: ");
                    builder.append(mediaInfoLabel);
                    FieldDiagnosticLog.debug(TAG, builder.toString());
                }

                if(debugEnabled){
                    builder.delete(0, builder.length());
                    String mediaInfoDebug = mediaInfo.toLogString(builder);
                    builder.delete(0, builder.length());
                    builder.append("Unknown");
                    builder.append(' ');
                    builder.append(mediaInfoDebug);
                    FieldDiagnosticLog.debug(TAG, builder.toString());
                    mediaInfo.onLogDump(builder);
                }

                // Every foreground or PiP-title case reaching this point records PiP as "Unknown"
                // and still reports the event as handled.
                setUnknown(context, mediaInfo, timestamp,
                        "Unknown",
                        builder);
                return true;
            }
        }catch(Exception e){
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
        // Diagnostics only: an unhandled event from a PiP-title package is logged with a stack
        // trace.
        if(debugEnabled){
            try {
                MediaAppConfigurations appConfigs = MeterSdk.getMediaConfigOrThrow();
                if(appPackageName != null && appConfigs.isPipTitle(appPackageName, appTitle)) {
                    FieldDiagnosticLog.errorWithCause(TAG, "process - false", new Exception());
                }else{
                    FieldDiagnosticLog.debug(TAG, "process - false");
                }
            }catch(Exception e){
                FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
            }
        }
        return false;
    }


    @Override
    public boolean processOutOfApp(Context context, String packageName, long timestamp, StringBuilder builder){
        try {
            // Ends PiP for the package's latest media info; null media info gives false.
            MediaInfo mediaInfo = mediaInfoStore.getLatestMediaInfo(packageName, builder);
            return endPipIfValid(context, mediaInfo, timestamp, "processExit", builder);
        }catch(Exception e){
            FieldDiagnosticLog.errorWithCause(TAG,"Exception", e);
        }
        return false;
    }

    /**
     * Leaving PiP: records "false" both as the PiP state and as a picture_in_picture event
     * carrying the reason.
     */
    @Override
    public void onStart(Context context, MediaInfo mediaInfo, long timestamp, String logMessage, StringBuilder builder) throws JSONException {
        builder.delete(0, builder.length());
        builder.append(logSetFalseLeavingPip);
        builder.append(mediaInfo.getPackageName());
        FieldDiagnosticLog.debug(TAG, builder.toString());
        mediaInfo.addPictureInPicture(context, timestamp, "false", builder);
        JSONObject jsonPip = new JSONObject();
        jsonPip.put("boolean", "false");
        jsonPip.put("reason", logMessage);
        mediaInfo.addEvent(context, new EventRecord("picture_in_picture",
                jsonPip, "false", timestamp), builder);
    }

    /**
     * Entering PiP: mirrors onStart, but with "true".
     */
    @Override
    public void onStop(Context context, MediaInfo mediaInfo, long timestamp, String logMessage, StringBuilder builder) throws JSONException{
        builder.delete(0, builder.length());
        builder.append(logPipKeptMediaInfo);
        builder.append(mediaInfo.getPackageName());
        FieldDiagnosticLog.debug(TAG, builder.toString());
        mediaInfo.addPictureInPicture(context, timestamp, "true", builder);
        JSONObject jsonPip = new JSONObject();
        jsonPip.put("boolean", "true");
        jsonPip.put("reason", logMessage);
        mediaInfo.addEvent(context, new EventRecord("picture_in_picture",
                jsonPip, "true", timestamp), builder);
    }

    /**
     * Only calls onStart when media info exists and is in PiP at the timestamp; returns whether
     * onStart ran.
     */
    public boolean endPipIfValid(Context context, MediaInfo mediaInfo, long timestamp, String logMessage, StringBuilder builder) throws JSONException {
        if(mediaInfo != null){
            boolean isPip = mediaInfo.isPictureInPicture(timestamp, builder);
            if(isPip){
                onStart(context, mediaInfo, timestamp, logMessage, builder);
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the leaving-PiP message. logMessage becomes both the "boolean" field and the event
     * value, so the caller passes "Unknown".
     */
    public void setUnknown(Context context, MediaInfo mediaInfo, long timestamp, String logMessage, StringBuilder builder) throws JSONException {
        builder.delete(0, builder.length());
        builder.append(logSetFalseLeavingPip);
        builder.append(mediaInfo.getPackageName());
        FieldDiagnosticLog.debug(TAG, builder.toString());

        mediaInfo.addPictureInPicture(context, timestamp, "Unknown", builder);

        JSONObject jsonPip = new JSONObject();
        jsonPip.put("boolean", logMessage);
        jsonPip.put("reason", logMessage);
        EventRecord eventRecord = new EventRecord("picture_in_picture",
                jsonPip, logMessage, timestamp);

        mediaInfo.addEvent(context, eventRecord, builder);

    }
}
