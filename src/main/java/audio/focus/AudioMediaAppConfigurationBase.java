package audio.focus;

/**
 * The audio part of a media app configuration, named in the configuration's "audio" entry.
 */
public class AudioMediaAppConfigurationBase {
    public final String name;

    public AudioMediaAppConfigurationBase(String name) {
        this.name = name;
    }
}
