/*
 * Holds one EULA entry (language, link, version, default and multipage flags) that is built from
 * JSON or from a Parcel and written back to either form. fromJson accepts alternate keys and fills
 * defaults for missing ones. toJson and writeToParcel give the data back in the shapes that
 * fromJson and the Parcel constructor read. The Parcel constructor must read fields in the same
 * order that writeToParcel writes them.
 */
package eula;

import android.os.Parcel;
import android.os.Parcelable;

import app.util2.CrashlyticsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Eula implements Parcelable {

    private static final String TAG = "NMS:Eula";

    private final CrashlyticsUtil logger;
    /**
     * The two flags are not final because setDefault and setMultipage can change them after
     * construction.
     */
    private boolean isDefault;
    private final String language;
    private final String link;
    private boolean isMultipage;
    private final String version;
    private final String nullLanguageMessage ="Eula Language is null";
    private final String jsonErrorMessage = "Error converting Eula to JSON ";

    /**
     * Only fromJson calls this; a null language is logged with a fresh stack trace, but the object
     * is still built.
     */
    private Eula(String language, boolean isDefault, String link, String version, boolean isMultipage) {
        this.logger = CrashlyticsUtil.getInstance();
        this.language = language;
        this.isDefault = isDefault;
        this.link = link;
        this.isMultipage = isMultipage;
        this.version = version;
        if(language ==null) this.logger.logError(TAG,"Eula Language is null",new Exception());
    }

    protected Eula(Parcel in) {
        this.logger = CrashlyticsUtil.getInstance();
        this.language = in.readString();
        // Booleans travel as strings, and Boolean.parseBoolean gives true only for "true" in any
        // case, so a null or other string reads as false.
        this.isDefault = Boolean.parseBoolean(in.readString());
        this.link = in.readString();
        this.isMultipage =Boolean.parseBoolean(in.readString());
        this.version = in.readString();
        if(language == null) this.logger.logError(TAG,"Eula Language is null",new Exception());
    }

    public static final Creator<Eula> CREATOR = new Creator<Eula>() {
        @Override
        public Eula createFromParcel(Parcel in) {
            return new Eula(in);
        }

        @Override
        public Eula[] newArray(int size) {
            return new Eula[size];
        }
    };

    /**
     * Returns null, after logging, when the text is not valid JSON; otherwise gives whatever
     * fromJson returns.
     */
    static Eula fromJsonString(String jsonEula) {
        try {
            return fromJson(new JSONObject(jsonEula));
        } catch (JSONException e) {
            CrashlyticsUtil.getInstance().logError(TAG,"Error creating Eula from JSON ",e);
            return null;
        }
    }

    public static Eula fromJson(JSONObject json) {
        try {
            String language;
            boolean isDefault;
            String link;
            boolean  multipage;
            String version;


            // isNull is true for both an absent key and a JSON null, so "language" wins over
            // "lang"; for example {"lang":"en"} gives "en", and neither key gives null.
            if(!json.isNull("language")){
                language = json.getString("language");

            }else if(!json.isNull("lang")){
                language= json.getString("lang");
            }else{
                language = null;
            }


            // A missing "default" means false, but a value that is not a boolean throws and drops
            // the whole entry.
            if(!json.isNull("default")){
                isDefault= json.getBoolean("default");
            }else{
                isDefault=false;
            }

            if(!json.isNull("link")){
                link= json.getString("link");
            }else if(!json.isNull("text")){
                link= json.getString("text");
            }else{
                link= null;
            }

            if(!json.isNull("multipage")){
                multipage =json.getBoolean("multipage");
            }else{
                multipage=false;
            }

            if(!json.isNull("version")){
                version = json.getString("version");
            }else{
                // A missing version falls back to the default EULA version rather than null.
                version=EulaUtil.getInstance().defaultEulaVersion;
            }


            return new Eula(language,isDefault,link,version, multipage);
        } catch (JSONException e) {
            CrashlyticsUtil.getInstance().logError(TAG,"Error creating Eula from JSON ",e);
            return null;
        }
    }


    public String getLanguage() {
        return language;
    }
    public String getLink() {
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getVersion() {
        return version;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isMultipage() {
        return isMultipage;
    }
    public void setDefault(boolean isDefault){
        this.isDefault = isDefault;
    }
    public void setMultipage(boolean multipage){
        this.isMultipage = multipage;
    }




    /**
     * Writes only the keys that fromJson checks first; putting a null value removes the key, which
     * fromJson reads back as null.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("language", this.language);
            json.put("default", this.isDefault);
            json.put("link", this.link);
            json.put("multipage", this.isMultipage);
            json.put("version",this.version);
        } catch (JSONException e) {
            // On failure the keys already put stay in the object that is returned.
            logger.logError(TAG,jsonErrorMessage,e);
        }

        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (language, default, link, multipage, version) must match the read order
        // in the Parcel constructor.
        dest.writeString(this.language);
        dest.writeString(String.valueOf(this.isDefault));
        dest.writeString(this.link);
        dest.writeString(String.valueOf(this.isMultipage));
        dest.writeString(this.version);
    }
}
