/*
 * Holds a snapshot of one network: names, four two-element flag arrays and roaming, metered and
 * vpn booleans, with mobile derived from the type name. isConnected reads only primaryFlags.
 * describeTo renders the fields into a builder that the caller supplies. UNKNOWN is a shared
 * instance with every flag false except both tertiary flags.
 */
package network.monitor;

import nmp.util.AppContext;

import java.util.Objects;

public class NetworkState {
    /**
     * UNKNOWN reports isConnected false, since both of its primary flags are false.
     */
    public static final NetworkState UNKNOWN;

    public final boolean mobile,
            metered,
            roaming,
            vpn;
    /**
     * Each array needs at least two elements, because isConnected and describeTo read indexes 0
     * and 1. The constructor stores the caller's arrays as given, so later changes to those arrays
     * show here.
     */
    public final boolean[]
            primaryFlags,
            secondaryFlags,
            tertiaryFlags,
            quaternaryFlags;
    /**
     * Not set by the constructor, so it stays null until assigned elsewhere.
     */
    public String summary;
    public final String networkName, typeName;

    static {
        // If AppContext has no instance, this throws during class initialization, so the first use
        // of NetworkState fails with ExceptionInInitializerError.
        Objects.requireNonNull(AppContext.getInstance());
        Objects.requireNonNull(AppContext.getInstance());
        UNKNOWN = new NetworkState("Unknown",
                "Unknown",
                new boolean[]{false, false},
                new boolean[]{false, false},
                new boolean[]{true, true},
                new boolean[]{false, false},
                false, false, false);
    }

    public NetworkState(String networkName, String typeName,
                        boolean[] primaryFlags,
                        boolean[] secondaryFlags,
                        boolean[] tertiaryFlags,
                        boolean[] quaternaryFlags,
                        boolean roaming, boolean metered, boolean vpn) {
        this.networkName = networkName;
        this.typeName = typeName;
        // An exact, case-sensitive match: "MOBILE" gives true and "mobile" gives false. A null
        // typeName throws NullPointerException here.
        mobile = typeName.compareTo("MOBILE")==0;
        this.primaryFlags = primaryFlags;
        this.secondaryFlags = secondaryFlags;
        this.tertiaryFlags = tertiaryFlags;
        this.quaternaryFlags = quaternaryFlags;
        this.roaming = roaming;
        this.metered = metered;
        this.vpn = vpn;
    }

    public boolean isConnected()
    {
        // Connected when either primary flag is true; the other flag arrays do not count.
        return primaryFlags[0] || primaryFlags[1];
    }


    public String describeTo(StringBuilder sb)
    {
        // Clears the builder first, so earlier contents are lost. For UNKNOWN the result is
        // "networkState:
        // Unknown=Unknown,false,(false,false,)(false,false,)(true,true,)(false,false,)false,false,",
        // and metered and vpn are not written.
        sb.delete(0,sb.length());
        sb.append("networkState: ");
        sb.append(networkName);
        sb.append('=');
        sb.append(typeName);
        sb.append(',');
        sb.append(isConnected());
        sb.append(',');
        sb.append('(');
        sb.append(primaryFlags[0]);
        sb.append(',');
        sb.append(primaryFlags[1]);
        sb.append(',');
        sb.append(')');
        sb.append('(');
        sb.append(secondaryFlags[0]);
        sb.append(',');
        sb.append(secondaryFlags[1]);
        sb.append(',');
        sb.append(')');
        sb.append('(');
        sb.append(tertiaryFlags[0]);
        sb.append(',');
        sb.append(tertiaryFlags[1]);
        sb.append(',');
        sb.append(')');
        sb.append('(');
        sb.append(quaternaryFlags[0]);
        sb.append(',');
        sb.append(quaternaryFlags[1]);
        sb.append(',');
        sb.append(')');
        sb.append(roaming);
        sb.append(',');
        sb.append(mobile);
        sb.append(',');

        return sb.toString();
    }
}
