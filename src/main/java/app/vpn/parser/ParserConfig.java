package app.vpn.parser;

/**
 * Holds the one parser of the relayed traffic.
 */
public class ParserConfig {
    private static final ParserConfig INSTANCE = new ParserConfig();
    public final StreamParser parser = new StreamParser();

    public static ParserConfig getInstance() {
        return INSTANCE;
    }
}
