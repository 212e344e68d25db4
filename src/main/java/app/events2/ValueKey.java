package app.events2;

/**
 * Column names of the event tables, and the keys of the JSON kept in COMMENT.
 */
public class ValueKey {
    public static final String ACTION = "action";
    public static final String COMMENT = "comment";
    public static final String DEVICE_TIME = "device_time";
    public static final String DEVICE_TYPE = "device_type";
    public static final String EVENT_TYPE = "event_type";
    public static final String IS_SECURE = "is_secure";
    public static final String QOS = "qos";
    public static final String STOP_REASON = "stop_reason";
    public static final String WITH = "with_info";
    public static final String EXTERNAL = "external";
    public static final String NETWORK_INFO = "network_info";
    public static final String REASONS = "reasons";
}
