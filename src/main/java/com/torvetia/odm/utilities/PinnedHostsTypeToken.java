/*
 * Captures the generic type Map<String, String[]> so Gson can parse the pinned hosts JSON; the
 * owner argument is unused.
 */
package com.torvetia.odm.utilities;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class PinnedHostsTypeToken extends TypeToken<Map<String, String[]>> {
    PinnedHostsTypeToken(HttpsCertificateValidationUtil owner) {
    }
}
