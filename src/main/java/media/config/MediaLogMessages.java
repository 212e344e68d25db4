/*
 * Singleton that holds fixed strings used by media tracking. These are log messages that name
 * handler steps, parenthesised outcome suffixes, snake_case state labels for how a record was
 * used, a recovery key, the PiP title keywords and a season/episode pattern. Every field is public
 * and final and is read through getInstance, although the public constructor also allows separate
 * instances. Some messages are built at construction by joining other fields or literals.
 */
package media.config;

import app.vpn.parser.PatternHolder;
import audio.focus.AudioFocusStrings;

import java.util.Objects;

public class MediaLogMessages
{
	/**
	 * Created eagerly during class initialisation, which also runs the instance initializer below.
	 */
	private static final MediaLogMessages instance = new MediaLogMessages();

	/**
	 * Both keywords are lowercase because isPipTitle compares them against titles lowercased with
	 * Locale.ROOT; an uppercase letter here would never match.
	 */
	public final String pipKeyword = "pip";
	public final String pictureInPictureKeyword = "pictureinpicture";
	public final String handleEndTimeTag = "handleEndTime";
	/**
	 * Built from handleEndTimeTag, so renaming the tag changes this message as well.
	 */
	public final String handleEndTimeBeforeStartMessage = handleEndTimeTag + " - Attempting to set end time that is before start time?";
	public final String handleMediaInfoMessage = "handleMediaInfo - MediaInfo: ";
	/**
	 * Prefix form of the incomplete marker; incompleteSuffix is the parenthesised suffix form.
	 */
	public final String incompletePrefix = "incomplete: ";
	public final String mediaInfoAsEventMessage = "handleMediaInfo - MediaInfo as Event: ";
	public final String mediaInfoEndedNeedsValidationMessage = "MediaInfo Ended, but needs further validation before becoming a credited Get MEDIA event.";
	public final String delayedMediaInfoExcludedMessage = "handleMediaInfoDelayed - Found MediaInfo that ended, but had duration from another package so excluding.";
	public final String mediaInfoAsToastMessage = "handleMediaInfo -  MediaInfo as Toast";
	public final String mediaInfoIgnoredMessage = "handleMediaInfo -  MediaInfo is ignored based on package: ";
	public final String anyPlaybackStateMessage = "anyPlaybackStateMediaEvent: ";
	public final String durationIdsMessage = " durationIds: ";
	public final String doNotEndOutOfAppMessage = " do not end OutOfApp when MAIN, DEFAULT, HOME package is set";
	public final String handleEndForegroundChangePrefix = "handleEndMediaFromForegroundPackageChange - ";
	/**
	 * Starts with handleEndForegroundChangePrefix, so both messages share the same handler name.
	 */
	public final String existingStartTimeMessage = handleEndForegroundChangePrefix + "had Existing Start Time - so must add End";
	public final String delayedEndNoLikelyEndTimeMessage = "handleDelayedEndMediaFromForegroundPackageChange - unable to end without likelyEndTime";
	public final String delayedEndNoReasonMessage = "handleDelayedEndMediaFromForegroundPackageChange - unable to end without reason";
	public final String forExistingMessage = " for existing ";
	public final String metaDataChangeNoEndMessage = "handleEndMediaFromMetaDataChange - May not end OutOfApp App on MetaData change: ";
	public final String episodeNameSameMessage = "episodeName was the same: ";
	public final String episodeNameNullMessage = "episodeName was null";
	/**
	 * The episode-name messages each describe one comparison outcome between the old and new
	 * episode name that leads to ending the current record.
	 */
	public final String episodeNameEmptiedMessage = "The episode name was not empty or null, but new metadata says it is empty. So end current mediaInfo.";
	public final String episodeNameChangedNonNullMessage = "The episode name changed and was non null at some point. So end current mediaInfo.";
	public final String episodeNameChangedMessage = "The episode name changed. So end current mediaInfo.";
	public final String episodeNameChangedFromNullMessage = "The episode name changed from null. So end current mediaInfo.";
	public final String episodeNameChangedToNullMessage = "The episode name changed to null. So end current mediaInfo.";
	public final String episodeNameNullToNullMessage = "The episode name changed from null to null. So end current mediaInfo.";
	public final String continueMediaInfoMessage = "Continue with MediaInfo that did not start before the title changed";
	public final String transportNotificationRemovedMessage = "onStatusBarNotification - found " + "TransportNotification" + " removed";
	public final String transportNotificationFoundMessage = "onStatusBarNotification - found " + "TransportNotification";
	public final String contentTypeFromHistoryMessage = "setContentType - Using MediaEvent history to determine the contentType: ";
	public final String contentTypeDefaultMessage = "setContentType - Using MediaAppConfiguration default contentType: ";
	public final String delayedEndForegroundChangeMessage = "handleDelayedEndMediaFromForegroundPackageChange: ";
	public final String pipEnabledAppAtHomeMessage = "isPiPEnabledAppAndAtHome - ";
	public final String transportInUseAtHomeMessage = "isTransportNotificationInUseAndAppAtHome - ";
	/**
	 * Read as a regular expression, the text captures a capital S, digits, a colon, a capital E,
	 * digits and one trailing space as group 1, so "S1:E12 Pilot" yields "S1:E12 ".
	 */
	public final PatternHolder seasonEpisodePattern = new PatternHolder("(S[0-9]+:E[0-9]+ )");
	/**
	 * Key name in snake_case, unlike the sentence-style messages around it.
	 */
	public final String recoveryEndTimeKey = "recovery_end_time";
	public final String noStartTimeMessage = " MediaInfo without possible start time and id: ";
	public final String recoveryEndNoEndTimeMessage = "handleRecoveryEnd - no end time to work with so using the current time";
	public final String continueFromCompletedMessage = "continueMediaInfo - from completed";
	public final String clearContinuedMetadataMessage = "handleMediaInfo - clearing continued metadata" + "/" + "episode_name/season/episode_number" + " - since it does not qualify";
	public final String continueMetadataEpisodeMessage = "handleMediaInfo - continue metadata for continued media since we have episode";
	public final String continueMetadataPlaybackStateMessage = "handleMediaInfo - continue metadata for continued media since we have PlaybackState MediaEvent";
	public final String continueResumeMessage = "continue - App is still in onResume state";
	public final String continuePossibleOutOfAppMessage = "continue - possible onOutOfApp";
	public final String continueUnfinishedGainMessage;

