/*
 * Static helpers that read and write plain, unencrypted booleans and strings in the private
 * "MeterSdkPreferences" file, which is separate from ParamStore's encrypted "params" file.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsHelper {
   public static boolean getBooleanPref(Context context, String name, boolean defaultValue) {
      return getPreferences(context).getBoolean(name, defaultValue);
   }
   public static void putBooleanPref(Context context, String name, boolean value) {
      // Each write uses commit, which finishes the disk write before returning; its boolean result
      // is not returned to the caller.
      getPreferences(context).edit().putBoolean(name, value).commit();
   }
   public static String getStringPref(Context context, String name, String defaultValue) {
      return getPreferences(context).getString(name, defaultValue);
   }
   public static void putStringPref(Context context, String name, String value) {
      getPreferences(context).edit().putString(name, value).commit();
   }
   // The names callers also use for the four accessors above.
   public static String getString(Context context, String name, String defaultValue) {
      return getStringPref(context, name, defaultValue);
   }
   public static String getString2(Context context, String name, String defaultValue) {
      return getStringPref(context, name, defaultValue);
   }
   public static void putString2(Context context, String name, String value) {
      putStringPref(context, name, value);
   }
   public static boolean getBoolean(Context context, String name, boolean defaultValue) {
      return getBooleanPref(context, name, defaultValue);
   }
   public static void putBoolean(Context context, String name, boolean value) {
      putBooleanPref(context, name, value);
   }
   public static void putBoolean2(Context context, String name, boolean value) {
      putBooleanPref(context, name, value);
   }
   public static void setBooleanValue(Context context, String name, boolean value) {
      putBooleanPref(context, name, value);
   }
   /**
    * Removes every entry in this file only; ParamStore's file is not touched.
    */
   public static void clearPreferences(Context context) {
      getPreferences(context).edit().clear().commit();
   }
   private static SharedPreferences getPreferences(Context context) {
      // Mode 0 is Context.MODE_PRIVATE.
      return context.getSharedPreferences("MeterSdkPreferences", 0);
   }
}
