package audio.focus;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One audio configuration per name, shared by the media app configurations that name it.
 */
public class AudioMediaAppConfigurationFactory {
    private static final AudioMediaAppConfigurationFactory INSTANCE = new AudioMediaAppConfigurationFactory();
    private final ConcurrentHashMap<String, AudioMediaAppConfigurationBase> configurations = new ConcurrentHashMap<>();

    public static AudioMediaAppConfigurationFactory getInstance() {
        return INSTANCE;
    }

    public AudioMediaAppConfigurationBase getConfiguration(String name) {
        return configurations.computeIfAbsent(name, AudioMediaAppConfigurationBase::new);
    }
}
