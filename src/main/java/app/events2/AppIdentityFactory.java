package app.events2;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The identities of the installed apps, keyed by package name. Package names are interned, so
 * callers may compare them with ==.
 */
public class AppIdentityFactory {
    private static final AppIdentityFactory INSTANCE = new AppIdentityFactory();
    /** The identity of configurations that belong to no installed app. */
    public final AppIdentity defaultIdentity = new AppIdentity("default", null);
    private final ConcurrentHashMap<String, AppIdentity> identities = new ConcurrentHashMap<>();

    public static AppIdentityFactory getInstance() {
        return INSTANCE;
    }

    public String internPackageName(String packageName) {
        return packageName == null ? null : packageName.intern();
    }

    public void addIdentity(String packageName, String version) {
        String interned = internPackageName(packageName);
        identities.put(interned, new AppIdentity(interned, version));
    }

    /** The installed app's identity, or null when the audit did not find the package. */
    public AppIdentity findIdentity(String packageName) {
        return packageName == null ? null : identities.get(packageName);
    }

    public Collection<AppIdentity> getIdentities() {
        return identities.values();
    }
}
