package app.media;

/**
 * The validator a media app configuration names in its "media_validator" entry.
 */
public class MediaValidator {
    public final String name;

    public MediaValidator(String name) {
        this.name = name;
    }
}
