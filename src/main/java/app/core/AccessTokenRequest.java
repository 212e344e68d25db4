/*
 * Fetches an access token with a GET request and hands the parsed result to the inherited token
 * listener. The request carries the user agent, an API key from preferences when one is stored,
 * and headers added by the shared connectivity helper. A 200 body is read as JSON for the access
 * token, refresh token and expiry; any other status stores the error body as the error message.
 * Exceptions during the fetch are rethrown unchecked through sneakyThrow, so they leave execute
 * instead of reaching the listener; fetchAccessToken itself does not assign the inherited error
 * field.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.PrefsHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AccessTokenRequest extends SendTaskBase
{

    public AccessTokenRequest(Context context, String url, String postData, int sendId, int retryInterval, int maxRetries) {
        super("NMS:TdcpSendSdkGetAccessToken", context, url, postData, sendId, retryInterval, maxRetries);
    }

    @Override
    public void execute()
    {
        // The result is kept in the inherited tokenResult field before the listener checks run.
        tokenResult = fetchAccessToken(url);

        // A set error takes precedence over a result, and with no tokenListener neither callback
        // runs.
        if(error != null && tokenListener != null)
        {
            tokenListener.onFailure(error, sendId, this.retryCount);
        }

        else
        {
            if(tokenResult != null && tokenListener != null)
            {
                tokenListener.onAccessToken(tokenResult, sendId, this.retryCount);
            }
        }
    }

    private AccessTokenResponse fetchAccessToken(String endpoint) {
        AccessTokenResponse tokenResponse = null;

        try
        {

            FieldDiagnosticLog.debug("NMS:TdcpSendSdkGetAccessToken", "getAccessTokenRequest");
            // The response object is created before connecting so both the success and error
            // branches can fill it.
            tokenResponse = new AccessTokenResponse();

            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("http.useragent", AppConstants.userAgent);
            // The API key header is only added when a non-empty key is stored; the empty default
            // means no header.
            String apiKey = PrefsHelper.getString2(context, "prefKey_apiKey", "");
            if(!TextUtils.isEmpty(apiKey)) {
                connection.setRequestProperty("x-odm-api-key", apiKey);
            }

            connectivity.addTokenRequestHeaders(context, connection);
            connectivity.configureConnection(connection);
            connection.connect();

            String response;

            // On a non-200 status the body comes from the error stream and only the error message
            // is set, so the token getters return null.
            if (connection.getResponseCode() != 200)
            {
                response = headerBuilder.readStream(connection.getErrorStream());
                FieldDiagnosticLog.warn("NMS:TdcpSendSdkGetAccessToken", "response: " + response);
                tokenResponse.setErrorMessage(response);
            }

            else
            {
                response = headerBuilder.readStream(connection.getInputStream());
                FieldDiagnosticLog.debug("NMS:TdcpSendSdkGetAccessToken", "response: access token received");
                // A missing key makes getString throw JSONException, which reaches the catch below
                // and is rethrown.
                JSONObject responseData = new JSONObject(response);

                tokenResponse.setAccessToken(responseData.getString("access_token"));
                tokenResponse.setRefreshToken(responseData.getString("refresh_token"));
                tokenResponse.setExpiry(responseData.getString("expiry"));
            }
            // HttpURLConnection returns the same cached status here, so this matches the branch
            // taken above.
            tokenResponse.setResponseCode(connection.getResponseCode());
       }

        catch (Exception e)
        {
            // sneakyThrow throws itself and never returns; the throw keyword only satisfies the
            // compiler. The finally block still disconnects first.
            throw sneakyThrow(e);
        }

        finally
        {
            // connection is an inherited field and is disconnected on both success and failure.
            if(connection != null)
            {
                connection.disconnect();
            }
        }

        return tokenResponse;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original exception object is thrown
        // unchanged.
        throw (T) thrown;
    }
}
