/*
 * Runs a fixed list of ten detectors and collects each scored result into one JSON array. It then
 * appends a sensor-variation entry and, when the detectors' total is positive, a total_score
 * entry. checkAndReport calls detect and logs FOUND_EMULATOR through CrashlyticsUtil once for
 * every entry. One shared instance holds the detectors, and detect logs any exception and returns
 * whatever it collected.
 */
package detection;

import android.content.Context;

import emm.db.DataStoreProvider;
import app.diagnostics.FieldDiagnosticLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;

public class EmulatorDetectionUtils {
   /**
    * Created when the class loads; every caller of getInstance shares this instance and its
    * detector objects.
    */
   private static final EmulatorDetectionUtils INSTANCE = new EmulatorDetectionUtils();
   private final String foundEmulatorKey = "FOUND_EMULATOR";
   private final String tag = "NMS:EmulatorDetectionUtils";
   private final String totalSensorsKey = "total_sensors_with_reported_values";
   private final String changedSensorsKey = "total_sensors_changed";
   private final Detector[] detectors;
   private final AppConfig2 helper;

   private EmulatorDetectionUtils() {
      this.helper = AppConfig2.getInstance();
      // The order here is the order in which scored results appear in the report.
      Detector[] detectorList = new Detector[10];
      detectorList[0] = new BuildDetection();
      detectorList[1] = new PackageDetection();
      detectorList[2] = new FileDetection();
      detectorList[3] = new SystemPropertyDetection();
      detectorList[4] = new NoopDetection();
      detectorList[5] = new BluetoothManagerDetection();
      detectorList[6] = new ActivityManagerDetection();
      detectorList[7] = new TelephonyDetection();
      detectorList[8] = new GoogleServicesIdDetection();
      detectorList[9] = new CloneDetection();
      this.detectors = detectorList;
   }

   // Adds a sensor entry with its own score to the report; the returned total is left unchanged.
   private int scoreSensors(Context context, JSONArray emulatorScoreInfo, int emulatorScore, StringBuilder emulatorsDetected) throws JSONException {
      JSONArray sensorLogs = new JSONArray();
      // writeAll fills sensorLogs; each entry is then read as an object with event.sensor_data
      // holding type, value and device_time, and a missing key throws JSONException up to detect.
      DataStoreProvider.getWriter(context).writeAll(sensorLogs);
      // Sensor types 0 to 99 get a slot in the four parallel arrays; readings with a type of 100
      // or more are skipped.
      byte arraySize = 100;
      int[] sensorsAvailableCnt = new int[arraySize];
      long[] sensorsMinTime = new long[arraySize];
      long[] sensorsMaxTime = new long[arraySize];
      String[] sensorsLastValue = new String[arraySize];

      int earliestDt;
      String currentValue;
      // Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE so the first counted reading sets
      // both; the last value starts empty so any first non-empty reading differs from it.
      for(earliestDt = 0; earliestDt < arraySize; ++earliestDt) {
         sensorsMinTime[earliestDt] = Long.MAX_VALUE;
         sensorsMaxTime[earliestDt] = Long.MIN_VALUE;
         sensorsLastValue[earliestDt] = "";
      }

      JSONObject sensorLog = null;
      JSONObject eventInfo = null;
      earliestDt = sensorLogs.length();
      if (earliestDt > 0) {
         int i;
         for(i = 0; i < earliestDt; ++i) {
            sensorLog = sensorLogs.getJSONObject(i);
            eventInfo = sensorLog.getJSONObject("event");
            JSONObject sensorData = eventInfo.getJSONObject("sensor_data");
            int sensorType = sensorData.getInt("type");
            currentValue = sensorData.getString("value");
            long deviceTime = sensorData.getLong("device_time");
            // A reading counts only when its value is not exactly two characters long and differs
            // from the last counted value for its type; values 1, 1, 2 for one type count twice
            // and set min and max to the first and third times.
            if (currentValue != null && currentValue.length() != 2 && sensorType < arraySize && currentValue.compareTo(sensorsLastValue[sensorType]) != 0) {
               sensorsLastValue[sensorType] = currentValue;
               sensorsAvailableCnt[sensorType]++;
               if (sensorsMinTime[sensorType] > deviceTime) {
                  sensorsMinTime[sensorType] = deviceTime;
               }

               if (sensorsMaxTime[sensorType] < deviceTime) {
                  sensorsMaxTime[sensorType] = deviceTime;
               }
            }
         }

         JSONObject sensorScore = new JSONObject();
         earliestDt = 0;
         i = 0;
         int j = 0;

         float ratio;
         // A type counted more than once whose max time is later than its min counts as both
         // reporting and changed, a type counted once counts as reporting only, and a type counted
         // more than once with equal times counts as neither.
         for(ratio = 0.0F; j < arraySize; ++j) {
            long change = sensorsMaxTime[j];
            if (sensorsAvailableCnt[j] > 1) {
               if (change > sensorsMinTime[j]) {
                  ++i;
                  ++earliestDt;
               }
            } else if (sensorsAvailableCnt[j] > 0) {
               ++i;
            }
         }

         sensorScore.put("total_sensors_with_reported_values", (float)i);
         sensorScore.put("total_sensors_changed", (float)earliestDt);
         // With no reporting types the ratio is 0/0, which is NaN, so no branch matches and no
         // score is written. With 0 changed out of 5 the ratio is 0 and the score is 3; 1 changed
         // out of 8 gives 0.125 and score 1.
         ratio = (float)earliestDt / (float)i;
         if (ratio == 0.0F) {
            sensorScore.put("score", 3);
         } else if ((double)ratio < 0.1) {
            sensorScore.put("score", 2);
         } else if ((double)ratio < 0.2) {
            sensorScore.put("score", 1);
         }

         // The sensor entry is appended whether or not it has a score.
         emulatorScoreInfo.put(sensorScore);
      }

      return emulatorScore;
   }

