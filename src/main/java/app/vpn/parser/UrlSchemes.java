package app.vpn.parser;

/**
 * Singleton that the URL loading helper holds; it carries no state.
 */
public class UrlSchemes {
    private static final UrlSchemes INSTANCE = new UrlSchemes();

    public static UrlSchemes getInstance() {
        return INSTANCE;
    }
}
