package app.mvp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import app.util2.ParamStore;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetroFitServiceTest {
    @Test
    public void fetchCountryCodeStoresTheCountryOfTheServerAndSendsEachHeaderOnce() throws Exception {
        // Android's runtime sets http.agent, which AppConstants.userAgent reads
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        List<List<String>> acceptHeaders = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/country-iso", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().get("Accept"));
            byte[] body = (acceptHeaders.size() == 1 ? "NO/n\n" : "SE").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // every device has one; the stored params are keyed from it
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

            new RetroFitService().fetchCountryCode(context, baseUrl);
            awaitCountryCode(context, "NO");
            new RetroFitService().fetchCountryCode(context, baseUrl);
            awaitCountryCode(context, "SE");

            assertEquals(Collections.singletonList("application/json"), acceptHeaders.get(1));
        } finally {
            server.stop(0);
        }
    }

    private static void awaitCountryCode(Context context, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(ParamStore.getInstance().getStringOrDefault(context, "x-odm-country-code", "")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(expected, ParamStore.getInstance().getStringOrDefault(context, "x-odm-country-code", ""));
    }
}
