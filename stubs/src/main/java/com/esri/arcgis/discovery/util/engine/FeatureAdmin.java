// Stand-in for the GIS engine's feature service (platform code not in this repository): the admin side that the
// engine's service object hands out (AdminFeatureServiceHandler, AdminFeatureLayerHandler: describes and changes the
// service's stored definition, "serviceDescription" of its service.json, and empties a layer's stored features,
// "data", saving the service in the site directory), and a map service's feature access answering queryDomains and
// queryDataElements from the layers of the stored FeatureServer definition.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureLayerHandler;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureServiceHandler;
import com.esri.arcgis.rest.server.featureserver.ServiceHandlers;
import com.esri.sds.core.HostedFeatureStore;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureAdmin implements ServiceHandlers {
    private final Service service;

    public FeatureAdmin(Service service) { this.service = service; }

    private JSONObject definition() {
        JSONObject d = service.raw().optJSONObject("serviceDescription");
        if (d == null) service.raw().put("serviceDescription", d = new JSONObject());
        return d;
    }
    private JSONObject save(JSONObject result) {
        SiteManager.getInstance().getConfigStore().saveService(service.getFolderName(), service);
        return result;
    }
    private JSONObject layer(int id) {
        for (String k : new String[] {"layers", "tables"}) {
            JSONArray a = definition().optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) if (a.getJSONObject(i).optInt("id", -1) == id) return a.getJSONObject(i);
        }
        throw new IllegalArgumentException("Layer " + id + " does not exist.");
    }
    private static void merge(JSONObject target, JSONObject delta) { for (String k : delta.keySet()) if (!k.equals("id") && !HostedFeatureStore.REQUEST_KEYS.contains(k)) target.put(k, delta.get(k)); }

    /** Adds (add) or removes (delete) the delta's layers/tables by id, or its fields of one layer. */
    private JSONObject change(JSONObject target, JSONObject delta, String list, boolean add) {
        JSONArray items = delta.optJSONArray(list), have = target.optJSONArray(list);
        if (have == null) target.put(list, have = new JSONArray());
        String key = list.equals("fields") ? "name" : "id";
        for (int i = 0; items != null && i < items.length(); i++) {
            String name = String.valueOf(items.getJSONObject(i).opt(key));
            int at = -1;
            for (int j = 0; j < have.length(); j++) if (String.valueOf(have.getJSONObject(j).opt(key)).equalsIgnoreCase(name)) at = j;
            if (add && at >= 0) throw new IllegalArgumentException(key + " '" + name + "' already exists.");
            if (!add && at < 0) throw new IllegalArgumentException(key + " '" + name + "' does not exist.");
            if (add) have.put(items.getJSONObject(i)); else have.remove(at);
        }
        return new JSONObject().put("success", true);
    }

    /** queryDomains and queryDataElements of a map service's FeatureServer extension, over the layers of its stored FeatureServer definition (else the map's). */
    static Object answer(Engine.Req q) throws Exception {
        if (!q.res.isEmpty() || !q.op.matches("queryDomains|queryDataElements")) return null;
        Service fs = SiteManager.getInstance().getConfigStore().getService(q.service.getFolderName(), q.service.getName(), "FeatureServer");
        JSONObject desc = fs == null ? null : fs.raw().optJSONObject("serviceDescription");
        return MapEngine.answer(new Engine.Req(q.service, desc == null ? q.desc : desc, q.res, q.op, q.in, q.raw));
    }

    public AdminFeatureServiceHandler getAdminFeatureServiceHandler() {
        return new AdminFeatureServiceHandler() {
            public JSONObject describe(String tenantId, String name) { return new JSONObject(definition().toString()); }
            public JSONObject addToDefinition(String gp, String referer, String token, String sstk, String trust, String user, boolean portal, String tenantId, String name, JSONObject delta) {
                change(definition(), delta, "layers", true);
                return save(change(definition(), delta, "tables", true));
            }
            public JSONObject deleteFromDefinition(String gp, String referer, String token, String sstk, String trust, String user, boolean portal, String tenantId, String name, JSONObject delta) {
                change(definition(), delta, "layers", false);
                return save(change(definition(), delta, "tables", false));
            }
            public JSONObject updateDefinition(String gp, String referer, String token, String sstk, String trust, String user, boolean portal, String tenantId, String name, JSONObject delta) {
                for (String k : delta.keySet()) {
                    if (!k.equals("layers") && !k.equals("tables") && !HostedFeatureStore.REQUEST_KEYS.contains(k)) definition().put(k, delta.get(k));
                    else for (Object l : delta.getJSONArray(k)) merge(layer(((JSONObject) l).getInt("id")), (JSONObject) l);
                }
                return save(new JSONObject().put("success", true));
            }
            public JSONObject generateMapServiceDefinition(String tenantId, String name) { return new JSONObject().put("layers", definition().optJSONArray("layers")); }
        };
    }

    public AdminFeatureLayerHandler getAdminFeatureLayerHandler() {
        return new AdminFeatureLayerHandler() {
            public JSONObject describeLayer(String tenantId, String name, int layerId) { return new JSONObject(layer(layerId).toString()); }
            public JSONObject addToDefinition(String gp, String referer, String token, String sstk, String trust, boolean portal, String tenantId, Object s, Integer layerId, JSONObject delta, String format) { return save(change(layer(layerId), delta, "fields", true)); }
            public JSONObject deleteFromDefinition(String gp, String referer, String token, String sstk, String trust, boolean portal, String tenantId, Object s, Integer layerId, JSONObject delta, String format) { return save(change(layer(layerId), delta, "fields", false)); }
            public JSONObject updateDefinition(String gp, String referer, String token, String sstk, String trust, boolean portal, String baseUrl, String tenantId, Object s, Integer layerId, JSONObject delta, String format) {
                merge(layer(layerId), delta);
                return save(new JSONObject().put("success", true));
            }
            public JSONObject truncate(String tenantId, String name, Integer layerId, boolean attachmentOnly, boolean async, String format) {
                layer(layerId);
                JSONObject data = service.raw().optJSONObject("data");
                if (!attachmentOnly && data != null) data.put(Integer.toString(layerId), new JSONArray());
                return save(new JSONObject().put("success", true));
            }
        };
    }
}
