// Stand-in for Play Integrity's token request (see IntegrityManager, which can't send it anywhere).
package com.google.android.play.core.integrity;

public class IntegrityTokenRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setCloudProjectNumber(long cloudProjectNumber) {
            return this;
        }

        public Builder setNonce(String nonce) {
            return this;
        }

        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest();
        }
    }
}
