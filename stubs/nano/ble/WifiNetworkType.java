package nano.ble;

/**
 * Part of the BLE Wi-Fi set-up server stand-in: the kind of a Wi-Fi network.
 */
public enum WifiNetworkType {
    Regular
}
