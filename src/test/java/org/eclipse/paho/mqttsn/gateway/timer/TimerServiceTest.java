package org.eclipse.paho.mqttsn.gateway.timer;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    /**
     * A timer keyed by a mesh device reaches that device's handler on the BLE dispatcher; a last
     * shutdown (type 8) there is reported back as SHUTDOWNSNCLIENT.
     */
    @Test
    public void deviceTimerReachesTheDevicesHandler() throws Exception {
        LinkedBlockingQueue<OnHandlerEventListener.ActivityEvent> events = new LinkedBlockingQueue<>();
        BLEDispatcher dispatcher = BLEDispatcher.getInstance();
        dispatcher.initialize(RuntimeEnvironment.getApplication());
        dispatcher.registerListener(new OnHandlerEventListener() {
            @Override
            public void onCommandEvent(ActivityEvent activityEvent) {
                events.add(activityEvent);
            }

            @Override
            public void onStatusEvent(ConnectState connectState) {
            }
        });
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        TimerService.getInstance().register(device, 8, 1);
        try {
            assertEquals(OnHandlerEventListener.ActivityEvent.SHUTDOWNSNCLIENT, events.poll(5, TimeUnit.SECONDS));
        } finally {
            TimerService.getInstance().unregister(device);
            dispatcher.stopDispatch();
        }
    }
}
