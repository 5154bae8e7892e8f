// Stand-in for the graph engine's service resource (com.esri.kgs.core.rest.resources.RestKnowledgeServiceResource,
// platform code not in this repository): answers from the graph stored in the service's folder of the site directory
// (com.esri.kgs.core.graph.GraphStore). Request bodies and answers are JSON text (the maker's protobuf schemas are not in
// the repository); query and search answer as a stream of varint-delimited frames (header, then one frame per row).
package com.esri.kgs.core.rest.resources;

import com.esri.kgs.core.graph.GraphJobs;
import com.esri.kgs.core.graph.GraphQuery;
import com.esri.kgs.core.graph.GraphStore;
import com.esri.kgs.core.rest.request.RestRequestParameters;

import jakarta.servlet.ServletInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers graph-service requests by opening the GraphStore for the constructor's folder and the
 * request's service name, reading or changing its JSON, and returning the result as bytes through
 * GraphJobs.bytes or as a frame stream through GraphJobs.frames. The methods that change the graph
 * edit the JSON objects the store hands out in place, then call save() before answering. Each
 * ServletInputStream overload parses its body with GraphStore.body and passes it to the JSONObject
 * form. Data-model sync, export, replica creation and synchronization, and change-log trimming run
 * inside GraphJobs.submit and return its answer instead of the result itself.
 */
public class RestKnowledgeServiceResource {
    private final PortalUserInfo user;
    private final String folder;

    public RestKnowledgeServiceResource(PortalUserInfo user, String folder) { this.user = user; this.folder = folder; }

    private GraphStore store(String name) { return GraphStore.open(folder, name); }
    private static byte[] bytes(JSONObject o) { return GraphJobs.bytes(o); }

    public JSONObject describe(String tid, String name) { return new JSONObject(store(name).service().toString()); }

    public byte[] queryDataModel(String tid, String name, String format) { return bytes(store(name).dataModel()); }

    // ---- graph: query, search, applyEdits, reserveObjectIds
    public InputStream queryGraph(String tid, String name, JSONObject params, String format, boolean stream) {
        GraphQuery q = new GraphQuery(store(name), params.optString("openCypherQuery", null));
        if ("pbf".equalsIgnoreCase(format)) return GraphJobs.frames(q.headerKeys, q.rows);
        JSONObject all = new JSONObject().put("headerKeys", q.headerKeys).put("rows", q.rows);
        return new ByteArrayInputStream(all.toString().getBytes(StandardCharsets.UTF_8));
    }

    public InputStream queryGraph(String tid, String name, ServletInputStream body, boolean stream) {
        return queryGraph(tid, name, GraphStore.body(body), "pbf", stream);
    }

    public InputStream search(String tid, String name, JSONObject params, boolean stream) {
        String text = params.optString("searchQuery", "");
        if (text.trim().isEmpty()) throw new IllegalArgumentException("searchQuery is required.");
        Object filter = params.opt("namedTypesFilter");
        JSONArray types = filter instanceof JSONArray ? (JSONArray) filter
                : filter == null || filter.toString().isEmpty() ? null : new JSONArray(filter.toString().startsWith("[") ? filter.toString() : "[\"" + filter + "\"]");
        List<JSONArray> rows = new ArrayList<>();
        for (JSONObject hit : store(name).search(text, params.optString("typeCategoryFilter", "both"), types, params.optInt("maxNumResults", 1000)))
            rows.add(new JSONArray().put(hit));
        return GraphJobs.frames(Collections.singletonList("result"), rows);
    }

    public InputStream search(String tid, String name, ServletInputStream body, boolean stream) {
        return search(tid, name, GraphStore.body(body), stream);
    }

    public byte[] applyEdits(String tid, String name, ServletInputStream body) { return bytes(store(name).applyEdits(GraphStore.body(body))); }

    public byte[] reserveObjectIDs(String tid, String name, String typeName, Integer count) {
        GraphStore g = store(name);
        JSONObject t = g.requireType(typeName), next = g.nextObjectIds();
        long first = next.optLong(t.getString("name"), 1);
        if (count < 1) count = 0; // reserves nothing
        next.put(t.getString("name"), first + count);
        g.save();
        JSONArray ids = new JSONArray();
        for (long i = first; i < first + count; i++) ids.put(i);
        return bytes(new JSONObject().put("typeName", t.getString("name")).put("objectIds", ids));
    }

    // ---- data model edits (bodies: see README)
    public byte[] addNamedType(String tid, String name, ServletInputStream body) {
        GraphStore g = store(name);
        JSONObject in = GraphStore.body(body), out = new JSONObject();
        for (String c : new String[] { GraphStore.ENTITY, GraphStore.RELATIONSHIP }) {
            JSONArray added = new JSONArray();
            for (Object o : in.optJSONArray(c + "Types", new JSONArray())) {
                JSONObject t = (JSONObject) o;
                if (g.namedType(t.getString("name")) != null) throw new IllegalArgumentException("Named type '" + t.getString("name") + "' exists.");
                if (!t.has("properties")) t.put("properties", new JSONObject());
                g.types(c).put(t);
                added.put(t.getString("name"));
            }
            out.put(c + "TypesAdded", added);
        }
        g.save();
        return bytes(out);
    }

