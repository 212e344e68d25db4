/*
 * Base response visitor whose handlers do nothing; subclasses override the one they need and use
 * the shared context, TokenUtil instance and label strings.
 */
package app.core;

import android.content.Context;

import app.util2.TokenRequestListener;
import app.util2.TokenUtil;

/**
 * Base class for handling responses.
 */
public class ResponseVisitor
{

    protected final String responsePrefix;
    protected final String retryCountLabel;
    protected final Context context;
    protected final TokenUtil settings;
    private final String visitorName;

    public ResponseVisitor(String name, Context context) {
        this.settings = TokenUtil.getInstance();
        this.responsePrefix = "Response ";
        this.retryCountLabel = " retryCount: ";

        // The suffix is always appended, so "NMS:EventLogResponseVisitor" becomes
        // "NMS:EventLogResponseVisitorResponseVisitor".
        visitorName = name + "ResponseVisitor";
        this.context = context;
    }

    public void handleResponse(ResponseBase data, int operation, int retryCount) {}

    public void handleTokenResponse(TokenRequestListener settings, int operation) {}
}
