package app.gallano;

import android.os.Handler;

/**
 * One answered init request: the credentials and ids it was sent with, the handler that waits for
 * the reply, and the reply's time (ms) and HTTP code.
 */
public class ReportRecord {
    public final String userName;
    public final String password;
    public final String mobileId;
    public final String panelistId;
    public final Handler handler;
    public final int responseTime;
    public final int responseCode;

    /**
     * A record with no init request behind it (the web app's config).
     */
    public ReportRecord() {
        this(null, null, null, null, null, 0, 0);
    }

    public ReportRecord(String userName, String password, String mobileId, String panelistId, Handler handler, int responseTime, int responseCode) {
        this.userName = userName;
        this.password = password;
        this.mobileId = mobileId;
        this.panelistId = panelistId;
        this.handler = handler;
        this.responseTime = responseTime;
        this.responseCode = responseCode;
    }
}
