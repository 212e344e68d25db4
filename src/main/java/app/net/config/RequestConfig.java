package app.net.config;

import app.net.http.HttpRequest;

import java.net.InetAddress;
import java.util.Collection;

/**
 * Immutable class encapsulating request configuration items.
 */
public class RequestConfig implements Cloneable {

    /**
     * The default configuration.
     */
    public static final RequestConfig DEFAULT = new RequestConfigBuilder().build();

    /**
     * These three have no builder initializer, so they default to false, null and null.
     */
    private final boolean expectContinueEnabled;
    private final HttpRequest proxy;
    private final InetAddress localAddress;
    /** @see #isStaleCheckEnabled() */
    private final boolean staleCheckEnabled;
    /** @see #getCookieSpec() */
    private final String cookieSpec;
    /** @see #isRedirectsEnabled() */
    private final boolean redirectsEnabled;
    /** @see #isRelativeRedirectsAllowed() */
    private final boolean relativeRedirectsAllowed;
    /** @see #isCircularRedirectsAllowed() */
    private final boolean circularRedirectsAllowed;
    /** @see #getMaxRedirects() */
    private final int maxRedirects;
    /** @see #isAuthenticationEnabled() */
    private final boolean authenticationEnabled;
    /** @see #getTargetPreferredAuthSchemes() */
    private final Collection targetPreferredAuthSchemes;
    /** @see #getProxyPreferredAuthSchemes() */
    private final Collection proxyPreferredAuthSchemes;
    /** @see #getConnectionRequestTimeout() */
    private final int connectionRequestTimeout;
    /** @see #getConnectTimeout() */
    private final int connectTimeout;
    /** @see #getSocketTimeout() */
    private final int socketTimeout;

    /** @see #isContentCompressionEnabled() */
    private final boolean contentCompressionEnabled;
    /** @see #isNormalizeUri() */
    private final boolean normalizeUri;

    /**
     * Package-private, so instances come from RequestConfigBuilder.build(). Both collections are
     * stored as given, not copied, so they stay unchanged only if callers leave them alone.
     */
    RequestConfig(final boolean expectContinueEnabled, final HttpRequest proxy, final InetAddress localAddress,
            final boolean staleCheckEnabled, final String cookieSpec, final boolean redirectsEnabled,
            final boolean relativeRedirectsAllowed, final boolean circularRedirectsAllowed,
            final int maxRedirects, final boolean authenticationEnabled,
            final Collection targetPreferredAuthSchemes, final Collection proxyPreferredAuthSchemes,
            final int connectionRequestTimeout, final int connectTimeout, final int socketTimeout,
            final boolean contentCompressionEnabled, final boolean normalizeUri) {
        super();
        this.expectContinueEnabled = expectContinueEnabled;
        this.proxy = proxy;
        this.localAddress = localAddress;
        this.staleCheckEnabled = staleCheckEnabled;
        this.cookieSpec = cookieSpec;
        this.redirectsEnabled = redirectsEnabled;
        this.relativeRedirectsAllowed = relativeRedirectsAllowed;
        this.circularRedirectsAllowed = circularRedirectsAllowed;
        this.maxRedirects = maxRedirects;
        this.authenticationEnabled = authenticationEnabled;
        this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
        this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.contentCompressionEnabled = contentCompressionEnabled;
        this.normalizeUri = normalizeUri;
    }

    /**
     * Shallow copy: the clone shares the proxy, the local address and both scheme collections with
     * this instance.
     */
    @Override
    protected RequestConfig clone() throws CloneNotSupportedException {
        return (RequestConfig) super.clone();
    }

    /**
     * Returns the connect timeout in milliseconds.
     *
     * @return the connect timeout (ms), {@code -1} by default.
     */
    public int getConnectTimeout() {
        // The builder default is -1, and the builder accepts any int without checking.
        return connectTimeout;
    }

    /**
     * Returns the connection request timeout in milliseconds.
     *
     * @return the timeout, {@code -1} by default.
     */
    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    /**
     * Returns the name of the cookie specification.
     *
     * @return String id of the cookie specification.
     */
    public String getCookieSpec() {
        return cookieSpec;
    }

    /**
     * Returns the local address.
     *
     * @return the local address
     */
    public InetAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Returns the maximum number of redirects to be followed.
     *
     * @return The maximum number of redirects to be followed.  The default is 50.
     */
    public int getMaxRedirects() {
        // The builder stores any int here, including zero or negative values.
        return maxRedirects;
    }

    /**
     * Returns the {@link HttpRequest proxy}.
     *
     * @return the proxy, {@code null} by default.
     */
    public HttpRequest getProxy() {
        return proxy;
    }