	{
		// requireNonNull throws NullPointerException if AudioFocusStrings has no instance, which
		// fails construction of this singleton and therefore its class initialisation.
		Objects.requireNonNull(AudioFocusStrings.getInstance());
		// Assigned in the initializer, which runs in textual order, so fields declared above are
		// already set and those below are not yet set.
		continueUnfinishedGainMessage = "continue - unfinished " + "GAIN AudioPlaybackConfiguration" + " without loss but valid for the app";
	}

	public final String continueKeepMessage = "continue - keep";
	public final String alreadyHasDurationMessage = "NGMRunnable: on handleEndTimeNow - already has duration: ";
	public final String addingDurationMessage = "NGMRunnable: on handleEndTimeNow - adding duration: ";
	public final String mediaInfoInvalidLossMessage = "isMediaInfoValid - Excluded since " + "MediaInfo" + " did not end with " + "LOSS AudioPlaybackConfiguration" + " MediaEvent ending";
	public final String mediaInfoEndedBeforeNextPackageMessage = "isMediaInfoValid - Excluded since " + "MediaInfo" + " did end before next package came to foreground: ";
	public final String danglingMediaInfoMessage = "Did not process dangling " + "MediaInfo" + " without any kind of suspected startTime for: ";
	/**
	 * Outcome markers in parentheses; storingZeroDurationSuffix is the only one in snake_case.
	 */
	public final String delayedSuffix = "(delayed)";
	public final String delayingSuffix = "(delaying)";
	public final String excludedSuffix = "(excluded)";
	public final String excludedByErrorSuffix = "(excluded by error)";
	public final String finishedSuffix = "(finished)";
	public final String incompleteSuffix = "(incomplete)";
	public final String storingSuffix = "(storing)";
	public final String storingZeroDurationSuffix = "(storing_zero_duration)";
	public final String delayedMediaInfoMessage = "handleMediaInfoDelayed - MediaInfo: ";

	/**
	 * State labels written as plain lowercase snake_case text, in contrast to the parenthesised
	 * suffixes above.
	 */
	public final String creditedState = "credited";
	public final String creditingErrorState = "crediting_error";
	public final String removedNotUsedState = "removed_and_was_not_used";
	public final String removedNotInDurationState = "removed_and_was_not_in_duration";
	public final String removedNotStoredState = "removed_and_was_not_stored_yet";
	public final String removedUsedState = "removed_and_was_used";
	public final String notUsedForCreditingState = "was_not_used_for_crediting";
	public final String usedForDurationState = "was_used_for_duration";

	/**
	 * Public, so other code can build separate instances; getInstance always returns the shared
	 * one created at class initialisation.
	 */
	public MediaLogMessages()
	{
	}

	public static MediaLogMessages getInstance()
	{
		return instance;
	}

}
