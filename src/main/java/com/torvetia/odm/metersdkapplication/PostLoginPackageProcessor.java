/*
 * Routes package broadcast intents to the app-tracking listeners. Installs, removals and
 * replacements each go to the matching AppsOdListener handler, and each handled action is followed
 * by a Notificator channel update. A null intent, a null action or any other action does nothing.
 */
package com.torvetia.odm.metersdkapplication;

import app.events.AppsOdListener;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util2.AndroidConstants;

import app.events.RadioEventListener;

/**
 * ODM process installation and uninstallation of OD-registered / un-registered apps.
 */
public class PostLoginPackageProcessor extends PackageProcessor {
    private final String TAG = "NMS:PostLoginPackageProcessor";
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final RadioEventListener radioEventListener = RadioEventListener.getInstance();
    private final AppsOdListener appsODListener = AppsOdListener.getInstance();

    @Override
    public void process(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive - action: " + action);
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        // fall through
                    case Intent.ACTION_PACKAGE_INSTALL:
                        // ACTION_PACKAGE_ADDED falls through to here, so both install actions get
                        // identical handling.
                        appsODListener.handleInstall(context, intent);
                        Notificator.getInstance(context).updateChannelIfNeeded();
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        // Removals also reach the radio event listener, before the uninstall
                        // handler runs.
                        radioEventListener.onRadioEvent(context, intent);
                        appsODListener.handleUninstall(context, intent);
                        Notificator.getInstance(context).updateChannelIfNeeded();
                        break;
                    case Intent.ACTION_PACKAGE_REPLACED:
                        // fall through
                    case Intent.ACTION_MY_PACKAGE_REPLACED:
                        // Updates to other packages and to this app's own package share the
                        // replace handler.
                        appsODListener.handleReplace(context, intent);
                        Notificator.getInstance(context).updateChannelIfNeeded();
                        break;
                }
            }
        }
    }
}
