package app.login;

/**
 * Broadcast actions shared by the meter wrapper and the screens.
 */
public class IntentActions {
    private static final IntentActions instance = new IntentActions();

    public final String ENTERED_CREDENTIALS = "com.torvetia.intent.ENTERED_CREDENTIALS";
    public final String EULA_STATUS_UPDATE = "com.torvetia.intent.EULA_STATUS_UPDATE";
    public final String PRE_LOGIN_LOADING_LEVEL_INITIALIZED = "com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL_INITIALIZED";
    public final String ACTION_UPDATE_METER_ENGINE_STATE = "com.torvetia.intent.ACTION_UPDATE_METER_ENGINE_STATE";
    // Not the wrapper's own ACTION_WRAPPER_UPDATE_METER_STATE: the screens listen to this one.
    public final String ACTION_UPDATE_METER_STATE = "com.torvetia.intent.ACTION_UPDATE_METER_STATE";
    public final String actionCheckForCommands = "com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS";

    public static IntentActions getInstance() {
        return instance;
    }
}
