package wifi.callback

/**
 * Told how setting up the meter device's Wi-Fi went.
 */
interface WifiDeviceConnectionCallback {
    fun onWifiConnected()

    fun onWifiConnectionFailed(reason: String)

    fun onWifiConfigurationFailed()
}
