package app.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {
    @Test
    public void chainsBuiltByTheAppValidateAndAForeignSignatureIsRejected() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKeys = generator.generateKeyPair();
        KeyPair leafKeys = generator.generateKeyPair();
        KeyPair foreignKeys = generator.generateKeyPair();
        KeyPair intermediateKeys = generator.generateKeyPair();
        DistinguishedName rootName = new DistinguishedName.Builder().withCommonName("Test Root CA").withOrganization("Test").build();
        DistinguishedName leafName = new DistinguishedName.Builder().withCommonName("localhost").withOrganization("Test").build();
        DistinguishedName intermediateName = new DistinguishedName.Builder().withCommonName("Test Issuing CA").withOrganization("Test").build();
        Date notBefore = new Date(System.currentTimeMillis() - 3600_000L);
        Date notAfter = new Date(System.currentTimeMillis() + 86400_000L);

        X509Certificate root = (X509Certificate) Certificates.buildCertificate(rootKeys.getPrivate(), rootKeys.getPublic(),
                rootName, rootKeys.getPublic(), rootName, true, 1, notBefore, notAfter);
        X509Certificate leaf = (X509Certificate) Certificates.buildCertificate(rootKeys.getPrivate(), rootKeys.getPublic(),
                rootName, leafKeys.getPublic(), leafName, false, 0, notBefore, notAfter);
        X509Certificate foreignLeaf = (X509Certificate) Certificates.buildCertificate(foreignKeys.getPrivate(), foreignKeys.getPublic(),
                rootName, leafKeys.getPublic(), leafName, false, 0, notBefore, notAfter);

        assertTrue(Certificates.validateChain(Arrays.asList(root, leaf), Calendar.getInstance()));
        assertFalse(Certificates.validateChain(Arrays.asList(root, foreignLeaf), Calendar.getInstance()));

        // The root's path length of one allows one intermediate CA below it.
        X509Certificate intermediate = (X509Certificate) Certificates.buildCertificate(rootKeys.getPrivate(), rootKeys.getPublic(),
                rootName, intermediateKeys.getPublic(), intermediateName, true, 0, notBefore, notAfter);
        X509Certificate issuedLeaf = (X509Certificate) Certificates.buildCertificate(intermediateKeys.getPrivate(), intermediateKeys.getPublic(),
                intermediateName, leafKeys.getPublic(), leafName, false, 0, notBefore, notAfter);
        assertTrue(Certificates.validateChain(Arrays.asList(root, intermediate, issuedLeaf), Calendar.getInstance()));
    }
}
