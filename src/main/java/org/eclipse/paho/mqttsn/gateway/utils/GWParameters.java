package org.eclipse.paho.mqttsn.gateway.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's settings. initFromConfig takes them from the configuration JSON that the app
 * sends (CMDSETCONFIG), readGatewayConfigParams writes them back in the same keys, and
 * configFinder takes the mesh device list (CMDSETDEVICE).
 */
public class GWParameters {

    public static final String GATEWAY_ID = "gatewayId";
    public static final String HOUSEHOLD_ID = "householdId";
    public static final String BROKER_URL = "brokerURL";
    public static final String BROKER_PORT = "brokerPort";
    public static final String KEEP_ALIVE = "keepAlive";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";
    public static final String CLEAN_SESSION = "cleanSession";
    public static final String PROTOCOL_NAME = "protocolName";
    public static final String PROTOCOL_VERSION = "protocolVersion";
    public static final String WILL_QOS = "willQoS";
    public static final String WILL_FLAG = "willFlag";
    public static final String RETAIN = "retain";
    public static final String UDP_PORT = "udpPort";
    public static final String MESH_ADDRESS = "meshAddress";
    public static final String NETWORK_KEY = "networkKey";
    public static final String SN_UUID_FILTER = "snUuidFilter";
    public static final String BT_SCAN_ON = "btScanOnDuration";
    public static final String BT_SCAN_OFF = "btScanOffDuration";
    public static final String CLIENT_INTERFACES = "clientInterfaces";
    public static final String MIN_MQTTS_LENGTH = "minMqttsLength";
    public static final String MAX_MQTTS_LENGTH = "maxMqttsLength";
    public static final String FORWARDER_TIMEOUT = "forwarderTimeout";
    public static final String ADV_PERIOD = "advPeriod";
    public static final String CHECKING_PERIOD = "checkingPeriod";
    public static final String PREDEFINED_TOPICS = "predefinedTopics";
    public static final String RENEW_WINDOW = "renewWindow";
    public static final String CERT = "cert";
    public static final String KEY = "key";
    public static final String LOG_LEVEL = "logLevel";
    public static final String CONSOLE = "console";
    public static final String DEVICES = "devices";
    public static final String DEVICE_ID = "deviceId";
    public static final String DEVICE_ADDRESS = "deviceAddress";
    public static final String DEVICE_KEY = "deviceKey";
    public static final String DEVICE_KEY_TIME = "deviceKeyTime";
    public static final String DEVICE_FINDER = "enableByFinder";

    private static final String MESH_CLIENT_INTERFACE =
            "\"org.eclipse.paho.mqttsn.gateway.client.mesh.MeshClientInterface\"";

    private static boolean customConfig = false;
    private static String gwId = "...";
    private static String householdId = "";
    private static GatewayAddress gatewayAddress;
    private static int udpPort = 20000;
    private static int meshAddress = 1;
    private static String brokerURL;
    private static int brokerTcpPort = 1883;
    private static int keepAlivePeriod = 60;
    private static String userName;
    private static String password;
    private static boolean cleanSession = true;
    private static String protocolName = "MQTT";
    private static int protocolVersion = 4;
    private static int willQoS = 1;
    private static boolean willFlag = true;
    private static boolean retain = false;
    private static String willTopic = "";
    private static byte[] willMessage = new byte[0];
    private static String clientIntString = MESH_CLIENT_INTERFACE;
    private static Vector<ClientInterface> clientInterfaces;
    private static int minMqttsLength = 2;
    private static int maxMqttsLength = 512;
    private static int forwarderTimeout = 300;
    private static int advPeriod = 900;
    private static int checkingPeriod = 3600;
    private static Hashtable<Integer, String> predefinedTopics = new Hashtable<Integer, String>();
    private static int renewWindow = 6;
    private static byte[] cert;
    private static byte[] key;
    private static String snUuidFilter = "";
    private static String networkKey;
    private static int btScanOnDuration = 10;
    private static int btScanOffDuration = 5;
    private static int logLevel = GatewayLogger.INFO;
    private static boolean console = false;
    private static List<MeshDevice> meshDevices = new ArrayList<MeshDevice>();

