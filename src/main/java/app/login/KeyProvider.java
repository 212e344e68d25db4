package app.login;

/**
 * File actions a dialog asks for with the FILE_OPS broadcast; the "type" extra is the ordinal.
 */
public enum KeyProvider {
    UNKNOWN,
    EMAIL_FDL,
    STORE_FDL,
    EMAIL_FDL_405,
    EXIT_APP;

    private static final KeyProvider[] VALUES = values();

    public static KeyProvider fromCode(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : UNKNOWN;
    }
}
