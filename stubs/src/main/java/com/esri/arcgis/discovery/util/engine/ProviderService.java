// Stand-in for the plug-in service classes that the type registry names for a provider (big-data, analytic data,
// geo-enrichment; the maker's plug-in jars are not in this repository): each request goes to the engine
// stand-in for the service, which answers from the service's service.json.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.ServicesDirectory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSSchemaRequest;
import com.esri.arcgis.rest.server.AGSSchemaResponse;
import com.esri.arcgis.rest.server.AGSService;
import org.json.JSONObject;

public abstract class ProviderService implements AGSService {
    private final String serviceName, serviceType;

    protected ProviderService(String serviceName, String serviceType) { this.serviceName = serviceName; this.serviceType = serviceType; }

    public AGSResponse handleRequest(AGSRequest request) {
        RestRequest r = new RestRequest(request.getExtensionName() == null || request.getExtensionName().isEmpty() ? RequestTarget.SERVER_OBJECT : RequestTarget.SERVER_OBJECT_EXTENSION);
        r.setExtension(request.getExtensionName());
        r.setEnvProperty("RequestContextURL", request.getRequestContextUrl());
        r.setRestRequest(request.getCapabilities(), request.getResourceName(), request.getOperationName(),
            request.getOperationInput() == null ? "{}" : request.getOperationInput().toString(), request.getOutputFormat(), "{}");
        try {
            RestResponse out = (RestResponse) service().handleRequest(r);
            return AGSResponse.newInstance(out.getResponse(), out.getResponseProperties());
        } catch (Exception e) {
            throw new IllegalStateException("Error handling request of service '" + serviceName + "': " + e.getMessage(), e);
        }
    }

    public AGSSchemaResponse getSchema(AGSSchemaRequest request) {
        return AGSSchemaResponse.newInstance(new JSONObject().put("name", serviceName).put("type", serviceType).toString());
    }

    private GISService service() throws Exception {
        int slash = serviceName.lastIndexOf('/');
        String folder = slash < 0 ? null : serviceName.substring(0, slash), name = serviceName.substring(slash + 1);
        return (GISService) ServicesDirectory.getInstance().lookup(ServiceNameBuilder.getServiceLookupName(folder, name, serviceType), false);
    }

    /** Provider "MapServerBDS": a map service over a big-data store. */
    public static class BigData extends ProviderService {
        public BigData(String serviceName, String serviceType) { super(serviceName, serviceType); }
    }

    /** Provider "ADS": analytic query and relational catalog services (name, type, data store type, config, catalog config). */
    public static class AnalyticData extends ProviderService {
        public AnalyticData(String serviceName, String serviceType, String datastoreType, String configJson, String catalogConfigJson) { super(serviceName, serviceType); }
    }

    /** Provider "GeoEnrichment": a geo-enrichment service (name, type, config). */
    public static class GeoEnrichment extends ProviderService {
        public GeoEnrichment(String serviceName, String serviceType, String configJson) { super(serviceName, serviceType); }
    }
}
