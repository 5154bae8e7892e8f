// Stand-in for the knowledge graph protobuf replica definition message (parseFrom refuses: these messages come from the graph engine, which is not run here) (com.esri.arcgis.protobuf.graph.ReplicaDefinitionResponseOuterClass, platform code not in this repository).
package com.esri.arcgis.protobuf.graph;



import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public class ReplicaDefinitionResponseOuterClass {
    public static class ReplicaDefinition {
        public ByteString getReplicaId() { return ByteString.copyFrom(new byte[16]); }
        public String getReplicaName() { return ""; }
        public String getReplicaOwner() { return ""; }
        public long getCreationDate() { return 0L; }
        public long getLastSyncDate() { return 0L; }
        public Object getSyncDirection() { return ""; }
        public SyncTypes.ReplicaFilters getReplicaFilters() { return new SyncTypes.ReplicaFilters(); }
    }
    public static class ReplicaDefinitionResponse {
        public static ReplicaDefinitionResponse parseFrom(byte[] b) throws InvalidProtocolBufferException { throw new InvalidProtocolBufferException("Graph replica messages are not decoded by this stand-in."); }
        public boolean hasError() { return false; }
        public SyncTypes.Error getError() { return new SyncTypes.Error(""); }
        public ReplicaDefinition getReplicaDefinition() { return new ReplicaDefinition(); }
    }
}
