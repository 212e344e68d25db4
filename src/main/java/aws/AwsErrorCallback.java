package aws;

import android.view.View;
import android.webkit.WebView;

import com.torvetia.odm.metersdkapplication.EulaActivity;
import com.torvetia.odm.utilities.CodeConstants;
import com.torvetia.odm.utilities.DialogUtil;

import eula.Eula;
import eula.EulaUtil;

/**
 * Reports a EULA page that did not load after an HTTP error: the EULA error dialog, whose OK
 * loads the page again. The detail code is " 02" and the HTTP status.
 */
public class AwsErrorCallback implements Runnable {
    private final EulaActivity activity;
    private final View blankView;
    private final WebView webView;
    private final Eula eula;
    private final String url;
    private final int code;

    public AwsErrorCallback(EulaActivity activity, View blankView, WebView webView, Eula eula, String url, int code) {
        this.activity = activity;
        this.blankView = blankView;
        this.webView = webView;
        this.eula = eula;
        this.url = url;
        this.code = code;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> DialogUtil.getInstance().showEulaDialog(activity, eula, EulaUtil.EulaErrorType.HTTP_ERROR,
                CodeConstants.getInstance().codeSuffix3 + code, blankView, webView, url));
    }
}
