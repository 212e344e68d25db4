package app.vpn.parser;

/**
 * The parser of the relayed traffic, as the VPN side holds it.
 */
public class StreamParser {
}
