/*
 * Parses, builds and checks X.509 certificates using the platform certificate factory and Bouncy
 * Castle. PEM text is parsed into certificates, optionally on the shared HybridCrypto executor,
 * and buildCertificate signs new certificates with an issuer's RSA key. validateChain walks a list
 * ordered root first. For each certificate it checks the version, the validity window, chaining to
 * and signature by the previous certificate, and the tightest path length seen so far. The private
 * subjectName and issuerName helpers read the issuer and subject fields respectively, and the
 * public accessors and validateChain are built on them. Failures inside validation are logged and
 * reported as false.
 */
package app.crypto;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.concurrent.FutureTasks;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public abstract class Certificates {
    private static final String logTag = "b";
    /**
     * Created lazily by getFactory. It is volatile so the double-checked locking there publishes a
     * fully built factory to other threads.
     */
    private static volatile CertificateFactory factory;

    /**
     * Builds the X.509 factory once, under the class lock. A missing X.509 provider becomes an
     * unchecked RuntimeException instead of a checked exception.
     */
    private static CertificateFactory getFactory() {
        if (factory == null) {
            synchronized (Certificates.class) {
                if (factory == null) {
                    try {
                        factory = CertificateFactory.getInstance("X.509");
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return factory;
    }

    /**
     * Reads only the first PEM block in the string and ignores any later blocks. The block's type
     * label is not checked, so the factory decides whether its bytes form a certificate. No PEM
     * block gives "Wrong certificate format", a non-X.509 certificate gives a CertificateException
     * with no message, and reader I/O errors are rethrown unchecked.
     */
    public static X509Certificate parseCertificate(String str) throws CertificateException {
        StringReader stringReader = new StringReader(str);
        try {
            PemReader pemReader = new PemReader(stringReader);
            try {
                PemObject pemObject = pemReader.readPemObject();
                if (pemObject == null) {
                    throw new CertificateException("Wrong certificate format");
                } else {
                    Certificate certificate = getFactory().generateCertificate(new ByteArrayInputStream(pemObject.getContent()));
                    if (certificate instanceof X509Certificate) {
                        return (X509Certificate) certificate;
                    }
                    throw new CertificateException();
                }
            } finally {
                pemReader.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs parseCertificate on the shared HybridCrypto executor. A parse failure surfaces as an
     * ExecutionException from the future's get().
     */
    public static Future parseCertificateAsync(String str) {
        return HybridCrypto.executor().submit(new Callable<X509Certificate>() {
            @Override
            public X509Certificate call() throws CertificateException {
                return Certificates.parseCertificate(str);
            }
        });
    }

    /**
     * Wraps the DER encoding in a PEM block labelled CERTIFICATE, the form parseCertificate reads
     * back.
     */
    public static String toPem(Certificate certificate) throws CertificateEncodingException {
        return HybridCrypto.toPemString(new PemObject("CERTIFICATE", certificate.getEncoded()));
    }

    /**
     * Signs a version 3 certificate for subjectPublicKey with privateKey using SHA-256 with RSA.
     * So privateKey must be an RSA key, and it should pair with issuerPublicKey, which feeds the
     * authority key identifier. The serial number is a random non-negative 64-bit value from the
     * shared SecureRandom. Signer setup failures become IllegalArgumentException, and other
     * failures become RuntimeException.
     */
    public static Certificate buildCertificate(PrivateKey privateKey, PublicKey issuerPublicKey, DistinguishedName issuerDn, PublicKey subjectPublicKey, DistinguishedName subjectDn, boolean isCaCertificate, int pathLength, Date notBefore, Date notAfter) {
        try {
            // Both keys are re-read as SubjectPublicKeyInfo from their standard encodings, which
            // the builder and the key identifier helpers need.
            SubjectPublicKeyInfo subjectKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(subjectPublicKey.getEncoded()));
            SubjectPublicKeyInfo issuerKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(issuerPublicKey.getEncoded()));
            X509v3CertificateBuilder x509v3CertificateBuilder = new X509v3CertificateBuilder(issuerDn.toX500Name(), new BigInteger(64, HybridCrypto.secureRandom()), notBefore, notAfter, subjectDn.toX500Name(), subjectKeyInfo);
            // Alternative names are added as DNS names (GeneralName tag 2)
            if (!(subjectDn.getAlternativeName() == null || subjectDn.getAlternativeName().isEmpty())) {
                x509v3CertificateBuilder.addExtension(Extension.subjectAlternativeName, false, GeneralNames.getInstance(new DERSequence(new GeneralName(2, subjectDn.getAlternativeName()))));
            }
            // Same rule for the issuer: a null or empty alternative name adds no extension,
            // otherwise one non-critical DNS entry is added.
            if (!(issuerDn.getAlternativeName() == null || issuerDn.getAlternativeName().isEmpty())) {
                x509v3CertificateBuilder.addExtension(Extension.issuerAlternativeName, false, GeneralNames.getInstance(new DERSequence(new GeneralName(2, issuerDn.getAlternativeName()))));
            }
            // Key usage starts as the non-CA value and is replaced by the CA value below. The
            // extension is always added as critical.
            int keyUsage = 129;
            if (isCaCertificate) {
                // A negative pathLength leaves basic constraints out entirely, and then isCa
                // reports false for the result because getBasicConstraints returns -1. Example:
                // pathLength 0 lets this CA sign leaf certificates only, which validateChain
                // enforces.
                if (pathLength >= 0) {
                    x509v3CertificateBuilder.addExtension(Extension.basicConstraints, false, new BasicConstraints(pathLength));
                }
                keyUsage = 133;
            }
            JcaX509ExtensionUtils jcaX509ExtensionUtils = new JcaX509ExtensionUtils();
            // The subject key identifier comes from the subject key and the authority key
            // identifier from the issuer key. For a self-signed certificate both keys are the
            // same, so the two identifiers match.
            x509v3CertificateBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage)).addExtension(Extension.subjectKeyIdentifier, false, jcaX509ExtensionUtils.createSubjectKeyIdentifier(subjectKeyInfo)).addExtension(Extension.authorityKeyIdentifier, false, jcaX509ExtensionUtils.createAuthorityKeyIdentifier(issuerKeyInfo));
            // The converter uses a fresh Bouncy Castle provider instance instead of a registered
            // one.
            return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(x509v3CertificateBuilder.build(new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(privateKey)));
        } catch (OperatorCreationException e) {
            throw new IllegalArgumentException("Cannot sign the certificate with the private key", e);
        } catch (CertificateException e) {
            throw new RuntimeException("Cannot generate a certificate", e);
        } catch (CertIOException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static Future buildCertificateAsync(PrivateKey privateKey, PublicKey issuerPublicKey, DistinguishedName issuerDn, PublicKey subjectPublicKey, DistinguishedName subjectDn, boolean isCaCertificate, int pathLength, Date notBefore, Date notAfter) {
        return HybridCrypto.executor().submit(new Callable<Certificate>() {
            @Override
            public Certificate call() {
                return Certificates.buildCertificate(privateKey, issuerPublicKey, issuerDn, subjectPublicKey, subjectDn, isCaCertificate, pathLength, notBefore, notAfter);
            }
        });
    }

    /**
     * Only an X509Certificate yields a date here. Any other Certificate subtype gets "Wrong
     * certificate format".
     */
    public static Date getNotAfter2(Certificate certificate) throws CertificateException {
        if (certificate instanceof X509Certificate) {
            return ((X509Certificate) certificate).getNotAfter();
        }
        throw new CertificateException("Wrong certificate format");
    }

    // Reads the issuer: validateChain compares it with the parent's issuerName(), which reads the subject.
    private static X500Name subjectName(X509Certificate x509Certificate) {
        try {
            return new JcaX509CertificateHolder(x509Certificate).getIssuer();
        } catch (CertificateEncodingException unused) {
            // Encoding failures are rethrown unchecked, with only the certificate class name as
            // the message; issuerName does the same.
            throw new IllegalArgumentException(x509Certificate.getClass().getSimpleName());
        }
    }

    /**
     * Returns the DistinguishedName built from the certificate's issuer field, read through
     * subjectName.
     */
    public static DistinguishedName subjectDetails(X509Certificate x509Certificate) {
        return DistinguishedName.fromX500Name(subjectName(x509Certificate));
    }

    /**
     * Returns null when getBasicConstraints is negative, which means the certificate is not a CA
     * or has no basic constraints. A CA with no length limit yields Integer.MAX_VALUE, not null.
     */
    public static Integer getPathLength(X509Certificate x509Certificate) {
        int basicConstraints = x509Certificate.getBasicConstraints();
        if (basicConstraints >= 0) {
            return Integer.valueOf(basicConstraints);
        }
        return null;
    }

    /**
     * Common name taken from the subject field, read through issuerName.
     */
    public static String issuerString(X509Certificate x509Certificate) {
        return DistinguishedName.extractCommonName(issuerName(x509Certificate));
    }

    // Reads the subject: issuerString(leaf) is the host name the leaf was issued for.
    private static X500Name issuerName(X509Certificate x509Certificate) {
        try {
            return new JcaX509CertificateHolder(x509Certificate).getSubject();
        } catch (CertificateEncodingException unused) {
            throw new IllegalArgumentException(x509Certificate.getClass().getSimpleName());
        }
    }

    /**
     * DistinguishedName built from the certificate's subject field.
     */
    public static DistinguishedName issuerDetails(X509Certificate x509Certificate) {
        return DistinguishedName.fromX500Name(issuerName(x509Certificate));
    }

    /**
     * Same string form as RsaKeys.fingerprint gives for the bare key, so a certificate and its key
     * can be matched.
     */
    public static String publicKeyFingerprint(X509Certificate x509Certificate) {
        return RsaKeys.fingerprint(x509Certificate.getPublicKey());
    }

    /**
     * A certificate counts as a CA when basic constraints mark it as one and key usage is either
     * absent or allows certificate signing.
     */
    public static boolean isCa(X509Certificate x509Certificate) {
        if (x509Certificate.getBasicConstraints() < 0) {
            return false;
        }
        // Index 5 of the key usage flags is keyCertSign
        boolean[] keyUsage = x509Certificate.getKeyUsage();
        if (keyUsage == null || keyUsage[5]) {
            return true;
        }
        return false;
    }

    /**
     * Issuer and subject must match, and the certificate's own public key must verify its
     * signature. Any exception from verify, including an unsupported algorithm, gives false
     * instead of propagating.
     */
    public static boolean isSelfSigned(X509Certificate x509Certificate) {
        if (!issuerName(x509Certificate).equals(subjectName(x509Certificate))) {
            return false;
        }
        try {
            x509Certificate.verify(x509Certificate.getPublicKey());
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Requires version 3, then checks the calendar's instant against notBefore and notAfter. Both
     * ends are inclusive, because only a time strictly before or strictly after the window fails.
     */
    private static void checkValidity(X509Certificate x509Certificate, Calendar calendar) throws CertificateException {
        if (x509Certificate.getVersion() != 3) {
            throw new CertificateException("Wrong certificate version: " + x509Certificate.getVersion());
        }
        // Works on a clone so the caller's calendar keeps its own time zone.
        Calendar utcCalendar = (Calendar) calendar.clone();
        utcCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date time = utcCalendar.getTime();
        Date notBefore = x509Certificate.getNotBefore();
        if (time.before(notBefore)) {
            // The formatter's zone is not set, so both dates in the message use the device's
            // default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            throw new CertificateException(String.format("Certificate is not yet valid: time = %1$s, validity time = %2$s", new Object[]{simpleDateFormat.format(time), simpleDateFormat.format(notBefore)}));
        }
        Date notAfter = x509Certificate.getNotAfter();
        if (time.after(notAfter)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            throw new CertificateException(String.format("Certificate has expired: time = %1$s, expiration time = %2$s", new Object[]{simpleDateFormat.format(time), simpleDateFormat.format(notAfter)}));
        }
    }

    /**
     * Expects the chain root first and leaf last, with every element an X509Certificate; any other
     * element type throws an uncaught ClassCastException. An empty chain throws
     * IllegalArgumentException instead of returning false. A single self-signed certificate that
     * is currently valid passes.
     */
    public static boolean validateChain(Iterable iterable, Calendar calendar) {
        Iterator it = iterable.iterator();
        if (!it.hasNext()) {
            throw new IllegalArgumentException("Certificate chain is empty!");
        }
        try {
            X509Certificate x509Certificate = (X509Certificate) it.next();
            checkValidity(x509Certificate, calendar);
            if (isSelfSigned(x509Certificate)) {
                Date notAfter = x509Certificate.getNotAfter();
                X509Certificate constrainingCertificate = null;
                // Number of further certificates still allowed under the tightest path length seen
                // so far. It starts effectively unlimited.
                int remainingDepth = Integer.MAX_VALUE;
                while (true) {
                    if (!it.hasNext()) {
                        return true;
                    }
                    // Decremented before each child, then lowered to a CA's path length once that
                    // child is accepted. Example: a root with path length 0 sets it to 0 while
                    // checking the first child, and a second child takes it to -1 and fails. A
                    // root with path length 1 allows one intermediate and one leaf below it.
                    remainingDepth--;
                    if (remainingDepth < 0) {
                        throw new CertificateException(String.format("Violation of certificate chain path length restriction imposed by %1$s (%2$s)", new Object[]{DistinguishedName.extractCommonName(subjectName(constrainingCertificate)), DistinguishedName.extractOrganizationalUnit(subjectName(constrainingCertificate))}));
                    }
                    X509Certificate child = (X509Certificate) it.next();
                    checkValidity(child, calendar);
                    // The parent's subject, read by issuerName, must equal the child's issuer,
                    // read by subjectName.
                    if (issuerName(x509Certificate).equals(subjectName(child))) {
                        if (isCa(x509Certificate)) {
                            Integer pathLength = getPathLength(x509Certificate);
                            // Only a stricter limit replaces the current one.
                            // constrainingCertificate records which CA imposed it, for the error
                            // message.
                            if (pathLength != null && pathLength.intValue() < remainingDepth) {
                                constrainingCertificate = x509Certificate;
                                remainingDepth = pathLength.intValue();
                            }
                            try {
                                // The child must be signed by the parent's key. Any exception from
                                // verify becomes a chain failure.
                                child.verify(x509Certificate.getPublicKey());
                                if (notAfter.after(child.getNotAfter())) {
                                    notAfter = child.getNotAfter();
                                }
                                // The accepted child becomes the parent for the next element.
                                x509Certificate = child;
                            } catch (Exception e) {
                                throw new CertificateException("Certificate signature validation failed!", e);
                            }
                        } else {
                            throw new CertificateException("Parent certificate is not a CA certificate!");
                        }
                    } else {
                        throw new CertificateException("Certificates are not chained!");
                    }
                }
            } else {
                throw new CertificateException("Root certificate is not self-signed!");
            }
        } catch (CertificateException e) {
            String str = logTag;
            // Every CertificateException raised in the chain walk ends here: it is logged with its
            // message and reported as false.
            Log.e(str, "Validation of the certificate chain failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Expects an Iterable of PEM strings. Each string is parsed in its own executor task, and
     * validation runs once all parses have finished.
     */
    public static Future validateChainAsync(Iterable iterable, Calendar calendar) {
        final ArrayList arrayList = new ArrayList();
        for (String pem : (Iterable<String>) iterable) {
            arrayList.add(parseCertificateAsync(pem));
        }
        return FutureTasks.thenCall(FutureTasks.allOf((Future[]) arrayList.toArray(new Future[0])), new Callable<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException, ExecutionException {
                ArrayList certificates = new ArrayList();
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    // Futures are read in their original order, so the chain keeps the order of
                    // the input strings. A failed parse makes get() throw ExecutionException out
                    // of this callable.
                    certificates.add((X509Certificate) ((Future) it.next()).get());
                }
                return Boolean.valueOf(Certificates.validateChain(certificates, calendar));
            }
        });
    }
}
