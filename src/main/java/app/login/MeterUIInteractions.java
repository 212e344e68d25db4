package app.login;

/**
 * What the engine tells the screens and notifications about the meter.
 */
public interface MeterUIInteractions {

    /**
     * The meter's status as the user sees it. The ordinal is stored under "status" and sent as the
     * "status" extra, so new constants go at the end.
     */
    enum MeterStatus {
        UNKNOWN,
        ACTIVE,
        INACTIVE,
        ZOMBIE,
        ACTIVE_FROM_VPN_REVIVED,
        ACTION_NEEDED_FROM_APP_USAGE_ACCESS,
        ACTION_NEEDED_FROM_NOTIFICATION_ACCESS,
        ACTION_NEEDED_FROM_VPN_DISCONNECTED,
        ACTION_NEEDED_FROM_INACTIVITY
    }
}
