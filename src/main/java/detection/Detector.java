/*
 * Base detector whose default detect returns an empty object, which runDetectors never counts.
 */
package detection;

import android.content.Context;

import org.json.JSONObject;

public abstract class Detector {
   public JSONObject detect(Context context, StringBuilder emulatorsDetected) {
      return new JSONObject();
   }
}
