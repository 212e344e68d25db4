/*
 * Abstract DataObject subtype whose subclasses must render themselves as a JSONObject.
 */
package app.events2;

import org.json.JSONObject;

public abstract class JsonDataObject extends DataObject {
    public abstract JSONObject toJson();
}
