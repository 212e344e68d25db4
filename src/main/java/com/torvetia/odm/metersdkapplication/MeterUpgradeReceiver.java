/*
 * Starts upgrade handling when a package-replaced broadcast is about this app or the package in
 * ODM_PACKAGE. Each intent is first logged with its action and data string, and the notification
 * channel is refreshed for every intent, whether or not it qualifies. Only after that does the
 * receiver check the action and data, and it hands the upgrade to the shared UpgradeUtil along
 * with the handler of its own UpgradeManager. An exception thrown anywhere on this path is logged
 * instead of rethrown.
 */
package com.torvetia.odm.metersdkapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvetia.odm.utilities.UpgradeManager;
import com.torvetia.odm.utilities.UpgradeUtil;

import app.util2.CrashlyticsUtil;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Acts on two broadcasts: this app being replaced, or the com.torvetia.odm package being replaced.
 * The upgrade handling starts only when no upgrade is already in progress.
 */
public class MeterUpgradeReceiver extends BroadcastReceiver {

    private final String LOG_TAG = "NMS:MeterUpgradeReceiver";
    private final UpgradeUtil upgradeUtil = UpgradeUtil.getInstance();
    /**
     * Made once for each receiver object and tagged with LOG_TAG; its handler field is what
     * handleUpgrade receives below.
     */
    private final UpgradeManager upgradeHandler = new UpgradeManager(this.LOG_TAG);

    private final String ODM_PACKAGE = "package:com.torvetia.odm";
    private final String ON_RECEIVE_INTENT = "onReceive - Received intent: ";
    private final String ON_RECEIVE_MY_PACKAGE_REPLACED = "onReceive - myPackageReplaced: ";
    private final String PACKAGE_REPLACED_AND_NIELSEN_PACKAGE = ", packageReplaced && odmPackage: ";
    private final String AND = " && ";
    private final String ON_RECEIVE_NMS_PACKAGE_REPLACED = "onReceive: Got NMS PACKAGE_REPLACED intent...";
    private final String INTENT_DATA = "Intent data: ";


    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            CrashlyticsUtil.getInstance().registerTokenListener(context);
            // The context is set before anything else so the manager has the current context by
            // the time its handler is passed on.
            upgradeHandler.setContext(context);

            String intentData = intent.getDataString();
            StringBuilder builder = new StringBuilder();
            builder.append(ON_RECEIVE_INTENT).append(intent.toString()).append(" ");
            builder.append(intentData);

            FieldDiagnosticLog.debug(LOG_TAG, builder.toString());

            // either this app itself was replaced, or the com.torvetia.odm package was replaced
            boolean myPackageReplaced = intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED);
            // ACTION_PACKAGE_REPLACED is broadcast for any package, so this flag counts only when
            // odmPackage is also true.
            boolean packageReplaced = intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED);
            FieldDiagnosticLog.debug(LOG_TAG, INTENT_DATA + intentData);
            // Exact match on the data URI, so other packages and null data give false. For
            // example, "package:com.torvetia.odm.x" gives false.
            boolean odmPackage = intentData != null && intentData.equals(ODM_PACKAGE);

            // The builder is reused, so it is emptied here to keep the first message out of the
            // second log line.
            builder.delete(0, builder.length());
            FieldDiagnosticLog.debug(LOG_TAG,
                    builder.append(ON_RECEIVE_MY_PACKAGE_REPLACED).append(myPackageReplaced).append(PACKAGE_REPLACED_AND_NIELSEN_PACKAGE).append(packageReplaced).append(AND).append(odmPackage).toString());

            // Runs for every intent that reaches this point, including ones that start no upgrade.
            Notificator.getInstance(context).updateChannelIfNeeded();
            // For example, MY_PACKAGE_REPLACED starts handling whatever its data is, and
            // PACKAGE_REPLACED starts it only with the exact ODM_PACKAGE data. PACKAGE_REPLACED
            // for any other package does nothing here.
            if (myPackageReplaced || (packageReplaced && odmPackage)) {
                // When an upgrade is already in progress, the broadcast is dropped without a log
                // line, so two replacements in a row start only one upgrade.
                if (!upgradeUtil.isUpgradeInProgress()) {
                    FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVE_NMS_PACKAGE_REPLACED);
                    upgradeUtil.handleUpgrade(context, upgradeHandler.handler);
                }
            }
        }
        catch (Exception e){
            // An intent with no action also ends here, because equals is called on the null that
            // getAction() returns.
            FieldDiagnosticLog.error(LOG_TAG, "Exception", e);
        }
    }
}
