/*
 * Minimal client for a named GeoEnrichment service that fetches nothing: the name must be non-null
 * (Objects.requireNonNull throws otherwise), and the type and capabilities are fixed constants.
 */
package com.esri.arcgis.rest.server.geoenrichment;

import com.esri.arcgis.rest.server.ServiceClient;

import java.util.Objects;

public class GeoEnrichmentServiceClient extends ServiceClient {

    private static final String AGS_SERVICE_TYPE = "GeoEnrichmentServer";

    private final String serviceName;

    public GeoEnrichmentServiceClient(String serviceName) {
        Objects.requireNonNull(serviceName);
        this.serviceName = serviceName;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getServiceType() {
        return AGS_SERVICE_TYPE;
    }

    @Override
    public String getCapabilities() {
        return "execute;execute";
    }
}
