/*
 * Checks whether the running app's package name is one of two accepted names and, if it is not,
 * sends a clone alert to a fixed receiver in the expected package. detectClone drives the flow:
 * isLegitimatePackage decides, sendCloneDetectedBroadcast reports, and the return value is true
 * when a clone was found.
 */
package com.torvetia.odm.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.login.IntentActions;
import app.util2.AppConfig;

public class CloneDetectionUtil {

    private static final CloneDetectionUtil instance = new CloneDetectionUtil();
    public CloneDetectionUtil() { }
    public static CloneDetectionUtil getInstance() { return instance; }

    //==============================================================================================

    private final String logTag = "NMS:CloneDetectionUtil";

    private final IntentActions constants = IntentActions.getInstance();

    private final AppConfig packageReporter = AppConfig.getInstance();

    private final BuildTypeUtil buildUtil = BuildTypeUtil.getInstance();

    //==============================================================================================

    // Package name hash codes accepted as genuine: packagePrefix + odmSuffix and + emmSuffix
    private final int legitPackageHashOne = 288473885;
    private final int legitPackageHashTwo = -1411968303;
    private String packagePrefix = "com.torvetia.";
    private String odmSuffix = "odm";
    private String emmSuffix = "emmsdkapp";
    private String cloneReceiverClass = "com.torvetia.odm.metersdkapplication.CloneDetectionReceiver";

    //==============================================================================================

    private boolean isLegitimatePackage(Context context) {
        boolean isLegitimate = false;

        // Only the String.hashCode of the package name is compared with the two stored values; any
        // name whose hash matches neither is treated as a clone.
        final int packageHash = context.getPackageName().hashCode();
        if (packageHash == legitPackageHashOne) {
            isLegitimate = true;
        } else if (packageHash == legitPackageHashTwo) {
            isLegitimate = true;
        }

        return isLegitimate;
    }

    private void sendCloneDetectedBroadcast(Context context) {
        Intent intent = new Intent("com.torvetia.intent.ACTION_CLONE_DETECTED");
        // UAT builds and debug PROD builds target the package ending in odmSuffix; all other
        // builds target the one ending in emmSuffix.
        String packageSuffix = buildUtil.isUatOrProdBuild() ? odmSuffix : emmSuffix;
        String targetPackage = packagePrefix + packageSuffix;
        // The explicit component delivers the broadcast to that one receiver class, and the
        // clone_package extra carries the suspected clone's own package name.
        ComponentName receiver = new ComponentName(targetPackage, cloneReceiverClass);
        intent.setComponent(receiver);
        intent.putExtra("clone_package", context.getPackageName());
        context.sendBroadcast(intent);
    }

    public boolean detectClone(Context context) {
        boolean isLegitimate = isLegitimatePackage(context);
        if (!isLegitimate) {
            sendCloneDetectedBroadcast(context);
        }

        return !isLegitimate;
    }
}
