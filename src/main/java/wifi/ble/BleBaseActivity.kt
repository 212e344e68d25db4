/*
 * Runs a BLE server on the phone and takes a connected device through Wi-Fi setup by sending it
 * text commands, then turns the listener events that come back into calls on the caller's
 * callbacks. startScanning checks or requests Bluetooth permissions, and startAdvertise then
 * creates the server; any command sent before that is skipped because the server reference is
 * still null. Setup runs as a chain: configureWiFi, then onWifiConfigurationSuccess sends the
 * connect command, then onConnectToWifiCommandSuccess starts a status poll that reads
 * wifiConnectionStatus, which onStateUp writes. disConnectFromBLE resets isStatusUpSent and
 * wifiConnectionStatus.
 */
package wifi.ble

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import app.diagnostics.FieldDiagnosticLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nano.ble.BleEventListener
import nano.ble.CipherType
import nano.ble.NanoBleServer
import nano.ble.SecurityType
import nano.ble.WifiNetworkType
import wifi.callback.DeviceConnectCallback
import wifi.callback.WifiDeviceConnectionCallback
import wifi.callback.WifiScanResultCallback
import wifi.model.WifiNetworkInfo
import wifi.model.WifiScanResult
import wifi.scan.ScannedWifiNetwork

abstract class BleBaseActivity : AppCompatActivity(), BleEventListener {

    private var wifiDeviceConnectionCallback:WifiDeviceConnectionCallback? = null

    private var deviceConnectCallback: DeviceConnectCallback? = null

    private var wifiDeviceScanResultCallback: WifiScanResultCallback? = null
     /**
      * Request code that onRequestPermissionsResult matches; results with other codes only reach
      * super.
      */
     val PERMISSIONS_REQUESTCODE = 101

    /**
     * Lets onStateUp report onWifiConnected at most once until disConnectFromBLE clears it.
     */
    private var isStatusUpSent=false
    private var statusRetryCounter=0

    /**
     * Null until startAdvertise, so every safe-call sendCommand before then does nothing.
     */
    private var bleAdvertiser2: NanoBleServer? = null

    /**
     * Holds either "down" or the up marker written by onStateUp, which the status poll searches
     * for.
     */
    private var wifiConnectionStatus="down"

