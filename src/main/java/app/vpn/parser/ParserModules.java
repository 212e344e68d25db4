package app.vpn.parser;

/**
 * Per-thread scratch objects of the traffic parser.
 */
public class ParserModules {
}
