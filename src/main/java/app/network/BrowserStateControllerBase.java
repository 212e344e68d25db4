package app.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed browsers, as package names.
 */
public abstract class BrowserStateControllerBase {
    /** Empty until reloadBrowsers has run. */
    public volatile List browserPackages = new ArrayList();

    public abstract void reloadBrowsers(Context context);
}
