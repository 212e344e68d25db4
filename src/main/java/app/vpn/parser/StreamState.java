package app.vpn.parser;

/**
 * Identity token with no state; compare instances with ==.
 */
public class StreamState {
}
