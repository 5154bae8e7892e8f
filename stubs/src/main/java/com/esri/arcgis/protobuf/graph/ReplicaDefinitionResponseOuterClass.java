// Stand-in for the knowledge graph replica definition message (com.esri.arcgis.protobuf.graph.ReplicaDefinitionResponseOuterClass,
// the maker's generated class, not in this repository): read from the graph engine stand-in's answer, JSON text
// {"replicaDefinition":{replicaId, replicaName, replicaOwner, creationDate, lastSyncDate, syncDirection, replicaFilters}}
// or {"error":{"errorMessage"}}.
package com.esri.arcgis.protobuf.graph;

import com.esri.arcgis.protobuf.graph.SyncTypes.Json;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import org.json.JSONObject;

/**
 * Models the replica definition reply. Its parseFrom hands the bytes to SyncTypes.Json.parse and
 * reads them as JSON objects, whereas a generated protobuf class's parseFrom decodes the binary
 * protobuf wire format.
 */
public class ReplicaDefinitionResponseOuterClass {
    public static class ReplicaDefinition {
        private final JSONObject json;
        ReplicaDefinition(JSONObject json) { this.json = json; }
        public ByteString getReplicaId() { return Json.uuid(json.optString("replicaId")); }
        public String getReplicaName() { return json.optString("replicaName"); }
        public String getReplicaOwner() { return json.optString("replicaOwner"); }
        public long getCreationDate() { return json.optLong("creationDate"); }
        public long getLastSyncDate() { return json.optLong("lastSyncDate"); }
        public Object getSyncDirection() { return json.optString("syncDirection"); }
        public SyncTypes.ReplicaFilters getReplicaFilters() { return new SyncTypes.ReplicaFilters(json.optJSONObject("replicaFilters")); }
    }
    public static class ReplicaDefinitionResponse {
        private final JSONObject json;
        private ReplicaDefinitionResponse(JSONObject json) { this.json = json; }
        public static ReplicaDefinitionResponse parseFrom(byte[] b) throws InvalidProtocolBufferException { return new ReplicaDefinitionResponse(Json.parse(b)); }
        public boolean hasError() { return json.has("error"); }
        public SyncTypes.Error getError() { return new SyncTypes.Error(json.optJSONObject("error", new JSONObject()).optString("errorMessage")); }
        public ReplicaDefinition getReplicaDefinition() { return new ReplicaDefinition(json.optJSONObject("replicaDefinition", new JSONObject())); }
    }
}