    /**
     * Returns the preferred authentication schemes for the proxy host.
     *
     * @return the preferred authentication schemes
     */
    public Collection getProxyPreferredAuthSchemes() {
        return proxyPreferredAuthSchemes;
    }

    /**
     * Returns the socket timeout in milliseconds.
     *
     * <p>Default value is {@code -1}.
     *
     * @return the socket timeout (ms)
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Returns the preferred authentication schemes for the target host.
     *
     * @return the preferred authentication schemes
     */
    public Collection getTargetPreferredAuthSchemes() {
        return targetPreferredAuthSchemes;
    }

    /**
     * Determines whether authentication is enabled.
     *
     * <p>Default value is {@code true}.
     *
     * @return {@code true} if authentication is enabled.
     */
    public boolean isAuthenticationEnabled() {
        return authenticationEnabled;
    }

    /**
     * Determines whether circular redirects are allowed.
     *
     * <p>Default value is {@code false}.
     *
     * @return {@code true} if circular redirects should be allowed.
     */
    public boolean isCircularRedirectsAllowed() {
        return circularRedirectsAllowed;
    }

    /**
     * Same as {@link #isContentCompressionEnabled()}.
     *
     * <p>Default value is {@code true}.
     *
     * @return {@code true} if compression of HTTP content should be enabled.
     */
    public boolean isContentCompressionAllowed() {
        // Reads the same field as isContentCompressionEnabled, so the two always agree.
        return contentCompressionEnabled;
    }

    /**
     * Determines whether compression of HTTP content enabled.
     *
     * <p>Default value is {@code true}.
     *
     * @return {@code true} if compression of HTTP content should be enabled.
     */
    public boolean isContentCompressionEnabled() {
        return contentCompressionEnabled;
    }

    /**
     * Determines whether the 'Expect: 100-Continue' handshake is enabled.
     *
     * <p>Default value is {@code false}.
     *
     * @return {@code true} if the 'Expect: 100-Continue' handshake is enabled,
     * {@code false} otherwise
     */
    public boolean isExpectContinueEnabled() {
        return expectContinueEnabled;
    }

    /**
     * Determines whether normalizing the request URI is enabled.
     * <p>Default value is {@code true}.
     *
     * @return enabled true or not.
     */
    public boolean isNormalizeUri() {
        return normalizeUri;
    }

    /**
     * Determines whether redirects are enabled.
     *
     * <p>Default value is {@code true}.
     *
     * @return {@code true} if redirects are enabled
     */
    public boolean isRedirectsEnabled() {
        return redirectsEnabled;
    }

    /**
     * Determines whether relative redirects are allowed.
     *
     * <p>Default value is {@code true}.
     *
     * @return returns {@code true} if relative redirects should be accepted.
     */
    public boolean isRelativeRedirectsAllowed() {
        return relativeRedirectsAllowed;
    }

