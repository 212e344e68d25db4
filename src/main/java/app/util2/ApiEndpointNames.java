package app.util2;

/**
 * Provides simple, reused string constants related to API endpoints/verbs/actions/etc...
 */
public class ApiEndpointNames {
    private static final ApiEndpointNames INSTANCE = new ApiEndpointNames();

    /**
     * Shared action names. Editing a value changes it for every caller, so keep the exact
     * spelling.
     */
    public final String getEventLogAction = "getEventLog";
    public final String sendEventLogAction = "sendEventLog";
    public final String heartbeatAction = "heartbeat";

    /**
     * Gets the singleton instance.
     */
    public static ApiEndpointNames getInstance() {
        return INSTANCE;
    }
}
