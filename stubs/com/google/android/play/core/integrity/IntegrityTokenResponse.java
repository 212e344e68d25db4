// Stand-in for Play Integrity's token response (see IntegrityManager).
package com.google.android.play.core.integrity;

public abstract class IntegrityTokenResponse {
    public abstract String token();
}
