package app.events2;

/**
 * One media measurement as the log viewer shows it.
 */
public class MultimediaUsage {
    private final String name;
    private final String artistName;
    private final long duration;
    private final String packageName;
    private final String deviceTime;

    public MultimediaUsage(String name, String artistName, long duration, String packageName, String deviceTime) {
        this.name = name;
        this.artistName = artistName;
        this.duration = duration;
        this.packageName = packageName;
        this.deviceTime = deviceTime;
    }

    public String getName() {
        return name;
    }

    public String getArtistName() {
        return artistName;
    }

    public long getDuration() {
        return duration;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeviceTime() {
        return deviceTime;
    }
}
