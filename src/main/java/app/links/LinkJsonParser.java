/*
 * Turns stored JSON link strings into MultilanguageLink objects. getLinks reads the string list
 * saved under a link type through ParamStore and passes each entry to fromJson. fromJson logs a
 * parse failure and returns null, so getLinks drops that entry and the result holds only links
 * that parsed. The language field name comes from LinkUtils, the same key MultilanguageLink.toJson
 * writes.
 */
package app.links;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AppConfig;
import app.util2.ParamStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkJsonParser {
    private static final LinkJsonParser instance = new LinkJsonParser();

    private final String logTag = "NMS:LinkJson";

    private final AppConfig helper = AppConfig.getInstance();

    public final String linksKey = "_links";

    public static LinkJsonParser getInstance() {
        return instance;
    }

    // create MultilanguageLink from json data
    public MultilanguageLink fromJson(final String json) {
        // Stays null when parsing fails, so every caller must check for null.
        MultilanguageLink multilanguageLink = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Both language and link are required: getString throws when either is missing, and
            // the catch below handles it.
            String language = jsonObject.getString(LinkUtils.getInstance().languageKey);
            boolean isDefault = false;
            // The default flag is optional. isNull is true when it is absent or JSON null, so
            // {"language":"fr","link":"x"} gives isDefault false.
            if (!jsonObject.isNull("default")) {
                isDefault = jsonObject.getBoolean("default");
            }
            String link = jsonObject.getString("link");
            multilanguageLink = new MultilanguageLink(language, isDefault, link);
        } catch (JSONException ex) {
            FieldDiagnosticLog.errorWithCause(logTag, "Error creating MultilanguageLink from JSON: " + json, ex);
        }
        return multilanguageLink;
    }

    /**
     * Get MultilanguageLink list for the selected link key
     */
    public ArrayList getLinks(final Context context, final String linkType) {
        ArrayList links = new ArrayList();
        List stringLinks = ParamStore
                .getInstance()
                .getStringList(context, linkType);
        int count = stringLinks.size();
        for (int i = 0; i < count; i++) {
            // Each stored entry is taken to be a JSON string.
            String json = (String) stringLinks.get(i);
            MultilanguageLink link = fromJson(json);
            if (link != null) {
                links.add(link);
            }
        }

        return links;
    }
}
