package app.util2;

/**
 * Singleton telling the build type. This build is a release build.
 */
public class BuildFlags {
    private static final BuildFlags INSTANCE = new BuildFlags();
    private final boolean debug = false;

    public static BuildFlags getInstance() {
        return INSTANCE;
    }

    public boolean isDebugMode() {
        return debug;
    }

    public boolean isReleaseMode() {
        return !debug;
    }
}