    /**
     * The gateway id, the broker URL and the mesh network key are required; a configuration
     * without one of them, or with a value of the wrong type, is refused with an
     * IllegalArgumentException before any setting changes. The others keep their defaults.
     */
    public static synchronized void initFromConfig(Context context, JSONObject cfg) {
        try {
            String id = cfg.getString(GATEWAY_ID);
            String url = cfg.getString(BROKER_URL);
            String netKey = cfg.getString(NETWORK_KEY);
            if (id.isEmpty() || url.isEmpty() || !netKey.matches("[0-9a-fA-F]{32}")) {
                throw new IllegalArgumentException("Invalid gateway configuration");
            }
            int port = cfg.optInt(BROKER_PORT, brokerTcpPort);
            int keepAlive = cfg.optInt(KEEP_ALIVE, keepAlivePeriod);
            Hashtable<Integer, String> topics = new Hashtable<Integer, String>();
            JSONObject t = cfg.optJSONObject(PREDEFINED_TOPICS);
            if (t != null) {
                for (Iterator<String> it = t.keys(); it.hasNext(); ) {
                    String k = it.next();
                    topics.put(Integer.parseInt(k), t.getString(k));
                }
            }
            gwId = id;
            brokerURL = url;
            networkKey = netKey;
            brokerTcpPort = port;
            keepAlivePeriod = keepAlive;
            predefinedTopics = topics;
            householdId = cfg.optString(HOUSEHOLD_ID, householdId);
            userName = cfg.optString(USER_NAME, null);
            password = cfg.optString(PASSWORD, null);
            cleanSession = cfg.optBoolean(CLEAN_SESSION, cleanSession);
            protocolName = cfg.optString(PROTOCOL_NAME, protocolName);
            protocolVersion = cfg.optInt(PROTOCOL_VERSION, protocolVersion);
            willQoS = cfg.optInt(WILL_QOS, willQoS);
            willFlag = cfg.optBoolean(WILL_FLAG, willFlag);
            retain = cfg.optBoolean(RETAIN, retain);
            udpPort = cfg.optInt(UDP_PORT, udpPort);
            meshAddress = cfg.optInt(MESH_ADDRESS, meshAddress);
            snUuidFilter = cfg.optString(SN_UUID_FILTER, snUuidFilter);
            btScanOnDuration = cfg.optInt(BT_SCAN_ON, btScanOnDuration);
            btScanOffDuration = cfg.optInt(BT_SCAN_OFF, btScanOffDuration);
            clientIntString = cfg.optString(CLIENT_INTERFACES, clientIntString);
            minMqttsLength = cfg.optInt(MIN_MQTTS_LENGTH, minMqttsLength);
            maxMqttsLength = cfg.optInt(MAX_MQTTS_LENGTH, maxMqttsLength);
            forwarderTimeout = cfg.optInt(FORWARDER_TIMEOUT, forwarderTimeout);
            advPeriod = cfg.optInt(ADV_PERIOD, advPeriod);
            checkingPeriod = cfg.optInt(CHECKING_PERIOD, checkingPeriod);
            renewWindow = cfg.optInt(RENEW_WINDOW, renewWindow);
            cert = cfg.has(CERT) ? cfg.getString(CERT).getBytes(StandardCharsets.UTF_8) : null;
            key = cfg.has(KEY) ? cfg.getString(KEY).getBytes(StandardCharsets.UTF_8) : null;
            logLevel = cfg.optInt(LOG_LEVEL, logLevel);
            console = cfg.optBoolean(CONSOLE, console);
        } catch (JSONException | NumberFormatException e) {
            throw new IllegalArgumentException("Invalid gateway configuration: " + e.getMessage());
        }
        customConfig = true;
        GatewayLogger.setLogLevel(logLevel);
        GatewayLogger.initialize();
        try {
            GatewayLogger.setRptFile(context.getFilesDir().getAbsolutePath());
        } catch (Exception e) {
            GatewayLogger.log(GatewayLogger.ERROR, "GWP report file: " + e.toString());
        }
    }

    /**
     * Takes the mesh device list of a CMDSETDEVICE message. Returns false, and keeps the old list,
     * when the list is missing or a device in it is malformed.
     */
    public static synchronized boolean configFinder(Context context, JSONObject cfg) {
        List<MeshDevice> devices = new ArrayList<MeshDevice>();
        try {
            JSONArray list = cfg.getJSONArray(DEVICES);
            for (int i = 0; i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                devices.add(new MeshDevice(d.getString(DEVICE_ID), d.optInt(DEVICE_ADDRESS, 0),
                        hexToBytes(d.getString(DEVICE_KEY)), d.optLong(DEVICE_KEY_TIME, 0),
                        d.optBoolean(DEVICE_FINDER, false)));
            }
        } catch (JSONException | IllegalArgumentException e) {
            GatewayLogger.log(GatewayLogger.ERROR, "GWP configFinder: " + e.toString());
            return false;
        }
        meshDevices = devices;
        return true;
    }

