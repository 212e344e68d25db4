/*
 * Answers a token result by asking TokenUtil to renew the token with the listener's access token
 * and operation id.
 */
package app.core;

import android.content.Context;

import app.util2.TokenRequestListener;

public class RenewAccessTokenResponseVisitor extends ResponseVisitor
{

    public RenewAccessTokenResponseVisitor(Context context) {
        super("NMS:RenewAccessTokenResponseVisitor", context);
    }

    @Override
    public void handleTokenResponse(TokenRequestListener settings, int operation) {
        // The parameter named settings is the listener; this.settings is the shared TokenUtil.
        this.settings.renewToken(this.context, settings.getAccessToken(), operation);
    }
}
