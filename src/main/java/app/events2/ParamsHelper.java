package app.events2;

/**
 * Defaults of the radio measurements.
 */
public class ParamsHelper {
    private static final ParamsHelper INSTANCE = new ParamsHelper();

    /** A signal value no measurement has set. */
    public final Integer unsetSignalValue = Integer.MAX_VALUE;

    public static ParamsHelper getInstance() {
        return INSTANCE;
    }
}
