/*
 * Builds outgoing replica request bodies from flat form parameters, copying only the keys it names
 * so everything else in the input is dropped. sanitizeCreateReplicaRequest copies the simple
 * fields and, for a replicaFilters definition, regroups prefixed keys such as et_<id>_... and
 * rt_<id>_... into per-type objects through serializeEntityType and serializeRelationshipType,
 * which share serializeNamedType and serializeProvenanceOptions. sanitizeUnregisterReplicaRequest
 * gathers replicaId_-prefixed values into an array. Each method only reads params and returns a
 * new object.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSONParamUtils {

    /**
     * Key prefixes that mark a parameter as belonging to an entity type or a relationship type;
     * the digits after the prefix are the type's id.
     */
    private static final String ENTITY_TYPE_PREFIX = "et_";
    private static final String RELATIONSHIP_TYPE_PREFIX = "rt_";

    private JSONParamUtils() {
    }

    static JSONObject sanitizeCreateReplicaRequest(JSONObject params) {
        final JSONObject sanitizedParams = new JSONObject();
        if (params.has("requestedReplicaName")) {
            sanitizedParams.put("requestedReplicaName", params.getString("requestedReplicaName"));
        }
        if (params.has("replicaId")) {
            sanitizedParams.put("replicaId", params.getString("replicaId"));
        }
        if (params.has("replicaDefinition")) {
            String replicaDefinition = params.getString("replicaDefinition");
            // A referenceReplica definition is written only when referenceReplicaId is also
            // present; otherwise, and for any definition value other than the two handled here, no
            // definition is added.
            if (replicaDefinition.equals("referenceReplica") && params.has("referenceReplicaId")) {
                final JSONObject referenceReplica = new JSONObject().put("referenceReplicaId", params.getString("referenceReplicaId"));
                sanitizedParams.put("referenceReplica", referenceReplica);
            } else if (replicaDefinition.equals("replicaFilters")) {
                final JSONObject staticDefinition = new JSONObject();
                final JSONObject replicaFilters = new JSONObject();

                JSONArray entityTypes = new JSONArray();
                // Each entity type is found through its typeName key: et_12_typeName splits on
                // underscores into et, 12 and typeName, giving id 12, whose other et_12_ keys are
                // then gathered. The middle part must parse as a long, so et_x_typeName makes
                // Long.parseLong throw NumberFormatException. Array order follows the key set's
                // iteration, not the form's order.
                params.keySet().stream()
                        .filter(key -> key.startsWith(ENTITY_TYPE_PREFIX) && key.endsWith("typeName"))
                        .forEach(key -> {
                            String[] keyParts = key.split("_");
                            long id = Long.parseLong(keyParts[1]);
                            entityTypes.put(new JSONObject().put("entityTypeReplicaDefinition", serializeEntityType(params, id)));
                        });
                staticDefinition.put("entityTypes", entityTypes);

                JSONArray relationshipTypes = new JSONArray();
                params.keySet().stream()
                        .filter(key -> key.startsWith(RELATIONSHIP_TYPE_PREFIX) && key.endsWith("typeName"))
                        .forEach(key -> {
                            String[] keyParts = key.split("_");
                            long id = Long.parseLong(keyParts[1]);
                            relationshipTypes.put(new JSONObject().put("relationshipTypeReplicaDefinition", serializeRelationshipType(params, id)));
                        });
                staticDefinition.put("relationshipTypes", relationshipTypes);

                replicaFilters.put("staticDefinition", staticDefinition);
                sanitizedParams.put("replicaFilters", replicaFilters);
            }
        }
        if (params.has("syncDirection")) {
            sanitizedParams.put("syncDirection", params.getString("syncDirection"));
        }
        if (params.has("dataFormat")) {
            sanitizedParams.put("dataFormat", params.getString("dataFormat"));
        }
        if (params.has("async")) {
            // getBoolean accepts a boolean or the strings true and false in any case, and throws
            // JSONException for anything else.
            sanitizedParams.put("async", params.getBoolean("async"));
        }
        return sanitizedParams;

    }

    private static JSONObject serializeEntityType(JSONObject params, long id) {
        final JSONObject entityType = new JSONObject();

        // Rebuilding the prefix from the id lets every option of the type be looked up, e.g. id 12
        // reads et_12_openCypherWhereClause and et_12_includeProvenance.
        final String prefix = "et_" + id + "_";
        final String entityTypeNameKey = prefix + "typeName";

        if (params.has(entityTypeNameKey)) {
            entityType.put("typeName", params.getString(entityTypeNameKey));
        }
        // Only entity types carry documentOptions; relationship types go straight to
        // serializeNamedType.
        entityType.put("documentOptions", serializeDocumentOptions(prefix, params, id));
        return serializeNamedType(prefix, params, entityType);
    }

    private static JSONObject serializeRelationshipType(JSONObject params, long id) {
        final JSONObject relationshipType = new JSONObject();
        final String prefix = "rt_" + id + "_";

        if (params.has(prefix + "typeName")) {
            relationshipType.put("typeName", params.getString(prefix + "typeName"));
        }
        return serializeNamedType(prefix, params, relationshipType);
    }

    private static JSONObject serializeNamedType(String prefix, JSONObject params, JSONObject namedType) {
        // call out individually the properties that need to be included in the JSON
        if (params.has(prefix + "openCypherWhereClause")) {
            namedType.put("openCypherWhereClause", params.getString(prefix + "openCypherWhereClause"));
        }
        // provenanceOptions is always written, as an empty object when neither provenance key is
        // present.
        namedType.put("provenanceOptions", serializeProvenanceOptions(prefix, params));
        return namedType;
    }

    private static JSONObject serializeProvenanceOptions(String prefix, JSONObject params) {
        final JSONObject provenanceOptions = new JSONObject();

        if (params.has(prefix + "includeProvenance")) {
            provenanceOptions.put("includeProvenance", params.getBoolean(prefix + "includeProvenance"));
        }
        if (params.has(prefix + "includeSourceDocuments")) {
            provenanceOptions.put("includeSourceDocuments", params.getBoolean(prefix + "includeSourceDocuments"));
        }
        return provenanceOptions;
    }

    private static JSONObject serializeDocumentOptions(String prefix, JSONObject params, long id) {
        final JSONObject documentOptions = new JSONObject();
        if (params.has(prefix + "includeConnectedDocuments")) {
            documentOptions.put("includeConnectedDocuments", params.getBoolean(prefix + "includeConnectedDocuments"));
        }
        // Document provenance reads its own etDocs_<id>_ prefix; since etDocs_ does not start with
        // et_, these keys are never picked up by the entity-type scan.
        documentOptions.put("provenanceOptions", serializeProvenanceOptions("etDocs_" + id + "_", params));
        return documentOptions;
    }

    static JSONObject sanitizeUnregisterReplicaRequest(JSONObject params) {
        final String replicaIdPrefix = "replicaId_";
        final JSONObject sanitizedParams = new JSONObject();
        if (params.has("unregisterAll")) {
            sanitizedParams.put("unregisterAll", params.getBoolean("unregisterAll"));
        }
        JSONArray replicaIds = new JSONArray();
        // Every key starting with replicaId_ contributes its value, e.g. replicaId_1 and
        // replicaId_2; a bare replicaId key is not matched, and the array is put even when empty.
        params.keySet().stream()
                .filter(key -> key.startsWith(replicaIdPrefix))
                .forEach(key -> replicaIds.put(params.getString(key)));
        sanitizedParams.put("replicaIds", replicaIds);
        return sanitizedParams;
    }
}
