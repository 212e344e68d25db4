package wifi.callback

/**
 * Told when the meter device has connected over BLE.
 */
fun interface DeviceConnectCallback {
    fun onDeviceConnected()
}
