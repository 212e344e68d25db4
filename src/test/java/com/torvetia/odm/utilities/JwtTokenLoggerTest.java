package com.torvetia.odm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.jwt.model.JwtToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JwtTokenLoggerTest {
    @Test
    public void parsesThePanelistEmailFromATokenAndReturnsNullForAMalformedOne() {
        Context context = RuntimeEnvironment.getApplication();
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String token = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString("{\"email\":\"panelist@example.com\",\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8))
                + ".c2lnbmF0dXJl";

        JwtToken parsed = JwtTokenLogger.getInstance().parseToken("test", context, token);

        assertEquals("panelist@example.com", parsed.getEmail());
        assertEquals(4102444800000L, parsed.getExpiresAt().getTime());
        assertNull(JwtTokenLogger.getInstance().parseToken("test", context, "not-a-token"));
    }
}
