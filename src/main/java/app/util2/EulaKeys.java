/*
 * Holds the preference key strings for EULA and privacy-policy state in one shared instance
 * created at class load. Every field is final and set in the constructor. The KEY_ fields refer to
 * the same strings as their camel-case counterparts, so either name reads the same setting.
 */
package app.util2;

public class EulaKeys {
    private static final EulaKeys instance;
    public final String acceptedKey;
    public final String preferredLanguageKey;
    public final String refusedKey;
    public final String updateEmulationKey;
    public final String shown2014Key;
    public final String linksKey;
    public final String versionKey;
    public final String versionDateKey;
    public final String privacyLinksKey;
    public final String refusedStateKey;
    public final String refusedUpdatedKey;
    public final String privacyVersionKey;
    public final String privacyPathKey;
    public final String privacyLangKey;
    public final String fullStatusKey;
    // The names eula.EulaUtil uses for the same keys.
    public final String KEY_EULA_ACCEPTED, KEY_EULA_REFUSED, KEY_EULA_2014_SHOWN, KEY_EULA_FULL_STATUS, KEY_EULA_LINKS,
            KEY_EULA_VERSION, KEY_EULA_VERSION_DATE, KEY_EULA_VERSION_EMULATED, KEY_PREFERRED_LANGUAGE;

    static {
        instance = new EulaKeys();
    }

    /**
     * The constructor is public, so more instances can be built, but they hold the same strings as
     * the one from getInstance.
     */
    public EulaKeys() {
        super();
        this.acceptedKey = "eula.accepted";
        this.refusedKey = "eula.refused";
        this.refusedUpdatedKey = "eula.refused.updated";
        this.shown2014Key = "eula.2014_shown";
        this.refusedStateKey = "eula.refused_state_provided";
        this.linksKey = "eula.links";
        this.preferredLanguageKey = "eula.preferred.language";
        this.updateEmulationKey = "eula.update.emulation";
        this.privacyLinksKey = "privacy.policy.links";
        this.versionKey = "eula.version";
        this.versionDateKey = "eula.version.date";
        this.fullStatusKey = "eula.full.status";
        this.privacyVersionKey = "privacy.policy.version";
        this.privacyPathKey = "privacy.policy.path";
        this.privacyLangKey = "privacy.policy.lang";
        // The aliases are assigned after the fields they copy, because reading a blank final field
        // before it is assigned would not compile.
        this.KEY_EULA_ACCEPTED = acceptedKey;
        this.KEY_EULA_REFUSED = refusedKey;
        this.KEY_EULA_2014_SHOWN = shown2014Key;
        this.KEY_EULA_FULL_STATUS = fullStatusKey;
        this.KEY_EULA_LINKS = linksKey;
        this.KEY_EULA_VERSION = versionKey;
        this.KEY_EULA_VERSION_DATE = versionDateKey;
        this.KEY_EULA_VERSION_EMULATED = updateEmulationKey;
        this.KEY_PREFERRED_LANGUAGE = preferredLanguageKey;
    }

    public static EulaKeys getInstance() {
        return EulaKeys.instance;
    }
}
