/*
 * Detects an app upgrade and runs its migration on a background thread, reporting failures to the
 * caller's Handler. handleUpgrade picks the legacy path (a legacy meter version and no current
 * one, or a legacy upgrade already started) or the normal path (the stored meter version differs
 * from the package's). It then runs processLegacyUpgrade or processNormalUpgrade. Both paths mark
 * the upgrade in progress and apply the default config. Given a stored panelist id, they hand off
 * to UpgradeSender, or else post UPGRADE_FAILED with a negative code. In-memory flags track the
 * current run, while preference flags let an interrupted legacy upgrade skip steps it already
 * finished.
 */
package com.torvetia.odm.utilities;

import app.env.EnvironmentConstants;
import app.login.EmailError;
import app.login.IntentActions;
import app.meter.MeterSdk;
import app.network.ConnectionTracker;
import app.nms.MeterVersionUtil;
import app.nms.PanelistValidationUtil;
import app.tellebex.DefaultConfig;
import app.util2.ServerErrorMessages;
import app.tellebex.UpgradeSender;
import app.util2.CrashlyticsUtil;
import app.util2.FileUtility;
import app.util2.LegacyUtility;
import vpn.service.NamedThreadFactory;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.diagnostics.FieldDiagnosticLog;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torvetia.odm.metersdkapplication.Notificator;

public class UpgradeUtil {

    private static final UpgradeUtil instance = new UpgradeUtil();
    public static UpgradeUtil getInstance() { return instance; }

    public UpgradeUtil() { }

    //==============================================================================================

    //
    // Params
    //

    private final String logTag = "NMS:UpgradeUtil";

    private final ParamStore preferences = ParamStore.getInstance();

    private final ConnectionTracker upgradeHelper = ConnectionTracker.getInstance();

    private final ServerErrorMessages failureReporter = ServerErrorMessages.getInstance();

    private final IntentActions upgradeStates = IntentActions.getInstance();

    private final MeterVersionUtil packageChecker = MeterVersionUtil.getInstance();

    //==============================================================================================

    public final String upgradingLegacyConfigKey = "upgrading_legacy_config";
    public final String upgradedLegacyConfigKey = "upgraded_legacy_config";
    public final String upgradedDefaultConfigKey = "upgraded_default_config";
    public final String retryCountKey = "retry_count";
    public final String retryIntervalKey = "upgrade_retry_interval";
    public final String retryMaxKey = "upgrade_retry_max";

    public final long retryDelayMillis = 60000;
    public final int maxRetries = 12;

    //==============================================================================================

    private boolean upgradeInProgress = false;

    //==============================================================================================

    private final String isLegacyUpgradeLabel = "isLegacyUpgrade: ";
    private final String legacyUpgradeStartedLabel = " isLegacyUpgradeStarted: ";
    private final String newMeterVersionLabel = " , new meter version: ";
    private final String oldMeterVersionLabel = ", old meter version: ";
    private final String legacyUpgradeStartMessage = "processLegacyUpgrade - Upgraded from legacy app, extracting old config...";
    private final String legacyDefaultConfigLabel = "processLegacyUpgrade - defaultConfigOk: ";
    private final String legacyConfigFailureMessage = "processLegacyUpgrade - Failure to read legacy config!";
    private final String normalUpgradeMessage = "processNormalUpgrade";
    private final String normalDefaultConfigLabel = "processNormalUpgrade - defaultConfigOk: ";
    private final String clearPanelistMessage = "clearPanelistIdAndEulaData - Clearing panelist Id and EULA data...";
    private final String handleRetryLabel = "handleRetry - context: ";
    private final String isNormalUpgradeLabel = "isNormalUpgrade: ";
    private final String cleanInstallMessage = "handleUpgrade - clean install or same version";
    private final String panelistIdLabel = ", panelistId: ";
    private final String defaultConfigFailureMessage = "Failure to read default config!";
    private final String emptyPanelistIdMessage = "panelist id returned was empty";
    private final String noNetworkMessage = "Failure to download tokens and new config - no network!";

    //==============================================================================================

    private void sendUpgradeFailure(Context context, Handler handler, int errorCode, String messageBody) {
        // Clearing the persisted started flag means a later isLegacyUpgrade takes the legacy path
        // only if the version condition still holds; the in-memory progress state is left
        // unchanged.
        preferences.setBooleanValue(context, upgradingLegacyConfigKey, false);
        // The message's what is the UPGRADE_FAILED code, arg1 and arg2 both carry errorCode (-705,
        // -901, -902 or -910 in this class), and obj is the text; it is delivered on the handler's
        // own thread.
        Message message = Message.obtain(handler, EmailError.UPGRADE_FAILED.getCode(), errorCode, errorCode, messageBody);
        handler.sendMessage(message);
    }

