package app.media;

public class MatchFilterFactory {
    private static final MatchFilterFactory INSTANCE = new MatchFilterFactory();

    public static MatchFilterFactory getInstance() {
        return INSTANCE;
    }

    public MatchFilter createFilter(String name, boolean endOnMediaChangeWithoutTitle, boolean endOnlyWhenTitleWasNotNull) {
        return new MatchFilter(name, endOnMediaChangeWithoutTitle, endOnlyWhenTitleWasNotNull);
    }
}
