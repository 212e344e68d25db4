package util;

/**
 * Singleton of the login-state values written under app_login_state.
 */
public class LoginStates {
    private static final LoginStates INSTANCE = new LoginStates();

    public final String logged_out = "logged_out";

    public static LoginStates getInstance() {
        return INSTANCE;
    }
}
