/*
 * Sets up a process-wide HTTPS trust manager that runs its own chain check before the platform's
 * check. install loads a native library, builds an SSL context whose socket factory records which
 * host each new socket was opened for, and makes that factory the HttpsURLConnection default.
 * During a handshake, the socket overload of checkServerTrusted looks up the recorded host and
 * matches it against host patterns. Those patterns come as JSON from native code, parsed on a
 * background thread. The chain is then validated against a system CA root, pinned by public-key
 * fingerprint when a pattern matched. Failures of that check are only reported; any rejection
 * comes from the platform trust manager call that follows.
 */
package com.torvetia.odm.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.crypto.Certificates;
import app.crypto.DistinguishedName;
import app.util2.CrashlyticsUtil;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import app.concurrent.FutureTasks;
import concurrent.SettableFuture;

@SuppressLint("CustomX509TrustManager")
public final class HttpsCertificateValidationUtil extends X509ExtendedTrustManager {
    private static final String LOG_TAG = "NMS:HttpsCertificateValidationUtil";
    /**
     * Shared with install; lets the socket overload of checkServerTrusted map the handshake's
     * socket back to the host name it was created for.
     */
    private final com.torvetia.odm.utilities.HttpsCertificateValidationUtil.PinnedSocketFactory pinnedSocketFactory;
    private final Context context;
    /**
     * Completed with a map from host regex to fingerprint array once loadPinnedHosts finishes;
     * findPinnedHostsFor blocks on get(), so the first lookup can wait for the native read and
     * JSON parse.
     */
    private final Future pinnedHostsFuture;
    /**
     * Default platform trust manager; it makes the final accept or reject decision in
     * checkWithPlatform.
     */
    private final X509TrustManager platformTrustManager;

    private HttpsCertificateValidationUtil(Context context, PinnedSocketFactory pinnedSocketFactory)
            throws GeneralSecurityException {
        this.pinnedSocketFactory = pinnedSocketFactory;
        this.context = context;
        this.platformTrustManager = findPlatformTrustManager();
        // The future is taken before the task is queued, so the final field exists before any
        // check can call get() on it.
        SettableFuture result = new SettableFuture();
        this.pinnedHostsFuture = result.getFuture();
        // the pinned hosts are read from the native library in the background
        FutureTasks.execute(() -> loadPinnedHosts(result));
    }

    /**
     * Returns true after the default factory is replaced. Returns false if any
     * GeneralSecurityException is thrown, in which case the default factory is left unchanged. An
     * UnsatisfiedLinkError from loadLibrary is an Error, so it is not caught here.
     */
    public static boolean install(Context context) {
        try {
            System.loadLibrary("pinnedhosts");
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // The factory is built before the context is initialised because the trust manager
            // needs it; the factory reaches the context only inside its methods, so creating it
            // first is fine.
            PinnedSocketFactory socketFactory = new PinnedSocketFactory(sslContext);
            sslContext.init(null, new TrustManager[]{new HttpsCertificateValidationUtil(context, socketFactory)}, new SecureRandom());
            // Affects HttpsURLConnection instances created after this call that do not set their
            // own socket factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
            return true;
        } catch (GeneralSecurityException e) {
            Log.e("NMS:HttpsCertificateValidationUtil", "Cannot enforce certificate validation: " + e.getMessage());
            return false;
        }
    }

