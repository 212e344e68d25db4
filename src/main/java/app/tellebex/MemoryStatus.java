/*
 * Reports memory and storage figures in bytes divided by a unit the caller chooses. Storage comes
 * from StatFs block counts on a path, which defaults to the data directory. Memory combines the
 * MemTotal line of /proc/meminfo, the activity manager's available memory, and a sum of this
 * process's PSS and private dirty figures. Read failures are logged and give zero for the value
 * that could not be read.
 */
package app.tellebex;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import app.diagnostics.FieldDiagnosticLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryStatus {
  /**
   * Matches a non-digit followed by digits, and group 1 is that number, so "MemTotal: 3900000 kB"
   * yields 3900000.
   */
  private static final Pattern numberPattern = Pattern.compile("\\D(\\d+)");

  public static class StorageUsage {
    public long total;
    public long available;
    public long used;
  }

  /**
   * Adds this process's own usage to the total, available and used figures.
   */
  public static final class MemorySnapshot extends StorageUsage {
    public long processUsage;
  }

  private final ByteUnits units;
  private ActivityManager activityManager;

  public MemoryStatus(Context context) {
    units = ByteUnits.getInstance();
    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Only logged as fatal; construction still completes.
    if (activityManager == null) {
      FieldDiagnosticLog.fatal("NMS:MemoryStatus", "Exception", new Exception());
    }
  }

  /**
   * Adds the six kilobyte figures of the first entry and converts them to bytes; for example, a
   * sum of 51200 KB becomes 52,428,800 bytes. Returns 0 when the lookup fails or returns nothing.
   */
  private long getProcessMemory() {
    int[] processes = new int[]{android.os.Process.myPid()};
    long memSize = 0;
    try {
      Debug.MemoryInfo[] riMemory = activityManager.getProcessMemoryInfo(processes);
      if ((riMemory != null) && (riMemory.length > 0)) {
        memSize = riMemory[0].dalvikPrivateDirty +
            riMemory[0].dalvikPss +
            riMemory[0].nativePrivateDirty +
            riMemory[0].nativePss +
            riMemory[0].otherPrivateDirty +
            riMemory[0].otherPss;
      }
    } catch (Exception e) {
      FieldDiagnosticLog.error("NMS:MemoryStatus", "Exception", e);
    }
    return memSize * units.KILOBYTE;
  }

  /**
   * Bytes are the block size times the block counts. For example, 4096-byte blocks with 1,000,000
   * total and 250,000 available give 4,096,000,000 total, 1,024,000,000 available and
   * 3,072,000,000 used.
   */
  private void fillStorageUsage(String storagePath, StorageUsage usage) {
    try {
      StatFs stat = new StatFs(storagePath);
      long blockSize;
      long block;
      block = stat.getBlockCount();
      long availabl = stat.getAvailableBlocks();
      blockSize = stat.getBlockSize();

      long totalBytes = blockSize * block;

      usage.available = blockSize * availabl;
      usage.total = totalBytes;
      usage.used = usage.total - usage.available;
    } catch(Exception e) {
      FieldDiagnosticLog.error("NMS:MemoryStatus", "Exception", e);
    }
  }

  private void fillMemoryUsage(MemoryStatus.MemorySnapshot snapshot) {
    long totalMem = readMemInfoTotal("/proc/meminfo");
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(mi);

    snapshot.total = totalMem;
    snapshot.available = mi.availMem;
    snapshot.used = totalMem - snapshot.available;
    // Reset here; getMemoryUsage fills it afterwards.
    snapshot.processUsage = 0;
  }

  /**
   * Reads only the first line and returns its value in bytes, or 0 if the file is missing or
   * cannot be read; the finally block closes the reader.
   */
  private long readMemInfoTotal(String pathname) {
    long totalMem = 0;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(pathname));
      String line;  // One of the lines in the file "/proc/meminfo".
      line = reader.readLine();  // The first line is "MemTotal: xxx kB".
      totalMem = parseMemValue(line);  // Extract the "xxx".
    } catch(FileNotFoundException e) {
      FieldDiagnosticLog.warn("NMS:MemoryStatus", pathname);
    } catch(IOException e) {
      FieldDiagnosticLog.warnWithCause("NMS:MemoryStatus", pathname, e);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        FieldDiagnosticLog.warnWithCause("NMS:MemoryStatus", "Exception", e);
      }
    }

    return totalMem;
  }

  private long parseMemValue(String line) {
    long value = 0;
    Matcher m = numberPattern.matcher(line);
    if (m.find()) {
      value = Long.parseLong(m.group(1));  // Takes the first number as the value.
    }
    value *= units.KILOBYTE;  // Reported in KB; adjust it.
    return value;
  }

  public MemoryStatus.StorageUsage getStorageUsage(long divideBy) {
    String storagePath = Environment.getDataDirectory().getPath();
    return getStorageUsage(divideBy, storagePath);
  }

  /**
   * Integer division truncates; for example, 1,024,000,000 bytes divided by MEGABYTE gives 976. A
   * zero divisor throws ArithmeticException.
   */
  public MemoryStatus.StorageUsage getStorageUsage(long divideBy, String storagePath) {
    MemoryStatus.StorageUsage usage = new MemoryStatus.StorageUsage();
    fillStorageUsage(storagePath, usage);
    usage.total = usage.total / divideBy;
    usage.available = usage.available / divideBy;
    usage.used = usage.used / divideBy;
    return usage;
  }

  public MemoryStatus.MemorySnapshot getMemoryUsage(long divideBy) {
    MemoryStatus.MemorySnapshot snapshot = new MemoryStatus.MemorySnapshot();
    fillMemoryUsage(snapshot);
    snapshot.total = snapshot.total / divideBy;
    snapshot.available = snapshot.available / divideBy;
    snapshot.used = snapshot.used / divideBy;
    snapshot.processUsage = getProcessMemory()/ divideBy;
    return snapshot;
  }
}
