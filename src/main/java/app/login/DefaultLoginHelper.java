package app.login;

/**
 * Login helper of the iTAM market, which signs in through the web app. Requests and replies are
 * those of CnCLoginHelper.
 */
public class DefaultLoginHelper extends CnCLoginHelper {

    public DefaultLoginHelper() {
        super("iTAM");
    }

    @Override
    public Class getLoginClass() {
        return LoginHelperFactory.getInstance().helperClasses[1];
    }
}
