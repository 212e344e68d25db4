package app.media;

import java.util.List;

public class AdvertDetectorFactory {
    private static final AdvertDetectorFactory INSTANCE = new AdvertDetectorFactory();

    public static AdvertDetectorFactory getInstance() {
        return INSTANCE;
    }

    public AdvertDetector createDetector(String name, List<String> advertUris, List<String> normalContentUris) {
        return new AdvertDetector(name, advertUris, normalContentUris);
    }
}
