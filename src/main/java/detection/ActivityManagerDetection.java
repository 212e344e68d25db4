/*
 * Scans the services ActivityManager reports as running for two package names and records each one
 * found, ignoring case, in the array at activity_manager.running_services.bluestacks_2. It never
 * adds a score key, so EmulatorDetectionUtils.runDetectors leaves its result out of the report and
 * the total. Any exception is logged and the result built up to that point is still returned.
 */
package detection;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityManagerDetection extends Detector {
   private final String tag = "NMS:ActivityManagerDetection";
   private final String activityManagerKey = "activity_manager";
   private final String runningServicesKey = "running_services";
   private final String bluestacksKey = "bluestacks_2";
   private final String gamePopPackage = "com.bluestacks.gamepophome";
   private final String popStorePackage = "com.pop.store";

   @Override
   public JSONObject detect(Context context, StringBuilder emulatorsDetected) {
      JSONObject results = new JSONObject();

      try {
         JSONObject detected = new JSONObject();
         // The nested objects are attached before the scan, so even a device with no matches
         // returns the full key path with an empty array.
         results.put("activity_manager", detected);
         JSONObject runningServices = new JSONObject();
         detected.put("running_services", runningServices);
         JSONArray bluestacksFound = new JSONArray();
         runningServices.put("bluestacks_2", bluestacksFound);
         boolean foundGamePopHome = false;
         boolean foundPopStore = false;
         // Integer.MAX_VALUE asks for as many running services as the system will list; the cast
         // assumes the activity service is an ActivityManager.
         List<RunningServiceInfo> infos = ((ActivityManager)context.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE);
         // A null list leaves the array empty rather than failing.
         if (infos != null) {
            int size = infos.size();

            for(int i = 0; i < size; ++i) {
               RunningServiceInfo info = infos.get(i);
               String packageName = info.service.getPackageName();
               // The found flags keep each package to one entry when several of its services run;
               // three services from the same package still add one string.
               if (!foundGamePopHome && packageName.equalsIgnoreCase("com.bluestacks.gamepophome")) {
                  bluestacksFound.put("com.bluestacks.gamepophome");
                  foundGamePopHome = true;
               }

               if (!foundPopStore && packageName.equalsIgnoreCase("com.pop.store")) {
                  bluestacksFound.put("com.pop.store");
                  foundPopStore = true;
               }
            }
         }
      } catch (Exception e) {
         // Logged, not rethrown, so a failure here never stops the remaining detectors in
         // runDetectors.
         FieldDiagnosticLog.logException("NMS:ActivityManagerDetection", "Exception", e);
      }

      return results;
   }
}
