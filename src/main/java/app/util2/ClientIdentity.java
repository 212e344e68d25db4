package app.util2;

/**
 * Singleton of the boolean and state literals the meter writes and reads.
 */
public class ClientIdentity {
    private static final ClientIdentity INSTANCE = new ClientIdentity();

    public final String TRUE_VALUE = "true";
    public final String FALSE_VALUE = "false";
    public final String ZERO_VALUE = "0";
    public final String onText = "on";
    public final String offText = "off";
    public final String enableText = "enabled";
    public final String disableText = "disabled";
    public final String allowedText = "allowed";
    public final String deniedText = "denied";
    public final String loggedIn = "logged_in";
    /** Find-meter signal strength sent when the meter is lost. */
    public final String signalReset = ZERO_VALUE;

    public static ClientIdentity getInstance() {
        return INSTANCE;
    }

    /**
     * True for the words that decode() understands: "1", "true", "yes", "0", "false", "no".
     */
    public boolean isBooleanLiteral(String value) {
        return value != null && (value.equals("1") || value.equals("true") || value.equals("yes")
                || value.equals("0") || value.equals("false") || value.equals("no"));
    }

    /**
     * "1", "true" and "yes" give true; anything else, null included, gives false.
     */
    public boolean decode(String value) {
        return value != null && (value.equals("1") || value.equals("true") || value.equals("yes"));
    }
}
