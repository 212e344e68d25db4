package wifi.scan

/**
 * One network as the meter device's scan reports it; the signal strength may be missing.
 */
data class ScannedWifiNetwork(val ssid: String, val signalStrength: String?)
