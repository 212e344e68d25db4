package aws;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Watches a web page after a load error: when the page has still not loaded once the delay has
 * passed, the error is reported through the callback the screen set (errorCallback or certName),
 * once. The screen sets pageLoaded when its page finishes.
 */
public class AwsErrorDelayRunnable implements Runnable {
    private final String TAG = "NMS:AwsErrorDelayRunnable";
    private final long delayMillis = 10000;

    public volatile boolean pageLoaded;
    public volatile boolean errorReported;
    /** Set while a watcher waits. */
    public volatile boolean started;
    public volatile Runnable errorCallback;
    public volatile Runnable certName;

    @Override
    public void run() {
        started = true;
        try {
            Thread.sleep(delayMillis);
            synchronized (this) {
                if (pageLoaded || errorReported) {
                    return;
                }
                errorReported = true;
            }
            FieldDiagnosticLog.debug(TAG, "page not loaded, reporting the error");
            Runnable callback = errorCallback != null ? errorCallback : certName;
            if (callback != null) {
                callback.run();
            }
        } catch (InterruptedException e) {
            FieldDiagnosticLog.debug(TAG, "interrupted");
        } finally {
            started = false;
        }
    }
}
