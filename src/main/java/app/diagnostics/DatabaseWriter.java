/*
 * Copies the app's database file into an open zip stream as a single entry named "chimera.db",
 * using one shared instance and a reusable 4096-byte buffer. The database path comes from the data
 * store for the given context. Any failure is logged rather than thrown, and the caller keeps
 * ownership of the zip stream, which is never closed here.
 */
package app.diagnostics;

import android.content.Context;

import app.util2.CrashlyticsUtil;
import emm.db.DataStoreProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DatabaseWriter {

    private static final DatabaseWriter INSTANCE = new DatabaseWriter();

    /**
     * Reused on every call, so all callers of the single instance share this buffer.
     */
    private final byte[] buffer = new byte[4096];
    private final String writeErrorMessage = "Error while writing database file to FDL";
    private final String closeErrorMessage = "Exception while closing the stream: ";

    public static DatabaseWriter getInstance() {
        return INSTANCE;
    }

    public void writeDatabase(Context context, ZipOutputStream zos) {

        String databasePath = DataStoreProvider.getStore(context).getDatabaseFilePath();
        File databaseFile = new File(databasePath);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(databaseFile);
            zos.putNextEntry(new ZipEntry("chimera.db"));
            int len;
            // read returns -1 only at end of file, so the loop copies the whole file in chunks of
            // up to 4096 bytes.
            while ((len = inputStream.read(buffer)) >= 0) {
                zos.write(buffer, 0, len);
            }
            zos.closeEntry();
        } catch (Exception ex) {
            CrashlyticsUtil.getInstance().logError("NMS:DatabaseWriter", writeErrorMessage, ex);
        } finally {
            // Only the file stream is closed here; the zip stream stays open for the caller's
            // further entries.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    CrashlyticsUtil.getInstance().logError("NMS:DatabaseWriter", closeErrorMessage , ex);
                }
            }

        }

    }
}