    //
    // Download Tokens and New Config
    //

    private void downloadTokensAndConfig(Context context, Handler handler) {
        // A network that is still connecting counts as available; with no network at all the
        // upgrade fails with -705.
        boolean hasNetwork = NetworkUtil.getInstance().isNetworkConnectingOrConnected(context);
        if (hasNetwork) {
            // getUpgradeType reports LEGACY only while upgradeInProgress is true; both process
            // methods set that flag through broadcastUpgradeState before reaching here, so the
            // value read is currentUpgradeType.
            boolean isLegacyUpgrade = getUpgradeType() == UpgradeType.LEGACY;
            UpgradeSender sender = new UpgradeSender(isLegacyUpgrade);
            sender.start(context, handler, "com.torvetia.odm");
        } else {
            sendUpgradeFailure(context, handler, -705, "Failure to download tokens and new config - no network!");
        }
    }

    //==============================================================================================

    private void broadcastUpgradeState(Context context, boolean isInProgress) {
        // The in-memory flag is always updated, but a broadcast goes out only when entering the
        // in-progress state; clearing it sends nothing.
        upgradeInProgress = isInProgress;
        if (isInProgress) {
            Intent intent = new Intent("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");
            intent.putExtra("state", 2131952109);
            context.sendBroadcast(intent);
        }
    }

    //==============================================================================================

    public void clearPanelistIdAndEulaData(Context context) {
        FieldDiagnosticLog.debug(logTag, "clearPanelistIdAndEulaData - Clearing panelist Id and EULA data...");

        // Clearing progress first makes getUpgradeType return NONE even before currentUpgradeType
        // is reset below.
        broadcastUpgradeState(context, false);

        currentUpgradeType = UpgradeType.NONE;
        PanelistValidationUtil.getInstance().invalidatePanelist(context);
    }

