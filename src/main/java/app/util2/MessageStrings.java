/*
 * Singleton holding fixed message and label fragments. The labels already carry their separating
 * spaces, so concatenating them next to values needs no extra spaces.
 */
package app.util2;

/**
 * Singleton providing shared constant string constants for messages and error strings.
 */
public class MessageStrings {
    /**
     * Created eagerly and holding only final strings, so every caller shares the same unchanging
     * values.
     */
    private static final MessageStrings INSTANCE = new MessageStrings();

    public final String errorResponseCodePrefix = "Error! Received the response code ";
    public final String responseCodeLabel = " responseCodeAsString: ";
    public final String hardwareIdLabel = " hardware_id: ";
    public final String deviceLabelPrefix = " deviceLabel: ";
    public final String countryIdLabel = " country_id: ";
    public final String fromUrlLabel = " from the URL ";
    public final String householdIdLabel = "householdId: ";
    public final String gatewayIdLabel = "gatewayId: ";
    public final String wearableDeviceIdLabel = "wearableDeviceId: ";
    public final String findMeterStatusLabel = "findMeterStatus: ";

    /**
     * Gets the singleton instance.
     */
    public static MessageStrings getInstance() {
        return INSTANCE;
    }
}
