// Stand-in for the knowledge graph protobuf replica list message (parseFrom refuses: these messages come from the graph engine, which is not run here) (com.esri.arcgis.protobuf.graph.ReplicasResponseOuterClass, platform code not in this repository).
package com.esri.arcgis.protobuf.graph;



import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import java.util.Collections;
import java.util.List;

public class ReplicasResponseOuterClass {
    public static class ReplicaInfo {
        public ByteString getReplicaId() { return ByteString.copyFrom(new byte[16]); }
        public String getReplicaName() { return ""; }
        public long getLastSyncDate() { return 0L; }
    }
    public static class ReplicasResponse {
        public static ReplicasResponse parseFrom(byte[] b) throws InvalidProtocolBufferException { throw new InvalidProtocolBufferException("Graph replica messages are not decoded by this stand-in."); }
        public boolean hasError() { return false; }
        public SyncTypes.Error getError() { return new SyncTypes.Error(""); }
        public List<ReplicaInfo> getReplicasList() { return Collections.emptyList(); }
    }
}
