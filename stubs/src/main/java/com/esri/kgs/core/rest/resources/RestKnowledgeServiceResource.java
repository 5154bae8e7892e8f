// Stand-in for the knowledge graph engine resource com.esri.kgs.core.rest.resources.RestKnowledgeServiceResource (the graph engine is not run here: every operation refuses).
package com.esri.kgs.core.rest.resources;

import java.io.InputStream;
import jakarta.servlet.ServletInputStream;
import org.json.JSONObject;
import com.esri.kgs.core.rest.request.*;

public class RestKnowledgeServiceResource {
    public RestKnowledgeServiceResource(PortalUserInfo user, String folder) { }
    public byte[] addDomain(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] addField(String a0, String a1, String a2, ServletInputStream a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] addIndex(String a0, String a1, String a2, ServletInputStream a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] addNamedType(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] applyEdits(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] createReplica(String a0, RestRequestParameters a1, JSONObject a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] createReplica(String a0, RestRequestParameters a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] deleteClientData(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] deleteDomain(String a0, String a1, String a2, ServletInputStream a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] deleteField(String a0, String a1, String a2, ServletInputStream a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] deleteIndex(String a0, String a1, String a2, ServletInputStream a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] deleteNamedType(String a0, String a1, String a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public JSONObject describe(String a0, String a1) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] export(String a0, RestRequestParameters a1, JSONObject a2, String a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] export(String a0, RestRequestParameters a1, ServletInputStream a2, String a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] fetchClientData(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] getClientDataKeys(String a0, String a1, String a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] queryDataModel(String a0, String a1, String a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public InputStream queryGraph(String a0, String a1, JSONObject a2, String a3, boolean a4) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public InputStream queryGraph(String a0, String a1, ServletInputStream a2, boolean a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] replicaDefinition(String a0, String a1, String a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] replicas(String a0, String a1, String a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] reserveObjectIDs(String a0, String a1, String a2, Integer a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public InputStream search(String a0, String a1, JSONObject a2, boolean a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public InputStream search(String a0, String a1, ServletInputStream a2, boolean a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] syncDataModel(String a0, RestRequestParameters a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] synchronizeReplica(String a0, RestRequestParameters a1, String a2, ServletInputStream a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] trimChangeLog(String a0, RestRequestParameters a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] unregisterReplica(String a0, RestRequestParameters a1, JSONObject a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] unregisterReplica(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] updateDomain(String a0, String a1, String a2, ServletInputStream a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] updateField(String a0, String a1, String a2, ServletInputStream a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] updateNamedType(String a0, String a1, String a2, ServletInputStream a3) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] updateSearchIndex(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
    public byte[] upsertClientData(String a0, String a1, ServletInputStream a2) { throw new UnsupportedOperationException("The knowledge graph engine is not run here."); }
}
