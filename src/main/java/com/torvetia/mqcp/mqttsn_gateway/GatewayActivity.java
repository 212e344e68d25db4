package com.torvetia.mqcp.mqttsn_gateway;

/**
 * Holds the gateway's device record, as the app keeps it in the "deviceList" setting.
 */
public class GatewayActivity {

    /**
     * A meter device of the mesh: its id (IMEI), unicast address, device key (hex), key time and
     * whether the finder looks for it.
     */
    public static class DeviceConfig {
        public final String deviceId;
        public final int deviceAddress;
        public final String deviceKey;
        public final int deviceKeyTime;
        public boolean enableByFinder;

        public DeviceConfig(String deviceId, int deviceAddress, String deviceKey, int deviceKeyTime,
                            boolean enableByFinder) {
            this.deviceId = deviceId;
            this.deviceAddress = deviceAddress;
            this.deviceKey = deviceKey;
            this.deviceKeyTime = deviceKeyTime;
            this.enableByFinder = enableByFinder;
        }
    }
}
