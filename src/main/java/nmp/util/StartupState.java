package nmp.util;

/**
 * Singleton the VPN service and the crash reporter hold for their start-up logging; it carries no
 * state.
 */
public class StartupState {
    private static final StartupState INSTANCE = new StartupState();

    public static StartupState getInstance() {
        return INSTANCE;
    }
}
