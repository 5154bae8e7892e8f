// Stand-in for the GIS engine: finds the service object of a lookup name. The engine is not rebuilt: the stand-in service object answers from the service configuration in the site directory (com.esri.arcgis.discovery.util.ServicesDirectory, platform code not in this repository).
package com.esri.arcgis.discovery.util;



import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.SchemaRequest;
import com.esri.arcgis.discovery.SchemaResponse;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.GISService;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class ServicesDirectory {
    private static final ServicesDirectory INSTANCE = new ServicesDirectory();
    public static ServicesDirectory getInstance() { return INSTANCE; }

    /** The service object of "folder/name.Type"; an exception when the site has no such service. */
    public Object lookup(String lookupName, boolean refresh) throws Exception {
        String[] p = ServiceNameBuilder.splitServiceLookupName(lookupName);
        Service s = SiteManager.getInstance().getConfigStore().getService(p[0] == null ? "/" : p[0], p[1], p[2]);
        if (s == null) throw new java.rmi.RemoteException("Service '" + lookupName + "' is not running.");
        return new EngineStandIn(s);
    }

    /**
     * Stand-in of a GIS engine service object. The resource "" answers the service description
     * ("serviceDescription" of its service.json, else its properties); layers/N answer the layer of that
     * description; any other operation ends in an error naming the missing engine.
     */
    static class EngineStandIn implements GISService {
        private final Service service;
        EngineStandIn(Service s) { service = s; }
        public Object handleRequest(Object request) throws Exception {
            JSONObject desc = service.raw().optJSONObject("serviceDescription");
            if (desc == null) { desc = new JSONObject(service.getServiceProperties()); desc.put("serviceDescription", service.getDescription()); }
            if (request instanceof SchemaRequest) return new SchemaResponse(new JSONObject().put("name", service.getName()).put("type", service.getType()).toString());
            RestRequest r = (RestRequest) request;
            String res = r.getResource() == null ? "" : r.getResource();
            String op = r.getOperation() == null ? "" : r.getOperation();
            JSONObject out;
            if (op.isEmpty() && res.isEmpty()) out = desc;
            else if (op.isEmpty() && res.matches("layers/\\d+") && desc.optJSONArray("layers") != null) {
                int id = Integer.parseInt(res.substring(7));
                out = null;
                for (Object l : desc.getJSONArray("layers")) if (((JSONObject) l).optInt("id", -1) == id) out = (JSONObject) l;
                if (out == null) out = error(400, "Invalid layer ID: " + id);
            } else out = error(400, "The operation '" + (res.isEmpty() ? op : res + "/" + op) + "' needs the GIS engine, which is not available here.");
            return new RestResponse(out.toString().getBytes(StandardCharsets.UTF_8), new JSONObject().put("Content-Type", "application/json").toString());
        }
        private static JSONObject error(int code, String message) {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("details", new org.json.JSONArray()));
        }
    }
}
