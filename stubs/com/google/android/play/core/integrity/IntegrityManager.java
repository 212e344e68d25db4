// Stand-in for Play Integrity: the verdict token comes from Google's integrity service through the
// Play Store app, and neither can be had here, so every request fails as it does on a device where
// the service can't be reached.
package com.google.android.play.core.integrity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class IntegrityManager {
    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        return Task.forException(new ApiException("Integrity API error: the integrity service can't be reached"));
    }
}
