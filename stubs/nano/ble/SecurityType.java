package nano.ble;

/**
 * Part of the BLE Wi-Fi set-up server stand-in: the security of a Wi-Fi network.
 */
public enum SecurityType {
    Unsupported, WPA2, WPA, WEP, None
}
