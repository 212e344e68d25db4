package app.login;

/**
 * Reordering or inserting constants changes ordinal() and values() order.
 */
public enum ServerEnvironment {
    PROD,
    QA,
    DEV,
    STAGE,
    UAT
}
