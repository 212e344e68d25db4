package app.media;

import java.util.List;

/**
 * The advert detector of a media app configuration: the URIs that mark adverts and those that
 * mark the normal content.
 */
public class AdvertDetector {
    public final String name;
    public final List<String> advertUris;
    public final List<String> normalContentUris;

    public AdvertDetector(String name, List<String> advertUris, List<String> normalContentUris) {
        this.name = name;
        this.advertUris = advertUris;
        this.normalContentUris = normalContentUris;
    }
}
