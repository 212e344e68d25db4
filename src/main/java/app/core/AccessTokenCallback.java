/*
 * Callback contract for access token requests, reporting completion, failures and parsed tokens
 * with operation id and retry count.
 */
package app.core;

public interface AccessTokenCallback extends CallbackLifecycle
{
    void onRequestComplete(String url, int responseCode);

    void onFailure(Exception e, int operation, int retryCount);

    void onAccessToken(AccessTokenResponse tokenResponse, int operation, int retryCount);
}
