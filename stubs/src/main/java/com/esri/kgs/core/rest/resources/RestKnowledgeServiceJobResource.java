// Stand-in for the graph engine's job resource (com.esri.kgs.core.rest.resources.RestKnowledgeServiceJobResource,
// platform code not in this repository): status, results and cancel of the jobs kept by com.esri.kgs.core.graph.GraphJobs.
package com.esri.kgs.core.rest.resources;

import com.esri.kgs.core.graph.GraphJobs;
import com.esri.kgs.core.rest.request.RestAsyncJobRequestParameters;

public class RestKnowledgeServiceJobResource {
    public RestKnowledgeServiceJobResource(PortalUserInfo user, String folder) { }
    public byte[] cancelJob(RestAsyncJobRequestParameters p) { return GraphJobs.cancel(p.getJobId()); }
    public byte[] getJobResults(RestAsyncJobRequestParameters p) { return GraphJobs.results(p.getJobId()); }
    public byte[] getJobStatus(RestAsyncJobRequestParameters p) { return GraphJobs.status(p.getJobId()); }
}
