/*
 * Receives the outcome of RetroFitService.logout: the body of a 200 response, or onFailure
 * otherwise.
 */
package app.mvp;

public interface LogoutCallback {
    void onSuccess(String result);
    void onFailure();
}
