package app.events2;

/**
 * An installed app as the audit found it: its package name (interned) and its version name.
 */
public class AppIdentity {
    public final String packageName;
    /** The versionName of the installed package; null when the package has none. */
    public final String version;

    public AppIdentity(String packageName, String version) {
        this.packageName = packageName;
        this.version = version;
    }
}
