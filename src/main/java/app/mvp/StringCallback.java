package app.mvp;

/**
 * RetroFitService.fetchToken calls onResult only when isSuccessful() is true, otherwise never.
 */
public interface StringCallback {
    void onResult(String result);
}