    public byte[] updateNamedType(String tid, String name, String type, ServletInputStream body) {
        GraphStore g = store(name);
        JSONObject t = g.requireType(type), in = GraphStore.body(body);
        in.remove("name");
        GraphStore.merge(t, in);
        g.save();
        return bytes(new JSONObject().put("updated", t.getString("name")));
    }

    public byte[] deleteNamedType(String tid, String name, String type) {
        GraphStore g = store(name);
        JSONObject t = g.requireType(type);
        for (Object o : g.categoryOf(type).equals(GraphStore.ENTITY) ? g.entities() : g.relationships())
            if (((JSONObject) o).getString("typeName").equalsIgnoreCase(type))
                throw new IllegalArgumentException("Named type '" + type + "' still has stored " + (g.categoryOf(type).equals(GraphStore.ENTITY) ? "entities." : "relationships."));
        JSONArray list = g.types(g.categoryOf(type));
        for (int i = 0; i < list.length(); i++) if (list.get(i) == t) list.remove(i);
        g.save();
        return bytes(new JSONObject().put("deleted", t.getString("name")));
    }

    /** Fields of a named type (its "properties"), keyed by name: add/update take {"properties":[{name, fieldType...}]}. */
    private byte[] editMembers(String name, String type, String key, JSONObject in, boolean add, boolean delete) {
        GraphStore g = store(name);
        JSONObject t = g.requireType(type);
        if (!t.has(key)) t.put(key, new JSONObject());
        JSONObject members = t.getJSONObject(key);
        JSONArray done = new JSONArray();
        if (delete) {
            for (Object n : in.optJSONArray("names", new JSONArray())) {
                if (members.remove(n.toString()) == null) throw new IllegalArgumentException("'" + n + "' is not in " + key + " of " + type + ".");
                done.put(n);
            }
        } else {
            for (Object o : in.optJSONArray(key, new JSONArray())) {
                JSONObject f = (JSONObject) o;
                String n = f.getString("name");
                if (add == members.has(n)) throw new IllegalArgumentException("'" + n + "' " + (add ? "is already" : "is not") + " in " + key + " of " + type + ".");
                if (add) members.put(n, f);
                else GraphStore.merge(members.getJSONObject(n), f);
                done.put(n);
            }
        }
        g.save();
        return bytes(new JSONObject().put("namedType", t.getString("name")).put(add ? "added" : delete ? "deleted" : "updated", done));
    }

    public byte[] addField(String tid, String name, String type, ServletInputStream body) { return editMembers(name, type, "properties", GraphStore.body(body), true, false); }
    public byte[] updateField(String tid, String name, String type, ServletInputStream body) { return editMembers(name, type, "properties", GraphStore.body(body), false, false); }
    public byte[] deleteField(String tid, String name, String type, ServletInputStream body) { return editMembers(name, type, "properties", GraphStore.body(body), false, true); }
    public byte[] addIndex(String tid, String name, String type, ServletInputStream body) { return editMembers(name, type, "fieldIndexes", GraphStore.body(body), true, false); }
    public byte[] deleteIndex(String tid, String name, String type, ServletInputStream body) { return editMembers(name, type, "fieldIndexes", GraphStore.body(body), false, true); }

    /** Domains of the data model, keyed by name: add takes {"domains":[{name, ...}]}, update a domain's delta. */
    public byte[] addDomain(String tid, String name, ServletInputStream body) {
        GraphStore g = store(name);
        JSONObject domains = domains(g);
        JSONArray added = new JSONArray();
        for (Object o : GraphStore.body(body).optJSONArray("domains", new JSONArray())) {
            JSONObject d = (JSONObject) o;
            if (domains.has(d.getString("name"))) throw new IllegalArgumentException("Domain '" + d.getString("name") + "' exists.");
            domains.put(d.getString("name"), d);
            added.put(d.getString("name"));
        }
        g.save();
        return bytes(new JSONObject().put("added", added));
    }

    public byte[] updateDomain(String tid, String name, String domain, ServletInputStream body) {
        GraphStore g = store(name);
        JSONObject d = domains(g).optJSONObject(domain);
        if (d == null) throw new IllegalArgumentException("Domain '" + domain + "' does not exist.");
        JSONObject in = GraphStore.body(body);
        in.remove("name");
        GraphStore.merge(d, in);
        g.save();
        return bytes(new JSONObject().put("updated", domain));
    }

