package app.util2;

/**
 * Singleton of shared literal strings. It touches nothing when built, because SdkState, ParamStore
 * and others read it while they initialize.
 */
public class AppConfig2 {
    private static final AppConfig2 INSTANCE = new AppConfig2();

    /** The value that stands for "missing". */
    public final String DEFAULT_VALUE_STRING = "";
    public final String DEFAULT_STRING_VALUE = DEFAULT_VALUE_STRING;
    public final String EMPTY_STRING = "";
    public final String EMPTY_STRING_VALUE = EMPTY_STRING;
    public final String empty = EMPTY_STRING;
    public final String blank = EMPTY_STRING;
    public final String DEBUG_REASON = " reason: ";
    public final String reason = DEBUG_REASON;
    public final String waitingKey = "waiting";
    public final String[] defaultStringArray = new String[0];

    public static AppConfig2 getInstance() {
        return INSTANCE;
    }
}
