/*
 * Callback contract for heartbeat posts, reporting completion, failures and server responses with
 * an error code and retry count.
 */
package app.core;

/**
 * Callback interface for HeartbeatPostRequest.
 */
public interface HeartbeatCallback extends CallbackLifecycle
{
        void onRequestComplete(String responseData, int responseCode);

        void onFailure(Exception e, int errorCode, int retryCount);

        void onResponse(ResponseBase data, int errorCode, int retryCount);
}
