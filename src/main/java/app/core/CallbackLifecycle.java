package app.core;

/**
 * Lifecycle callback for network requests.
 */
public interface CallbackLifecycle
{

    /**
     * Paired hooks for the start and end of a request.
     */
    void onBegin();

    void onEnd();
}
