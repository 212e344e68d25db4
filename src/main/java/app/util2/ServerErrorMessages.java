/*
 * Adds text labels for six HTTP status codes to the messages map inherited from
 * NetworkResultCodes. There is one instance, built at class load and reached through getInstance.
 */
package app.util2;

public class ServerErrorMessages extends NetworkResultCodes {
    private static final ServerErrorMessages instance3;

    static {
        instance3 = new ServerErrorMessages();
    }

    /**
     * The constructor is private, so instance3 is the only instance of this subclass.
     */
    private ServerErrorMessages() {
        super();
        this.messages.put(400, "BAD_REQUEST/SC_LDAP_ERROR");
        this.messages.put(401, "UNAUTHORIZED/SC_INCORRECT_CREDENTIALS");
        this.messages.put(403, "FORBIDDEN/SC_MAIL_VERIFICATION_NEEDED");
        this.messages.put(405, "BAD_METHOD/SC_PANELIST_VALIDATION_ERROR");
        this.messages.put(406, "NOT_ACCEPTABLE/SC_NOT_ACCEPTABLE");
        this.messages.put(503, "UNAVAILABLE/SERVICE_UNAVAILABLE");
    }

    public static ServerErrorMessages getInstance() {
        return ServerErrorMessages.instance3;
    }
}
