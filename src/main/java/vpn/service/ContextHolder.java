package vpn.service;

/**
 * Process-wide holder of the objects the VPN side shares; the header caches are built through it.
 */
public class ContextHolder {
    private static final ContextHolder INSTANCE = new ContextHolder();

    public static ContextHolder getInstance() {
        return INSTANCE;
    }
}
