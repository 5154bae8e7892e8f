// Part of the graph engine stand-in (com.esri.kgs, platform code not in this repository): one knowledge graph, stored as
// graph.json in the service's folder of the site directory (service description, data model, entities, relationships,
// client data, replicas). Every read and edit of the engine stand-in goes through here; edits are written back at once.
package com.esri.kgs.core.graph;

import com.esri.arcgis.discovery.admin.SiteManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphStore {
    public static final String ENTITY = "entity", RELATIONSHIP = "relationship";
    private final File file;
    private final JSONObject graph;

    private GraphStore(File file) {
        this.file = file;
        try {
            graph = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("Knowledge graph service not found.", e);
        }
    }

    /** The graph of service {@code name} in {@code folder} (null: root folder). */
    public static GraphStore open(String folder, String name) {
        if (name != null && name.contains("/")) { folder = name.substring(0, name.lastIndexOf('/')); name = name.substring(name.lastIndexOf('/') + 1); }
        return new GraphStore(new File(SiteManager.getInstance().getConfigStore().serviceDir(folder, name, "KnowledgeGraphServer"), "graph.json"));
    }

    /** Writes the graph back to its file. */
    public synchronized void save() {
        try {
            Files.writeString(file.toPath(), graph.toString(2), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the knowledge graph: " + e.getMessage(), e);
        }
    }

    public JSONObject service() { return section("service"); }
    public JSONObject dataModel() { return section("dataModel"); }
    public JSONObject clientData() { return section("clientData"); }
    /** The next object id that reserveObjectIds hands out, by named type (kept beside the data model, not in it). */
    public JSONObject nextObjectIds() { return section("nextObjectIds"); }
    public JSONArray list(String key) {
        if (!graph.has(key)) graph.put(key, new JSONArray());
        return graph.getJSONArray(key);
    }
    public JSONArray entities() { return list("entities"); }
    public JSONArray relationships() { return list("relationships"); }
    private JSONObject section(String key) {
        if (!graph.has(key)) graph.put(key, new JSONObject());
        return graph.getJSONObject(key);
    }
    public JSONArray types(String category) {
        JSONObject dm = dataModel();
        String key = category.equals(ENTITY) ? "entityTypes" : "relationshipTypes";
        if (!dm.has(key)) dm.put(key, new JSONArray());
        return dm.getJSONArray(key);
    }

    /** The entity or relationship type of that name (case-insensitive), or null. */
    public JSONObject namedType(String name) {
        for (String c : new String[] { ENTITY, RELATIONSHIP })
            for (Object o : types(c)) if (((JSONObject) o).getString("name").equalsIgnoreCase(name)) return (JSONObject) o;
        return null;
    }
    public JSONObject requireType(String name) {
        JSONObject t = namedType(name);
        if (t == null) throw new IllegalArgumentException("Named type '" + name + "' does not exist.");
        return t;
    }
    public String categoryOf(String typeName) {
        for (Object o : types(ENTITY)) if (((JSONObject) o).getString("name").equalsIgnoreCase(typeName)) return ENTITY;
        return namedType(typeName) == null ? null : RELATIONSHIP;
    }

    /** Entities and relationships as the engine answers them: {_objectType, _typeName, _id, _properties[, origin, destination]}. */
    public static JSONObject value(JSONObject stored, String category) {
        JSONObject v = new JSONObject().put("_objectType", category).put("_typeName", stored.getString("typeName"))
                .put("_id", stored.getString("globalid")).put("_properties", stored.optJSONObject("properties", new JSONObject()));
        if (category.equals(RELATIONSHIP))
            v.put("_originEntityId", stored.getString("origin")).put("_destinationEntityId", stored.getString("destination"));
        return v;
    }

    public JSONObject find(JSONArray items, String id) {
        for (Object o : items) if (((JSONObject) o).getString("globalid").equalsIgnoreCase(id)) return (JSONObject) o;
        return null;
    }

    // ---- apply edits: {entityAdds, entityUpdates, entityDeletes, relationshipAdds, relationshipUpdates, relationshipDeletes}
    public synchronized JSONObject applyEdits(JSONObject edits) {
        JSONObject result = new JSONObject().put("hasError", false);
        JSONArray goneWithEntities = new JSONArray();
        for (String c : new String[] { ENTITY, RELATIONSHIP }) {
            JSONArray items = c.equals(ENTITY) ? entities() : relationships();
            JSONArray added = new JSONArray(), updated = new JSONArray(), deleted = c.equals(ENTITY) ? new JSONArray() : goneWithEntities;
            for (Object o : edits.optJSONArray(c + "Adds", new JSONArray())) {
                JSONObject in = (JSONObject) o;
                String type = in.optString("_typeName", in.optString("typeName"));
                if (!c.equals(categoryOf(type))) throw new IllegalArgumentException("No " + c + " type '" + type + "'.");
                JSONObject s = new JSONObject().put("typeName", requireType(type).getString("name"))
                        .put("globalid", in.optString("_id", "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}"))
                        .put("properties", in.optJSONObject("_properties", new JSONObject()));
                if (c.equals(RELATIONSHIP)) {
                    for (String end : new String[] { "_originEntityId", "_destinationEntityId" })
                        if (find(entities(), in.optString(end)) == null) throw new IllegalArgumentException("No entity '" + in.optString(end) + "'.");
                    s.put("origin", in.getString("_originEntityId")).put("destination", in.getString("_destinationEntityId"));
                }
                items.put(s);
                added.put(new JSONObject().put("_id", s.getString("globalid")));
            }
            for (Object o : edits.optJSONArray(c + "Updates", new JSONArray())) {
                JSONObject in = (JSONObject) o, s = find(items, in.optString("_id"));
                if (s == null) throw new IllegalArgumentException("No " + c + " '" + in.optString("_id") + "'.");
                JSONObject props = in.optJSONObject("_properties", new JSONObject());
                for (String k : props.keySet()) s.getJSONObject("properties").put(k, props.get(k));
                updated.put(new JSONObject().put("_id", s.getString("globalid")));
            }
            for (Object o : edits.optJSONArray(c + "Deletes", new JSONArray())) {
                JSONObject in = (JSONObject) o;
                for (Object id : in.optJSONArray("_ids", new JSONArray())) {
                    JSONObject s = find(items, id.toString());
                    boolean gone = false;
                    for (Object d : deleted) gone |= s == null && ((JSONObject) d).getString("_id").equalsIgnoreCase(id.toString());
                    if (gone) continue; // a relationship deleted with its entity above
                    if (s == null) throw new IllegalArgumentException("No " + c + " '" + id + "'.");
                    items.remove(indexOf(items, s));
                    if (c.equals(ENTITY)) // relationships that end at a deleted entity go with it, listed in relationshipDeleteResults
                        for (int i = relationships().length() - 1; i >= 0; i--) {
                            JSONObject r = relationships().getJSONObject(i);
                            if (r.getString("origin").equalsIgnoreCase(id.toString()) || r.getString("destination").equalsIgnoreCase(id.toString()))
                                goneWithEntities.put(new JSONObject().put("_id", ((JSONObject) relationships().remove(i)).getString("globalid")));
                        }
                    deleted.put(new JSONObject().put("_id", s.getString("globalid")));
                }
            }
            result.put(c + "AddResults", added).put(c + "UpdateResults", updated).put(c + "DeleteResults", deleted);
        }
        save();
        return result;
    }

    private static int indexOf(JSONArray a, Object o) {
        for (int i = 0; i < a.length(); i++) if (a.get(i) == o) return i;
        return -1;
    }

    /** Text search: entities/relationships whose string properties contain the words of {@code query} (case-insensitive). */
    public List<JSONObject> search(String query, String category, JSONArray typeFilter, int max) {
        List<JSONObject> hits = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (String c : new String[] { ENTITY, RELATIONSHIP }) {
            if (!category.equalsIgnoreCase("both") && !category.equalsIgnoreCase(c) && !category.equalsIgnoreCase(c + "s")) continue;
            for (Object o : c.equals(ENTITY) ? entities() : relationships()) {
                JSONObject s = (JSONObject) o;
                if (typeFilter != null && typeFilter.length() > 0 && !typeFilter.toList().stream().anyMatch(t -> t.toString().equalsIgnoreCase(s.getString("typeName"))))
                    continue;
                StringBuilder text = new StringBuilder();
                JSONArray indexed = dataModel().optJSONObject("searchIndex", new JSONObject()).optJSONArray(s.getString("typeName"));
                JSONObject props = s.optJSONObject("properties", new JSONObject());
                for (String k : props.keySet())
                    if (props.get(k) instanceof String && (indexed == null || indexed.toList().contains(k))) text.append(' ').append(props.getString(k).toLowerCase(Locale.ROOT));
                boolean all = true;
                for (String w : words) all &= text.indexOf(w) >= 0;
                if (all && hits.size() < max) hits.add(value(s, c));
            }
        }
        return hits;
    }

    /** Adds to the data model the types and properties the stored graph uses but the data model lacks; returns what was added. */
    public synchronized JSONObject syncDataModel() {
        JSONArray added = new JSONArray();
        for (String c : new String[] { ENTITY, RELATIONSHIP })
            for (Object o : c.equals(ENTITY) ? entities() : relationships()) {
                JSONObject s = (JSONObject) o, t = namedType(s.getString("typeName"));
                if (t == null) {
                    t = new JSONObject().put("name", s.getString("typeName")).put("properties", new JSONObject());
                    types(c).put(t);
                    added.put(s.getString("typeName"));
                }
                JSONObject fields = t.optJSONObject("properties", new JSONObject());
                t.put("properties", fields);
                JSONObject props = s.optJSONObject("properties", new JSONObject());
                for (String k : props.keySet())
                    if (!fields.has(k)) {
                        Object v = props.get(k);
                        fields.put(k, new JSONObject().put("name", k).put("fieldType", v instanceof Number
                                ? (v instanceof Integer || v instanceof Long ? "esriFieldTypeBigInteger" : "esriFieldTypeDouble") : "esriFieldTypeString"));
                        added.put(t.getString("name") + "." + k);
                    }
            }
        save();
        return new JSONObject().put("added", added);
    }

    /** The body of a request to the engine, read as JSON text (an empty body is {}). */
    public static JSONObject body(InputStream in) {
        try {
            String s = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read the request body.", e);
        }
    }

    /** Merges {@code delta} into {@code target} (nested objects key by key). */
    public static JSONObject merge(JSONObject target, JSONObject delta) {
        if (delta == null) throw new IllegalArgumentException("Nothing to update.");
        for (String k : delta.keySet()) {
            Object v = delta.get(k);
            if (v instanceof JSONObject && target.optJSONObject(k) != null) merge(target.getJSONObject(k), (JSONObject) v);
            else target.put(k, v);
        }
        return target;
    }
}
