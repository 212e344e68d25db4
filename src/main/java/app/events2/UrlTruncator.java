package app.events2;

/**
 * A recorded address with its note (where it came from) and label (its content type).
 */
public class UrlTruncator {
    public String note;
    public String url;
    public String label;

    /**
     * The address as it is recorded: with stripQuery, without its query and fragment.
     */
    public static String truncateUrl(String url, boolean stripQuery) {
        if (url == null || !stripQuery) {
            return url;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }
}
