/*
 * Scores how many emulator-linked files, sockets and directories are present on the device and
 * reports which ones were found. detect creates a "files" object and passes one running score
 * through six scanners in a fixed order. Each scanner puts its own JSONArray under its own key,
 * appends each hit, and returns the score it was given plus 5 per hit. Each scanner catches its
 * own exceptions and returns whatever it had added before the failure, so the remaining scanners
 * still run. The final score is written under "score" only when it is positive.
 */
package detection;

import android.content.Context;
import android.os.Environment;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ErrorReporter;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDetection extends Detector {
  private final String tag = "NMS:FileDetection";
  private final ParamStore store = ParamStore.getInstance();
  private final EmulatorStrings options = EmulatorStrings.getInstance();
  private final String filesKey = "files";
  private final String bluestacksKey = "bluestacks";
  private final String bluestacks3Key = "bluestacks_3";
  private final String bluestacks4Key = "bluestacks_4";
  private final String sdcardWindowsPath = "/sdcard/windows/";
  private final String genymotionSocketPath = "/dev/socket/genyd";
  private final String genymotionBasebandSocketPath = "/dev/socket/baseband_genyd";
  private final String andyroidKey = "andyroid";
  private final String fstabAndyPath = "fstab.andy";
  private final String ueventdAndyPath = "ueventd.andy.rc";
  private final String goldfishKey = "goldfish_qemu";
  private final String mallocDebugQemuPath = "/system/lib/libc_malloc_debug_qemu.so";
  private final String qemuTracePath = "/sys/qemu_trace";
  private final String qemuPropsPath = "/system/bin/qemu-props";
  private final String androidDataDir = "/Android/data";
  private final String bluestacksHomePackage = "com.bluestacks.home";
  private final String bluestacksSettingsPackage = "com.bluestacks.settings";
  private final String bluestacksMissingMessage = "Unable to find Bluestacks directory";
  private final String detectBluestacks4Name = "detectBluestacks4";
  /**
   * The two absolute paths the directory probe tests, built from the same package constants that
   * scanBluestacksStorage matches by name.
   */
  private final String[] dataPaths = {
      "/sdcard" + androidDataDir + "/" + bluestacksHomePackage,
      "/sdcard" + androidDataDir + "/" + bluestacksSettingsPackage
  };
  /**
   * Raw list of command prefixes, each a List<String>; the directory probe runs every prefix once
   * against each entry of dataPaths.
   */
  private final List commands = new ArrayList();

  /**
   * Registers the single prefix ["mkdir"], so the probe creates each data path and reads the error
   * text to learn whether that path already exists.
   */
  public FileDetection() {
    List<String> command = new ArrayList();
    command.add("mkdir");
    commands.add(command);
  }

  /**
   * Both paths are relative, so File resolves them against the process's current working
   * directory; each one that exists adds 5, for at most 10.
   */
  private int scanAndyroidFiles(final Context context, final JSONObject result, int score) {
    try {
      JSONArray andyroid = new JSONArray();
      result.put(andyroidKey, andyroid);
      File fstab_file = new File(fstabAndyPath);
      if(fstab_file != null && fstab_file.exists()) {
        andyroid.put(fstabAndyPath);
        score += 5;
      }
      File ueventd_file = new File(ueventdAndyPath);
      if(ueventd_file != null && ueventd_file.exists()) {
        andyroid.put(ueventdAndyPath);
        score += 5;
      }
    } catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return score;
  }

  /**
   * Adds 5 when the sdcardWindowsPath directory exists; the array stays empty otherwise.
   */
  private int scanBluestacksFiles(final Context context, final JSONObject result, int score) {
    try {
      JSONArray bluestacks = new JSONArray();
      result.put(bluestacksKey, bluestacks);
      File file = new File(sdcardWindowsPath);
      if(file != null && file.exists()) {
        bluestacks.put(sdcardWindowsPath);
        score += 5;
      }
    } catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return score;
  }

  /**
   * Lists the Android/data folder of external storage and scores package-named folders; without
   * READ_EXTERNAL_STORAGE, as reported by checkAndLogPermission, it only logs a warning and
   * returns the score unchanged.
   */
  private int scanBluestacksStorage(final Context context, final JSONObject result, int score) {
    try {
      JSONArray bluestacks3 = new JSONArray();
      result.put(bluestacks3Key, bluestacks3);
      PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
      if(permissionsUtility.checkAndLogPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {

        File externalDataDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + androidDataDir);
        if(externalDataDir != null && externalDataDir.exists()) {
          // list() returns null when the path is not a readable directory, which leaves the array
          // empty.
          String[] files = externalDataDir.list();
          if(files != null) {
            for (String fileName : files) {
              // Matching ignores case, but the array always records the canonical constant rather
              // than the name found on disk.
              boolean isBlueStacksHome = fileName.equalsIgnoreCase(bluestacksHomePackage);
              boolean isBlueStacksSettings = fileName.equalsIgnoreCase(bluestacksSettingsPackage);
              if (isBlueStacksHome) {
                bluestacks3.put(bluestacksHomePackage);
              } else if (isBlueStacksSettings) {
                bluestacks3.put(bluestacksSettingsPackage);
              } else {
                // Entries that match neither package skip the 5-point step below.
                continue;
              }
              score += 5;
            }
          }
        }
      }
      else {
        FieldDiagnosticLog.warn(tag, "Storage permission is off");
      }
    } catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return score;
  }

  /**
   * For each prefix, first runs rmdir on every data path and discards its output, then runs the
   * prefix plus the path and treats "File exists" on the error stream as proof the directory is
   * present.
   */
  private int probeBluestacksDirectories(final Context context, final JSONObject result, int score) {
    try {
      JSONArray bluestacks4 = new JSONArray();
      result.put(bluestacks4Key, bluestacks4);
      char[] buffer = new char[8192];
      StringBuilder output = new StringBuilder();
      int total = 0;
      for (int i = 0; i < commands.size(); i++) {
        for (int j = 0; j < dataPaths.length; j++) {
          List<String> command = new ArrayList();
          command.add("rmdir");
          command.add(dataPaths[j]);
          Process process = new ProcessBuilder()
              .command(command)
              .start();
          InputStreamReader in = new InputStreamReader(process.getInputStream());
          int read;
          // The shared buffer is reset before each stream, so after both loops it holds only the
          // error-stream text.
          output.delete(0, output.length());
          // read returns -1 at end of stream, which ends the loop; the 8192-char buffer sets only
          // the chunk size.
          while ((read = in.read(buffer)) > 0) {
            output.append(buffer, 0, read);
          }
          InputStreamReader err = new InputStreamReader(process.getErrorStream());
          output.delete(0, output.length());
          while ((read = err.read(buffer)) > 0) {
            output.append(buffer, 0, read);
          }
          in.close();
          err.close();
          process.destroy();

        }
        for (int j = 0; j < dataPaths.length; j++) {
          List<String> command = new ArrayList();
          // The cast is needed because commands is a raw List.
          command.addAll((List<String>) commands.get(i));
          command.add(dataPaths[j]);
          Process process = new ProcessBuilder()
              .command(command)
              .start();
          InputStreamReader in = new InputStreamReader(process.getInputStream());
          int read;
          output.delete(0, output.length());
          while ((read = in.read(buffer)) > 0) {
            output.append(buffer, 0, read);
          }
          InputStreamReader err = new InputStreamReader(process.getErrorStream());
          output.delete(0, output.length());
          while ((read = err.read(buffer)) > 0) {
            output.append(buffer, 0, read);
          }
          in.close();
          err.close();
          process.destroy();

          /* mkdir reports an existing directory on its error stream */
          String errMsg = output.toString();
          // No "File exists" text means mkdir did not find the directory, so only a debug message
          // is logged and nothing is scored.
          if (errMsg.indexOf("File exists") == -1) {
            FieldDiagnosticLog.debug(tag, bluestacksMissingMessage);
          }
          else {
            bluestacks4.put(dataPaths[j]);
            // Each path found this way adds 5; with both paths present total is 10.
            total += 5;
          }
        }
      }
      // total only ever grows from zero, so it is added in one step after all prefixes and paths
      // are processed.
      if(total > 0) {
        score += total;
      }
    } catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return score;
  }

  /**
   * Two socket paths, checked independently, 5 points each.
   */
  private int scanGenymotionFiles(final Context context, final JSONObject result, int score) {
    try {
      JSONArray genymotion = new JSONArray();
      result.put("genymotion", genymotion);
      File genymotioDBFile = new File(genymotionBasebandSocketPath);
      if(genymotioDBFile != null && genymotioDBFile.exists()) {
        genymotion.put(genymotionBasebandSocketPath);
        score += 5;
      }
      File genydFile = new File(genymotionSocketPath);
      if(genydFile != null && genydFile.exists()) {
        genymotion.put(genymotionSocketPath);
        score += 5;
      }
    } catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return score;
  }

  /**
   * Three paths, 5 points each, for at most 15.
   */
  private int scanGoldfishFiles(final Context context, final JSONObject result, int score) {
    try {
      JSONArray goldfish = new JSONArray();
      result.put(goldfishKey, goldfish);

      File qqfile = new File(qemuPropsPath);
      if(qqfile != null && qqfile.exists()) {
        goldfish.put(qemuPropsPath);
        score += 5;
      }
      File mmqFile = new File(mallocDebugQemuPath);
      if(mmqFile != null && mmqFile.exists()) {
        goldfish.put(mallocDebugQemuPath);
        score += 5;
      }
      File qtFile = new File(qemuTracePath);
      if(qtFile != null && qtFile.exists()) {
        goldfish.put(qemuTracePath);
        score += 5;
      }
    } catch(Exception ex) {
      ErrorReporter.getInstance();
      FieldDiagnosticLog.error(tag, "Exception", ex);
    }
    return score;
  }

  /**
   * Example: if both socket files and qemuPropsPath exist and nothing else does, the score is 5 +
   * 5 + 5 = 15 and the result holds files plus "score": 15; if nothing matches, "score" is absent.
   * totalScore is not read or written here.
   */
  @Override
  public JSONObject detect(final Context context, final StringBuilder totalScore) {
    JSONObject result = new JSONObject();
    try {
      JSONObject files = new JSONObject();
      result.put(filesKey, files);
      int score = 0;

      score = scanGenymotionFiles(context, files, score);
      score = scanAndyroidFiles(context, files, score);
      score = scanGoldfishFiles(context, files, score);
      score = scanBluestacksFiles(context, files, score);
      score = scanBluestacksStorage(context, files, score);
      score = probeBluestacksDirectories(context, files, score);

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