    public byte[] deleteDomain(String tid, String name, String domain, ServletInputStream body) {
        GraphStore g = store(name);
        if (domains(g).remove(domain) == null) throw new IllegalArgumentException("Domain '" + domain + "' does not exist.");
        g.save();
        return bytes(new JSONObject().put("deleted", domain));
    }

    private static JSONObject domains(GraphStore g) {
        if (!g.dataModel().has("domains")) g.dataModel().put("domains", new JSONObject());
        return g.dataModel().getJSONObject("domains");
    }

    /** The properties that search reads, per named type: {"addSearchProperties":{type:[p]}, "deleteSearchProperties":{type:[p]}}. */
    public byte[] updateSearchIndex(String tid, String name, ServletInputStream body) {
        GraphStore g = store(name);
        JSONObject in = GraphStore.body(body), index = g.dataModel().optJSONObject("searchIndex", new JSONObject());
        g.dataModel().put("searchIndex", index);
        for (String op : new String[] { "addSearchProperties", "deleteSearchProperties" }) {
            JSONObject byType = in.optJSONObject(op, new JSONObject());
            for (String type : byType.keySet()) {
                String t = g.requireType(type).getString("name");
                JSONArray props = index.optJSONArray(t, new JSONArray());
                for (Object p : byType.getJSONArray(type)) {
                    List<Object> now = props.toList();
                    if (op.startsWith("add") && !now.contains(p)) props.put(p);
                    if (op.startsWith("delete") && now.contains(p)) props.remove(now.indexOf(p));
                }
                index.put(t, props);
            }
        }
        g.save();
        return bytes(new JSONObject().put("searchIndex", index));
    }

    public byte[] syncDataModel(String tid, RestRequestParameters p, ServletInputStream body) {
        return GraphJobs.submit(p, () -> store(p.getServiceName()).syncDataModel());
    }

    // ---- client data: named values the clients keep with the graph
    public byte[] getClientDataKeys(String tid, String name, String format) {
        return bytes(new JSONObject().put("keys", new JSONArray(store(name).clientData().keySet())));
    }

    public byte[] upsertClientData(String tid, String name, ServletInputStream body) {
        GraphStore g = store(name);
        JSONObject in = GraphStore.body(body).optJSONObject("clientData", new JSONObject());
        for (String k : in.keySet()) g.clientData().put(k, in.get(k));
        g.save();
        return bytes(new JSONObject().put("upserted", new JSONArray(in.keySet())));
    }

    public byte[] deleteClientData(String tid, String name, ServletInputStream body) {
        GraphStore g = store(name);
        JSONArray deleted = new JSONArray();
        for (Object k : GraphStore.body(body).optJSONArray("keys", new JSONArray())) if (g.clientData().remove(k.toString()) != null) deleted.put(k);
        g.save();
        return bytes(new JSONObject().put("deleted", deleted));
    }

    public byte[] fetchClientData(String tid, String name, ServletInputStream body) {
        GraphStore g = store(name);
        JSONObject out = new JSONObject();
        for (Object k : GraphStore.body(body).optJSONArray("keys", new JSONArray())) if (g.clientData().has(k.toString())) out.put(k.toString(), g.clientData().get(k.toString()));
        return bytes(new JSONObject().put("clientData", out));
    }

    // ---- data transfer: export the graph (optionally only {"namedTypes":[...]}) as a job result
    public byte[] export(String tid, RestRequestParameters p, JSONObject params, String env) {
        Object f = params.opt("namedTypes");
        JSONArray types = f == null ? null : f instanceof JSONArray ? (JSONArray) f : new JSONArray(f.toString());
        return GraphJobs.submit(p, () -> {
            GraphStore g = store(p.getServiceName());
            JSONObject out = new JSONObject().put("dataModel", g.dataModel());
            for (String c : new String[] { GraphStore.ENTITY, GraphStore.RELATIONSHIP }) {
                JSONArray items = new JSONArray();
                for (Object o : c.equals(GraphStore.ENTITY) ? g.entities() : g.relationships())
                    if (types == null || types.toList().stream().anyMatch(t -> t.toString().equalsIgnoreCase(((JSONObject) o).getString("typeName"))))
                        items.put(GraphStore.value((JSONObject) o, c));
                out.put(c.equals(GraphStore.ENTITY) ? "entities" : "relationships", items);
            }
            return out;
        });
    }

    public byte[] export(String tid, RestRequestParameters p, ServletInputStream body, String env) { return export(tid, p, GraphStore.body(body), env); }

