package app.events2;

/**
 * One visited address as the log viewer shows it.
 */
public class WebUsage {
    private final String url;
    private final String deviceTime;
    private final String packageName;

    public WebUsage(String url, String deviceTime, String packageName) {
        this.url = url;
        this.deviceTime = deviceTime;
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public String getDeviceTime() {
        return deviceTime;
    }

    public String getPackageName() {
        return packageName;
    }
}
