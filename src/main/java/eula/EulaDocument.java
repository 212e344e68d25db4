package eula;

import java.util.ArrayList;

/**
 * Model for EULA contents
 *
 */
public class EulaDocument {
    // True if HTML document loads content from several HTML files
    public boolean multipage = false;

    // Language of current EULA
    public String language;

    // EULAs whose HTML documents compose current EULA content
    public final ArrayList<Eula> pageUrls = new ArrayList<>();
}
