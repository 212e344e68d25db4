/*
 * Reads the device's Google Services Framework id from the gservices content provider and stores
 * it in ParamStore under "gsf_id". The score starts at 5 and drops to 0 only when a non-null id is
 * read and stored; every other outcome appends one reason string to the gsf_id array and leaves
 * the score at 5.
 */
package detection;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ErrorReporter;
import app.util2.ParamStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleServicesIdDetection extends Detector {
    private final String tag = "NMS:GoogleServicesIdDetection";
    private final ParamStore store = ParamStore.getInstance();
    private final String googleServicesKey = "google_services";
    private final String gsfIdKey = "gsf_id";
    private final String cursorNullMessage = "GSF_ID_CURSOR_WAS_NULL";
    private final String contentEmptyMessage = "GSF_ID_CONTENT_EMPTY";
    private final String columnCountMessage = "GSF_ID_COLUMN_COUNT_INVALID";
    private final String wasNullMessage = "GSF_ID_WAS_NULL";
    private final String notFoundMessage = "GSF_ID_NOT_FOUND";
    private final String[] projection = new String[] {"android_id"};
    private final Uri gservicesUri = Uri.parse("content://com.google.android.gsf.gservices");

  @Override
  public JSONObject detect(final Context context, final StringBuilder totalScore) {
    JSONObject result = new JSONObject();
    try {
      JSONArray key = new JSONArray();
      JSONObject gservices = new JSONObject();
      result.put(googleServicesKey, gservices);
      gservices.put(gsfIdKey, key);
      // Defaults to the failure score so that every early exit below reports 5 without extra
      // bookkeeping.
      int score = 5;

      Cursor query = null;
      try {
        // The projection argument is null and the single-element projection array is passed in the
        // selection-arguments position.
        query = context.getContentResolver().query(gservicesUri, null, null, projection, null);
        if (query == null) {
          key.put(cursorNullMessage);
        }
        else if (!query.moveToFirst()) {
          key.put(contentEmptyMessage);
        }
        else if (query.getColumnCount() < 2) {
          key.put(columnCountMessage);
        }
        else {
          /* Extract the Google Services Framework id */
          String gsfIdValue = query.getString(1);
          if (gsfIdValue == null) {
            key.put(wasNullMessage);
          }
          else {
            store.setStringValue(context, gsfIdKey, gsfIdValue);
            score = 0; /* all is good */
          }
        }
      }
      catch (SecurityException ex) {
        ErrorReporter.getInstance();
        FieldDiagnosticLog.error(tag, "Exception", ex);
        // A SecurityException and any other exception are handled alike: logged, then recorded as
        // notFoundMessage.
        key.put(notFoundMessage);
      }
      catch (Exception ex) {
        ErrorReporter.getInstance();
        FieldDiagnosticLog.error(tag, "Exception", ex);
        key.put(notFoundMessage);
      }
      finally {
        if (query != null) {
          try {
            query.close();
          }
          catch (Exception ex) {
            ErrorReporter.getInstance();
            FieldDiagnosticLog.error(tag, "Exception", ex);
          }
        }
      }

      if(score > 0) {
        result.put("score", score);
      }
    } catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return result;
  }
}
