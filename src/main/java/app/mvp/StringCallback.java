package app.mvp;

/**
 * RetroFitService.fetchToken calls onResult only when d() is true, otherwise never.
 */
public interface StringCallback {
    void onResult(String result);
}
