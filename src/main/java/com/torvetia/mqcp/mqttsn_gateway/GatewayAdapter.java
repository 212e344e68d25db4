package com.torvetia.mqcp.mqttsn_gateway;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.mqttsn.gateway.GatewayControlService;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ParamStore;
import gateway.GatewayStateListener;

/**
 * The app's side of the MQTT-SN gateway. It starts GatewayControlService in the foreground, binds
 * to it and sends it the stored gateway configuration ("gatewayConfig"), the meter device list
 * with the device the finder looks for, and the stop command. Commands given while the service is
 * being bound wait and go out in order once it is.
 */
public class GatewayAdapter {

    private static final String TAG = "NMS:GatewayAdapter";

    public static final String BLE_SVC_BROADCAST_GATEWAY_DISABLED = "com.torvetia.mqttsn.gatewaydisabled";

    /**
     * True while the finder looks for a meter.
     */
    public static boolean findMeterActive = false;

    private static GatewayAdapter instance;

    public final List<GatewayActivity.DeviceConfig> devices = new ArrayList<>();

    private final Context context;
    private final List<Message> pending = new ArrayList<>();
    private Messenger service;
    private boolean running;
    private String sentConfig;
    private GatewayStateListener listener;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (GatewayAdapter.this) {
                service = new Messenger(binder);
                for (Message m : pending) {
                    send(m);
                }
                pending.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (GatewayAdapter.this) {
                service = null;
            }
        }
    };

    private GatewayAdapter(Context context) {
        this.context = context;
    }

    public static synchronized GatewayAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new GatewayAdapter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stops the gateway, if it runs, and tells the screens that it is disabled.
     */
    public static void shutdown() {
        GatewayAdapter adapter = instance;
        if (adapter != null) {
            adapter.stop();
        }
    }

    private Intent serviceIntent(String action) {
        return new Intent(context, GatewayControlService.class).setAction(action);
    }

    /**
     * Starts the gateway service in the foreground and binds to it.
     */
    public synchronized void prepare() {
        if (running) {
            return;
        }
        Intent intent = serviceIntent(GatewayControlService.STARTGATEWAYACTION);
        ContextCompat.startForegroundService(context, intent);
        running = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        FieldDiagnosticLog.debug(TAG, "prepare, bound=" + running);
    }

    /**
     * Sends the stored gateway configuration, which starts (or restarts) the gateway, and then the
     * device list.
     */
    public void start() {
        String config = ParamStore.getInstance().getStringOrDefault(context, "gatewayConfig", "");
        if (config.isEmpty()) {
            FieldDiagnosticLog.warn(TAG, "start: no gateway configuration");
            return;
        }
        command(GatewayControlService.CMDSETCONFIG, config);
        synchronized (this) {
            sentConfig = running ? config : null;
        }
        sendDevices();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Takes the device list and sends it; a running gateway that hasn't been sent the stored
     * configuration yet (it came after the start) gets that first.
     */
    public void setDeviceList(List<GatewayActivity.DeviceConfig> deviceList) {
        synchronized (devices) {
            devices.clear();
            devices.addAll(deviceList);
        }
        String config = ParamStore.getInstance().getStringOrDefault(context, "gatewayConfig", "");
        boolean unsent;
        synchronized (this) {
            unsent = running && !config.isEmpty() && !config.equals(sentConfig);
        }
        if (unsent) {
            start();
        } else {
            sendDevices();
        }
    }

    /**
     * Marks the meter the finder looks for (none when disabled) and sends the device list.
     */
    public void setFindMeterEnabled(boolean enabled, String meterId) throws JSONException {
        findMeterActive = enabled;
        JSONArray list = new JSONArray();
        synchronized (devices) {
            for (GatewayActivity.DeviceConfig d : devices) {
                d.enableByFinder = enabled && d.deviceId.equals(meterId);
                list.put(new JSONObject()
                        .put(GWParameters.DEVICE_ID, d.deviceId)
                        .put(GWParameters.DEVICE_ADDRESS, d.deviceAddress)
                        .put(GWParameters.DEVICE_KEY, d.deviceKey)
                        .put(GWParameters.DEVICE_KEY_TIME, d.deviceKeyTime)
                        .put(GWParameters.DEVICE_FINDER, d.enableByFinder));
            }
        }
        command(GatewayControlService.CMDSETDEVICE, new JSONObject().put(GWParameters.DEVICES, list).toString());
    }

    public void setMeterSearch(boolean enabled, String meterId) {
        try {
            setFindMeterEnabled(enabled, meterId);
        } catch (JSONException e) {
            FieldDiagnosticLog.errorWithCause(TAG, "setMeterSearch", e);
        }
    }

    private void sendDevices() {
        String meterId = null;
        synchronized (devices) {
            for (GatewayActivity.DeviceConfig d : devices) {
                if (d.enableByFinder) {
                    meterId = d.deviceId;
                }
            }
        }
        setMeterSearch(meterId != null, meterId);
    }

    public void setListener(GatewayStateListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the running gateway service again, which posts its foreground notification anew.
     */
    public void startForegroundService() {
        if (isRunning()) {
            ContextCompat.startForegroundService(context, serviceIntent(GatewayControlService.STARTGATEWAYACTION));
        }
    }

    private synchronized void stop() {
        if (running) {
            command(GatewayControlService.CMDSTOPGATEWAY, null);
            context.unbindService(connection);
            ContextCompat.startForegroundService(context, serviceIntent(GatewayControlService.STOPGATEWAYACTION));
        }
        running = false;
        sentConfig = null;
        service = null;
        pending.clear();
        findMeterActive = false;
        context.sendBroadcast(new Intent(BLE_SVC_BROADCAST_GATEWAY_DISABLED).setPackage(context.getPackageName()));
        if (listener != null) {
            listener.onGatewayDisabled();
        }
        FieldDiagnosticLog.debug(TAG, "shutdown");
    }

    /**
     * Commands are sent only while the gateway runs; until the service is bound they wait.
     */
    private synchronized void command(int what, String obj) {
        if (!running) {
            return;
        }
        Message msg = Message.obtain(null, what, obj);
        if (service == null) {
            pending.add(msg);
        } else {
            send(msg);
        }
    }

    private void send(Message msg) {
        try {
            service.send(msg);
        } catch (RemoteException e) {
            FieldDiagnosticLog.errorWithCause(TAG, "command " + msg.what, e);
        }
    }
}
