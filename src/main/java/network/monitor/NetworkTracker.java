/*
 * Keeps a lock-guarded list of Network handles and resolves a ConnectivityManager type number to
 * NetworkDetails. lookupByType first tries getNetworkInfo by type, then scans getAllNetworks, then
 * scans the tracked networks. Any NetworkInfo found is wrapped in LegacyNetworkDetails. Failing
 * all three, it falls back to capability-based details. addNetwork and removeNetwork maintain the
 * list that getNetworks copies for that search.
 */
package network.monitor;

import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NetworkTracker {
    private final String logTag;
    /**
     * The constructor is public, so separate trackers can exist, but lookupByType always searches
     * the list of this shared instance, not its own.
     */
    private static final NetworkTracker instance = new NetworkTracker();
    private final Object lock;
    /**
     * Guarded by lock in every accessor. As an ArrayList it allows duplicates, so a network added
     * twice appears twice.
     */
    private final List networks;
    private final String apiRangeMessage;
    private final String deprecatedMessage;
    private final String nullInfoMessage;

    public NetworkTracker() {
        this.logTag = "NMS:NetworkTracker";
        this.nullInfoMessage = "getNetworkInfo - On device with the correct API level was null";
        this.deprecatedMessage = "getNetworkInfo - On device where this method is deprecated was null";
        this.apiRangeMessage = "getNetworkInfo - On device with API >= 23 and <= 29";
        this.lock = new Object();
        this.networks = new ArrayList();
    }

    public static NetworkTracker getInstance() {
        return instance;
    }

    public void addNetwork(Network network) {
        synchronized (this.lock) {
            this.networks.add(network);
        }
    }

    public NetworkDetails lookupByType(ConnectivityManager connectivityManager, int networkType) {
        // Without a manager, it logs a fresh exception and returns null; callers must check for
        // null.
        if (connectivityManager == null) {
            CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
            // Throws NullPointerException when no ErrorReporter instance exists, before anything
            // is logged.
            Objects.requireNonNull(ErrorReporter.getInstance());
            crashlyticsUtil.logError("NMS:NetworkTracker", "Exception", new Exception());
            return null;
        }
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
        if (networkInfo == null) {
            Log.d("NMS:NetworkTracker", "getNetworkInfo - On device where this method is deprecated was null");
            // The loop does not break, so when several networks share the type the last match
            // wins. For example, with Wi-Fi networks A then B, B's info is used.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null && networkType == info.getType()) {
                    networkInfo = info;
                }
            }
            if (networkInfo == null) {
                Log.d("NMS:NetworkTracker", apiRangeMessage + networkType);
                // Takes a snapshot of the shared tracker's list, so networks added during the
                // search are not seen.
                Network[] trackedNetworks = NetworkTracker.getInstance().getNetworks();
                for (Network trackedNetwork : trackedNetworks) {
                    NetworkInfo info2 = connectivityManager.getNetworkInfo(trackedNetwork);
                    if (info2 != null && networkType == info2.getType()) {
                        networkInfo = info2;
                    }
                }
                if (networkInfo == null) {
                    Log.d("NMS:NetworkTracker", apiRangeMessage + networkType);
                    // Returns null when no tracked network has capabilities whose mapped type
                    // matches. An empty tracked list also gives null.
                    return findByType(connectivityManager, trackedNetworks, networkType);
                }
            }
        }
        // Reached only with a non-null NetworkInfo from one of the three searches.
        return new LegacyNetworkDetails(networkInfo);
    }

    public NetworkDetails getDetailsForNetwork(ConnectivityManager connectivityManager, Network network) {
        NetworkInfo info = connectivityManager.getNetworkInfo(network);
        // NetworkInfo is preferred. The capability fallback itself returns null when the platform
        // gives no capabilities for the network.
        return info != null ? new LegacyNetworkDetails(info) : createCapabilityDetails(connectivityManager, network);
    }

    public NetworkDetails findByType(ConnectivityManager connectivityManager, Network[] networks, int networkType) {
        for (Network network : networks) {
            NetworkDetails capabilityDetails = createCapabilityDetails(connectivityManager, network);
            // Unlike the earlier scans, the first matching network is returned.
            if (capabilityDetails != null && networkType == capabilityDetails.getType()) {
                return capabilityDetails;
            }
        }
        return null;
    }

    public NetworkDetails createCapabilityDetails(ConnectivityManager connectivityManager, Network network) {
        NetworkDetails details = null;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        // Details are built only when capabilities exist; linkProperties may be null and is passed
        // through as is.
        if (capabilities != null) {
            details = new CapabilityNetworkDetails(capabilities, linkProperties);
        }
        return details;
    }

    public Network[] getNetworks() {
        Network[] array;
        synchronized (this.lock) {
            // Copies under the lock so callers can iterate without holding it. Later add or remove
            // calls do not change the returned array.
            array = (Network[]) this.networks.toArray(new Network[this.networks.size()]);
        }
        return array;
    }

    public boolean hasNetworks() {
        boolean hasAny = false;
        synchronized (this.lock) {
            if (networks.size() > 0) {
                hasAny = true;
            }
        }
        return hasAny;
    }

    public void removeNetwork(Network network) {
        synchronized (this.lock) {
            // Removes only the first equal occurrence of a duplicate; removing a network not in
            // the list changes nothing.
            this.networks.remove(network);
        }
    }
}