   public static EmulatorDetectionUtils getInstance() {
      return INSTANCE;
   }

   /**
    * Only results holding a score key are appended, and their scores are summed; Build at 20 plus
    * clone at 20 gives 40.
    */
   public int runDetectors(Context context, JSONArray emulatorScoreInfo, StringBuilder emulatorsDetected) throws JSONException {
      int detectionsLen = this.detectors.length;
      Detector d = this.detectors[0];
      int emulatorScore = 0;

      for(int i = 0; i < detectionsLen; ++i) {
         d = this.detectors[i];
         JSONObject scoreInfo = d.detect(context, emulatorsDetected);
         if (scoreInfo.has("score")) {
            emulatorScore += scoreInfo.getInt("score");
            emulatorScoreInfo.put(scoreInfo);
         }
      }

      return emulatorScore;
   }

   public JSONArray detect(Context context) {
      JSONArray emulatorScoreInfo = new JSONArray();

      try {
         StringBuilder emulatorsDetected = new StringBuilder();
         int emulatorScore = this.runDetectors(context, emulatorScoreInfo, emulatorsDetected);
         // The sensor entry is added after the detector entries, so total_score, when present, is
         // always the last entry.
         emulatorScore = this.scoreSensors(context, emulatorScoreInfo, emulatorScore, emulatorsDetected);
         // With no detector score the array can still hold the sensor entry, but no total_score is
         // added.
         if (emulatorScore > 0) {
            JSONObject body = new JSONObject();
            body.put("total_score", emulatorScore);
            emulatorScoreInfo.put(body);
         }
      } catch (Exception e) {
         FieldDiagnosticLog.logException("NMS:EmulatorDetectionUtils", "Exception", e);
      }

      return emulatorScoreInfo;
   }

   public void checkAndReport(Context context) {
      try {
         JSONArray detectedInfo = this.detect(context);
         if (detectedInfo.length() > 0) {
            int len = detectedInfo.length();

            for(int i = 0; i < len; ++i) {
               JSONObject detectedInfoObj = (JSONObject)detectedInfo.get(i);
               String detectedStr = detectedInfoObj.toString();
               // Both branches log the same key, so each entry, including the sensor and total
               // entries, leads to one FOUND_EMULATOR log whatever its length.
               if (detectedStr.length() < 100) {
                  CrashlyticsUtil.getInstance().log2("FOUND_EMULATOR");
               } else {
                  CrashlyticsUtil.getInstance().log2("FOUND_EMULATOR");
               }
            }
         }
      } catch (Exception e) {
         // detect already catches its own failures, so this mainly covers reading and casting the
         // entries.
         FieldDiagnosticLog.logException("NMS:EmulatorDetectionUtils", "Exception", e);
      }

   }
}