    /**
     *  Convenience method for resetting the upgrade state
     */
    public void resetUpgradeState(Context context) {
        preferences.setBooleanValue(context, upgradingLegacyConfigKey, false);
        // The retry counter goes back to 0, with the whole int range passed as its bounds.
        preferences.setIntInRange(context, retryCountKey, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        preferences.setStringValue(context, "old_key", null);

        broadcastUpgradeState(context, false);
    }

    /**
     *  Enumeration of upgrade types
     */
    public enum UpgradeType {
        LEGACY,
        NORMAL,
        NONE
    }

    /**
     * Set by the process methods and reset in clearPanelistIdAndEulaData; it is reported only
     * while upgradeInProgress is true, so resetUpgradeState hides it without changing it.
     */
    private UpgradeType currentUpgradeType = UpgradeType.NONE;

    /**
     *  Returns the type of upgrade in progress
     *  @return the type of upgrade we're doing, if any
     */
    public UpgradeType getUpgradeType() {
        return isUpgradeInProgress() ? currentUpgradeType : UpgradeType.NONE;
    }

    /**
     * Handles any upgrade retries.
     *
     * @param context - the context
     * @param handler - the handler to notify of errors
     */
    public boolean handleRetry(Context context, Handler handler) {
        //
        // Try again
        //
        FieldDiagnosticLog.debug(logTag, "handleRetry - context: " + context);
        // A null context returns false with no broadcast; otherwise an upgrade-state intent is
        // broadcast and handleUpgrade re-runs every upgrade check from scratch, and its answer is
        // returned.
        if (null != context) {
            Intent intent = new Intent("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");
            intent.putExtra("state", 2131952108);
            context.sendBroadcast(intent);

            return handleUpgrade(context, handler);
        }

        return false;
    }

    /**
     * Handles upgrade if version is different than previous version
     *
     * @param context - the context
     * @param handler - the handler to notify
     * @return true if processed upgrade
     */
    public boolean handleUpgrade(Context context, Handler handler) {
        // All three checks run on the calling thread, and the runnable captures their final
        // results, so preference changes after this point do not change which path it takes.
        final boolean hasBeenUpdated = packageChecker.hasBeenUpdated(context, "com.torvetia.odm");
        final boolean isLegacyUpgrade = isLegacyUpgrade(context);
        final boolean isNormalUpgrade = isNormalUpgrade(context);

        //
        // Legacy or normal upgrades
        //
        if (hasBeenUpdated && (isLegacyUpgrade || isNormalUpgrade)) {
            Runnable upgradeRunnable = new Runnable() {
                final String logTag = "NMS:MeterUpgradeReceiver:UpgradeRunnable";

                @Override
                public void run() {
                    try {
                        CrashlyticsUtil.getInstance().registerTokenListener(context);
                        FieldDiagnosticLog.debug(logTag, "onStart");

                        // IS_APP_UPGRADE is stored before either path runs, so it stays set even
                        // if processing then fails.
                        FileUtility.putBooleanPref(context, "IS_APP_UPGRADE", true);

                        // When both checks are true, the legacy path wins.
                        if (isLegacyUpgrade) {
                            processLegacyUpgrade(context, handler);
                        } else if (isNormalUpgrade) {
                            processNormalUpgrade(context, handler);
                        }
                    } catch (Exception e) {
                        CrashlyticsUtil.getInstance().logError(logTag, "Exception", e);
                    }
                }
            };

            // true means the upgrade thread was started, not that it succeeded; failures arrive
            // later through the handler, and exceptions appear only in the crash log.
            NamedThreadFactory.getInstance().newThread(upgradeRunnable, "NMS:UpgradeUtil").start();
            return true;
        } else {
            //
            // Clean install or same version
            //
            FieldDiagnosticLog.debug(logTag, "handleUpgrade - clean install or same version");

            // No thread is started and the handler receives no message.
            return false;
        }
    }

    /**
     * Verifies if it is a legacy upgrade for the application
     *
     * @return true if it is a legacy app upgrade
     */
    public boolean isLegacyUpgrade(Context context) {
        boolean isLegacyUpgrade;

        // Worked cases: a started flag of true gives legacy whatever the versions; with the flag
        // false, a legacy meter_version of "x" and no current meter_version gives legacy; once a
        // current meter_version is stored, the answer is false unless the flag is set.
        boolean isLegacyUpgradeStarted = preferences.getBooleanOrDefault(context, upgradingLegacyConfigKey, false);
        String newMeterVersion = preferences.getStringOrDefault(context, "meter_version", null);
        // The old version comes from LegacyUtility.getEncodedValue, separately from the ParamStore
        // value read just above.
        String oldMeterVersion = LegacyUtility.getInstance().getEncodedValue(context, "meter_version", null);

        //
        // Legacy upgrade if already started, or an old version exists without a new one
        //
        isLegacyUpgrade = isLegacyUpgradeStarted || (!TextUtils.isEmpty(oldMeterVersion) && null == newMeterVersion);

        FieldDiagnosticLog.debug(logTag, "isLegacyUpgrade: " + isLegacyUpgrade + " isLegacyUpgradeStarted: " + isLegacyUpgradeStarted + " , new meter version: " + newMeterVersion +  ", old meter version: " + oldMeterVersion);
        return isLegacyUpgrade;
    }

    /**
     * Verifies if it is a normal upgrade of the application
     */
    public boolean isNormalUpgrade(Context context) {
        final String packageMeterVersion = MeterSdk.getMeterVersion(context, "com.torvetia.odm");
        FieldDiagnosticLog.debug(logTag, "hasMeterBeenUpdated, package meter version: " + packageMeterVersion);
        final String storedMeterVersion = preferences.getStringOrDefault(context, "meter_version", null);

        //
        // Normal meter upgrade
        //
        boolean isNormalUpgrade = false;

        //
        // Stored meter version
        //
        if (null != storedMeterVersion) {
            FieldDiagnosticLog.debug(logTag, "hasMeterBeenUpdated, stored meter version: " + storedMeterVersion);

            //
            // Upgrade only if stored differs from new
            //
            if (storedMeterVersion.equals(packageMeterVersion)) {
                FieldDiagnosticLog.debug(logTag, "hasMeterBeenUpdated, Meter has not been updated.");
            } else {
                // Any stored version that differs from the package's is a normal upgrade,
                // including a null package version, since equals(null) is false; with no stored
                // version the result stays false.
                isNormalUpgrade = true;
            }
        }

        FieldDiagnosticLog.debug(logTag, "isNormalUpgrade: " + isNormalUpgrade);

        return isNormalUpgrade;
    }

    /**
     * True, we think an upgrade is in progress
     * NOTE: This is set to true when we start the upgrade process, and set to false in clearPanelistIdAndEulaData and resetUpgradeState
     */
    public boolean isUpgradeInProgress() {
        return upgradeInProgress;
    }

    /**
     * Process legacy upgrade and save old panelist Id
     *
     * @param context - the context
     * @param handler - the handler to notify
     */
    public void processLegacyUpgrade(Context context, Handler handler) {
        FieldDiagnosticLog.debug(logTag, "processLegacyUpgrade - Upgraded from legacy app, extracting old config...");
        // Persisted before any work, so if the process stops midway the next isLegacyUpgrade still
        // returns true and this path runs again; only sendUpgradeFailure or resetUpgradeState
        // clears it.
        preferences.setBooleanValue(context, upgradingLegacyConfigKey, true);

        broadcastUpgradeState(context, true);

        currentUpgradeType = UpgradeType.LEGACY;

        Notificator.getInstance(context).updateChannelIfNeeded();

        //
        // Upgrade legacy config
        //
        boolean legacyConfigUpgraded = preferences.getBooleanOrDefault(context, upgradedLegacyConfigKey, false);
        if (!legacyConfigUpgraded) {
            // The legacy config conversion is retried until it first succeeds: success is
            // persisted under upgradedLegacyConfigKey so later runs skip it, while failure leaves
            // the key unset.
            legacyConfigUpgraded = LegacyConfigUtil.getInstance().upgradeLegacyConfig(context);
            if (legacyConfigUpgraded) {
                preferences.setBooleanValue(context, upgradedLegacyConfigKey, true);
            }
        }

        //
        // All good
        //
        if (legacyConfigUpgraded) {

            //
            // Set default config
            //
            boolean defaultConfigOk = preferences.getBooleanOrDefault(context, upgradedDefaultConfigKey, false);
            if (!defaultConfigOk) {
                // defaultConfigOk is true when setDefaultConfig returns false; the call is skipped
                // when an earlier run already persisted success.
                defaultConfigOk = !DefaultConfig.getInstance().setDefaultConfig(context, "com.torvetia.odm",
                        EnvironmentConstants.environment, false, "NMS:UpgradeUtil");
            }

            //
            // Get the panelist Id
            //
            String panelistId = preferences.getString(context, "panelist_id");
            FieldDiagnosticLog.debug(logTag, "processLegacyUpgrade - defaultConfigOk: " + defaultConfigOk + ", panelistId: " + panelistId);

            //
            // Empty panelist Id
            //
            if (TextUtils.isEmpty(panelistId)) {
                // An empty or missing panelist id fails with -910 even when the config steps
                // succeeded, and it is reported in preference to a default-config failure.
                sendUpgradeFailure(context, handler, -910, "panelist id returned was empty");
            } else {
                //
                // All good
                //
                if (defaultConfigOk) {
                    // Default-config success is persisted only here, after the panelist id check,
                    // so after a -910 failure the next legacy run calls setDefaultConfig again.
                    preferences.setBooleanValue(context, upgradedDefaultConfigKey, true);
                    downloadTokensAndConfig(context, handler);
                } else {
                    sendUpgradeFailure(context, handler, -902, "Failure to read default config!");
                }
            }
        } else {
            sendUpgradeFailure(context, handler, -901, "processLegacyUpgrade - Failure to read legacy config!");
        }
    }

    /**
     * Process normal upgrade
     *
     * @param context - the context
     * @param handler - the handler to notify
     */
    public void processNormalUpgrade(Context context, Handler handler) {
        FieldDiagnosticLog.debug(logTag, "processNormalUpgrade");
        broadcastUpgradeState(context, true);

        // Unlike the legacy path, nothing is persisted between runs, so each normal attempt
        // reapplies the default config.
        currentUpgradeType = UpgradeType.NORMAL;

        //
        // Set default config
        //
        boolean defaultConfigOk = !DefaultConfig.getInstance().setDefaultConfig(context, "com.torvetia.odm",
                EnvironmentConstants.environment, false, "NMS:UpgradeUtil");

        //
        // Get the panelist Id
        //
        String panelistId = preferences.getString(context, "panelist_id");
        FieldDiagnosticLog.debug(logTag, "processNormalUpgrade - defaultConfigOk: " + defaultConfigOk + ", panelistId: " + panelistId);

        // Same order as the legacy path: an empty panelist id (-910) is reported before a
        // default-config failure (-902).
        if (TextUtils.isEmpty(panelistId)) {
            sendUpgradeFailure(context, handler, -910, "panelist id returned was empty");
        } else {
            //
            // All good
            //
            if (defaultConfigOk) {
                downloadTokensAndConfig(context, handler);
            } else {
                sendUpgradeFailure(context, handler, -902, "Failure to read default config!");
            }
        }
    }
}
