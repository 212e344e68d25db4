package app.login;

/**
 * Extra and ParamStore key names of the sign-in flow.
 */
public class MeterSdkWrapperConstants {
    private static final MeterSdkWrapperConstants instance = new MeterSdkWrapperConstants();

    public final String jwtToken = "jwt_token";
    public final String SIGNING_IN_PARAM_KEY = "SigningIn";

    public static MeterSdkWrapperConstants getInstance() {
        return instance;
    }
}
