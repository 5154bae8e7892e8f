// Stand-in for the knowledge graph replica (sync) messages (com.esri.arcgis.protobuf.graph.SyncTypes, the maker's
// generated class, not in this repository): the fields the replica pages read, taken from the graph engine stand-in's
// JSON replica definition (replicaFilters.staticDefinition as the create-replica request gives it; no parameters).
package com.esri.arcgis.protobuf.graph;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSON replica definition in the getter shapes of the generated replica messages:
 * ReplicaFilters leads to StaticDefinition, whose entity and relationship lists wrap each array
 * element, and each wrapper reads with opt lookups, so absent keys give empty strings, false or
 * empty objects instead of errors.
 */
public class SyncTypes {
    public static class IncludeProvenance {
        private final JSONObject json;
        IncludeProvenance(JSONObject json) { this.json = json; }
        public boolean getIncludeSourceDocuments() { return json.optBoolean("includeSourceDocuments"); }
    }
    public static class ProvenanceOptions {
        private final JSONObject json;
        ProvenanceOptions(JSONObject json) { this.json = json == null ? new JSONObject() : json; }
        public IncludeProvenance getIncludeProvenance() { return new IncludeProvenance(json); }
        /**
         * Reads an includeProvenance flag from the JSON, whereas a generated protobuf has-method
         * reports whether the field is set.
         */
        public boolean hasIncludeProvenance() { return json.optBoolean("includeProvenance"); }
    }
    public static class IncludeConnectedDocuments {
        private final JSONObject json;
        IncludeConnectedDocuments(JSONObject json) { this.json = json; }
        public ProvenanceOptions getProvenanceOptions() { return new ProvenanceOptions(json.optJSONObject("provenanceOptions")); }
        public boolean hasProvenanceOptions() { return json.has("provenanceOptions"); }
    }
    public static class DocumentOptions {
        private final JSONObject json;
        DocumentOptions(JSONObject json) { this.json = json == null ? new JSONObject() : json; }
        public IncludeConnectedDocuments getIncludeConnectedDocuments() { return new IncludeConnectedDocuments(json); }
        public boolean hasIncludeConnectedDocuments() { return json.optBoolean("includeConnectedDocuments"); }
    }
    public static class NamedTypeReplicaDefinition {
        private final JSONObject json;
        NamedTypeReplicaDefinition(JSONObject json) { this.json = json == null ? new JSONObject() : json; }
        public String getTypeName() { return json.optString("typeName"); }
        public String getOpenCypherWhereClause() { return json.optString("openCypherWhereClause"); }
        /**
         * Always empty, whatever the JSON holds; a generated protobuf map getter returns the
         * message's entries.
         */
        public Map<String, EsriGraphTypes.AnyValue> getParametersMap() { return Collections.emptyMap(); }
        public ProvenanceOptions getProvenanceOptions() { return new ProvenanceOptions(json.optJSONObject("provenanceOptions")); }
    }
    public static class EntityTypeReplicaDefinition {
        private final NamedTypeReplicaDefinition def;
        EntityTypeReplicaDefinition(Object json) { def = new NamedTypeReplicaDefinition(((JSONObject) json).optJSONObject("entityTypeReplicaDefinition")); }
        public NamedTypeReplicaDefinition getEntityTypeReplicaDefinition() { return def; }
        public DocumentOptions getDocumentOptions() { return new DocumentOptions(def.json.optJSONObject("documentOptions")); }
    }
    public static class RelationshipTypeReplicaDefinition {
        private final NamedTypeReplicaDefinition def;
        RelationshipTypeReplicaDefinition(Object json) { def = new NamedTypeReplicaDefinition(((JSONObject) json).optJSONObject("relationshipTypeReplicaDefinition")); }
        public NamedTypeReplicaDefinition getRelationshipTypeReplicaDefinition() { return def; }
    }
    public static class StaticDefinition {
        private final JSONObject json;
        StaticDefinition(JSONObject json) { this.json = json == null ? new JSONObject() : json; }
        public List<EntityTypeReplicaDefinition> getEntityTypesList() { return Json.list(json.optJSONArray("entityTypes"), EntityTypeReplicaDefinition::new); }
        public List<RelationshipTypeReplicaDefinition> getRelationshipTypesList() { return Json.list(json.optJSONArray("relationshipTypes"), RelationshipTypeReplicaDefinition::new); }
    }
    public static class ReplicaFilters {
        private final JSONObject json;
        ReplicaFilters(JSONObject json) { this.json = json == null ? new JSONObject() : json; }
        public StaticDefinition getStaticDefinition() { return new StaticDefinition(json.optJSONObject("staticDefinition")); }
        /**
         * Always null, unlike a generated protobuf getter, which never returns null.
         */
        public Object getInputTransform() { return null; }
        public EsriGraphTypes.SpatialReference getInSr() { return new EsriGraphTypes.SpatialReference(); }
    }
    public static class Error { private final String m; public Error(String m) { this.m = m; } public String getErrorMessage() { return m; } }

    /** Reading the engine stand-in's JSON answers. */
    static final class Json {
        static JSONObject parse(byte[] b) throws InvalidProtocolBufferException {
            try { return new JSONObject(new String(b, StandardCharsets.UTF_8)); }
            catch (JSONException e) { throw new InvalidProtocolBufferException("Not a graph engine message: " + e.getMessage()); }
        }
        static <T> List<T> list(JSONArray a, Function<Object, T> make) {
            List<T> out = new ArrayList<>();
            for (int i = 0; a != null && i < a.length(); i++) out.add(make.apply(a.get(i)));
            return out;
        }
        /** A UUID as its 16 bytes, big-endian (the form StringUtils.convertByteStringToUUID reads). */
        static ByteString uuid(String s) {
            UUID u = UUID.fromString(s.replaceAll("[{}]", ""));
            return ByteString.copyFrom(ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());
        }
    }
}
