package app.media;

/**
 * Decides from the metadata whether the media playing changed, which ends the current media info.
 */
public class MatchFilter {
    public final String name;
    private final boolean endOnMediaChangeWithoutTitle;
    private final boolean endOnlyWhenTitleWasNotNull;

    public MatchFilter(String name, boolean endOnMediaChangeWithoutTitle, boolean endOnlyWhenTitleWasNotNull) {
        this.name = name;
        this.endOnMediaChangeWithoutTitle = endOnMediaChangeWithoutTitle;
        this.endOnlyWhenTitleWasNotNull = endOnlyWhenTitleWasNotNull;
    }

    public boolean isMediaChange(String previousTitle, String title) {
        if (title == null ? previousTitle == null : title.equals(previousTitle)) {
            return false;
        }
        if (title == null || title.isEmpty()) {
            return endOnMediaChangeWithoutTitle;
        }
        return previousTitle != null || !endOnlyWhenTitleWasNotNull;
    }
}
