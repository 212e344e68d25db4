/*
 * Scores emulator signs from installed packages and device features, and stores the full list of
 * features the device reports. Each installed package from genymotionPackages adds 5. Of the
 * features in systemFeatures that are missing, only FEATURE_BLUETOOTH and FEATURE_BLUETOOTH_LE
 * count: each adds 5 and is listed in the system_features array. Every feature present across all
 * six arrays goes into one list that is saved through ParamStore under "system_features". The
 * score is written only when positive.
 */
package detection;

import android.content.Context;
import android.content.pm.PackageManager;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ErrorReporter;
import app.util2.ParamStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageDetection extends Detector {

  private final String tag = "NMS:PackageDetection";
  private final ParamStore store = ParamStore.getInstance();
  /**
   * Package names probed one by one with isPackageInstalled; each one found adds 5 and is listed
   * under package_names.genymotion.
   */
  private final String[] genymotionPackages = {
      "com.google.android.launcher.layouts.genymotion",
      "com.genymotion.superuser",
      "com.genymotion.genyd"
  };
  private final String systemFeaturesKey = "system_features";

  /**
   * Features queried first; besides feeding the stored list, this is the only array whose missing
   * entries can raise the score.
   */
  private final String[] systemFeatures = {
          PackageManager.FEATURE_APP_WIDGETS,
          PackageManager.FEATURE_AUDIO_LOW_LATENCY,
          PackageManager.FEATURE_AUDIO_OUTPUT,
          PackageManager.FEATURE_BACKUP,
          PackageManager.FEATURE_BLUETOOTH,
          PackageManager.FEATURE_BLUETOOTH_LE,
          PackageManager.FEATURE_CAMERA,
          PackageManager.FEATURE_CAMERA_ANY,
          PackageManager.FEATURE_CAMERA_AUTOFOCUS,
          PackageManager.FEATURE_CAMERA_CAPABILITY_MANUAL_POST_PROCESSING,
          PackageManager.FEATURE_CAMERA_CAPABILITY_MANUAL_SENSOR,
          PackageManager.FEATURE_CAMERA_CAPABILITY_RAW,
          PackageManager.FEATURE_CAMERA_EXTERNAL,
          PackageManager.FEATURE_CAMERA_FLASH,
          PackageManager.FEATURE_CAMERA_FRONT,
                  PackageManager.FEATURE_CAMERA_LEVEL_FULL,
                  PackageManager.FEATURE_CONNECTION_SERVICE,
          PackageManager.FEATURE_CONSUMER_IR,
          PackageManager.FEATURE_DEVICE_ADMIN,
          PackageManager.FEATURE_FAKETOUCH,
          PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT,
          PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_JAZZHAND,
          PackageManager.FEATURE_GAMEPAD,
          PackageManager.FEATURE_HOME_SCREEN,
          PackageManager.FEATURE_INPUT_METHODS,
          PackageManager.FEATURE_LEANBACK,
          PackageManager.FEATURE_LIVE_TV,
          PackageManager.FEATURE_LIVE_WALLPAPER,
          PackageManager.FEATURE_LOCATION,
          PackageManager.FEATURE_LOCATION_GPS,
          PackageManager.FEATURE_LOCATION_NETWORK,
          PackageManager.FEATURE_MANAGED_USERS,
          PackageManager.FEATURE_MICROPHONE,
          PackageManager.FEATURE_NFC,
          PackageManager.FEATURE_NFC_HOST_CARD_EMULATION,
          PackageManager.FEATURE_OPENGLES_EXTENSION_PACK,
          PackageManager.FEATURE_PRINTING,
          PackageManager.FEATURE_SCREEN_LANDSCAPE,
          PackageManager.FEATURE_SCREEN_PORTRAIT,
          PackageManager.FEATURE_SECURELY_REMOVES_USERS,
          PackageManager.FEATURE_SENSOR_COMPASS,
          PackageManager.FEATURE_SENSOR_COMPASS,
          PackageManager.FEATURE_SENSOR_ACCELEROMETER,
          PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE,
          PackageManager.FEATURE_SENSOR_BAROMETER,
          PackageManager.FEATURE_SENSOR_GYROSCOPE,
          PackageManager.FEATURE_SENSOR_HEART_RATE,
          PackageManager.FEATURE_SENSOR_HEART_RATE_ECG,
          PackageManager.FEATURE_SENSOR_LIGHT,
          PackageManager.FEATURE_SENSOR_PROXIMITY,
          PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY,
          PackageManager.FEATURE_SENSOR_STEP_COUNTER,
          PackageManager.FEATURE_SENSOR_STEP_DETECTOR,
          PackageManager.FEATURE_SIP,
          PackageManager.FEATURE_SIP_VOIP,
          PackageManager.FEATURE_STRONGBOX_KEYSTORE,
          PackageManager.FEATURE_TELEPHONY,
          PackageManager.FEATURE_TELEPHONY_CDMA,
          PackageManager.FEATURE_TELEPHONY_GSM,
          PackageManager.FEATURE_TELEVISION,
          PackageManager.FEATURE_TOUCHSCREEN,
          PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH,
          PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT,
          PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND,
          PackageManager.FEATURE_USB_ACCESSORY,
          PackageManager.FEATURE_USB_HOST,
          PackageManager.FEATURE_VERIFIED_BOOT,
          PackageManager.FEATURE_WATCH,
          PackageManager.FEATURE_WEBVIEW,
          PackageManager.FEATURE_WIFI,
          PackageManager.FEATURE_WIFI_DIRECT
  };

  /**
   * This and the following arrays only contribute present features to the stored list; a missing
   * one is skipped without effect.
   */
  private final String[] optionalFeatures = {
          PackageManager.FEATURE_AUDIO_PRO,
          PackageManager.FEATURE_AUTOMOTIVE,
          PackageManager.FEATURE_FINGERPRINT,
          PackageManager.FEATURE_HIFI_SENSORS,
          PackageManager.FEATURE_MIDI,
  };

  private final String[] vrFeatures = {
          PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT,
          PackageManager.FEATURE_NFC_HOST_CARD_EMULATION_NFCF,
          PackageManager.FEATURE_PICTURE_IN_PICTURE,
          PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE,
          PackageManager.FEATURE_VR_MODE,
          PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL,
          PackageManager.FEATURE_VULKAN_HARDWARE_VERSION
  };

  private final String[] extendedFeatures = {
          PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS,
          PackageManager.FEATURE_AUTOFILL,
          PackageManager.FEATURE_LEANBACK_ONLY,
          PackageManager.FEATURE_VR_HEADTRACKING,
          PackageManager.FEATURE_VULKAN_HARDWARE_COMPUTE,
          PackageManager.FEATURE_WIFI_AWARE
  };

  private final String[] legacyFeatures = {
          PackageManager.FEATURE_PC,
          PackageManager.FEATURE_RAM_LOW,
          PackageManager.FEATURE_RAM_NORMAL,
          PackageManager.FEATURE_WIFI_PASSPOINT
  };

  /**
   * FEATURE_STRONGBOX_KEYSTORE also appears in systemFeatures, as FEATURE_SENSOR_COMPASS appears
   * twice there, so a present feature listed more than once is added to the stored list once per
   * listing.
   */
  private final String[] telephonyFeatures = {
          PackageManager.FEATURE_STRONGBOX_KEYSTORE,
          PackageManager.FEATURE_TELEPHONY_EUICC,
          PackageManager.FEATURE_TELEPHONY_MBMS,
          PackageManager.FEATURE_WIFI_RTT
  };

  @Override
  public JSONObject detect(final Context context, final StringBuilder totalScore) {
    JSONObject result = new JSONObject();
    try {
      /* Get package manager.
       */
      PackageManager packageManager = context.getPackageManager();
      // With no PackageManager nothing is probed and an empty result is returned.
      if(packageManager != null) {
        int score = 0;

        /* Detect the existence of any genymotion packages.
         */
        JSONArray genymotion = new JSONArray();
        JSONObject packages = new JSONObject();
        result.put("package_names", packages);
        packages.put("genymotion", genymotion);
        for (int i = 0, len = genymotionPackages.length; i < len; i++) {
          if(isPackageInstalled(packageManager, genymotionPackages[i])) {
            genymotion.put(genymotionPackages[i]);
            score += 5;
          }
        }

        /* Detect system features.
         */
        JSONArray gaps = new JSONArray();
        result.put(systemFeaturesKey, gaps);
        List<String> features = new ArrayList<>();
        for (int i = 0, len = systemFeatures.length; i < len; i++) {
          boolean has = packageManager.hasSystemFeature(systemFeatures[i]);
          if(has == false) {
            // Example: a device lacking both Bluetooth features gets 10 points and the gaps array
            // holds both names; any other missing feature is skipped.
            if((systemFeatures[i] == PackageManager.FEATURE_BLUETOOTH) ||
               (systemFeatures[i] == PackageManager.FEATURE_BLUETOOTH_LE)) {
              score += 5;
              gaps.put(systemFeatures[i]);
            }
            continue;
          }
          features.add(systemFeatures[i]);
        }
        for (int i = 0, len = optionalFeatures.length; i < len; i++) {
          boolean has = packageManager.hasSystemFeature(optionalFeatures[i]);
          if(has == false) {
            continue;
          }
          features.add(optionalFeatures[i]);
        }
        for (int i = 0, len = vrFeatures.length; i < len; i++) {
          boolean has = packageManager.hasSystemFeature(vrFeatures[i]);
          if(has == false) {
            continue;
          }
          features.add(vrFeatures[i]);
        }
        for (int i = 0, len = extendedFeatures.length; i < len; i++) {
          boolean has = packageManager.hasSystemFeature(extendedFeatures[i]);
          if(has == false) {
            continue;
          }
          features.add(extendedFeatures[i]);
        }
        for (int i = 0, len = legacyFeatures.length; i < len; i++) {
          boolean has = packageManager.hasSystemFeature(legacyFeatures[i]);
          if(has == false) {
            continue;
          }
          features.add(legacyFeatures[i]);
        }
        for (int i = 0, len = telephonyFeatures.length; i < len; i++) {
          boolean has = packageManager.hasSystemFeature(telephonyFeatures[i]);
          if(has == false) {
            continue;
          }
          features.add(telephonyFeatures[i]);
        }
        // The list keeps array order: present systemFeatures first, then optional, VR, extended,
        // legacy and telephony features.
        store.setStringList(context, systemFeaturesKey, features);

        /* Add total score to the result.
         */
        if(score > 0) {
          result.put("score", score);
        }
      }
    } catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return result;
  }

  /**
   * Check if a package is installed on the device.
   */
  public boolean isPackageInstalled(final PackageManager packageManager, final String packageName) {
    boolean installed = false;
    try {
      /* See if the package info could be retrieved.
       */
      packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      installed = true;
    } catch (PackageManager.NameNotFoundException ex) {
      installed = false;
    }
    return installed;
  }
}
