package nmp.util;

/**
 * Names of shared preference keys, reached through the single instance.
 */
public class PrefKeys {

    public PrefKeys() {}

    private static final PrefKeys instance = new PrefKeys();

    public static PrefKeys getInstance(){
        return instance;
    }

    public final String resetKey = "nuid_reset";
    public final String externalVpnKey = "external_vpn_enabled";
    public final String vpnAcceptedKey = "vpn_accepted_at_initial_setup";
}
