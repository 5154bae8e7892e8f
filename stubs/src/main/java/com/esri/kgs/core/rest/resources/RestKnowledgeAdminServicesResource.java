// Stand-in for the knowledge graph engine resource com.esri.kgs.core.rest.resources.RestKnowledgeAdminServicesResource (the graph engine is not run here: every operation refuses).
package com.esri.kgs.core.rest.resources;

import java.io.InputStream;
import jakarta.servlet.ServletInputStream;
import org.json.JSONObject;
import com.esri.kgs.core.rest.request.*;

public class RestKnowledgeAdminServicesResource {
    public RestKnowledgeAdminServicesResource(PortalUserInfo user, String folder) { }
    public byte[] addConstraintRules(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] deleteConstraintRules(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public JSONObject describe(String a0, String a1) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] updateConstraintRules(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public JSONObject updateDataModelAdminProperties(String a0, String a1, JSONObject a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public JSONObject updateDefinition(String a0, String a1, JSONObject a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public JSONObject updateFeature(String a0, String a1, JSONObject a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public JSONObject updateNamedTypeAdminProperties(String a0, String a1, String a2, JSONObject a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
}
