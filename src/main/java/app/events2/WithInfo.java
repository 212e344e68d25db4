package app.events2;

import org.json.JSONObject;

/**
 * What an external device event was seen with, stored as JSON in the WITH column.
 */
public interface WithInfo {
    JSONObject toJson();
}
