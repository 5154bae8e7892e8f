// Stand-in for the REST handler class of the big-data-store feature service provider (provider "FeatureServerBDS",
// named in the site's type registry, site.json "types.providers"; platform plug-in not in this repository). The REST
// app loads it by reflection for the provider's services and, for their REST admin, uses it as the ServiceHandlers
// that hand out AdminFeatureServiceHandler/AdminFeatureLayerHandler. The data store is not rebuilt: the service keeps
// its definition and features in its folder of the site directory, in the same form as the hosted engine stand-in
// (com.esri.sds.core.HostedFeatureStore), which answers and changes them; the operations it does not answer itself go
// to the REST app's routes of the hosted engine (com.esri.arcgis.rest.service.SDSService), which use the same store.
package com.esri.arcgis.bds.rest;

import com.esri.arcgis.discovery.admin.security.AdminTokenCheck;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSSchemaRequest;
import com.esri.arcgis.rest.server.AGSSchemaResponse;
import com.esri.arcgis.rest.server.AGSService;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureLayerHandler;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureServiceHandler;
import com.esri.arcgis.rest.server.featureserver.ServiceHandlers;
import com.esri.sds.core.HostedFeatureStore;
import com.esri.sds.core.UnsupportedUriException;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureServerBDSService implements AGSService, ServiceHandlers {
    private final String serviceName;

    public FeatureServerBDSService(String serviceName, String serviceType) { this.serviceName = serviceName; }

    private static HostedFeatureStore store(Object serviceName) {
        try { return HostedFeatureStore.of(String.valueOf(serviceName)); } catch (UnsupportedUriException e) { throw new IllegalArgumentException(e.getMessage(), e); }
    }
    private static JSONObject layer(Object serviceName, int id) {
        try { return store(serviceName).layer(id); } catch (UnsupportedUriException e) { throw new IllegalArgumentException(e.getMessage(), e); }
    }
    private static AGSResponse json(Object o) { return AGSResponse.newInstance(o.toString().getBytes(StandardCharsets.UTF_8), new JSONObject().put("Content-Type", "application/json").toString()); }

    /** The service root (as contents and resources), service edits, a layer, its query and its edits, queryDomains and queryDataElements; the others as the hosted engine answers them. */
    public AGSResponse handleRequest(AGSRequest request) {
        String res = request.getResourceName() == null ? "" : request.getResourceName().replaceFirst("^/", "");
        String op = request.getOperationName() == null ? "" : request.getOperationName();
        JSONObject in = request.getOperationInput() == null ? new JSONObject() : request.getOperationInput();
        HostedFeatureStore store = store(serviceName);
        try {
            if (res.isEmpty() && op.isEmpty()) {
                JSONObject layers = store.layers(), root = store.describe();
                String[] n = serviceName.contains("/") ? serviceName.split("/", 2) : new String[] {"/", serviceName};
                com.esri.arcgis.discovery.admin.services.Service site = SiteManager.getInstance().getConfigStore().getService(n[0], n[1], "FeatureServer");
                if (site != null && site.getPortalItemId() != null) root.put("serviceItemId", site.getPortalItemId());
                JSONArray resources = new JSONArray();
                for (String k : new String[] {"layers", "tables"}) {
                    JSONArray items = new JSONArray();
                    for (Object l : layers.getJSONArray(k)) items.put(new JSONObject().put("contents", l));
                    resources.put(new JSONObject().put("name", k).put("resources", items));
                }
                return json(new JSONObject().put("contents", root).put("resources", resources));
            }
            if (res.isEmpty() && op.equals("applyEdits")) return json(store.applyEdits(in.optString("edits"), in.optBoolean("rollbackOnFailure", true), in.optBoolean("useGlobalIds")));
            if (res.matches("layers/\\d+")) {
                int id = Integer.parseInt(res.substring(7));
                switch (op) {
                    case "": return json(store.layer(id));
                    case "query": return json(store.query(id, in));
                    case "addFeatures": return json(store.applyEdits(id, in.optString("features"), "", "", in.optBoolean("rollbackOnFailure", true), false));
                    case "updateFeatures": return json(store.applyEdits(id, "", in.optString("features"), "", in.optBoolean("rollbackOnFailure", true), false));
                    case "deleteFeatures": return json(store.deleteWhere(id, in));
                    case "applyEdits": return json(store.applyEdits(id, in.optString("adds"), in.optString("updates"), in.optString("deletes"), in.optBoolean("rollbackOnFailure", true), in.optBoolean("useGlobalIds")));
                    default: break;
                }
            }
            if (res.isEmpty() && op.matches("queryDomains|queryDataElements")) return json(store.dataElements(in.optString("layers"), op.equals("queryDomains")));
            // the other operations of the service, its layers and features: handed to the hosted engine's routes, over the same kind of store
            return new com.esri.arcgis.rest.service.SDSService(serviceName).handleRequest(request);
        } catch (UnsupportedUriException e) {
            return json(new JSONObject().put("error", new JSONObject().put("code", 404).put("message", e.getMessage()).put("details", new JSONArray())));
        }
    }

    public AGSSchemaResponse getSchema(AGSSchemaRequest request) { return null; }

    public AdminFeatureServiceHandler getAdminFeatureServiceHandler() {
        return new AdminFeatureServiceHandler() {
            public JSONObject describe(String tenantId, String name) { return store(name).definition(); }
            public JSONObject addToDefinition(String gp, String referer, String token, String sstk, String trust, String user, boolean portal, String tenantId, String name, JSONObject delta) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused; return store(name).addToService(delta); }
            public JSONObject deleteFromDefinition(String gp, String referer, String token, String sstk, String trust, String user, boolean portal, String tenantId, String name, JSONObject delta) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused;
                try { return store(name).deleteFromService(delta); } catch (UnsupportedUriException e) { throw new IllegalArgumentException(e.getMessage(), e); }
            }
            public JSONObject updateDefinition(String gp, String referer, String token, String sstk, String trust, String user, boolean portal, String tenantId, String name, JSONObject delta) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused; return store(name).updateService(delta); }
            public JSONObject generateMapServiceDefinition(String tenantId, String name) {
                try { return store(name).mapServiceDefinition(); } catch (UnsupportedUriException e) { throw new IllegalArgumentException(e.getMessage(), e); }
            }
        };
    }

    public AdminFeatureLayerHandler getAdminFeatureLayerHandler() {
        return new AdminFeatureLayerHandler() {
            private JSONObject update(Object service, Integer layerId, JSONObject delta, String how) {
                try { return store(service).updateLayer(layerId, delta, how); } catch (UnsupportedUriException e) { throw new IllegalArgumentException(e.getMessage(), e); }
            }
            public JSONObject describeLayer(String tenantId, String name, int layerId) { return layer(name, layerId); }
            public JSONObject addToDefinition(String gp, String referer, String token, String sstk, String trust, boolean portal, String tenantId, Object service, Integer layerId, JSONObject delta, String format) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused; return update(service, layerId, delta, "add"); }
            public JSONObject deleteFromDefinition(String gp, String referer, String token, String sstk, String trust, boolean portal, String tenantId, Object service, Integer layerId, JSONObject delta, String format) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused; return update(service, layerId, delta, "delete"); }
            public JSONObject updateDefinition(String gp, String referer, String token, String sstk, String trust, boolean portal, String baseUrl, String tenantId, Object service, Integer layerId, JSONObject delta, String format) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused; return update(service, layerId, delta, "update"); }
            public JSONObject truncate(String tenantId, String name, Integer layerId, boolean attachmentOnly, boolean async, String format) {
                try { return store(name).truncate(layerId, attachmentOnly); } catch (UnsupportedUriException e) { throw new IllegalArgumentException(e.getMessage(), e); }
            }
        };
    }
}
