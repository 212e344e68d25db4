/*
 * Holds a link string with its language tag and a flag marking it as the fallback default. toJson
 * writes the language, default and link keys that LinkJsonParser.fromJson reads back. As a
 * Parcelable it is written as three strings and rebuilt by the protected constructor in the same
 * order, with the default flag carried as "true" or "false".
 */
package app.links;

import android.os.Parcel;
import android.os.Parcelable;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MultilanguageLink - Defines a link that has a specific language
 * but can also be a default link when no language-specific link is provided.
 */
public class MultilanguageLink implements Parcelable {

    private final String language;
    private final boolean isDefault;
    private final String link;

    private final AppConfig helper = AppConfig.getInstance();

    public MultilanguageLink(final String language, boolean isDefault, final String link) {
        this.language = language;
        this.isDefault = isDefault;
        this.link = link;
    }

    protected MultilanguageLink(final Parcel in) {
        // Read fields in the order they are written
        this.language = in.readString();
        // The flag travels as text. Boolean.parseBoolean returns true only for "true", ignoring
        // case, so null or any other text becomes false.
        String _default = in.readString();
        this.isDefault = Boolean.parseBoolean(_default);
        this.link = in.readString();
    }

    /**
     * Android rebuilds parcelled objects through a static field named CREATOR, so the field name
     * must stay as it is.
     */
    public static final Parcelable.Creator<MultilanguageLink> CREATOR =
            new Parcelable.Creator<MultilanguageLink>() {
                @Override
                public MultilanguageLink createFromParcel(Parcel in) {
                    return new MultilanguageLink(in);
                }

                @Override
                public MultilanguageLink[] newArray(int size) {
                    return new MultilanguageLink[size];
                }
            };

    public String getLanguage() {
        return language;
    }

    public String getLink() {
        return link;
    }

    public boolean isDefault() {
        return isDefault;
    }

    // convenience functions
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // With a null value, JSONObject.put removes the key. A link with a null language or
            // link then fails in fromJson and is dropped by getLinks.
            jsonObject.put(LinkUtils.getInstance().languageKey, language);
            jsonObject.put("default", isDefault);
            jsonObject.put("link", link);
        } catch (JSONException ex) {
            FieldDiagnosticLog.errorWithCause("NMS:MultilanguageLink", "Error converting MultilanguageLink to JSON ", ex);
        }
        return jsonObject;
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Important to write fields in order :)
        dest.writeString(language);
        // The flag is written as a string to match the readString and parseBoolean in the Parcel
        // constructor.
        dest.writeString(String.valueOf(isDefault));
        dest.writeString(link);
    }

}
