package app.gallano;

/**
 * Held by ServiceLocator for the TDCP data; it has no members of its own.
 */
public class TdcpDataHelper {
}
