// Stand-in for the knowledge graph protobuf replica (sync) messages (com.esri.arcgis.protobuf.graph.SyncTypes, platform code not in this repository).
package com.esri.arcgis.protobuf.graph;



import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SyncTypes {
    public static class IncludeProvenance { public boolean getIncludeSourceDocuments() { return false; } }
    public static class ProvenanceOptions { public IncludeProvenance getIncludeProvenance() { return new IncludeProvenance(); } public boolean hasIncludeProvenance() { return false; } }
    public static class IncludeConnectedDocuments { public ProvenanceOptions getProvenanceOptions() { return new ProvenanceOptions(); } public boolean hasProvenanceOptions() { return false; } }
    public static class DocumentOptions { public IncludeConnectedDocuments getIncludeConnectedDocuments() { return new IncludeConnectedDocuments(); } public boolean hasIncludeConnectedDocuments() { return false; } }
    public static class NamedTypeReplicaDefinition {
        public String getTypeName() { return ""; }
        public String getOpenCypherWhereClause() { return ""; }
        public Map<String, EsriGraphTypes.AnyValue> getParametersMap() { return Collections.emptyMap(); }
        public ProvenanceOptions getProvenanceOptions() { return new ProvenanceOptions(); }
    }
    public static class EntityTypeReplicaDefinition {
        public NamedTypeReplicaDefinition getEntityTypeReplicaDefinition() { return new NamedTypeReplicaDefinition(); }
        public DocumentOptions getDocumentOptions() { return new DocumentOptions(); }
    }
    public static class RelationshipTypeReplicaDefinition { public NamedTypeReplicaDefinition getRelationshipTypeReplicaDefinition() { return new NamedTypeReplicaDefinition(); } }
    public static class StaticDefinition {
        public List<EntityTypeReplicaDefinition> getEntityTypesList() { return Collections.emptyList(); }
        public List<RelationshipTypeReplicaDefinition> getRelationshipTypesList() { return Collections.emptyList(); }
    }
    public static class ReplicaFilters {
        public StaticDefinition getStaticDefinition() { return new StaticDefinition(); }
        public Object getInputTransform() { return null; }
        public EsriGraphTypes.SpatialReference getInSr() { return new EsriGraphTypes.SpatialReference(); }
    }
    public static class Error { private final String m; public Error(String m) { this.m = m; } public String getErrorMessage() { return m; } }
}
