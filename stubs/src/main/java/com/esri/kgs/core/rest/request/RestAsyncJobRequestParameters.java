// Stand-in for the parameters of a knowledge graph job request (com.esri.kgs.core.rest.request.RestAsyncJobRequestParameters, platform code not in this repository).
package com.esri.kgs.core.rest.request;



public class RestAsyncJobRequestParameters {
    private String jobId; private RestRequestParameters params;
    public static Builder newBuilder() { return new Builder(); }
    public String getJobId() { return jobId; }
    public RestRequestParameters getRestRequestParameters() { return params; }
    public static class Builder {
        private final RestAsyncJobRequestParameters p = new RestAsyncJobRequestParameters();
        public Builder withJobId(String v) { p.jobId = v; return this; }
        public Builder withRestRequestParameters(RestRequestParameters v) { p.params = v; return this; }
        public RestAsyncJobRequestParameters build() { return p; }
    }
}
