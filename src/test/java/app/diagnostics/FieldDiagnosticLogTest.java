package app.diagnostics;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import app.util2.EncryptUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FieldDiagnosticLogTest {
    @Test
    public void enabledLogWritesEncryptedLinesThatDecryptBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        File file = new File(context.getFilesDir(), "FieldDiagnosticLog.txt");
        FieldDiagnosticLog.enable(context);
        try {
            // Lines logged before the writer thread has opened the file go to Logcat only.
            assertTrue(waitForLine(context, file, "Opened new file: " + file.getAbsolutePath()));
            FieldDiagnosticLog.debug("NMS:Test", "meter started");
            assertTrue(waitForLine(context, file, "\tD\t<NMS:Test>\tmeter started"));
        } finally {
            FieldDiagnosticLog.disable();
        }
    }

    private static boolean waitForLine(Context context, File file, String ending) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    String plain = EncryptUtils.decrypt(context, line, false);
                    if (plain != null && plain.endsWith(ending)) {
                        return true;
                    }
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