    // ---- replicas: {requestedReplicaName, replicaId?, replicaFilters.staticDefinition{entityTypes, relationshipTypes}, syncDirection}:
    // copies of part of the graph; synchronize answers the replica's current content (its types; all when none are named)
    public byte[] createReplica(String tid, RestRequestParameters p, JSONObject params) {
        return GraphJobs.submit(p, () -> {
            GraphStore g = store(p.getServiceName());
            String replicaName = params.optString("requestedReplicaName", "");
            if (replicaName.isEmpty()) throw new IllegalArgumentException("requestedReplicaName is required.");
            JSONObject filters = params.optJSONObject("replicaFilters", new JSONObject());
            for (String t : replicaTypes(filters)) g.requireType(t);
            long now = System.currentTimeMillis();
            JSONObject r = new JSONObject().put("replicaId", params.optString("replicaId", UUID.randomUUID().toString()).replaceAll("[{}]", ""))
                    .put("replicaName", replicaName).put("replicaOwner", user == null || user.getUserName() == null ? "" : user.getUserName())
                    .put("creationDate", now).put("lastSyncDate", now).put("syncDirection", params.optString("syncDirection", "download"))
                    .put("replicaFilters", filters);
            g.list("replicas").put(r);
            g.save();
            return r;
        });
    }

    private static List<String> replicaTypes(JSONObject filters) {
        List<String> out = new ArrayList<>();
        JSONObject def = filters.optJSONObject("staticDefinition", new JSONObject());
        for (String c : new String[] { GraphStore.ENTITY, GraphStore.RELATIONSHIP })
            for (Object o : def.optJSONArray(c + "Types", new JSONArray()))
                out.add(((JSONObject) o).getJSONObject(c + "TypeReplicaDefinition").getString("typeName"));
        return out;
    }

    public byte[] createReplica(String tid, RestRequestParameters p, ServletInputStream body) { return createReplica(tid, p, GraphStore.body(body)); }

    public byte[] replicas(String tid, String name, String format) {
        JSONArray out = new JSONArray();
        for (Object o : store(name).list("replicas")) {
            JSONObject r = (JSONObject) o;
            out.put(new JSONObject().put("replicaId", r.get("replicaId")).put("replicaName", r.get("replicaName")).put("lastSyncDate", r.get("lastSyncDate")));
        }
        return bytes(new JSONObject().put("replicas", out));
    }

    private static JSONObject replica(GraphStore g, String id) {
        for (Object o : g.list("replicas")) if (((JSONObject) o).getString("replicaId").equalsIgnoreCase(id.replaceAll("[{}]", ""))) return (JSONObject) o;
        throw new IllegalArgumentException("Replica '" + id + "' does not exist.");
    }

    public byte[] replicaDefinition(String tid, String name, String id) { return bytes(new JSONObject().put("replicaDefinition", replica(store(name), id))); }

    public byte[] synchronizeReplica(String tid, RestRequestParameters p, String id, ServletInputStream body) {
        return GraphJobs.submit(p, () -> {
            GraphStore g = store(p.getServiceName());
            JSONObject r = replica(g, id);
            List<String> types = replicaTypes(r.getJSONObject("replicaFilters"));
            JSONArray items = new JSONArray();
            for (String c : new String[] { GraphStore.ENTITY, GraphStore.RELATIONSHIP })
                for (Object o : c.equals(GraphStore.ENTITY) ? g.entities() : g.relationships())
                    if (types.isEmpty() || types.stream().anyMatch(t -> t.equalsIgnoreCase(((JSONObject) o).getString("typeName"))))
                        items.put(GraphStore.value((JSONObject) o, c));
            r.put("lastSyncDate", System.currentTimeMillis());
            g.save();
            return new JSONObject().put("replicaId", r.get("replicaId")).put("content", items);
        });
    }

    public byte[] unregisterReplica(String tid, RestRequestParameters p, JSONObject params) { return unregister(p.getServiceName(), params); }
    public byte[] unregisterReplica(String tid, String name, ServletInputStream body) { return unregister(name, GraphStore.body(body)); }

    /** {unregisterAll} or {replicaIds:[...]}. */
    private byte[] unregister(String name, JSONObject params) {
        GraphStore g = store(name);
        JSONArray list = g.list("replicas"), done = new JSONArray();
        List<JSONObject> gone = new ArrayList<>();
        if (params.optBoolean("unregisterAll")) for (Object o : list) gone.add((JSONObject) o);
        for (Object id : params.optJSONArray("replicaIds", new JSONArray())) gone.add(replica(g, id.toString()));
        for (JSONObject r : gone) {
            for (int i = list.length() - 1; i >= 0; i--) if (list.get(i) == r) list.remove(i);
            done.put(r.get("replicaId"));
        }
        g.save();
        return bytes(new JSONObject().put("unregistered", done));
    }

    /** The stand-in keeps no change log (synchronize answers current content), so there is nothing to trim. */
    public byte[] trimChangeLog(String tid, RestRequestParameters p, ServletInputStream body) {
        return GraphJobs.submit(p, () -> new JSONObject().put("trimmed", 0));
    }
}
