package app.media;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One validator per name, shared by the configurations that name it.
 */
public class MediaValidatorFactory {
    private static final MediaValidatorFactory INSTANCE = new MediaValidatorFactory();
    private final ConcurrentHashMap<String, MediaValidator> validators = new ConcurrentHashMap<>();

    public static MediaValidatorFactory getInstance() {
        return INSTANCE;
    }

    public MediaValidator getValidator(String name) {
        return validators.computeIfAbsent(name, MediaValidator::new);
    }
}
