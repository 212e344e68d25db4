/*
 * Holds three constant endpoint key strings in one shared instance reached through getInstance;
 * the public constructor still allows more instances to be created.
 */
package com.torvetia.odm.utilities;

public class EndpointLinks {
    public final String clientCertificateEndpoint = "getclientcertificate_endpoint_links";
    public final String gatewayConfigEndpoint = "getgatewayconfig_endpoint_links";
    public final String deviceListEndpoint = "getdevicelist_endpoint_links";
    private static final EndpointLinks instance = new EndpointLinks();

    public EndpointLinks() {
    }

    public static EndpointLinks getInstance() {
        return instance;
    }
}
