package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;

/**
 * process leaves both context and intent untouched and returns.
 */
public class PackageProcessor {

    /**
     * @param context - android context
     * @param intent - broadcast intent
     */
    public void process(Context context, Intent intent)
    {
    }
}
