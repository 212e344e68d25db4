package com.torvetia.odm.utilities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.crypto.Certificates;
import app.crypto.DistinguishedName;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpsCertificateValidationUtilTest {
    @Test(timeout = 60_000)
    public void installedValidationRefusesTheSelfSignedChainOfALocalServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        DistinguishedName name = new DistinguishedName.Builder().withCommonName("localhost").build();
        Certificate certificate = Certificates.buildCertificate(keys.getPrivate(), keys.getPublic(), name,
                keys.getPublic(), name, false, 0, new Date(System.currentTimeMillis() - 3600_000L),
                new Date(System.currentTimeMillis() + 86400_000L));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        SSLSocketFactory platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            Context context = RuntimeEnvironment.getApplication();
            assertTrue(HttpsCertificateValidationUtil.install(context));
            HttpsURLConnection connection = (HttpsURLConnection) new URL(
                    "https://localhost:" + server.getAddress().getPort() + "/").openConnection();
            try {
                connection.getResponseCode();
                fail("a chain the platform does not trust was accepted");
            } catch (SSLHandshakeException expected) {
            }
            assertTrue(ShadowLog.getLogsForTag("NMS:HttpsCertificateValidationUtil").stream().anyMatch(log ->
                    log.msg.equals("End validation chain for unpinned host localhost: FAILURE - no trusted root CA certificate")));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
            server.stop(0);
        }
    }
}
