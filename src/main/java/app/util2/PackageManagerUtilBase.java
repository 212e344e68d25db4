/*
 * Wraps PackageManager lookups so that most failures come back as a fallback value and do not
 * throw. The fallback is a "SYSTEM APP" label, null, an empty list held in a field, or a default
 * from AppConfig2. Install and update times are read by reflection from PackageInfo and formatted
 * through TimeUtils; when the field is absent, the time falls back to the modification time of the
 * package file. getOwnApplicationInfo and getApplicationInfo2 are the exceptions and pass
 * NameNotFoundException on to the caller.
 */
package app.util2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.diagnostics.FieldDiagnosticLog;

public class PackageManagerUtilBase
{
   private final String logTag = "NMS:PackageManagerUtilBase";
   /**
    * Supplies the colon that getAppLabel uses to cut a process suffix off a package name.
    */
   private final Separators permissionManagerHelper = Separators.getInstance();
   /**
    * Supplies the blank label for a null package name and the fallback array for
    * getPackagesForUid2.
    */
   private final AppConfig2 preferencesHelper = AppConfig2.getInstance();
   private final String systemAppLabel = "SYSTEM APP";
   private final String firstInstallTimeKey = "firstInstallTime";
   private final String lastUpdateTimeKey = "lastUpdateTime";
   /**
    * Returned as-is by getInstalledPackagesWithFlags on failure, so every failure hands out this
    * same list object and a change made by one caller shows in later fallbacks; resolveInfos and
    * applications are shared the same way.
    */
   protected final List packages = new ArrayList();
   protected final List resolveInfos = new ArrayList();
   protected final List applications = new ArrayList();

   /**
    * Returns null after logging when the package is not installed.
    */
   public Drawable getAppIcon(Context context, String string) {
      Drawable drawable = null;
      try {
         drawable = context.getPackageManager().getApplicationIcon(string);
      } catch (PackageManager.NameNotFoundException e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception" + string, e);
      }
      return drawable;
   }

   /**
    * The "SYSTEM APP" label is returned only when the lookup throws; a null result from
    * getNameForUid is passed through unchanged.
    */
   public String getPackageNameForUid(Context context, int n) {
      try {
         return context.getPackageManager().getNameForUid(n);
      } catch (Exception e) {
         FieldDiagnosticLog.debug("NMS:PackageManagerUtilBase", "SYSTEM APP");
         return "SYSTEM APP";
      }
   }

