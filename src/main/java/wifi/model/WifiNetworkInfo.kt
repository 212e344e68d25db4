package wifi.model

import nano.ble.CipherType
import nano.ble.SecurityType
import nano.ble.WifiNetworkType

/**
 * One Wi-Fi network as the web page gets it. What the meter device did not report stays null, and
 * Gson then leaves it out.
 */
data class WifiNetworkInfo(
    val ssid: String,
    val signalStrength: String,
    val wifiChannel: Int? = null,
    val encryptionType: SecurityType? = null,
    val cipherType: CipherType? = null,
    val passphraseMask: String? = null,
    val wifiNetworkType: WifiNetworkType? = null
)
