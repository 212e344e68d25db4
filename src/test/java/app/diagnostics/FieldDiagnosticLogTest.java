package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.util2.EncryptUtils;
import app.util2.ParamStore;
import app.util2.PrefsHelper;
import emm.db.DataStoreProvider;
import nielsen.metersdk.fdl.FDLSendService;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// A plain application: these tests set up the part they test themselves, without the app's start.
@Config(application = android.app.Application.class)
public class FieldDiagnosticLogTest {
    @Before
    public void stopLogOfAnEarlierStart() {
        // An app start in an earlier test of this process left the log running.
        FieldDiagnosticLog.disable();
    }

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

    @Test
    public void storedLogIsAZipOfPrefsDatabaseLogAndLogcat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PrefsHelper.putStringPref(context, "user_selected_market", "DK");
        ParamStore.getInstance().setStringValue(context, "panelist_id", "panelist-1");
        ParamStore.getInstance().setStringValue(context, "mobile_id", "mobile-1");
        DataStoreProvider.getStore(context).getWritableDatabase();
        File log = new File(context.getFilesDir(), "FieldDiagnosticLog.txt");
        FieldDiagnosticLog.enable(context);
        try {
            assertTrue(waitForLine(context, log, "Opened new file: " + log.getAbsolutePath()));
            FieldDiagnosticLog.storeLog(context, "support");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            FDLSendService service = Robolectric.buildService(FDLSendService.class, started).create().startCommand(0, 1).get();
            // The service stops itself once the stored copy is complete.
            for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("FDL Stored! Thanks.", ShadowToast.getTextOfLatestToast());
            File[] stored = context.getFilesDir().listFiles((dir, name) -> name.endsWith("_FDL_support.zip"));
            assertEquals(1, stored.length);
            File zip = stored[0];
            assertTrue(zip.getName().startsWith("a1b2c3d4e5f60718_"));
            Set<String> entries = new HashSet<>();
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    entries.add(e.getName());
                }
            }
            assertEquals(new HashSet<>(Arrays.asList("SharedPrefs.xml", "chimera.db", "FieldDiagnosticLog.txt", "logcat.txt")), entries);
            assertFalse(new File(context.getFilesDir(), "FDLTemp.zip").exists());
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
