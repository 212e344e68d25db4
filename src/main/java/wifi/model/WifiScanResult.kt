package wifi.model

/**
 * The networks one Wi-Fi scan of the meter device found.
 */
data class WifiScanResult(val networks: List<WifiNetworkInfo>)
