// Stand-in for the parameters of a knowledge graph request (com.esri.kgs.core.rest.request.RestRequestParameters, platform code not in this repository).
package com.esri.kgs.core.rest.request;



public class RestRequestParameters {
    private String serviceName, serviceType, format, requestContextUrl;
    public static Builder newBuilder() { return new Builder(); }
    public String getServiceName() { return serviceName; }
    public String getServiceType() { return serviceType; }
    public String getFormat() { return format; }
    public String getRequestContextUrl() { return requestContextUrl; }
    public static class Builder {
        private final RestRequestParameters p = new RestRequestParameters();
        public Builder withServiceName(String v) { p.serviceName = v; return this; }
        public Builder withServiceType(String v) { p.serviceType = v; return this; }
        public Builder withFormat(String v) { p.format = v; return this; }
        public Builder withRequestContextUrl(String v) { p.requestContextUrl = v; return this; }
        public RestRequestParameters build() { return p; }
    }
}
