/*
 * Keeps a heartbeat going on a repeating alarm. setNextHeartbeatAlarm reads the interval from
 * ParamStore, falling back to two hours, and arms an inexact wakeup alarm that broadcasts
 * HEARTBEAT_ACTION back to this receiver. onReceive sends a periodic heartbeat unless the stored
 * market is an extended country, then re-arms the alarm, so each delivery schedules the next one.
 * Something must call setNextHeartbeatAlarm once to start the chain.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.login.HeartbeatUtil;
import app.util2.LocaleUtils;
import app.util2.ParamStore;
import app.util2.PrefsHelper;

/**
 * Alarm receiver listening to heart beat alarm and performing
 * heartbeat
 */
public final class PeriodicHeartBeatReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "NMS:PeriodicHeartBeatReceiver";
    /**
     * Request code for the PendingIntent; the same code and intent on every call, together with
     * FLAG_UPDATE_CURRENT, makes a new alarm replace the pending one instead of adding a second.
     */
    private static final int HEARTBEAT_RESULT_CODE = 1003;
    private static final String HEARTBEAT_ACTION = "com.torvetia.odm.ITAM_HEARTBEAT_ACTION";
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, which still fits in int arithmetic before widening to
     * long.
     */
    private static final long DEFAULT_HEARTBEAT_INTERVAL = 2 * 60 * 60 * 1000; //2 hours
    /**
     * Window length for setWindow: the alarm may fire anywhere from the target time up to 600,000
     * ms (10 minutes) after it.
     */
    private static final long MAX_HEARTBEAT_ALARM_DEVIATION = 10 * 60 * 1000;


    /**
     * Set next heartbeat alarm for heartbeat_interval later
     * default 2 hours is used when no interval is stored
     * @param context
     */
    public static void setNextHeartbeatAlarm(Context context){
        long interval = ParamStore.getInstance().getLongOrDefault(context, "heartbeat_interval", DEFAULT_HEARTBEAT_INTERVAL);
        Intent intent = new Intent(context, PeriodicHeartBeatReceiver.class);
        intent.setAction(HEARTBEAT_ACTION);
        PendingIntent piHeartBeat = PendingIntent.getBroadcast(context, HEARTBEAT_RESULT_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, so wall-clock changes
        // do not move the alarm and the device is woken to deliver it.
        alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+interval, MAX_HEARTBEAT_ALARM_DEVIATION, piHeartBeat);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        // Any other action is ignored and does not re-arm the alarm.
        if(action.equals(HEARTBEAT_ACTION)){
            // An empty string is the default when no market has been chosen.
            final String market = PrefsHelper.getString(context, "user_selected_market", "");
            if (!LocaleUtils.getInstance().isExtendedCountry(market)) {
                // not performing heartbeat for extended countries
                HeartbeatUtil.getInstance().checkAndSendHeartbeat(context, HeartbeatUtil.HeartbeatReason.PERIODIC);
            }

            // Re-armed whether or not a heartbeat was sent, so extended-country markets keep the
            // alarm cycling.
            setNextHeartbeatAlarm(context);
        }
    }

}
