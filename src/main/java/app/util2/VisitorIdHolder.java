/*
 * Keeps the visitor id in memory in one shared instance, along with the setting key that the
 * constructor assembles from its parts.
 */
package app.util2;

import java.util.Objects;

import app.diagnostics.VisitorRegistry;

public class VisitorIdHolder {
    private static final VisitorIdHolder instance;
    public final String idKey;
    public final String productName;
    public final String visitorIdKey;
    /**
     * Null until setVisitorId is called. The field is neither volatile nor guarded by a lock.
     */
    private String visitorId;

    static {
        instance = new VisitorIdHolder();
    }

    public VisitorIdHolder() {
        super();
        this.idKey = "id";
        this.productName = "firebase";
        StringBuilder appGlobalSettings = new StringBuilder();
        Objects.requireNonNull(VisitorRegistry.getInstance());
        appGlobalSettings.append("FDL_SEND_VISITOR_").append("firebase");
        Objects.requireNonNull(Separators.getInstance());
        // Appends an underscore and id, giving FDL_SEND_VISITOR_firebase_id.
        this.visitorIdKey = appGlobalSettings.append("_").append("id").toString();
    }

    public static VisitorIdHolder getInstance() {
        return VisitorIdHolder.instance;
    }

    public String getVisitorId() {
        return this.visitorId;
    }

    public void setVisitorId(String id) {
        this.visitorId = id;
    }
}
