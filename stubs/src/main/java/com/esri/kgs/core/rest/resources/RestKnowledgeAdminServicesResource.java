// Stand-in for the graph engine's admin resource (com.esri.kgs.core.rest.resources.RestKnowledgeAdminServicesResource,
// platform code not in this repository): describes and changes the graph stored in the service's folder of the site
// directory (com.esri.kgs.core.graph.GraphStore): service definition, data-model and named-type admin properties,
// constraint rules. Request bodies are JSON text.
package com.esri.kgs.core.rest.resources;

import com.esri.kgs.core.graph.GraphJobs;
import com.esri.kgs.core.graph.GraphStore;

import jakarta.servlet.ServletInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestKnowledgeAdminServicesResource {
    private static final String[] MODEL_LISTS = { "entityTypes", "relationshipTypes", "domains", "constraintRules", "searchIndex" };
    private final String folder;

    public RestKnowledgeAdminServicesResource(PortalUserInfo user, String folder) { this.folder = folder; }

    private GraphStore store(String name) { return GraphStore.open(folder, name); }

    public JSONObject describe(String tid, String name) {
        GraphStore g = store(name);
        return new JSONObject(g.service().toString()).put("name", name)
                .put("entityTypeCount", g.types(GraphStore.ENTITY).length()).put("relationshipTypeCount", g.types(GraphStore.RELATIONSHIP).length())
                .put("entityCount", g.entities().length()).put("relationshipCount", g.relationships().length());
    }

    /** The delta without the request's own parameters (the handler hands them on too when the operation's own parameter is missing). */
    private static JSONObject change(JSONObject delta) {
        if (delta == null) return null;
        JSONObject change = new JSONObject(delta.toString());
        for (String k : com.esri.sds.core.HostedFeatureStore.REQUEST_KEYS) change.remove(k);
        return change;
    }

    /** Merges the delta into the stored service definition (what the service's root describes). */
    public JSONObject updateDefinition(String tid, String name, JSONObject delta) {
        GraphStore g = store(name);
        GraphStore.merge(g.service(), change(delta));
        g.save();
        return new JSONObject().put("success", true);
    }

    /** Merges the delta into the service definition's "features". */
    public JSONObject updateFeature(String tid, String name, JSONObject delta) {
        GraphStore g = store(name);
        if (!g.service().has("features")) g.service().put("features", new JSONObject());
        GraphStore.merge(g.service().getJSONObject("features"), change(delta));
        g.save();
        return new JSONObject().put("success", true);
    }

    /** Admin properties of the data model (its own keys; types, domains and rules have their own operations). */
    public JSONObject updateDataModelAdminProperties(String tid, String name, JSONObject delta) {
        for (String k : MODEL_LISTS) if (delta != null && delta.has(k)) throw new IllegalArgumentException("'" + k + "' is not an admin property.");
        GraphStore g = store(name);
        GraphStore.merge(g.dataModel(), delta);
        g.save();
        return new JSONObject().put("success", true);
    }

    public JSONObject updateNamedTypeAdminProperties(String tid, String name, String type, JSONObject delta) {
        if (delta != null && (delta.has("name") || delta.has("properties"))) throw new IllegalArgumentException("Name and fields are not admin properties.");
        GraphStore g = store(name);
        GraphStore.merge(g.requireType(type), delta);
        g.save();
        return new JSONObject().put("success", true);
    }

    // ---- constraint rules of the data model: add/update {"rules":[{name, ...}]}, delete {"names":[...]}
    public byte[] addConstraintRules(String tid, String name, ServletInputStream body) { return rules(name, GraphStore.body(body), "add"); }
    public byte[] updateConstraintRules(String tid, String name, ServletInputStream body) { return rules(name, GraphStore.body(body), "update"); }
    public byte[] deleteConstraintRules(String tid, String name, ServletInputStream body) { return rules(name, GraphStore.body(body), "delete"); }

    private byte[] rules(String name, JSONObject in, String op) {
        GraphStore g = store(name);
        if (!g.dataModel().has("constraintRules")) g.dataModel().put("constraintRules", new JSONArray());
        JSONArray rules = g.dataModel().getJSONArray("constraintRules"), done = new JSONArray();
        JSONArray items = in.optJSONArray(op.equals("delete") ? "names" : "rules", new JSONArray());
        for (Object o : items) {
            String n = o instanceof JSONObject ? ((JSONObject) o).getString("name") : o.toString();
            int at = -1;
            for (int i = 0; i < rules.length(); i++) if (rules.getJSONObject(i).getString("name").equalsIgnoreCase(n)) at = i;
            if (op.equals("add") == (at >= 0)) throw new IllegalArgumentException("Constraint rule '" + n + "' " + (at >= 0 ? "exists." : "does not exist."));
            if (op.equals("add")) rules.put(o);
            else if (op.equals("update")) GraphStore.merge(rules.getJSONObject(at), (JSONObject) o);
            else rules.remove(at);
            done.put(n);
        }
        g.save();
        return GraphJobs.bytes(new JSONObject().put(op.equals("add") ? "added" : op.equals("update") ? "updated" : "deleted", done));
    }
}
