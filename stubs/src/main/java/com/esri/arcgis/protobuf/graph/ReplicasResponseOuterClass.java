// Stand-in for the knowledge graph replica list message (com.esri.arcgis.protobuf.graph.ReplicasResponseOuterClass, the
// maker's generated class, not in this repository): read from the graph engine stand-in's answer, JSON text
// {"replicas":[{replicaId, replicaName, lastSyncDate}]} or {"error":{"errorMessage"}}.
package com.esri.arcgis.protobuf.graph;

import com.esri.arcgis.protobuf.graph.SyncTypes.Json;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import java.util.List;
import org.json.JSONObject;

public class ReplicasResponseOuterClass {
    public static class ReplicaInfo {
        private final JSONObject json;
        ReplicaInfo(JSONObject json) { this.json = json; }
        public ByteString getReplicaId() { return Json.uuid(json.optString("replicaId")); }
        public String getReplicaName() { return json.optString("replicaName"); }
        public long getLastSyncDate() { return json.optLong("lastSyncDate"); }
    }
    public static class ReplicasResponse {
        private final JSONObject json;
        private ReplicasResponse(JSONObject json) { this.json = json; }
        public static ReplicasResponse parseFrom(byte[] b) throws InvalidProtocolBufferException { return new ReplicasResponse(Json.parse(b)); }
        public boolean hasError() { return json.has("error"); }
        public SyncTypes.Error getError() { return new SyncTypes.Error(json.optJSONObject("error", new JSONObject()).optString("errorMessage")); }
        public List<ReplicaInfo> getReplicasList() { return Json.list(json.optJSONArray("replicas"), o -> new ReplicaInfo((JSONObject) o)); }
    }
}
