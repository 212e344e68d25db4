/*
 * Turns Android's per-UID network usage summaries into NetStatsEntry records. queryUsage reads
 * summary buckets from the NetworkStatsManager for a time window. For each bucket's UID it takes a
 * name from getUidName, which uses a fixed table of system UIDs and otherwise asks the package
 * resolver. It also gets an app label, tags the interface by network type and copies the byte
 * counts.
 */
package app.netstats;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.RemoteException;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.NetStatsEntry;
import app.util2.AppConfig2;
import app.util2.ErrorReporter;
import app.util2.PackageManagerUtilBase;
import app.util2.PackageManagerUtilHolder;
import camera.detect.CameraMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NetworkStatsHelper {

  private final AppConfig2 configStore;
  private final CameraMatcher userIdMapper;
  private final PackageManagerUtilBase uidNameResolver;
  NetworkStatsManager statsManager;
  private final String tag = "NMS:NetworkStatsHelper";

  /**
   * The mapper, config store and package resolver come from getInstance calls at construction;
   * only the stats manager is passed in by the caller.
   */
  public NetworkStatsHelper(NetworkStatsManager manager2) {
    this.userIdMapper = CameraMatcher.getInstance();
    this.configStore = AppConfig2.getInstance();
    this.uidNameResolver = PackageManagerUtilHolder.getInstance().getPackageUtil();
    this.statsManager = manager2;
  }

  /**
   * Returns a fixed label for root (0) and the listed system UIDs; any other UID is resolved
   * through its packages, and the result may be null.
   */
  public String getUidName(Context ctx, int uid) {
    // well-known Android system UIDs
    switch (uid) {
      case 1000:
        return "system";
      case 1001:
        return "radio";
      case 1002:
        return "bluetooth";
      case 1003:
        return "graphics";
      case 1004:
        return "input";
      case 1005:
        return "audio";
      case 1006:
        {
          CameraMatcher cm = this.userIdMapper;
          // Throws NullPointerException if the mapper is unset; otherwise the camera label is
          // fixed.
          Objects.requireNonNull(cm);
          String uname = "camera";
          return uname;
        }
      case 1007:
        return "log";
      case 1008:
        return "compass";
      case 1009:
        return "mount";
      case 1010:
        return "wifi";
      case 1011:
        return "adb";
      case 1012:
        return "install";
      case 1013:
        return "media";
      case 1014:
        return "dhcp";
      case 1015:
        return "sdcard_rw";
      case 1016:
        return "vpn";
      case 1017:
        return "keystore";
      case 1018:
        return "usb";
      case 1019:
        return "drm";
      case 1020:
        return "mdnsr";
      case 1021:
        return "gps";
      case 1024:
        return "mtp";
      case 1023:
        return "media_rw";
      case 1037:
        return "shared_relro";
      case 1026:
        return "drmrpc";
      case 1027:
        return "nfc";
      case 1028:
        return "sdcard_r";
      case 1029:
        return "clat";
      case 1030:
        return "loop_radio";
      case 1031:
        return "mediadrm";
      case 1032:
        return "package_info";
      case 1033:
        return "sdcard_pics";
      case 1034:
        return "sdcard_av";
      case 1035:
        return "sdcard_all";
      case 1036:
        return "logd";
      case 0:
        return "root";
      default:
        break;
    }
    // A null or empty package array yields null, and a single package is returned as is.
    String[] packages = this.uidNameResolver.getPackagesForUid2(ctx, uid);
    if (packages == null || packages.length == 1) {
      if (packages == null) {
        return null;
      }
      return packages[0];
    }
    if (1 >= packages.length) return null;
    // With several packages, sorting plus the break after the first append returns the
    // alphabetically first name, e.g. {"com.b", "com.a"} gives "com.a".
    Arrays.sort(packages);
    StringBuilder joiner2 = new StringBuilder();
    String[] sorted = packages;
    for (int index = 0 ; index < sorted.length; ++index) {
      if (joiner2.length() > 0) break;
      joiner2.append(sorted[index]);
    }
    String result = joiner2.toString();
    return result;
  }

  /**
   * Builds one entry per summary bucket for the network type and subscriber between startTime and
   * endTime. On a remote or null-pointer failure it logs and returns the entries collected so far,
   * possibly none.
   */
  public List queryUsage(Context ctx, int networkType, String lastSub, int SimSlot, long startTime, long endTime) {
    var usageList = new ArrayList<>();
    NetworkStats ds = null;
    try {
      ds = this.statsManager.querySummary(networkType, lastSub, startTime, endTime);
      // A single Bucket is refilled by every getNextBucket call, so its values must be copied into
      // the entry before the loop advances.
      NetworkStats.Bucket bucket = new NetworkStats.Bucket();
      while (ds.hasNextBucket()) {
        ds.getNextBucket(bucket);
        int uid = bucket.getUid();
        NetStatsEntry entry = new NetStatsEntry();
        entry.setUid(uid);
        // The UID name goes into the apn field and the app label into the operator-name field.
        entry.setApn(getUidName(ctx, uid));
        PackageManagerUtilBase pmUtil = this.uidNameResolver;
        entry.setOperatorName(pmUtil.getAppLabel(ctx, pmUtil.getPackageNameForUid(ctx, uid)));
        // Bucket state 2 maps to set 1; every other state maps to set 0.
        if (bucket.getState() == 2) {
          entry.setSet(1);
        } else {
          entry.setSet(0);
        }
        // Mobile rows are labelled by SIM slot, e.g. slot 1 gives MOBILE_SLOT_1, and every other
        // network type is labelled WIFI; both branches copy the byte counts the same way.
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
          entry.setIface("MOBILE_SLOT_" + SimSlot);
          entry.setRxBytes(bucket.getRxBytes());
          entry.setTxBytes(bucket.getTxBytes());
        } else {
          String ifname = "WIFI";
          entry.setIface(ifname);
          entry.setRxBytes(bucket.getRxBytes());
          entry.setTxBytes(bucket.getTxBytes());
        }
        usageList.add(entry);
      }
    }
    catch (RemoteException remoteEx) {
      var reporter = ErrorReporter.getInstance();
      Objects.requireNonNull(reporter);
      // A remote failure is logged as a warning and a null pointer as an error; neither is
      // rethrown.
      FieldDiagnosticLog.warnWithCause("NMS:NetworkStatsHelper", "Exception", remoteEx);
    } catch (NullPointerException npe) {
      var reporter = ErrorReporter.getInstance();
      Objects.requireNonNull(reporter);
      FieldDiagnosticLog.errorWithCause("NMS:NetworkStatsHelper", "Exception", npe);
    } finally {
      // ds is still null if querySummary threw, so it is closed only when a summary was actually
      // obtained.
      if (ds != null) {
        ds.close();
      }
    }
    return usageList;
  }
}
