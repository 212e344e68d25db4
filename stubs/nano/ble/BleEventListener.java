package nano.ble;

import java.util.List;

import wifi.scan.ScannedWifiNetwork;

/**
 * Part of the BLE Wi-Fi set-up server stand-in (see NanoBleServer): the events the server reports
 * from the meter device, on the main thread.
 */
public interface BleEventListener {
    void onStateUp();

    void onConnectedToClient();

    void onWifiListReceived(List<ScannedWifiNetwork> wifiNetworkList);

    void onWifiConfigurationSuccess();

    void onWifiConfigurationFail();

    void onConnectToWifiCommandSuccess();
}
