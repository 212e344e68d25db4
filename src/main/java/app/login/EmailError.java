package app.login;

/**
 * Events of the sign-in flow. The code is the Message "what" of MeterSdkWrapper's app handler and
 * the "type" extra of the TYPE broadcast that dialogs and the EULA screen send back; fromCode gives
 * UNKNOWN for any code not listed.
 */
public enum EmailError {
    UNKNOWN(0),
    EULA_REFUSE(1),
    SHUT_DOWN(2),
    EULA_ACCEPT_ONE(3),
    EULA_ACCEPT(4),
    EULA_REFUSE_WITH_LET_DEVICE_ENABLED(5),
    ENROLL(6),
    LIMIT_RETRY_YES(7),
    LIMIT_RETRY_NO(8),
    UPDATE_STATUS_CHECK(9),
    TURN_USAGE_ON(10),
    CANCELED_PANELIST_ID_ENTRY(11),
    GENERAL_FAILURE(12),
    ENTERED_CREDENTIALS(13),
    ENTERED_CREDENTIALS_MOBILE(14),
    ACK_INIT_MSG(15),
    CONNECT_VPN(16),
    NO_DATA_CONNECTION(17),
    RESET_PASSWORD(18),
    INCORRECT_EMAIL_ADDRESS(19),
    EMAIL_NOT_VERIFIED(20),
    NOT_SYNCHED(21),
    ACK_EULA_STATUS_REPORT(22),
    DOUBLE_OPT_OUT(23),
    MAIL_DOUBLE_OPT_OUT(24),
    NO_REGISTERED_DEVICES(25),
    MANUAL_OPT_OUT(26),
    SERVER_ERROR(27),
    UPGRADE_FAILED(28),
    UPGRADE_SUCCESS(29),
    UPGRADE_RETRY(30);

    private final int code;

    EmailError(int code) {
        this.code = code;
    }

    public static EmailError fromCode(int code) {
        for (EmailError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN;
    }

    public int getCode() { return code; }
    public int getValue() { return code; }
    public int getMessageType() { return code; }
}
