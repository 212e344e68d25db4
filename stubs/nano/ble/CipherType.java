package nano.ble;

/**
 * Part of the BLE Wi-Fi set-up server stand-in: the cipher of a Wi-Fi network.
 */
public enum CipherType {
    Unsupported, CCMP, TKIP, WEP, None
}
