package app.core;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ParamStore;
import app.util2.TokenUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve new access_token and refresh_token
 */
public class RenewAccessTokenTask extends SendTaskBase {
    private final TokenUtil authHeaderProvider;

    /**
     * Constructor, call super() to initialize base class
     *
     * @param context    application context
     * @param url        to send post to
     * @param param      optional request parameter
     * @param id         id used to identify post
     * @param retry      initial number of last retries
     * @param maxRetries max retries passed in
     */
    public RenewAccessTokenTask(Context context, String url, String param, int id, int retry, int maxRetries) {
        super("NMS:TdcpSendSdkRenewAccessToken", context, url, param, id, retry, maxRetries);
        authHeaderProvider = TokenUtil.getInstance();
    }

    /**
     * Calls the renewAccessToken url with the access_token in the Authorization header
     * to retrieve a new access_token and refresh_token.
     *
     * @return AccessTokenResponse with error message or tokens, and the response code
     */
    private AccessTokenResponse renewAccessToken(final String urlStr) throws IOException, JSONException {
        // Any failure, including a missing JSON key, stores Long.MIN_VALUE as the token expiration
        // before the exception is rethrown.
        try {
            FieldDiagnosticLog.debug("NMS:TdcpSendSdkRenewAccessToken", "renewAccessTokenRequest");
            AccessTokenResponse tokenResponse = new AccessTokenResponse();

            URL url = new URL(urlStr);

            String authToken = authHeaderProvider.getAccessTokenOrThrow(context);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // A GET with no body; authorization rides only in the headers.
            connection.setDoOutput(false); // didn't need any input just url to call
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("http.useragent", AppConstants.userAgent);
            connectivity.setAuthorizationHeaders(context, connection, authToken);

            connectivity.logRequestHeaders(connection);

            connection.connect();

            FieldDiagnosticLog.debug("NMS:TdcpSendSdkRenewAccessToken", "responseCode: " + connection.getResponseCode());

            String response;
            // If response is not success, reset the token expiration and keep the error message
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 reply also stores Long.MIN_VALUE, the lowest value the range
                // MIN_VALUE..MAX_VALUE allows, and keeps the error body as the message.
                ParamStore.getInstance().setLongInRange(context, "access_token_expiration", Long.MIN_VALUE, Long.MIN_VALUE, Long.MAX_VALUE);
                response = headerBuilder.readStreamToString(connection.getErrorStream());
                FieldDiagnosticLog.warn("NMS:TdcpSendSdkRenewAccessToken", "response: " + response);
                tokenResponse.setErrorMessage(response);
            } else {
                response = headerBuilder.readStreamToString(connection.getInputStream());
                FieldDiagnosticLog.debug("NMS:TdcpSendSdkRenewAccessToken", "response received");

                // getString throws JSONException if "access_token", "refresh_token" or "expiry" is
                // absent. The catch below then resets the expiration.
                JSONObject jsonObject = new JSONObject(response);

                tokenResponse.setAccessToken(jsonObject.getString("access_token"));
                tokenResponse.setRefreshToken(jsonObject.getString("refresh_token"));
                tokenResponse.setExpiry(jsonObject.getString("expiry"));
            }
            // HttpURLConnection caches the status, so repeated getResponseCode() calls do not
            // issue new requests.
            tokenResponse.setResponseCode(connection.getResponseCode());
            return tokenResponse;
        } catch (Exception e) {
            ParamStore.getInstance().setLongInRange(context, "access_token_expiration", Long.MIN_VALUE, Long.MIN_VALUE, Long.MAX_VALUE);
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Execute method for renewAccessToken()
     * Will call renewAccessToken() and report the result to the token listener if one is set
     */
    @Override
    public void execute() throws IOException, JSONException {
        // Exceptions propagate to the caller; retryRunnable logs them and reports them to the token listener.
        AccessTokenResponse tokenResponse = renewAccessToken(url);
        error = null;
        tokenResult = tokenResponse;

        if (error != null && tokenListener != null) {
            tokenListener.onFailure(error, sendId, retryCount);
        } else if (tokenResponse != null && tokenListener != null) {
            tokenListener.onAccessToken(tokenResponse, sendId, retryCount);
        }
    }
}
