package app.meter.ui;

/**
 * Shared UI helper singleton; it carries no state.
 */
public class UiHelper {
    private static final UiHelper INSTANCE = new UiHelper();

    public static UiHelper getInstance() {
        return INSTANCE;
    }
}
