/*
 * Builds NetworkDetails from NetworkCapabilities. getType maps the first matching transport to a
 * legacy ConnectivityManager type number. The three string getters return empty strings after
 * checking that AppContext exists.
 */
package network.monitor;

import nmp.util.AppContext;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;

import java.util.Objects;

public class CapabilityNetworkDetails extends NetworkDetails {
    final NetworkCapabilities capabilities;
    final LinkProperties linkProperties;

    /**
     * Parallel to transportTypes: transports[i] maps to transportTypes[i]. The order sets
     * priority, so a network with both cellular and VPN transports reports TYPE_MOBILE, because
     * cellular is checked first.
     */
    private final int[] transports = new int[]{NetworkCapabilities.TRANSPORT_BLUETOOTH,
            NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI};

    private final int[] transportTypes = new int[]{ConnectivityManager.TYPE_BLUETOOTH,
            ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET,
            ConnectivityManager.TYPE_VPN, ConnectivityManager.TYPE_WIFI};


    public CapabilityNetworkDetails(NetworkCapabilities capabilities, LinkProperties linkProperties) {
        this.capabilities = capabilities;
        this.linkProperties = linkProperties;
    }

    public String getExtraInfo() {
        // requireNonNull throws NullPointerException when no AppContext instance exists; otherwise
        // the result is always "".
        Objects.requireNonNull(AppContext.getInstance());
        return "";
    }

    public int getSubtype() {
        // Returns Integer.MIN_VALUE whatever the capabilities hold.
        return Integer.MIN_VALUE;
    }

    public String getSubtypeName() {
        Objects.requireNonNull(AppContext.getInstance());
        return "";
    }

    public int getType() {
        int length = this.transports.length;
        for (int i = 0; i < length; i++) {
            if (this.capabilities.hasTransport(this.transports[i])) {
                return this.transportTypes[i];
            }
        }
        // Reached when no listed transport matches, for example a network with only other
        // transports. The base class then returns Integer.MIN_VALUE.
        return super.getType();
    }

    public String getTypeName() {
        Objects.requireNonNull(AppContext.getInstance());
        return "";
    }
}
