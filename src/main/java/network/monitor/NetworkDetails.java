/*
 * Base for network descriptions. Subclasses must supply the extra-info, subtype, subtype-name and
 * type-name getters. The other getters default to an available, connected, failover network in
 * state CONNECTED, with no detailed state and type Integer.MIN_VALUE.
 */
package network.monitor;

import nmp.util.AppContext;

import android.net.NetworkInfo;

import java.util.Objects;

public abstract class NetworkDetails {
    public abstract String getExtraInfo();

    public abstract int getSubtype();

    public abstract String getSubtypeName();

    public abstract String getTypeName();

    public static final NetworkInfo.State defaultState = NetworkInfo.State.CONNECTED;

    public boolean isAvailable() {
        return true;
    }

    public NetworkInfo.DetailedState getDetailedState() {
        // Callers must handle null here, since only a subclass that overrides this gives a real
        // value.
        return null;
    }

    public boolean isConnected() {
        return true;
    }

    public boolean isConnectedOrConnecting() {
        return true;
    }

    public String getReason() {
        // Throws NullPointerException when no AppContext instance exists; otherwise the reason is
        // always "".
        Objects.requireNonNull(AppContext.getInstance());
        return "";
    }

    public NetworkInfo.State getState() {
        return defaultState;
    }

    public int getType() {
        // Integer.MIN_VALUE is also what CapabilityNetworkDetails falls back to when no transport
        // matches.
        return Integer.MIN_VALUE;
    }

    public boolean isFailover() {
        return true;
    }
}
