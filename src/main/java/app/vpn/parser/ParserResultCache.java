package app.vpn.parser;

/**
 * Per-thread cache of parser results.
 */
public class ParserResultCache {
}