    /**
     * Determines whether stale connection check is to be used.
     *
     * <p>Default value is {@code false}.
     *
     * @return the stale connection check
     */
    public boolean isStaleCheckEnabled() {
        return staleCheckEnabled;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("expectContinueEnabled=").append(expectContinueEnabled);
        builder.append(", proxy=").append(proxy);
        builder.append(", localAddress=").append(localAddress);
        builder.append(", cookieSpec=").append(cookieSpec);
        builder.append(", redirectsEnabled=").append(redirectsEnabled);
        builder.append(", relativeRedirectsAllowed=").append(relativeRedirectsAllowed);
        builder.append(", maxRedirects=").append(maxRedirects);
        builder.append(", circularRedirectsAllowed=").append(circularRedirectsAllowed);
        builder.append(", authenticationEnabled=").append(authenticationEnabled);
        builder.append(", targetPreferredAuthSchemes=").append(targetPreferredAuthSchemes);
        builder.append(", proxyPreferredAuthSchemes=").append(proxyPreferredAuthSchemes);
        builder.append(", connectionRequestTimeout=").append(connectionRequestTimeout);
        builder.append(", connectTimeout=").append(connectTimeout);
        builder.append(", socketTimeout=").append(socketTimeout);
        builder.append(", contentCompressionEnabled=").append(contentCompressionEnabled);
        builder.append(", normalizeUri=").append(normalizeUri);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Creates builder object for construction of custom {@link RequestConfig} instances.
     *
     * @param config copy all values of {@code config}
     */
    public static RequestConfigBuilder copy(final RequestConfig config) {
        // A null config throws NullPointerException at the first getter. setContentCompressionFlag
        // and setContentCompressionEnabled write the same field, so the later call wins; both get
        // the same value here. The proxy, the address and both collections are carried over by
        // reference.
        return new RequestConfigBuilder()
                .setExpectContinueEnabled(config.isExpectContinueEnabled())
                .setProxy(config.getProxy())
                .setLocalAddress(config.getLocalAddress())
                .setStaleCheckEnabled(config.isStaleCheckEnabled())
                .setCookieSpec(config.getCookieSpec())
                .setRedirectsEnabled(config.isRedirectsEnabled())
                .setRelativeRedirectsAllowed(config.isRelativeRedirectsAllowed())
                .setCircularRedirectsAllowed(config.isCircularRedirectsAllowed())
                .setMaxRedirects(config.getMaxRedirects())
                .setAuthenticationEnabled(config.isAuthenticationEnabled())
                .setTargetPreferredAuthSchemes(config.getTargetPreferredAuthSchemes())
                .setProxyPreferredAuthSchemes(config.getProxyPreferredAuthSchemes())
                .setConnectionRequestTimeout(config.getConnectionRequestTimeout())
                .setConnectTimeout(config.getConnectTimeout())
                .setSocketTimeout(config.getSocketTimeout())
                .setContentCompressionFlag(config.isContentCompressionAllowed())
                .setContentCompressionEnabled(config.isContentCompressionEnabled())
                .setNormalizeUri(config.isNormalizeUri());
    }

    /**
     * Creates builder object for construction of custom {@link RequestConfig} instances.
     */
    public static RequestConfigBuilder newBuilder() {
        // Starts from the builder defaults, so calling build() right away gives the same settings
        // as DEFAULT.
        return new RequestConfigBuilder();
    }

    /**
     * Request configuration builder, created by {@link RequestConfig#newBuilder()}
     * or {@link RequestConfig#copy(RequestConfig)}.
     */
    public static class RequestConfigBuilder {

        /**
         * Fields without an initializer start at Java defaults, false for booleans and null for
         * references, so expectContinueEnabled and circularRedirectsAllowed default to false.
         */
        private boolean expectContinueEnabled;
        private HttpRequest proxy;
        private InetAddress localAddress;
        private boolean staleCheckEnabled = false;
        private String cookieSpec;
        private boolean redirectsEnabled = true;
        private boolean relativeRedirectsAllowed = true;
        private boolean circularRedirectsAllowed;
        /**
         * Matches the default of 50 documented on getMaxRedirects.
         */
        private int maxRedirects = 50;
        private boolean authenticationEnabled = true;
        private Collection targetPreferredAuthSchemes;
        private Collection proxyPreferredAuthSchemes;
        /**
         * -1 is the default for all three timeouts.
         */
        private int connectionRequestTimeout = -1;
        private int connectTimeout = -1;
        private int socketTimeout = -1;
        private boolean contentCompressionEnabled = true;
        private boolean normalizeUri = true;

        /**
         * Package-private, so code outside the package gets builders only from
         * RequestConfig.newBuilder() or copy().
         */
        RequestConfigBuilder() {
            super();
        }

        /**
         * Builds instance of {@link RequestConfig}.
         */
        public RequestConfig build() {
            // Each call creates a new RequestConfig, so a builder can be reused, and later setter
            // calls do not change configs already built. The argument order must match the
            // constructor exactly, because many neighbouring parameters share a type.
            return new RequestConfig(
                    expectContinueEnabled, proxy, localAddress, staleCheckEnabled, cookieSpec,
                    redirectsEnabled, relativeRedirectsAllowed, circularRedirectsAllowed, maxRedirects,
                    authenticationEnabled, targetPreferredAuthSchemes, proxyPreferredAuthSchemes,
                    connectionRequestTimeout, connectTimeout, socketTimeout,
                    contentCompressionEnabled, normalizeUri);
        }

        /**
         * Sets whether authentication is enabled.
         * <p>
         * <p>Default: {@code true}
         */
        public RequestConfigBuilder setAuthenticationEnabled(final boolean authenticationEnabled) {
            // Every setter returns this so calls can be chained, and none of them validates its
            // argument.
            this.authenticationEnabled = authenticationEnabled;
            return this;
        }

        /**
         * Sets whether circular redirects are allowed.
         * <br/>
         * Default: {@code false}
         */
        public RequestConfigBuilder setCircularRedirectsAllowed(final boolean circularRedirectsAllowed) {
            this.circularRedirectsAllowed = circularRedirectsAllowed;
            return this;
        }

        /**
         * Sets the connect timeout in milliseconds.
         * <p>
         * <p>Default: {@code -1}
         */
        public RequestConfigBuilder setConnectTimeout(final int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Sets the connection request timeout in milliseconds.
         * <p>
         * <p>Default: {@code -1}
         */
        public RequestConfigBuilder setConnectionRequestTimeout(final int connectionRequestTimeout) {
            this.connectionRequestTimeout = connectionRequestTimeout;
            return this;
        }

        /**
         * Sets whether compression of HTTP content is enabled.
         * <p>
         * <p>Default: {@code true}
         */
        public RequestConfigBuilder setContentCompressionEnabled(final boolean contentCompressionEnabled) {
            this.contentCompressionEnabled = contentCompressionEnabled;
            return this;
        }

        /**
         * Sets the name of the cookie specification.
         * <p>
         * <p>Default: {@code null}
         */
        public RequestConfigBuilder setCookieSpec(final String cookieSpec) {
            this.cookieSpec = cookieSpec;
            return this;
        }

        /**
         * Same as {@link #setContentCompressionEnabled(boolean)}.
         * <p>
         * <p>Default: {@code true}
         */
        public RequestConfigBuilder setContentCompressionFlag(final boolean contentCompressionEnabled) {
            // Writes contentCompressionEnabled, the same field as setContentCompressionEnabled, so
            // whichever is called last decides.
            this.contentCompressionEnabled = contentCompressionEnabled;
            return this;
        }

        /**
         * Sets whether the 'Expect: 100-Continue' handshake is enabled.
         * <p>
         * <p>Default: {@code false}
         */
        public RequestConfigBuilder setExpectContinueEnabled(final boolean expectContinueEnabled) {
            this.expectContinueEnabled = expectContinueEnabled;
            return this;
        }

        /**
         * Sets the local {@link InetAddress}.
         */
        public RequestConfigBuilder setLocalAddress(final InetAddress localAddress) {
            this.localAddress = localAddress;
            return this;
        }

        /**
         * Sets the maximum number of redirects to be followed.
         * <p>
         * <p>Default: {@code 50}
         */
        public RequestConfigBuilder setMaxRedirects(final int maxRedirects) {
            // Stored without validation, so zero or negative values pass through to the built
            // config.
            this.maxRedirects = maxRedirects;
            return this;
        }

        /**
         * Sets whether normalizing the request URI is enabled.
         * <p>
         * Default: true
         */
        public RequestConfigBuilder setNormalizeUri(final boolean normalizeUri) {
            this.normalizeUri = normalizeUri;
            return this;
        }

        /**
         * Sets the {@link HttpRequest proxy}.
         * <p>
         * <p>Default: {@code null}
         */
        public RequestConfigBuilder setProxy(final HttpRequest proxy) {
            this.proxy = proxy;
            return this;
        }

        /**
         * Sets the preferred authentication schemes for the proxy host.
         * <p>
         * <p>Default: {@code null}
         */
        public RequestConfigBuilder setProxyPreferredAuthSchemes(final Collection proxyPreferredAuthSchemes) {
            // The collection is kept by reference, first by the builder and then by every config
            // built from it.
            this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
            return this;
        }

        /**
         * Sets whether redirects are enabled.
         * <p>
         * <p>Default: {@code true}
         */
        public RequestConfigBuilder setRedirectsEnabled(final boolean redirectsEnabled) {
            this.redirectsEnabled = redirectsEnabled;
            return this;
        }

        /**
         * Sets whether relative redirects are allowed.
         * <p>
         * <p>Default: {@code true}
         */
        public RequestConfigBuilder setRelativeRedirectsAllowed(final boolean relativeRedirectsAllowed) {
            this.relativeRedirectsAllowed = relativeRedirectsAllowed;
            return this;
        }

        /**
         * Sets the socket timeout in milliseconds.
         * <p>
         * <p>Default: {@code -1}
         */
        public RequestConfigBuilder setSocketTimeout(final int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        /**
         * Sets whether stale connection check is to be used.
         * <p>
         * <p>Default: {@code false}
         */
        public RequestConfigBuilder setStaleCheckEnabled(final boolean staleCheckEnabled) {
            this.staleCheckEnabled = staleCheckEnabled;
            return this;
        }

        /**
         * Sets the preferred authentication schemes for the target host.
         * <p>
         * <p>Default: {@code null}
         */
        public RequestConfigBuilder setTargetPreferredAuthSchemes(final Collection targetPreferredAuthSchemes) {
            // The collection is kept by reference, first by the builder and then by every config
            // built from it.
            this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
            return this;
        }

    }

}
