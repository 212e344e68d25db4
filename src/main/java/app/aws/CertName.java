package app.aws;

import com.torvetia.odm.metersdkapplication.FeedbackActivity;
import com.torvetia.odm.metersdkapplication.R;
import com.torvetia.odm.utilities.CodeConstants;

/**
 * Reports a feedback form that did not load after an HTTP error: the feedback alert, whose OK
 * closes the screen. The detail code is " 02" and the HTTP status.
 */
public class CertName implements Runnable {
    private final FeedbackActivity activity;
    private final String url;
    private final int code;

    public CertName(FeedbackActivity activity, String url, int code) {
        this.activity = activity;
        this.url = url;
        this.code = code;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> activity.displayFeedbackAlert(R.string.alert_debug_failed_connect_text,
                CodeConstants.getInstance().codeSuffix3 + code, url, true));
    }
}
