/*
 * Reads the JVM "os.version" property and, when its lowercase form contains "x86", records that
 * token in the os.version array under system_properties. It never adds a score, so the result
 * carries only that array.
 */
package detection;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemPropertyDetection extends Detector {
  private final String tag = "NMS:SystemPropertyDetection";
  private final String systemPropertiesKey = "system_properties";
  private final String osVersionProperty = "os.version";
  private final String x86Token = "x86";

  @Override
  public JSONObject detect(final Context context, final StringBuilder totalScore) {
    JSONObject result = new JSONObject();
    try {
      JSONArray osversion = new JSONArray();
      JSONObject systemProps = new JSONObject();
      result.put(systemPropertiesKey, systemProps);
      systemProps.put(osVersionProperty, osversion);

      /* Get the system property.
       */
      String osVersion = System.getProperty(osVersionProperty);
      // A null or empty property leaves the array empty.
      if(osVersion != null && osVersion.isEmpty() == false) {
        osVersion = osVersion.toLowerCase();
        if(osVersion.contains(x86Token)) {
          osversion.put(x86Token);
        }
      }
    } catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return result;
  }
}