    private static byte[] hexToBytes(String hex) {
        if (!hex.matches("([0-9a-fA-F]{2})*")) {
            throw new IllegalArgumentException("key is not hex");
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static JSONObject topicsToJson() throws JSONException {
        JSONObject o = new JSONObject();
        for (Integer id : predefinedTopics.keySet()) {
            o.put(String.valueOf(id), predefinedTopics.get(id));
        }
        return o;
    }

    /**
     * Writes the settings in the keys initFromConfig reads; the certificate and key as text.
     */
    public static synchronized void readGatewayConfigParams(JSONObject out) {
        try {
            out.put(GATEWAY_ID, gwId).put(HOUSEHOLD_ID, householdId).put(BROKER_URL, brokerURL)
                    .put(BROKER_PORT, brokerTcpPort).put(KEEP_ALIVE, keepAlivePeriod)
                    .put(USER_NAME, userName).put(PASSWORD, password).put(CLEAN_SESSION, cleanSession)
                    .put(PROTOCOL_NAME, protocolName).put(PROTOCOL_VERSION, protocolVersion)
                    .put(WILL_QOS, willQoS).put(WILL_FLAG, willFlag).put(RETAIN, retain)
                    .put(UDP_PORT, udpPort).put(MESH_ADDRESS, meshAddress).put(NETWORK_KEY, networkKey)
                    .put(SN_UUID_FILTER, snUuidFilter).put(BT_SCAN_ON, btScanOnDuration)
                    .put(BT_SCAN_OFF, btScanOffDuration).put(CLIENT_INTERFACES, clientIntString)
                    .put(MIN_MQTTS_LENGTH, minMqttsLength).put(MAX_MQTTS_LENGTH, maxMqttsLength)
                    .put(FORWARDER_TIMEOUT, forwarderTimeout).put(ADV_PERIOD, advPeriod)
                    .put(CHECKING_PERIOD, checkingPeriod).put(PREDEFINED_TOPICS, topicsToJson())
                    .put(RENEW_WINDOW, renewWindow).put(LOG_LEVEL, logLevel).put(CONSOLE, console);
            if (cert != null) {
                out.put(CERT, new String(cert, StandardCharsets.UTF_8));
            }
            if (key != null) {
                out.put(KEY, new String(key, StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            GatewayLogger.log(GatewayLogger.ERROR, "GWP readGatewayConfigParams: " + e.toString());
        }
    }

    public static boolean isCustomConfigAvailable() {
        return customConfig;
    }

    public static String getGwId() {
        return gwId;
    }

    public static GatewayAddress getGatewayAddress() {
        return gatewayAddress;
    }

    public static void setGatewayAddress(GatewayAddress address) {
        gatewayAddress = address;
    }

    public static int getUdpPort() {
        return udpPort;
    }

    public static int getMeshAddress() {
        return meshAddress;
    }

    public static String gethouseholdId() {
        return householdId;
    }

    public static String getBrokerURL() {
        return brokerURL;
    }

    public static int getBrokerTcpPort() {
        return brokerTcpPort;
    }

    public static int getKeepAlivePeriod() {
        return keepAlivePeriod;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getPassword() {
        return password;
    }

    public static boolean isUserNameFlag() {
        return userName != null;
    }

    public static boolean isPasswordFlag() {
        return password != null;
    }

    public static boolean isCleanSession() {
        return cleanSession;
    }

    public static String getProtocolName() {
        return protocolName;
    }

    public static int getProtocolVersion() {
        return protocolVersion;
    }

    public static int getWillQoS() {
        return willQoS;
    }

    public static boolean isWillFlag() {
        return willFlag;
    }

    public static boolean isRetain() {
        return retain;
    }

    public static String getWillTopic() {
        return willTopic;
    }

    public static void setWillTopic(String topic) {
        willTopic = topic;
    }

    public static byte[] getWillMessage() {
        return willMessage;
    }

    public static void setWillMessage(byte[] message) {
        willMessage = message;
    }

    public static String getClientIntString() {
        return clientIntString;
    }

    public static Vector<ClientInterface> getClientInterfaces() {
        return clientInterfaces;
    }

    public static void setClientInterfacesVector(Vector<ClientInterface> vector) {
        clientInterfaces = vector;
    }

    public static int getMinMqttsLength() {
        return minMqttsLength;
    }

    public static int getMaxMqttsLength() {
        return maxMqttsLength;
    }

    /**
     * The highest predefined topic id.
     */
    public static int getPredfTopicIdSize() {
        int max = 0;
        for (Integer id : predefinedTopics.keySet()) {
            max = Math.max(max, id);
        }
        return max;
    }

    public static Hashtable<Integer, String> getPredefinedTopics() {
        return predefinedTopics;
    }

    public static int getForwarderTimeout() {
        return forwarderTimeout;
    }

    public static int getAdvPeriod() {
        return advPeriod;
    }

    public static int getCkeckingPeriod() {
        return checkingPeriod;
    }

    public static int getRenewWindow() {
        return renewWindow;
    }

    public static void setRenewWindow(Integer window) {
        renewWindow = window;
    }

    public static void setClientCert(byte[] clientCert) {
        cert = clientCert;
    }

    public static byte[] getCert() {
        return cert;
    }

    public static byte[] getKey() {
        return key;
    }

    public static String getSnUuidFilter() {
        return snUuidFilter;
    }

    public static String getNetworkKey() {
        return networkKey;
    }

    public static int getBtScanOnDuration() {
        return btScanOnDuration;
    }

    public static int getBtScanOffDuration() {
        return btScanOffDuration;
    }

    public static List<MeshDevice> getMeshDevices() {
        return meshDevices;
    }

    public static boolean getConsole() {
        return console;
    }
}