   public String getAppLabel(Context context, String string) {
      if (string != null) {
         try {
            // Strip a process suffix such as "package:service"
            if (string.contains(this.permissionManagerHelper.colon))
               string = string.substring(0, string.indexOf(this.permissionManagerHelper.colon));
         } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception", e);
         }
         // With the suffix removed, "com.example:remote" is looked up as "com.example".
         PackageManager packageManager = context.getPackageManager();
         ApplicationInfo applicationInfo = null;
         try {
            applicationInfo = packageManager.getApplicationInfo(string, 0);
         } catch (PackageManager.NameNotFoundException e) {
            FieldDiagnosticLog.warnWithCause("NMS:PackageManagerUtilBase", "Exception" + string, e);
         }
         // An unresolved package gets the "SYSTEM APP" label, so any non-null input yields a
         // non-null string.
         return (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : this.systemAppLabel).toString();
      }
      // A null package name gets the blank value from AppConfig2 and no lookup is made.
      return this.preferencesHelper.blank;
   }

   /**
    * Unlike most methods here, a lookup failure is thrown to the caller instead of being logged.
    */
   public ApplicationInfo getOwnApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
      return getApplicationInfo2(context, context.getPackageName(), 0);
   }

   public ApplicationInfo getApplicationInfo2(Context context, String string, int n) throws PackageManager.NameNotFoundException {
      return context.getPackageManager().getApplicationInfo(string, n);
   }

   public String getFirstInstallTime(PackageInfo packageInfo) {
      return getPackageTimeField(packageInfo, this.firstInstallTimeKey);
   }

   public CharSequence getApplicationLabel2(Context context, ApplicationInfo applicationInfo) {
      try {
         return context.getPackageManager().getApplicationLabel(applicationInfo);
      } catch (Exception e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception", e);
         return null;
      }
   }

   public String getOwnAppLabel(Context context) {
      return (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
   }

   /**
    * Reads the named long field of PackageInfo by reflection and formats it as an ISO timestamp;
    * it returns null when access fails with one of the listed runtime or access errors.
    */
   public String getPackageTimeField(PackageInfo packageInfo, String string) {
      String string2 = null;
      try {
         Field field = PackageInfo.class.getDeclaredField(string);
         // Field.get boxes the primitive long, so the cast to Long unboxes it.
         long l = (Long) field.get(packageInfo);
         string2 = TimeUtils.getInstance().formatIsoTimestamp(l);
      } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "SecurityException", e);
      } catch (NoSuchFieldException e) {
         // Fall back to the modification time of the package file
         String string3 = packageInfo.applicationInfo.sourceDir;
         if (string3 != null) {
            // File.lastModified returns 0 for a file that cannot be read, so a missing package
            // file formats time zero and does not return null.
            long l = new File(string3).lastModified();
            string2 = TimeUtils.getInstance().formatIsoTimestamp(l);
         }
      }
      return string2;
   }

   public String getLastUpdateTime(PackageInfo packageInfo) {
      return getPackageTimeField(packageInfo, this.lastUpdateTimeKey);
   }

   public List getInstalledApplications2(Context context) {
      // Flags 0 ask only for the basic ApplicationInfo data.
      return getInstalledApplicationsWithFlags(context, 0);
   }

   public List getInstalledApplicationsWithFlags(Context context, int n) {
      try {
         return context.getPackageManager().getInstalledApplications(n);
      } catch (Exception e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception", e);
         return this.applications;
      }
   }

   public List getInstalledPackages2(Context context) {
      // Flags 0 ask only for the basic PackageInfo data, without permissions or components.
      return getInstalledPackagesWithFlags(context, 0);
   }

   public List getInstalledPackagesWithFlags(Context context, int n) {
      try {
         return context.getPackageManager().getInstalledPackages(n);
      } catch (Exception e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception", e);
         return this.packages;
      }
   }

   public String getInstallerPackageName2(Context context, String string) {
      try {
         return context.getPackageManager().getInstallerPackageName(string);
      } catch (Exception e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception", e);
         return null;
      }
   }

   /**
    * Same lookup as getPackageNameForUid, but a failure gives null rather than the "SYSTEM APP"
    * label.
    */
   public String getPackageNameForUidOrNull(Context context, int n) {
      try {
         return context.getPackageManager().getNameForUid(n);
      } catch (Exception e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception", e);
         return null;
      }
   }

   public PackageInfo getPackageInfo2(Context context, String string) {
      return getPackageInfoWithFlags(context, string, 0);
   }

   public PackageInfo getPackageInfoWithFlags(Context context, String string, int n) {
      try {
         return context.getPackageManager().getPackageInfo(string, n);
      } catch (PackageManager.NameNotFoundException e) {
         FieldDiagnosticLog.warnWithCause("NMS:PackageManagerUtilBase", "Exception" + string, e);
         return null;
      }
   }

   public String[] getPackagesForUid2(Context context, int n) {
      try {
         return context.getPackageManager().getPackagesForUid(n);
      } catch (Exception e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception", e);
         // On failure the caller gets AppConfig2's default array, never the exception.
         return this.preferencesHelper.defaultStringArray;
      }
   }

   public List queryActivities(Context context, Intent intent, int n) {
      try {
         List list = context.getPackageManager().queryIntentActivities(intent, n);
         // A null result is treated like a failure, so callers always receive a list.
         if (list != null) {
            return list;
         }
      } catch (Exception e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception", e);
      }
      return this.resolveInfos;
   }

   public boolean hasSystemFeature(Context context, String string) {
      try {
         PackageManager packageManager = context.getPackageManager();
         // A null PackageManager or a thrown exception both count as the feature being absent.
         if (packageManager != null && packageManager.hasSystemFeature(string))
            return true;
      } catch (Exception e) {
         FieldDiagnosticLog.errorWithCause("NMS:PackageManagerUtilBase", "Exception", e);
      }
      return false;
   }

   public CharSequence getResolveInfoLabel(Context context, ResolveInfo resolveInfo) {
      return resolveInfo.loadLabel(context.getPackageManager());
   }

   public ComponentName resolveActivity(Context context, Intent intent) {
      // No exception handling here; the result is null when no activity can handle the intent.
      return intent.resolveActivity(context.getPackageManager());
   }
}
