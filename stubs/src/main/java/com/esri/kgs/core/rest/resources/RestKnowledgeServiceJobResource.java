// Stand-in for the knowledge graph engine resource com.esri.kgs.core.rest.resources.RestKnowledgeServiceJobResource (the graph engine is not run here: every operation refuses).
package com.esri.kgs.core.rest.resources;

import java.io.InputStream;
import jakarta.servlet.ServletInputStream;
import org.json.JSONObject;
import com.esri.kgs.core.rest.request.*;

public class RestKnowledgeServiceJobResource {
    public RestKnowledgeServiceJobResource(PortalUserInfo user, String folder) { }
    public byte[] cancelJob(RestAsyncJobRequestParameters a0) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] getJobResults(RestAsyncJobRequestParameters a0) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] getJobStatus(RestAsyncJobRequestParameters a0) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
}
