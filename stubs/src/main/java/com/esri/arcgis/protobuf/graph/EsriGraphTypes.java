// Stand-in for the knowledge graph protobuf value types (com.esri.arcgis.protobuf.graph.EsriGraphTypes, platform code not in this repository).
package com.esri.arcgis.protobuf.graph;



public class EsriGraphTypes {
    public static class AnyValue { private final Object value; public AnyValue(Object v) { value = v; } public Object getValue() { return value; } }
    public static class SpatialReference { public int getWkid() { return 4326; } }
}