    /**
     * A null KeyStore makes the default factory use the platform's default trust store; the first
     * X509TrustManager found is returned, else KeyStoreException.
     */
    private static X509TrustManager findPlatformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("No platform X509TrustManager available");
    }

    /**
     * Rejects chains the platform does not trust; the checks of this class only report failures.
     */
    private void checkWithPlatform(X509Certificate[] chain, String authType) throws CertificateException {
        // When the chain or authType is null or empty, no platform check runs and the call returns
        // without throwing.
        if (chain != null && chain.length != 0 && authType != null && !authType.isEmpty()) {
            platformTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // No socket is available here, so the host is empty: findPinnedHostsFor is not consulted
        // and the unpinned path runs without its name check.
        this.validateChain(chain, "");
        checkWithPlatform(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // takeHostForSocket removes the socket's entry, so a second handshake on the same socket
        // gets "" and takes the unpinned path.
        this.validateChain(chain, PinnedSocketFactory.getHostForSocket(this.pinnedSocketFactory, socket));
        checkWithPlatform(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        // Same as the two-argument overload: the engine gives no recorded host, so the host passed
        // on is empty.
        this.validateChain(chain, "");
        checkWithPlatform(chain, authType);
    }

    /**
     * Keys are compiled with flag 2, Pattern.CASE_INSENSITIVE, and must match the whole host, so a
     * lower-case pattern also matches an upper-case host. Returns an empty map if the future
     * failed or the wait was interrupted, which sends the caller down the unpinned path.
     */
    private Map findPinnedHostsFor(String host) {
        try {
            Map pinnedHosts = (Map) this.pinnedHostsFuture.get();
            HashMap selectedHosts = new HashMap();
            Iterator entries = pinnedHosts.entrySet().iterator();

            while (entries.hasNext()) {
                Map.Entry pinnedHost = (Map.Entry) entries.next();
                Pattern hostPattern = Pattern.compile((String) pinnedHost.getKey(), 2);
                Matcher patternMatcher = hostPattern.matcher(host);
                if (patternMatcher.matches()) {
                    selectedHosts.put((String) pinnedHost.getKey(), (String[]) pinnedHost.getValue());
                }
            }

            return selectedHosts;
        } catch (ExecutionException | InterruptedException e) {
            return new HashMap();
        }
    }

    /**
     * Scans AndroidCAStore, whose aliases carry a "system" or "user" prefix, so only preinstalled
     * CAs are considered. Returns the first CA certificate whose issuer details equal subject.
     * When fingerprints is non-empty, its public-key fingerprint must also be listed. Returns null
     * when nothing matches or anything throws.
     */
    private X509Certificate findTrustedRoot(DistinguishedName subject, String[] fingerprints) {
        try {
            KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
            androidCAStore.load(null);
            Enumeration aliases = androidCAStore.aliases();

            // The inner loop skips aliases without "system", the middle loop skips entries that
            // are not X509Certificate; a non-matching CA falls through to the next alias via the
            // outer loop.
            while (true) {
                Object trustedEntity;
                do {
                    String alias;
                    do {
                        if (!aliases.hasMoreElements()) {
                            return null;
                        }

                        alias = (String) aliases.nextElement();
                    } while (!alias.contains("system"));

                    trustedEntity = androidCAStore.getCertificate(alias);
                } while (!(trustedEntity instanceof X509Certificate));

                X509Certificate caCert = (X509Certificate) trustedEntity;
                if (Certificates.issuerDetails(caCert).equals(subject) && Certificates.isCa(caCert)) {
                    if (fingerprints != null && fingerprints.length != 0) {
                        String certPrint = Certificates.publicKeyFingerprint(caCert);
                        if (!Arrays.asList(fingerprints).contains(certPrint)) {
                            // Fingerprint not pinned: resume the alias scan rather than return
                            // this CA.
                            continue;
                        }
                    }

                    return caCert;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on the FutureTasks thread; PinnedHostsTypeToken makes Gson produce Map<String,
     * String[]> from the native JSON.
     */
    private void loadPinnedHosts(SettableFuture result) {
        String data = this.getPinnedHosts();
        Gson gson = new Gson();
        result.set((Map) gson.fromJson(data, (new PinnedHostsTypeToken(this)).getType()));
    }

    /**
     * Picks one of three outcomes: pinned validation when the host matched at least one pattern,
     * unpinned validation otherwise, or an immediate error report when the chain is null or empty.
     * Nothing is thrown; results only reach the error reporter.
     */
    private void validateChain(X509Certificate[] chain, String host) {
        if (chain != null && chain.length != 0) {
            Object pinnedHosts;
            // An empty host, as from the no-socket overloads or an unrecorded socket, never
            // selects pinned hosts.
            if (host != null && !host.isEmpty()) {
                pinnedHosts = this.findPinnedHostsFor(host);
            } else {
                pinnedHosts = new HashMap();
            }

            int pinnedCount = ((Map) pinnedHosts).size();
            if (pinnedCount > 0) {
                if (!this.validatePinnedChain(chain, host, (Map) pinnedHosts)) {
                    CrashlyticsUtil.getInstance().logResponseErrorWithDefault(
                        this.context, "NMS:HttpsCertificateValidationUtil", "HttpsConnectionMayBeCompromised",
                        null, 0,
                        String.format("Certificate chain validation failed for pinned host %1$s", host),
                        host, -1,
                        new CertificateException("Certificate chain validation failed"));
                }
            } else if (!this.validateUnpinnedChain(chain, host)) {
                CrashlyticsUtil.getInstance().logResponseErrorWithDefault(
                    this.context, "NMS:HttpsCertificateValidationUtil", "HttpsConnectionMayBeCompromised",
                    null, 0,
                    String.format("Certificate chain validation failed for unpinned host %1$s", host),
                    host, -1,
                    new CertificateException("Certificate chain validation failed"));
            }

        } else {
            CrashlyticsUtil.getInstance().logResponseErrorWithDefault(
                this.context, "NMS:HttpsCertificateValidationUtil", "HttpsConnectionMayBeCompromised",
                null, 0,
                String.format("Certificate chain validation failed for host %1$s", host),
                host, -1,
                new CertificateException(String.format("chain length is zero for host %1$s",
                    host != null && !host.isEmpty() ? host : "(n/a)")));
        }
    }

    /**
     * Gathers the fingerprints of every matching pattern, then walks the chain from its last
     * certificate toward the leaf. At each position it looks for a system CA whose issuer equals
     * that certificate's subject and whose fingerprint is pinned. It returns true on the first
     * candidate chain that Certificates.validateChain accepts.
     */
    private boolean validatePinnedChain(X509Certificate[] chain, String host, Map pinnedHosts) {
        Log.i(LOG_TAG, "Start validation chain for pinned host " + host);
        String certificateHost = host;
        ArrayList fingerprints = new ArrayList();
        // Every key here already matched in findPinnedHostsFor, so this normally gathers all the
        // values; several matching patterns pool their fingerprints.
        Iterator entries = pinnedHosts.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry rootCaFingerprintEntry = (Map.Entry) entries.next();
            Pattern hostPattern = Pattern.compile((String) rootCaFingerprintEntry.getKey(), 2);
            Matcher patternMatcher = hostPattern.matcher(certificateHost);
            if (patternMatcher.matches()) {
                fingerprints.addAll(Arrays.asList((String[]) rootCaFingerprintEntry.getValue()));
            }
        }

        // Example with chain [leaf, intermediate, top] of length 3: i starts at 2; a store root
        // found for top gives [root, top, intermediate, leaf], size 4 = i + 2. If that fails to
        // validate, i = 1 tries [root, intermediate, leaf].
        for (int i = chain.length - 1; i >= 0; --i) {
            X509Certificate rootCA = this.findTrustedRoot(Certificates.subjectDetails(chain[i]),
                    (String[]) fingerprints.toArray(new String[0]));
            if (rootCA != null) {
                // trusted root first, then the chain from index i down to the leaf
                ArrayList trustChain = new ArrayList(i + 2);
                trustChain.add(rootCA);
                for (int j = i; j >= 0; --j) {
                    trustChain.add(chain[j]);
                }

                if (Certificates.validateChain(trustChain, Calendar.getInstance())) {
                    Log.i(LOG_TAG, "End validation chain for pinned host " + host + ": SUCCESS");
                    return true;
                }
            }
        }

        Log.i(LOG_TAG, "End validation chain for " + host + ": FAILURE - no trusted root CA certificate");
        return false;
    }

    /**
     * Implemented in the pinnedhosts library that install loads; the returned string is parsed as
     * JSON into the pinned hosts map.
     */
    private native String getPinnedHosts();

    /**
     * First checks the host against a pattern built from the leaf certificate's issuer string,
     * then tries the same root search as the pinned path but with no fingerprint restriction.
     */
    private boolean validateUnpinnedChain(X509Certificate[] chain, String host) {
        String hostToDisplay = host != null && !host.isEmpty() ? host : "(n/a)";
        Log.i(LOG_TAG, "Start validation chain for unpinned host " + hostToDisplay);
        // "*" becomes "\\S+" before dots are escaped, so the inserted pattern is left intact; an
        // issuer string "*.a.b" becomes "^\\S+\\.a\\.b$", which matches "x.a.b" but not "a.b".
        String certificateHost = "^" + Certificates.issuerString(chain[0]).replace("*", "\\S+").replace(".", "\\.") + "$";
        Pattern hostPattern = Pattern.compile(certificateHost, 2);
        // The name check is skipped entirely for an empty host, so only the root search decides.
        if (host != null && !host.isEmpty() && !hostPattern.matcher(host).matches()) {
            Log.i(LOG_TAG, "End validation chain for " + hostToDisplay + ": FAILURE - client CN not matching");
            return false;
        } else {
            for (int i = chain.length - 1; i >= 0; --i) {
                // A null fingerprint array makes findTrustedRoot accept any system CA whose issuer
                // matches.
                X509Certificate rootCA = this.findTrustedRoot(Certificates.subjectDetails(chain[i]), null);
                if (rootCA != null) {
                    // trusted root first, then the chain from index i down to the leaf
                    ArrayList trustChain = new ArrayList(i + 2);
                    trustChain.add(rootCA);
                    for (int j = i; j >= 0; --j) {
                        trustChain.add(chain[j]);
                    }

                    if (Certificates.validateChain(trustChain, Calendar.getInstance())) {
                        Log.i(LOG_TAG, "End validation chain for unpinned host " + hostToDisplay + ": SUCCESS");
                        return true;
                    }
                }
            }

            Log.i(LOG_TAG, "End validation chain for unpinned host " + hostToDisplay + ": FAILURE - no trusted root CA certificate");
            return false;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Wraps the context's socket factory and, in the overloads that receive a host name, records
     * host and socket hash so the trust manager can find the host during the handshake. The
     * InetAddress overloads record nothing, so their handshakes see an empty host.
     */
    static final class PinnedSocketFactory extends SSLSocketFactory {
        private final SSLContext sslContext;
        /**
         * SocketEntry objects in creation order, oldest first; read and changed only while holding
         * lock, since sockets are created and checked on different threads.
         */
        private final LinkedList recentSockets;
        private final Object lock;

        private PinnedSocketFactory(SSLContext sslContext) {
            super();
            this.recentSockets = new LinkedList();
            this.lock = new Object();
            this.sslContext = sslContext;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return this.sslContext.getSocketFactory().getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.sslContext.getSocketFactory().getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Layered overload: wraps an existing socket; the host name given here is what pinning
            // will match against.
            Socket r = this.sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
            this.recordSocket(host, r);
            return r;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket r = this.sslContext.getSocketFactory().createSocket(host, port);
            this.recordSocket(host, r);
            return r;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            Socket r = this.sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
            this.recordSocket(host, r);
            return r;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return this.sslContext.getSocketFactory().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
            return this.sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        }

        static String getHostForSocket(com.torvetia.odm.utilities.HttpsCertificateValidationUtil.PinnedSocketFactory factory, Socket socket) {
            return factory.takeHostForSocket(socket);
        }

        /**
         * Remembers the host a socket was created for; entries older than 3 seconds are dropped.
         */
        private void recordSocket(String host, Socket socket) {
            // The socket's hashCode is stored instead of the socket, and takeHostForSocket matches
            // on it.
            int socketHash = socket.hashCode();
            // Example: at elapsedRealtime 10000 the threshold is 7000, so leading entries created
            // before 7000 are dropped. Entries are appended in creation order, so pruning can stop
            // at the first entry that is new enough.
            long oldThreshold = SystemClock.elapsedRealtime() - 3000L;
            synchronized (this.lock) {
                for (; !this.recentSockets.isEmpty(); this.recentSockets.removeFirst()) {
                    if (HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry.getCreatedAt((HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry) this.recentSockets.getFirst()) >= oldThreshold) {
                        break;
                    }
                }

                this.recentSockets.addLast(new HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry(host, socketHash));
            }
        }

        /**
         * Returns the host of the first entry with the same hash and removes that entry, or "" if
         * none. An entry older than 3 seconds is still found unless a later recordSocket call has
         * pruned it.
         */
        private String takeHostForSocket(Socket socket) {
            int socketHash = socket.hashCode();
            synchronized (this.lock) {
                Iterator it = this.recentSockets.iterator();

                HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry entry;
                do {
                    if (!it.hasNext()) {
                        return "";
                    }

                    entry = (HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry) it.next();
                } while (HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry.getSocketHash(entry) != socketHash);

                it.remove();
                return HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry.getHost(entry);
            }
        }

        /**
         * Immutable record of one created socket; createdAt is taken in the constructor, on the
         * same clock that recordSocket prunes by.
         */
        private static final class SocketEntry {
            private final String host;
            private final int socketHash;
            private final long createdAt;

            private SocketEntry(String host, int socketHash) {
                super();
                this.host = host;
                this.socketHash = socketHash;
                this.createdAt = SystemClock.elapsedRealtime();
            }

            static int getSocketHash(com.torvetia.odm.utilities.HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry entry) {
                return entry.socketHash;
            }

            static String getHost(com.torvetia.odm.utilities.HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry entry) {
                return entry.host;
            }

            static long getCreatedAt(com.torvetia.odm.utilities.HttpsCertificateValidationUtil.PinnedSocketFactory.SocketEntry entry) {
                return entry.createdAt;
            }
        }
    }
}
