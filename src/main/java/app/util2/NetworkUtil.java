package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;

import app.diagnostics.FieldDiagnosticLog;
import app.headers.RequestHeaders;
import app.network.NetworkDetector;

/**
 * Singleton for connectivity checks and the headers every request to the meter backend carries.
 */
public class NetworkUtil {
    private static final NetworkUtil INSTANCE = new NetworkUtil();
    private final String TAG = "NMS:NetworkUtil";
    private final int timeoutMillis = 60000;

    public static NetworkUtil getInstance() {
        return INSTANCE;
    }

    public boolean isNetworkConnectingOrConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isOnline(Context context) {
        return isNetworkConnected(context);
    }

    /** Whether any network, not only the default one, has internet and is up. */
    public boolean hasAnyConnectedNetwork(ConnectivityManager cm) {
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
        }
        return false;
    }

    public NetworkDetector.NetworkType getNetworkType(int connectivityType) {
        return connectivityType == ConnectivityManager.TYPE_WIFI ? NetworkDetector.NetworkType.WiFi : NetworkDetector.NetworkType.CELL_3G;
    }

    /** The name of a TelephonyManager network type, e.g. "LTE"; "UNKNOWN" for unknown ones. */
    public static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    /** Null when the host does not resolve. */
    public InetAddress resolveHostAddress(URL url) {
        try {
            return InetAddress.getByName(url.getHost());
        } catch (Exception e) {
            FieldDiagnosticLog.warnWithCause(TAG, "resolveHostAddress - " + url.getHost(), e);
            return null;
        }
    }

    public InetAddress resolveHost(URL url) {
        return resolveHostAddress(url);
    }

    public void prepareConnection(HttpURLConnection connection) {
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
    }

    public void configureConnection(HttpURLConnection connection) {
        prepareConnection(connection);
    }

    public void setAuthorizationHeaders(Context context, HttpURLConnection connection, String token) {
        connection.setRequestProperty("x-odm-authorization-token", token);
    }

    public void addAuthorizationHeaders(Context context, HttpURLConnection connection, String token) {
        setAuthorizationHeaders(context, connection, token);
    }

    public void addTokenHeaders(Context context, HttpURLConnection connection, String token) {
        setAuthorizationHeaders(context, connection, token);
    }

    /** The device and meter headers of RequestHeaders. */
    public void setDeviceHeaders(Context context, HttpURLConnection connection) {
        Map<String, String> headers = RequestHeaders.buildHeaders(context);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    public void addCommonHeaders(Context context, HttpURLConnection connection) {
        setDeviceHeaders(context, connection);
    }

    public void addDefaultHeaders(Context context, HttpURLConnection connection) {
        setDeviceHeaders(context, connection);
    }

    public void addTokenRequestHeaders(Context context, HttpURLConnection connection) {
        setDeviceHeaders(context, connection);
    }

    public void setCountryHeaders(Context context, HttpURLConnection connection) {
        connection.setRequestProperty("x-odm-country-code", LocaleUtils.getInstance().setCountryCode(context));
    }

    public void setAppHeaders(HttpURLConnection connection, String businessUnit, String countryCode, String panelistId,
                              String oldHardwareId, String hardwareId, String os, String meterVersion, String sdkVersion) {
        connection.setRequestProperty("x-odm-business-unit", businessUnit);
        connection.setRequestProperty("x-odm-country-code", countryCode);
        connection.setRequestProperty("x-odm-panelist_id", panelistId);
        connection.setRequestProperty("x-odm-old_hardware_id", oldHardwareId);
        connection.setRequestProperty("x-odm-hardware_id", hardwareId);
        connection.setRequestProperty("x-odm-os", os);
        connection.setRequestProperty("x-odm-meter_version", meterVersion);
        connection.setRequestProperty("x-odm-sdk_version", sdkVersion);
    }

    /** Request headers go to the log in diagnostic mode only. */
    public void logRequestHeaders(HttpURLConnection connection) {
        if (FieldDiagnosticLog.isDiagnosticMode()) {
            logHeaders("request headers: ", connection.getRequestProperties());
        }
    }

    public void logResponseHeaders(HttpURLConnection connection) {
        if (FieldDiagnosticLog.isDiagnosticMode()) {
            logResponseHeadersAlways(connection);
        }
    }

    public void logResponseHeadersAlways(HttpURLConnection connection) {
        logHeaders("response headers: ", connection.getHeaderFields());
    }

    private void logHeaders(String label, Map<String, List<String>> headers) {
        StringBuilder sb = new StringBuilder(label);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey();
            // Tokens stay out of the log.
            boolean secret = name != null && name.toLowerCase().contains("token");
            sb.append(name).append('=').append(secret ? "[redacted]" : header.getValue()).append("; ");
        }
        FieldDiagnosticLog.debug(TAG, sb.toString());
    }
}
