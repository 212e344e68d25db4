package ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.Controllable;

/**
 * The meter engine's hold on the foreground service that hosts it: the engine stops the service,
 * and its timers refresh the meter state when they fire.
 */
public class MeterUiCallback implements Controllable {
    private final String TAG = "NMS:MeterUiCallback";
    private final Service service;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MeterUiCallback(Service service) {
        this.service = service;
    }

    @Override
    public void shutdown() {
        FieldDiagnosticLog.debug(TAG, "shutdown");
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }

    /**
     * When the timer fires, the engine is asked to update the meter state it shows.
     */
    @Override
    public void startTimer(int id, long delayMs) {
        FieldDiagnosticLog.debug(TAG, "startTimer - id: " + id + ", delay: " + delayMs);
        handler.postDelayed(() -> service.sendBroadcast(new Intent("com.torvetia.intent.ACTION_WRAPPER_UPDATE_METER_STATE")
                .setPackage(service.getPackageName())), delayMs);
    }
}
