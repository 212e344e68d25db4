/*
 * Handles a received broadcast by running the inherited boot handling and then starting the meter
 * through a new MeterStarter. Any exception from either step is logged to the field diagnostic log
 * instead of being thrown.
 */
package com.torvetia.odm.meter;

import app.events.BootReceiver;

import android.content.Context;
import android.content.Intent;

import startup.MeterStarter;

import app.util2.ErrorReporter;

import app.diagnostics.FieldDiagnosticLog;

public class MeterSdkBootReceiver extends BootReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            super.onReceive(context, intent);
            final MeterStarter meterStarter = new MeterStarter(context);
            meterStarter.start();
        } catch (final Exception e) {
            FieldDiagnosticLog.errorWithCause("NMS:BootReceiver", ErrorReporter.getInstance().EXCEPTION, e);
        }
    }
}
