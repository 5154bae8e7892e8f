// Stand-in for the knowledge graph protobuf query messages (com.esri.arcgis.protobuf.graph.QueryResponse, platform code not in this repository).
package com.esri.arcgis.protobuf.graph;



public class QueryResponse {
    public static class GraphQueryResultHeader {
        private final byte[] bytes;
        public GraphQueryResultHeader(byte[] bytes) { this.bytes = bytes; }
        public byte[] toByteArray() { return bytes; }
    }
}
