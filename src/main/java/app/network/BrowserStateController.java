package app.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the installed browsers: the apps that open web links.
 */
public class BrowserStateController extends BrowserStateControllerBase {
    private static final BrowserStateController INSTANCE = new BrowserStateController();
    public final List defaultBrowsers = new ArrayList();
    /** The same list as browserPackages once loaded; until then defaultBrowsers itself. */
    public volatile List browsers = defaultBrowsers;

    public static BrowserStateController getInstance() {
        return INSTANCE;
    }

    @Override
    public void reloadBrowsers(Context context) {
        List found = new ArrayList();
        Intent webLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(webLink, PackageManager.MATCH_ALL)) {
            if (!found.contains(info.activityInfo.packageName)) {
                found.add(info.activityInfo.packageName);
            }
        }
        browserPackages = found;
        browsers = found;
    }
}
