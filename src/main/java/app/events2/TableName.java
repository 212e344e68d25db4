package app.events2;

/**
 * Names of the data store's event tables.
 */
public class TableName {
    public static final String EVENTS = "events";
    public static final String MEDIA_MEASUREMENT = "media_measurement";
    public static final String METER_STATE = "meter_state";
}
