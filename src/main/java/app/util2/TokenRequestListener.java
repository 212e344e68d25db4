package app.util2;

import android.content.Context;

import app.core.AccessTokenCallback;
import app.core.AccessTokenResponse;
import app.core.ResponseVisitor;
import app.diagnostics.FieldDiagnosticLog;

/**
 * Receives the results of the access-token requests: a new token is stored through TokenUtil, and
 * every event is handed on to the delegate, when one is set.
 */
public class TokenRequestListener implements AccessTokenCallback {
    private final Context context;
    private final ResponseVisitor retryScheduler;
    private final String tag;
    private AccessTokenCallback delegate;

    public TokenRequestListener(Context context, ResponseVisitor retryScheduler, String tag) {
        this.context = context;
        this.retryScheduler = retryScheduler;
        this.tag = tag + ":TokenRequestListener";
    }

    public ResponseVisitor getRetryScheduler() {
        return retryScheduler;
    }

    public String getAccessToken() {
        return TokenUtil.getInstance().readAccessToken(context);
    }

    public synchronized void setDelegate(AccessTokenCallback delegate) {
        this.delegate = delegate;
    }

    public synchronized void resetDelegate() {
        this.delegate = null;
    }

    private synchronized AccessTokenCallback delegate() {
        return delegate;
    }

    /** Retries are used up. */
    @Override
    public void onRequestComplete(String reason, int count) {
        AccessTokenCallback d = delegate();
        if (d != null) {
            d.onRequestComplete(reason, count);
        }
    }

    /** The token was refused as invalid. */
    @Override
    public void onBegin() {
        AccessTokenCallback d = delegate();
        if (d != null) {
            d.onBegin();
        }
    }

    /** The token has expired. */
    @Override
    public void onEnd() {
        AccessTokenCallback d = delegate();
        if (d != null) {
            d.onEnd();
        }
    }

    @Override
    public void onFailure(Exception e, int operation, int retryCount) {
        FieldDiagnosticLog.errorWithCause(tag, "onFailure", e);
        AccessTokenCallback d = delegate();
        if (d != null) {
            d.onFailure(e, operation, retryCount);
        }
    }

    /** An expiry that is not a number leaves the token without one (already expired). */
    @Override
    public void onAccessToken(AccessTokenResponse response, int operation, int retryCount) {
        if (response.getAccessToken() != null) {
            long expiry = Long.MIN_VALUE;
            try {
                expiry = Long.parseLong(response.getExpiry());
            } catch (NumberFormatException e) {
                FieldDiagnosticLog.warnWithCause(tag, "expiry: " + response.getExpiry(), e);
            }
            TokenUtil.getInstance().saveAccessToken(context, response.getAccessToken(), expiry);
            if (response.getRefreshToken() != null) {
                PrefsHelper.putStringPref(context, "prefKey_refreshToken", response.getRefreshToken());
            }
        }
        AccessTokenCallback d = delegate();
        if (d != null) {
            d.onAccessToken(response, operation, retryCount);
        }
    }
}
