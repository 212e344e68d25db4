/*
 * Scores the android.os.Build fields against known emulator values, adding 10 for a strong match
 * and 5 for a weaker one. Each of the nine fields checked gets its own array under build, so
 * fields that match nothing still appear as empty arrays. For every field but the fingerprint, a
 * null, empty or literal null value counts as a match and skips that field's other tests. The
 * total is written as score only when it is positive.
 */
package detection;

import android.content.Context;
import android.os.Build;

import app.diagnostics.FieldDiagnosticLog;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util2.AppConfig2;

public class BuildDetection extends Detector {
   private final String tag = "NMS:BuildDetection";
   private final AppConfig2 helper = AppConfig2.getInstance();
   private final String buildKey = "build";
   private final String genericValue = "generic";
   private final String googleSdkValue = "google_sdk";
   private final String droid4xValue = "droid4x";
   private final String emulatorValue = "emulator";
   private final String x86SdkValue = "android sdk built for x86";
   private final String fingerprintKey = "fingerprint";
   private final String genymotionPrefix = "genymo";
   private final String goldfishValue = "goldfish";
   private final String vbox86Value = "vbox86";
   private final String noxValue = "nox";
   private final String sdkValue = "sdk";
   private final String sdkX86Value = "sdk_x86";
   private final String vbox86pValue = "vbox86p";
   private final String fullX86Value = "full_x86";
   private final String boardKey = "board";
   private final String bootloaderKey = "bootloader";

