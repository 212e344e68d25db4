/*
 * Single shared listener that forwards each usage and close-session call to whichever threshold is
 * currently active. It starts on a ThresholdBase with an empty tag and package, whose addUsage
 * does nothing. selectForegroundApp switches to a new ForegroundThreshold when the interned
 * package is in the media configuration's pipPackages or in the browser list, and back to that
 * default otherwise.
 */
package app.threshold;

import app.network.BrowserStateController;
import nmp.util.ThreadCache;
import app.events2.AppIdentityFactory;
import app.events2.MediaDispatcher;
import lombok.SneakyThrows;
import media.config.MediaAppConfigurations;
import app.meter.MeterSdk;
import app.util2.AppConfig2;
import app.timing.TimedEntry;
import vpn.service.UsageThresholdListener;

import java.util.List;

public class ThresholdFactory extends UsageThresholdListener {
    private final String tag4 = "NMS:ForegroundApplicationThresholdFactory";


    private static final ThresholdFactory INSTANCE = new ThresholdFactory();
    private final AppConfig2 configuration = AppConfig2.getInstance();
    private final AppIdentityFactory appConfigs = AppIdentityFactory.getInstance();
    private final BrowserStateController mediaConfigs = BrowserStateController.getInstance();
    /**
     * The default threshold is built once and reused each time a package does not qualify;
     * activeThreshold receives every forwarded call.
     */
    private ThresholdBase defaultThreshold;
    private ThresholdBase activeThreshold;

    public ThresholdFactory() {
        defaultThreshold = new ThresholdBase("", "");
        activeThreshold = defaultThreshold;
    }


    public static ThresholdFactory getInstance() {
        return INSTANCE;
    }


    @Override
    public void addUsage(TimedEntry entry, long newBytes, ThreadCache.ThreadBuffers buffers) {
        this.activeThreshold.addUsage(entry, newBytes, buffers);
    }

    @Override
    public void addUsageList(List list, ThreadCache.ThreadBuffers buffers) {
        this.activeThreshold.addUsageList(list, buffers);
    }

    @Override
    public void closeSession(TimedEntry entry) {
        this.activeThreshold.closeSession(entry);
    }

    @SneakyThrows
    public void selectForegroundApp(String mediaPackage) {
        String internedmediaPackage = this.appConfigs.internPackageName(mediaPackage);
        MediaAppConfigurations mediaConfigs = MeterSdk.getMediaConfigOrThrow();
        List browsers = this.mediaConfigs.browsers;
        // A browser list identical by reference to defaultBrowsers is treated as configuration not
        // yet loaded. The checked Exception is thrown through @SneakyThrows without being
        // declared, and the active threshold is left unchanged.
        if (browsers == this.mediaConfigs.defaultBrowsers) {
            MediaDispatcher.getInstance();

            throw new Exception("Media Processing Not Ready (MeterSdk.getMediaAppConfigurations was null)");
        } else {
            // A null interned name goes to the default threshold without touching the lists.
            if (internedmediaPackage != null && (mediaConfigs.pipPackages.contains(internedmediaPackage) || browsers.contains(internedmediaPackage))) {
                // Each selection builds a fresh ForegroundThreshold, so sessions and counters from
                // the previous selection are not carried over.
                this.activeThreshold = new ForegroundThreshold(internedmediaPackage);
            } else {
                this.activeThreshold = this.defaultThreshold;
            }
        }
    }
}
