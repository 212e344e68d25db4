package app.vpn.state;

/**
 * Singleton the packet factories hold for their log messages.
 */
public class VpnLogMessages {
    private static final VpnLogMessages INSTANCE = new VpnLogMessages();

    public static VpnLogMessages getInstance() {
        return INSTANCE;
    }
}