   @Override
   public JSONObject detect(Context context, StringBuilder emulatorsDetected) {
      JSONObject results = new JSONObject();

      try {
         int emulatorScore = 0;
         JSONArray models = new JSONArray();
         JSONObject detected = new JSONObject();
         results.put("build", detected);
         detected.put("model", models);
         String model = Build.MODEL;
         // A null model, an empty one or the text null each add 10 and skip the substring tests;
         // the arrays record null and empty so the report tells these cases apart.
         if (model == null) {
            models.put("null");
            emulatorScore += 10;
         } else if (model.isEmpty()) {
            models.put("empty");
            emulatorScore += 10;
         } else if (model.compareToIgnoreCase("null") == 0) {
            models.put("null");
            emulatorScore += 10;
         } else {
            // Model tests are substrings after lower-casing and run independently, so one model
            // can match several; a model containing both emulator and google_sdk scores 20, and
            // droid4x alone adds only 5.
            model = model.toLowerCase();
            if (model.contains("google_sdk")) {
               models.put("google_sdk");
               emulatorScore += 10;
            }

            if (model.contains("droid4x")) {
               models.put("droid4x");
               emulatorScore += 5;
            }

            if (model.contains("emulator")) {
               models.put("emulator");
               emulatorScore += 10;
            }

            if (model.contains("android sdk built for x86")) {
               models.put("android sdk built for x86");
               emulatorScore += 10;
            }
         }

         JSONArray fingerprints = new JSONArray();
         detected.put("fingerprint", fingerprints);
         String fingerPrint = Build.FINGERPRINT;
         // A null fingerprint adds nothing, unlike every other field here. Only prefixes count, so
         // a lower-cased fingerprint starting with generic scores 10 while one that merely
         // contains it scores nothing.
         if (fingerPrint != null) {
            fingerPrint = fingerPrint.toLowerCase();
            if (fingerPrint.startsWith("generic")) {
               fingerprints.put("generic");
               emulatorScore += 10;
            }

            if (fingerPrint.startsWith("genymo")) {
               fingerprints.put("genymo");
               emulatorScore += 10;
            }
         }

         JSONArray manufacturers = new JSONArray();
         detected.put("manufacturer", manufacturers);
         String manufacturer = Build.MANUFACTURER;
         // Manufacturer follows the same null, empty and literal-null rule, and beyond those only
         // a genymotion substring counts, for 10.
         if (manufacturer == null) {
            manufacturers.put("null");
            emulatorScore += 10;
         } else if (manufacturer.isEmpty()) {
            manufacturers.put("empty");
            emulatorScore += 10;
         } else if (manufacturer.compareToIgnoreCase("null") == 0) {
            manufacturers.put("null");
            emulatorScore += 10;
         } else if (manufacturer.toLowerCase().contains("genymotion")) {
            manufacturers.put("genymotion");
            emulatorScore += 10;
         }

         JSONArray hardware = new JSONArray();
         detected.put("hardware", hardware);
         String hardwareBuild = Build.HARDWARE;
         if (hardwareBuild == null) {
            hardware.put("null");
            emulatorScore += 10;
         } else if (hardwareBuild.isEmpty()) {
            hardware.put("empty");
            emulatorScore += 10;
         } else {
            if (hardwareBuild.compareToIgnoreCase("null") == 0) {
               hardware.put("null");
               emulatorScore += 10;
            } else {
               // goldfish and vbox86 must equal the whole lower-cased value, while nox is a
               // substring worth only 5; vbox86 scores 10, but vbox86x scores nothing.
               hardwareBuild = hardwareBuild.toLowerCase();
               if (hardwareBuild.equals("goldfish")) {
                  hardware.put("goldfish");
                  emulatorScore += 10;
               }

               if (hardwareBuild.equals("vbox86")) {
                  hardware.put("vbox86");
                  emulatorScore += 10;
               }

               if (hardwareBuild.contains("nox")) {
                  hardware.put("nox");
                  emulatorScore += 5;
               }
            }
         }

         JSONArray products = new JSONArray();
         detected.put("product", products);
         String product = Build.PRODUCT;
         if (product == null) {
            products.put("null");
            emulatorScore += 10;
         } else if (product.isEmpty()) {
            products.put("empty");
            emulatorScore += 10;
         } else {
            if (product.compareToIgnoreCase("null") == 0) {
               products.put("null");
               emulatorScore += 10;
            } else {
               // The four exact names are distinct, so at most one adds 10, while nox and full_x86
               // are substrings worth 5 each and can add on top; vbox86p scores 10, and full_x86
               // scores 5 from the substring test alone.
               product = product.toLowerCase();
               if (product.equals("sdk")) {
                  products.put("sdk");
                  emulatorScore += 10;
               }

               if (product.equals("google_sdk")) {
                  products.put("google_sdk");
                  emulatorScore += 10;
               }

               if (product.equals("sdk_x86")) {
                  products.put("sdk_x86");
                  emulatorScore += 10;
               }

               if (product.equals("vbox86p")) {
                  products.put("vbox86p");
                  emulatorScore += 10;
               }

               if (product.contains("nox")) {
                  products.put("nox");
                  emulatorScore += 5;
               }

               if (product.contains("full_x86")) {
                  products.put("full_x86");
                  emulatorScore += 5;
               }
            }
         }

         JSONArray boards = new JSONArray();
         detected.put("board", boards);
         // Board has one value test beyond the null, empty and literal-null rule: a nox substring,
         // worth 5.
         String board = Build.BOARD;
         if (board == null) {
            boards.put("null");
            emulatorScore += 10;
         } else if (board.isEmpty()) {
            boards.put("empty");
            emulatorScore += 10;
         } else {
            if (board.compareToIgnoreCase("null") == 0) {
               boards.put("null");
               emulatorScore += 10;
            } else if (board.toLowerCase().contains("nox")) {
               boards.put("nox");
               emulatorScore += 5;
            }
         }

         JSONArray bootloaders = new JSONArray();
         detected.put("bootloader", bootloaders);
         // Bootloader uses the same rules as board, with nox as its only value test.
         String bootLoader = Build.BOOTLOADER;
         if (bootLoader == null) {
            bootloaders.put("null");
            emulatorScore += 10;
         } else if (bootLoader.isEmpty()) {
            bootloaders.put("empty");
            emulatorScore += 10;
         } else {
            if (bootLoader.compareToIgnoreCase("null") == 0) {
               bootloaders.put("null");
               emulatorScore += 10;
            } else if (bootLoader.toLowerCase().contains("nox")) {
               bootloaders.put("nox");
               emulatorScore += 5;
            }
         }

         JSONArray brands = new JSONArray();
         detected.put("brand", brands);
         // Brand and device both use a generic prefix worth 10, so generic_x86 scores 10 but
         // my-generic scores nothing.
         String brand = Build.BRAND;
         if (brand == null) {
            brands.put("null");
            emulatorScore += 10;
         } else if (brand.isEmpty()) {
            brands.put("empty");
            emulatorScore += 10;
         } else {
            if (brand.compareToIgnoreCase("null") == 0) {
               brands.put("null");
               emulatorScore += 10;
            } else if (brand.toLowerCase().startsWith("generic")) {
               brands.put("generic");
               emulatorScore += 10;
            }
         }

         JSONArray devices = new JSONArray();
         detected.put("device", devices);
         String device = Build.DEVICE;
         if (device == null) {
            devices.put("null");
            emulatorScore += 10;
         } else if (device.isEmpty()) {
            devices.put("empty");
            emulatorScore += 10;
         } else {
            if (device.compareToIgnoreCase("null") == 0) {
               devices.put("null");
               emulatorScore += 10;
            } else if (device.toLowerCase().startsWith("generic")) {
               devices.put("generic");
               emulatorScore += 10;
            }
         }

         // The score key is what makes runDetectors count this result; a device with no matches
         // returns its arrays with no score, and they are dropped.
         if (emulatorScore > 0) {
            results.put("score", emulatorScore);
         }
      } catch (Exception e) {
         // Because score is written only at the end, an exception part way leaves the arrays
         // filled so far but no score, so nothing from this run is counted.
         FieldDiagnosticLog.logException("NMS:BuildDetection", "Exception", e);
      }

      return results;
   }
}
