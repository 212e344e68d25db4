/*
 * Maps package names to APK paths for apps under /system/app/ and answers path lookups from that
 * map. run clears the map and scans the folder. scanSystemApps opens each .apk file, and
 * readPackageName parses its AndroidManifest.xml to record the package attribute. getApkPath falls
 * back to the PackageInfo source path for any package not recorded, and per-file read or parse
 * errors are logged without stopping the scan.
 */
package meter;

import android.content.pm.PackageInfo;

import app.nortadex.NortaDexParser;
import app.diagnostics.FieldDiagnosticLog;
import app.util2.ErrorReporter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppInfoCollector implements Runnable {

    private final String tag = "NMS:AppInfoCollector";

    private final String manifestTag = "package";

    private final String manifestFileName = "AndroidManifest.xml";

    public final String systemAppDir = "/system/app/";

    /**
     * Maps package name to APK path. Only readPackageName fills it, and each run empties it first.
     */
    private final Map packagePaths = new HashMap();

    private static final AppInfoCollector instance = new AppInfoCollector();

    public AppInfoCollector() {
    }

    public static final AppInfoCollector getInstance() {
        return instance;
    }

    private void readPackageName(String path) {
        // extract package name from a zip path
        NortaDexParser parser = new NortaDexParser();
        try {
            ZipFile zip = new ZipFile(path);
            try {
            ZipEntry xml = zip.getEntry(manifestFileName);
            parser.open(zip.getInputStream(xml));

            int token;
            while ((token = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (token != XmlPullParser.START_TAG) continue;

                String packageName = parser.getAttributeValue(null, manifestTag);
                if (packageName != null && packageName.length() > 0) {
                    packagePaths.put(packageName, path);
                }
                // Only the first start tag, the manifest root, is examined: the loop stops here
                // whether or not the attribute was found.
                break;
            }
            } finally { zip.close(); }
        }
        catch (IOException e) { FieldDiagnosticLog.errorWithCause(tag, "error reading zip = " + path, e); }
        catch (XmlPullParserException e) { FieldDiagnosticLog.errorWithCause(tag, "xml error, zip = " + path, e); }
        finally { parser.close(); }
    }

    private void scanSystemApps() {
        final String sysDir = systemAppDir;

        File path = new File(sysDir);
        // If the folder cannot be read, the scan ends here and the map stays empty after run.
        if (!path.canRead()) {
            FieldDiagnosticLog.warn(tag, "Pre-installed data folder " + sysDir + "isn't accessible");
            return;
        }

        final String SYSTEM_APP_EXT = ".apk";

        String[] list = path.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name != null && name.toLowerCase().endsWith(SYSTEM_APP_EXT);
            }
        });

        for (String fileName : list) {
            // The folder string ends in a slash, so plain concatenation gives a path such as
            // /system/app/Foo.apk.
            String fullPath = sysDir + fileName;
            readPackageName(fullPath);
        }
    }

    public String getApkPath(PackageInfo package_) {
        String sourceDir = package_.applicationInfo.sourceDir;
        // A package found in the scan wins over its sourceDir: a package recorded from
        // /system/app/X.apk returns that path.
        return this.packagePaths.containsKey(package_.packageName) ? (String)this.packagePaths.get(package_.packageName) : sourceDir;
    }

    @Override
    public void run() {
        try {
            packagePaths.clear();
            scanSystemApps();
        } catch (Exception e) { Objects.requireNonNull(ErrorReporter.getInstance()); FieldDiagnosticLog.errorWithCause(tag, "Exception", e); };
    }

}
