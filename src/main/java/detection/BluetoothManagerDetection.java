/*
 * Scores 5 when the Bluetooth service reports no adapter, recording adapter as the text null under
 * bluetooth. Otherwise the result stays empty and runDetectors ignores it.
 */
package detection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;

import org.json.JSONObject;

public class BluetoothManagerDetection extends Detector {
   private final String tag = "NMS:BluetoothManagerDetection";
   private final String bluetoothKey = "bluetooth";
   private final String adapterKey = "adapter";

   @Override
   public JSONObject detect(Context context, StringBuilder emulatorsDetected) {
      JSONObject results = new JSONObject();
      JSONObject detected = new JSONObject();

      try {
         int score = 0;
         BluetoothAdapter adapter = ((BluetoothManager)context.getSystemService("bluetooth")).getAdapter();
         // The bluetooth key is added only on this path, so a device with an adapter returns an
         // empty object. A missing BluetoothManager makes getAdapter throw, which is caught and
         // logged, and nothing is scored.
         if (adapter == null) {
            results.put("bluetooth", detected);
            detected.put("adapter", "null");
            score += 5;
         }

         if (score > 0) {
            results.put("score", score);
         }
      } catch (Exception e) {
         FieldDiagnosticLog.logException("NMS:BluetoothManagerDetection", "Exception", e);
      }

      return results;
   }
}