    // Android 12+ kullanmak için gerekli izinler
    private val ANDROID_12_BLE_PERMISSIONS = arrayOf(
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_SCAN
    )

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the server and resets the status flags on every destroy, including
        // configuration changes.
        disConnectFromBLE()
    }

    @SuppressLint("MissingPermission")
    fun disConnectFromBLE(){
        (bleAdvertiser2)?.disconnect()
        isStatusUpSent=false;
        wifiConnectionStatus="down"
    }

    /**
     * Builds one configure command, e.g. ssid Home and psk abc give ble_wificonfigure ssid "Home"
     * psk "abc"; both values are inserted without escaping.
     */
    fun configureWiFi(ssid:String,password:String,wifiDeviceConnectionCallback: WifiDeviceConnectionCallback){
        this.wifiDeviceConnectionCallback=wifiDeviceConnectionCallback
        // Reset so that an up state from an earlier run cannot satisfy the poll that follows this
        // configuration.
        wifiConnectionStatus="down"
        val command = "ble_wificonfigure ssid \"$ssid\" psk \"$password\""
        bleAdvertiser2?.sendCommand(command)
    }

    /**
     * The reply arrives through onWifiListReceived, which reports to the callback stored here.
     */
    fun getWiFiList(wiFiDeviceScanResultCallback: WifiScanResultCallback) {
        wifiDeviceScanResultCallback=wiFiDeviceScanResultCallback
        val command = "ble_wifiscan_s"
        bleAdvertiser2?.sendCommand(command)
    }

    /**
     * Sends the status command up to five times, three seconds apart, and reports success as soon
     * as wifiConnectionStatus holds the up marker. The check runs right after each send, so it
     * reads whatever onStateUp has written so far. For example, an up state that arrives during
     * the second wait is found on the third pass; with no up state, failure is reported after four
     * waits, about twelve seconds.
     */
    fun getWifiConnectionStatus(){
        lifecycleScope.launch(Dispatchers.Main) {
            statusRetryCounter = 0
            repeat(5) {
                val command = "ble_wifistatus"
                bleAdvertiser2?.sendCommand(command)


                if (wifiConnectionStatus.contains("wifistate=\"up\"")) {
                    FieldDiagnosticLog.debug("ble_wifistatus", "wifistate=\"up\"")
                    wifiDeviceConnectionCallback?.onWifiConnected()
                    return@launch
                } else {
                    // Artı bir deneme yapıldıktan sonra deneme şartını kontrol ediyoruz
                    statusRetryCounter+=1
                    // statusRetryCounter is a member, reset at the start of each poll, so only
                    // misses from this poll count toward the limit of 5.
                    if (statusRetryCounter >= 5) {
                        wifiDeviceConnectionCallback?.onWifiConnectionFailed("Connection Timeout")
                        statusRetryCounter = 0 // Deneme sayacını sıfırlıyoruz
                    } else {
                        delay(3000) // 3 saniye bekleme
                    }
                }
            }
        }
    }

    /**
     * Handles the event when a response is received.
     * Override this method in your subclass to handle the response.
     *
     * @param response The response string received from the device.
     */
    open fun onResponseReceived(response: String) {
        // Default implementation does nothing
    }

    override fun onStateUp() {
        FieldDiagnosticLog.debug(TAG,"wifiDeviceConnectionCallback: $wifiDeviceConnectionCallback")

        if (!isStatusUpSent){
            // direktifin durumu up mı olarak döndü ve daha önceden callback gönderilmiş mi onu kontrol ediyoruz.
            wifiDeviceConnectionCallback?.onWifiConnected()
            isStatusUpSent=true;
        }
        // This is the exact text the poll searches for, so the next poll pass ends with success.
        wifiConnectionStatus="wifistate=\"up\""
    }

    override fun onConnectedToClient() {
        // Nothing is reported unless startScanning has stored a callback.
        deviceConnectCallback?.onDeviceConnected()
    }


    /**
     * Keeps only entries that have a signal strength; if none are left, onNoWifiFound is called
     * instead of passing on an empty result.
     */
    override fun onWifiListReceived(wifiNetworklist: List<ScannedWifiNetwork>) {
        val networkList: MutableList<WifiNetworkInfo> = mutableListOf()

        for (sc in wifiNetworklist){
            if (sc!=null) {
                val signal = sc.signalStrength
                if (signal != null) {
                    val network = WifiNetworkInfo(
                        sc.ssid,
                        signalStrength = signal,
                    )
                    networkList.add(network)
                }
            }
        }

        FieldDiagnosticLog.debug(TAG,"onWifiListReceived: ${networkList.size}")
        if (networkList.isEmpty()){
            wifiDeviceScanResultCallback?.onNoWifiFound()
        }else{
            wifiDeviceScanResultCallback?.onWifiScanResult(WifiScanResult(networkList))
        }
    }

    /**
     * Second step of setup: once the device accepts the credentials, it is told to connect.
     */
    override fun onWifiConfigurationSuccess() {
        val command = "ble_wificonnect"
        bleAdvertiser2?.sendCommand(command)
    }


    override fun onWifiConfigurationFail() {
        wifiDeviceConnectionCallback?.onWifiConfigurationFailed()
    }

    /**
     * Third step: the connect command was accepted, so polling for the up state begins.
     */
    override fun onConnectToWifiCommandSuccess() {
        getWifiConnectionStatus()
    }

    /**
     * Expects CRLF-separated lines: a header containing the marker, a count line that is only
     * printed, then one network per line. A reply without the marker gives an empty list.
     */
    fun parseWifiList(message: String): List<WifiNetworkInfo> {
        val wifiList = mutableListOf<WifiNetworkInfo>()

        val lines = message.split("\r\n")
        if (!lines[0].contains("wifiscan clear 6")) {
            val s="scan wifi command not matched: $message"
            println(s)
        } else {
            val s="scan wifi count: ${lines[1]}"
            println(s)

            lines.drop(2).forEach { line ->
                val parts = line.split("[()]".toRegex())
                // Empty lines, such as the one after a trailing CRLF, are skipped. A non-empty
                // line without the parentheses or numeric fields throws during indexing or
                // conversion, which ends the whole parse.
                if (parts[0].isNotEmpty()) {

                    // Removes the one character before the opening parenthesis, e.g. "Home (70)
                    // ..." gives Home.
                    val ssid = parts[0].substring(0, parts[0].length - 1)
                    val signalStrength = parts[1].toUInt()
                    // Skips the character after the closing parenthesis. For "Home (70) 6 1 0 8 1
                    // 0" this gives channel 6, flag 1, RSN cipher 8, RSN authentication 1 and WPA
                    // cipher 0; the field at position 2 is never read.
                    val features = parts[2].substring(1).split("\\s+".toRegex())
                    val wifiChannel = features[0].toInt()
                    val securityEnabled = features[1]

                    println("SSID: $ssid")
                    println("Signal Strength: $signalStrength")
                    println("Security Enabled: $securityEnabled")
                    println("WiFi Channel: $wifiChannel")

                    if (ssid.isBlank())
                        return@forEach

                    var securityType = SecurityType.Unsupported
                    var cipherType = CipherType.Unsupported
                    var wifiNetworkType = WifiNetworkType.Regular

                    // Any flag value other than 1 is treated as an open network.
                    if (securityEnabled.toInt() == 1) {
                        val rsn_cipher = features[3].toInt()
                        val rsn_authentication = features[4].toInt()
                        val wpa_cipher = features[5].toInt()

                        println("RSN Cipher: $rsn_cipher")
                        println("RSN Authentication: $rsn_authentication")
                        println("WPA Cipher: $wpa_cipher")

                        // RSN is checked first: authentication bit 0x01 with cipher bit 0x08 gives
                        // WPA2/CCMP, which takes precedence over 0x04 TKIP. The traced example
                        // ends here as WPA2/CCMP.
                        if (rsn_authentication and 0x01 != 0) {
                            if (rsn_cipher and 0x08 != 0) {
                                securityType = SecurityType.WPA2
                                cipherType = CipherType.CCMP
                            } else if (rsn_cipher and 0x04 != 0) {
                                securityType = SecurityType.WPA2
                                cipherType = CipherType.TKIP
                            }
                        }

                        // Only when RSN did not match does the WPA cipher decide, and here TKIP
                        // (0x04) is checked before CCMP (0x08).
                        if (securityType == SecurityType.Unsupported) {
                            if (wpa_cipher and 0x04 != 0) {
                                securityType = SecurityType.WPA
                                cipherType = CipherType.TKIP
                            } else if (wpa_cipher and 0x08 != 0) {
                                securityType = SecurityType.WPA
                                cipherType = CipherType.CCMP
                            }
                        }

                        // A secured network with no recognised cipher becomes WEP only when RSN
                        // authentication is 0; otherwise it stays Unsupported.
                        if (securityType == SecurityType.Unsupported && rsn_authentication == 0) {
                            securityType = SecurityType.WEP
                            cipherType = CipherType.WEP
                        }
                    }else{
                        securityType=SecurityType.None
                        cipherType=CipherType.None
                    }


                    val wifi = WifiNetworkInfo(
                        ssid = ssid,
                        signalStrength = signalStrength.toString(),
                        wifiChannel = wifiChannel,
                        encryptionType = securityType,
                        cipherType = cipherType,
                        passphraseMask = "",
                        wifiNetworkType = wifiNetworkType
                    )

                    // Duplicates are judged by WifiNetworkInfo equality.
                    if (!wifiList.contains(wifi)){
                        FieldDiagnosticLog.debug(TAG,"parseWifiList: added to list")
                        wifiList.add(wifi)
                    }
                }
            }
        }

        return wifiList
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUESTCODE) {
            // An empty grantResults, which Android returns when the request is interrupted, counts
            // as a denial.
            val allPermissionsGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (allPermissionsGranted) {
                // Only request code 101 is handled here. A denial asks again only while the system can still show the dialog.
                startAdvertise()
            }  else { // İzinler verilmedi
                if (ANDROID_12_BLE_PERMISSIONS.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) })
                    requestBlePermissions() // İzinleri tekrar iste
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Does nothing below API 31, where these runtime permissions do not exist.
     */
    fun requestBlePermissions() {
        if (Build.VERSION.SDK_INT >=31) {
            ActivityCompat.requestPermissions(
                this,
                ANDROID_12_BLE_PERMISSIONS,
                PERMISSIONS_REQUESTCODE
            )
        }
    }

    /**
     * Disconnects any existing server before replacing it, so only one stays referenced. The new
     * server gets this activity for both constructor arguments, so its events reach the overrides
     * in this class.
     */
    @SuppressLint("MissingPermission")
    fun startAdvertise() {
        FieldDiagnosticLog.debug(TAG, "startAdvertise: called")
        bleAdvertiser2?.disconnect()
        val advertiser = NanoBleServer(this,this)
        this.bleAdvertiser2 = advertiser
        advertiser.initialize()
    }

    /**
     * Advertising starts at once below API 31, or when both BLUETOOTH_ADVERTISE and
     * BLUETOOTH_CONNECT are granted. Otherwise all three permissions are requested, and
     * advertising starts in onRequestPermissionsResult once every one of them is granted.
     */
    fun startScanning(deviceConnectCallback: DeviceConnectCallback){
        this.deviceConnectCallback=deviceConnectCallback;

        var hasAdvertisePermission = false
        var hasConnectPermission = false


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasAdvertisePermission = checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
            hasConnectPermission = checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        }

        if (hasAdvertisePermission && hasConnectPermission) {
            startAdvertise()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            startAdvertise()
        } else {
            requestBlePermissions()
        }
    }

    companion object {
        const val TAG = "BLEBaseActivity"
    }

}
