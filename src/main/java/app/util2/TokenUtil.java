package app.util2;

import android.content.Context;
import android.text.TextUtils;

import app.core.AccessTokenRequest;
import app.core.RenewAccessTokenResponseVisitor;
import app.core.RenewAccessTokenTask;
import app.core.SendTaskBase;
import app.core.ThreadPoolConnector;
import app.links.LinkUtils;

/**
 * The access token of the meter backend: kept in the plain preferences ("prefKey_accessToken"),
 * its expiry time (ms) in the param "access_token_expiration".
 */
public class TokenUtil {
    private static final TokenUtil INSTANCE = new TokenUtil();

    /** Set when the backend hands the token over only in the response to the init request. */
    public boolean accessTokenRequired = false;

    public static TokenUtil getInstance() {
        return INSTANCE;
    }

    /** The stored token, or null when there is none. */
    public String readAccessToken(Context context) {
        String token = PrefsHelper.getStringPref(context, "prefKey_accessToken", null);
        return TextUtils.isEmpty(token) ? null : token;
    }

    public String getToken(Context context) {
        return readAccessToken(context);
    }

    public void saveAccessToken(Context context, String token, long expiry) {
        PrefsHelper.putStringPref(context, "prefKey_accessToken", token);
        ParamStore.getInstance().setLongValue(context, "access_token_expiration", expiry);
    }

    /** Whether a token is stored and its expiry time lies ahead. */
    public boolean isTokenAvailable(Context context) {
        return readAccessToken(context) != null
                && ParamStore.getInstance().getLongOrDefault(context, "access_token_expiration", Long.MIN_VALUE) > System.currentTimeMillis();
    }

    public String getAccessTokenOrThrow(Context context) {
        String token = readAccessToken(context);
        if (token == null) {
            throw new IllegalStateException("no access token");
        }
        return token;
    }

    /**
     * Asks the token endpoint for a new token on the pool; the listener stores it and hands the
     * result on.
     */
    public void fetchAccessToken(Context context, TokenRequestListener listener) {
        String link = LinkUtils.getInstance().selectLinkForCurrentLocale(context, "get_tokens_endpoint_links", true);
        SendTaskBase request = new AccessTokenRequest(context, link, "", 1000, -1, 4);
        request.setTokenListener(listener);
        ThreadPoolConnector.getInstance().execute(request.retryRunnable);
    }

    /**
     * Trades the token for a new one at the renew endpoint; the task sends the stored token, which
     * is the one given. operation is the request's send id.
     */
    public void renewToken(Context context, String token, int operation) {
        String link = LinkUtils.getInstance().selectLinkForCurrentLocale(context, "renew_tokens_endpoint_links", true);
        SendTaskBase request = new RenewAccessTokenTask(context, link, "", operation, -1, 4);
        request.setTokenListener(new TokenRequestListener(context, new RenewAccessTokenResponseVisitor(context), "NMS:TokenUtil"));
        ThreadPoolConnector.getInstance().execute(request.retryRunnable);
    }
}
