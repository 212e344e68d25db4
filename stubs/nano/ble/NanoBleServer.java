package nano.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wifi.scan.ScannedWifiNetwork;

/**
 * Stand-in for the BLE Wi-Fi set-up server ("nano") and the meter device that talks to it. The
 * server library is not served and the device is hardware, so no radio is used: initialize()
 * stands for advertising, and the meter device, always in range here, connects at once. Each text
 * command then gets the device's answer, reported to the listener on the main thread:
 * - "ble_wifiscan_s": the networks of {@link #networks}, each with its signal strength;
 * - "ble_wificonfigure ssid "<ssid>" psk "<psk>"": the device keeps the network to join
 *   (configuration success); a command without an SSID fails;
 * - "ble_wificonnect": accepted once a network is configured; the device joins it when it is one of
 *   {@link #networks} and the passphrase matches;
 * - "ble_wifistatus": state up once the device has joined; a device that is down sends no event.
 * After disconnect() the device is gone and commands are dropped.
 */
public class NanoBleServer {
    private static final String TAG = "NanoBleServer";
    private static final Pattern CONFIGURE =
            Pattern.compile("ble_wificonfigure ssid \"(.*)\" psk \"(.*)\"", Pattern.DOTALL);

    /**
     * The Wi-Fi networks around the meter device: what its scan finds and what it can join.
     */
    public static final List<Network> networks = new CopyOnWriteArrayList<>();

    private final BleEventListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private String ssid;
    private String passphrase;
    private boolean joined;

    public NanoBleServer(Context context, BleEventListener listener) {
        this.listener = listener;
    }

    public void initialize() {
        Log.i(TAG, "advertising; meter device connected");
        connected = true;
        handler.post(listener::onConnectedToClient);
    }

    public void sendCommand(String command) {
        if (!connected) {
            Log.w(TAG, "no device connected, dropped: " + command.split(" ")[0]);
            return;
        }
        if (command.equals("ble_wifiscan_s")) {
            List<ScannedWifiNetwork> found = new ArrayList<>();
            for (Network network : networks) {
                found.add(new ScannedWifiNetwork(network.ssid, String.valueOf(network.signalStrength)));
            }
            handler.post(() -> listener.onWifiListReceived(found));
        } else if (command.startsWith("ble_wificonfigure")) {
            Matcher matcher = CONFIGURE.matcher(command);
            if (matcher.matches() && !matcher.group(1).isEmpty()) {
                ssid = matcher.group(1);
                passphrase = matcher.group(2);
                joined = false;
                handler.post(listener::onWifiConfigurationSuccess);
            } else {
                handler.post(listener::onWifiConfigurationFail);
            }
        } else if (command.equals("ble_wificonnect")) {
            if (ssid != null) {
                for (Network network : networks) {
                    joined |= network.ssid.equals(ssid) && network.passphrase.equals(passphrase);
                }
                handler.post(listener::onConnectToWifiCommandSuccess);
            }
        } else if (command.equals("ble_wifistatus")) {
            if (joined) {
                handler.post(listener::onStateUp);
            }
        } else {
            Log.w(TAG, "unknown command: " + command);
        }
    }

    public void disconnect() {
        connected = false;
    }

    /**
     * One Wi-Fi network in the meter device's reach.
     */
    public static final class Network {
        public final String ssid;
        public final int signalStrength;
        public final String passphrase;

        public Network(String ssid, int signalStrength, String passphrase) {
            this.ssid = ssid;
            this.signalStrength = signalStrength;
            this.passphrase = passphrase;
        }
    }
}
