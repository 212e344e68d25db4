/*
 * Scores 20 when the stored APP_CLONE_DETECTED parameter holds any non-empty text, and copies that
 * text into the result as clone_package under clone.
 */
package detection;

import android.content.Context;
import android.text.TextUtils;

import app.diagnostics.FieldDiagnosticLog;

import org.json.JSONObject;

import app.util2.AppConfig;
import app.util2.ParamStore;

public class CloneDetection extends Detector {
   private final String tag = "NMS:CloneDetection";
   private final ParamStore paramStore = ParamStore.getInstance();
   private final AppConfig appConfig = AppConfig.getInstance();
   private final String cloneKey = "clone";

   @Override
   public JSONObject detect(Context context, StringBuilder emulatorsDetected) {
      JSONObject results = new JSONObject();
      JSONObject cloneDetected = new JSONObject();

      try {
         int score = 0;
         // The null default makes a missing parameter look the same as an empty one to
         // TextUtils.isEmpty, so neither case adds the clone key or a score.
         String dropDataFrom = this.paramStore.getStringOrDefault(context, "APP_CLONE_DETECTED", null);
         if (!TextUtils.isEmpty(dropDataFrom)) {
            results.put("clone", cloneDetected);
            cloneDetected.put("clone_package", dropDataFrom);
            score += 20;
         }

         if (score > 0) {
            results.put("score", score);
         }
      } catch (Exception e) {
         FieldDiagnosticLog.logException("NMS:CloneDetection", "Exception", e);
      }

      return results;
   }
}
