package app.vpn.parser;

/**
 * Receiver of a stream's parser results.
 */
public interface ResultHandler {
}
