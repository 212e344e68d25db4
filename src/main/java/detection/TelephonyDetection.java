/*
 * Asks the system for a TelephonyManager when READ_PHONE_STATE is granted, as reported by
 * checkAndLogPermission. A null manager adds noTelephonyManagerMessage to the telephony array and
 * scores 5. Without the permission, only a warning is logged and no score is set.
 */
package detection;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ErrorReporter;
import app.util2.PermissionsUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelephonyDetection extends Detector {
  private final String tag = "NMS:TelephonyDetection";
  private final String telephonyKey = "telephony";
  private final String noTelephonyManagerMessage = "no_telephony_manager";
  private final String noPhoneNumberMessage = "no_phone_number";

  @Override
  public JSONObject detect(final Context context, final StringBuilder totalScore) {
    JSONObject result = new JSONObject();
    try {
      JSONArray key = new JSONArray();
      result.put(telephonyKey, key);
      int score = 0;

      PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
      if(permissionsUtility.checkAndLogPermission(context, "android.permission.READ_PHONE_STATE")) {

        /* Telephony manager.
         */
        try {
          TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
          if (telephonyManager == null) {
            key.put(noTelephonyManagerMessage);
            score += 5;
          }
        } catch (SecurityException ex) {
          ErrorReporter.getInstance();
          FieldDiagnosticLog.error(tag, "SecurityException", ex);
        }
      }
      else {
        FieldDiagnosticLog.warn(tag, "Read Phone State Permission is off");
      }

      if(score > 0) {
        result.put("score", score);
      }
    }
    catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return result;
  }
}
