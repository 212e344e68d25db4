package wifi.callback

import wifi.model.WifiScanResult

/**
 * Gets the result of a Wi-Fi scan of the meter device.
 */
interface WifiScanResultCallback {
    fun onWifiScanResult(wifiScanResult: WifiScanResult)

    fun onNoWifiFound()
}
