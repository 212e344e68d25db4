/*
 * Runs "logcat -d" to dump the current log buffer in the long format and streams its output into a
 * "logcat.txt" zip entry. Errors are logged, not thrown, and the spawned process is always
 * destroyed afterwards.
 */
package app.diagnostics;

import app.util2.CrashlyticsUtil;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class LogcatWriter {
    private static final String[] command = new String[]{"logcat", "-d", "-v", "long"};
    /**
     * Static and shared by every call, across all threads that call writeLogcat.
     */
    private static final byte[] buffer = new byte[4096];

    public static void writeLogcat(ZipOutputStream zos) {
        Process process = null;
        try {
            // The entry is opened before the process starts.
            zos.putNextEntry(new ZipEntry("logcat.txt"));
            process = Runtime.getRuntime().exec(command);
            InputStream input = process.getInputStream();
            int len;

            // Copies until the process output reports end of stream.
            while ((len = input.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }
            zos.closeEntry();
        } catch (Exception ex) {
            CrashlyticsUtil.getInstance().logError("NMS:LogCatWriter", "Exception: ", ex);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
