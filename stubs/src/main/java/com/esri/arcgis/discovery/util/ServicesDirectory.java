// Stand-in for the GIS engine: finds the service object of a lookup name. The engine is not rebuilt: the stand-in service object answers from the service configuration and data in the site directory (com.esri.arcgis.discovery.util.ServicesDirectory, platform code not in this repository).
package com.esri.arcgis.discovery.util;



import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.SchemaRequest;
import com.esri.arcgis.discovery.SchemaResponse;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.GISService;
import static com.esri.arcgis.discovery.util.engine.Engine.error;
import static com.esri.arcgis.discovery.util.engine.Engine.json;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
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
     * Stand-in of a GIS engine service object. It answers from the service's data in its service.json:
     * the resource "" with "serviceDescription" (else the service properties), "layers/N" with that layer,
     * "export" with an image of the requested size and format that draws the stored features in the bbox,
     * "layers/N/query" with the stored features of "data"."N" (else of its feature store, Engine.features) that match where/objectIds/geometry,
     * "layers/N/iteminfo|thumbnail|metadata" with the files under iteminfo/layers/N/ of the service. The engine
     * areas of util.engine answer the other operations of their service types first; what none answers ends in
     * an error naming the missing engine.
     */
    static class EngineStandIn implements GISService, com.esri.arcgis.rest.server.featureserver.ServiceHandlers {
        private final Service service;
        EngineStandIn(Service s) { service = s; }

        /** A feature service's admin handlers (util.engine.FeatureAdmin, on its stored definition). */
        public com.esri.arcgis.rest.server.featureserver.AdminFeatureServiceHandler getAdminFeatureServiceHandler() { return new com.esri.arcgis.discovery.util.engine.FeatureAdmin(service).getAdminFeatureServiceHandler(); }
        public com.esri.arcgis.rest.server.featureserver.AdminFeatureLayerHandler getAdminFeatureLayerHandler() { return new com.esri.arcgis.discovery.util.engine.FeatureAdmin(service).getAdminFeatureLayerHandler(); }

        public Object handleRequest(Object request) throws Exception {
            JSONObject desc = service.raw().optJSONObject("serviceDescription");
            if (desc == null) { desc = new JSONObject(service.getServiceProperties()); desc.put("serviceDescription", service.getDescription()); }
            if (request instanceof SchemaRequest && com.esri.arcgis.discovery.util.engine.Engine.schema(service, (SchemaRequest) request) != null) return com.esri.arcgis.discovery.util.engine.Engine.schema(service, (SchemaRequest) request);
            if (request instanceof SchemaRequest) return new SchemaResponse(new JSONObject().put("name", service.getName()).put("type", service.getType()).toString());
            RestRequest r = (RestRequest) request;
            String res = r.getResource() == null ? "" : r.getResource();
            String op = r.getOperation() == null ? "" : r.getOperation();
            JSONObject in = r.getInput() == null || r.getInput().isEmpty() ? new JSONObject() : new JSONObject(r.getInput());
            // a tiles-only cache offers its description and tiles alone: any other resource or operation gets the refusal of
            // an operation a service does not support (RRequest.throwNotSupportedHE)
            if (service.getCapabilities().toLowerCase().contains("tilesonly") && !(res + op).isEmpty() && !res.matches("tile(map)?(/.*)?"))
                return json(error(400, "Operation not supported."));
            RestResponse area = com.esri.arcgis.discovery.util.engine.Engine.answer(service, desc, res, op, in, r);
            if (area != null) return area;
            if (op.isEmpty() && res.isEmpty() && service.raw().has("resourceInfo")) return json(CachedServiceEngine.root(desc, service.raw()));
            if (op.isEmpty() && res.isEmpty()) return json("FeatureServer".equals(service.getType()) ? aggregated(desc) : desc);
            if (res.matches("layers/\\d+")) {
                JSONObject layer = layer(desc, Integer.parseInt(res.substring(7)));
                if (layer == null) return json(error(400, "Invalid layer ID: " + res.substring(7)));
                if (op.isEmpty()) return json(layer);
                if (op.equals("query")) return json(query(layer, in));
            }
            if (op.isEmpty() && res.matches("layers/\\d+/(iteminfo|thumbnail|metadata)")) return layerItem(res);
            if (res.isEmpty() && op.equals("export")) return export(desc, in, r);
            if (res.equals("tile") && op.isEmpty() && desc.has("tileInfo")) {
                RestRequest image = new RestRequest(r.getTarget());
                image.setRestRequest(r.getCapabilities(), "", "export", r.getInput(), "image", r.getRequestProperties());
                return export(desc, CachedServiceEngine.tileExport(desc, in), image);
            }
            return json(error(400, "The operation '" + (res.isEmpty() ? op : res + "/" + op) + "' needs the GIS engine, which is not available here."));
        }

        /** A feature service's root as the feature engine answers it: the service as "contents", its layers and tables as "resources". */
        private static JSONObject aggregated(JSONObject desc) {
            JSONArray resources = new JSONArray();
            for (String name : new String[] {"layers", "tables"}) {
                JSONArray items = new JSONArray();
                JSONArray list = desc.optJSONArray(name);
                for (int i = 0; list != null && i < list.length(); i++) items.put(new JSONObject().put("contents", list.get(i)));
                resources.put(new JSONObject().put("name", name).put("resources", items));
            }
            return new JSONObject().put("contents", desc).put("resources", resources);
        }

        /** Layer item info from iteminfo/layers/N/ of the service: iteminfo.json, thumbnail/<file>, metadata/metadata.xml. */
        private RestResponse layerItem(String res) throws java.io.IOException {
            String[] p = res.split("/");
            java.io.File dir = new java.io.File(SiteManager.getInstance().getConfigStore().serviceDir(service.getFolderName(), service.getName(), service.getType()), "iteminfo/layers/" + p[1]);
            java.io.File f = p[2].equals("iteminfo") ? new java.io.File(dir, "iteminfo.json") : p[2].equals("metadata") ? new java.io.File(dir, "metadata/metadata.xml") : null;
            if (p[2].equals("thumbnail")) { java.io.File[] t = new java.io.File(dir, "thumbnail").listFiles(java.io.File::isFile); f = t == null || t.length == 0 ? null : t[0]; }
            if (f == null || !f.isFile()) return json(error(404, "The layer " + p[1] + " has no " + p[2] + "."));
            String type = p[2].equals("iteminfo") ? "application/json" : p[2].equals("metadata") ? "text/xml" : java.net.URLConnection.guessContentTypeFromName(f.getName());
            return new RestResponse(java.nio.file.Files.readAllBytes(f.toPath()), new JSONObject().put("Content-Type", type == null ? "application/octet-stream" : type).toString());
        }

        private static JSONObject layer(JSONObject desc, int id) {
            JSONArray ls = desc.optJSONArray("layers");
            for (int i = 0; ls != null && i < ls.length(); i++) if (ls.getJSONObject(i).optInt("id", -1) == id) return ls.getJSONObject(i);
            return null;
        }
        private JSONArray features(int layerId) { return com.esri.arcgis.discovery.util.engine.Engine.features(service, layerId); }

        private JSONObject query(JSONObject layer, JSONObject in) {
            java.util.Set<String> ids = new java.util.HashSet<>();
            for (String s : in.optString("objectIds", "").split(",")) if (!s.trim().isEmpty()) ids.add(s.trim());
            java.util.function.Predicate<String> out = com.esri.sds.core.HostedFeatureStore.asks(in.optString("outFields", "*"));
            boolean geom = !"false".equalsIgnoreCase(in.optString("returnGeometry", "true"));
            JSONArray hits = new JSONArray(), oids = new JSONArray();
            JSONArray all = features(layer.optInt("id"));
            try {
                java.util.function.Predicate<JSONObject> near = com.esri.arcgis.discovery.util.engine.Engine.meets(in);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject f = all.getJSONObject(i), a = f.optJSONObject("attributes");
                    if (a == null || !com.esri.arcgis.discovery.util.engine.Where.matches(a, in.optString("where", "1=1"), com.esri.sds.core.HostedFeatureStore.fieldNames(layer))) continue;
                    if (!ids.isEmpty() && !ids.contains(String.valueOf(a.opt("OBJECTID")))) continue;
                    if (near != null && !near.test(f.optJSONObject("geometry"))) continue;
                    oids.put(a.opt("OBJECTID"));
                    JSONObject attrs = new JSONObject();
                    for (String k : a.keySet()) if (out.test(k)) attrs.put(k, a.get(k));
                    JSONObject hit = new JSONObject().put("attributes", attrs);
                    if (geom && f.has("geometry")) hit.put("geometry", f.get("geometry"));
                    hits.put(hit);
                }
            } catch (IllegalArgumentException e) { return error(400, e.getMessage()); }
            if (in.optBoolean("returnCountOnly")) return new JSONObject().put("count", hits.length());
            if (in.optBoolean("returnIdsOnly")) return new JSONObject().put("objectIdFieldName", "OBJECTID").put("objectIds", oids);
            // The reply always names spatial reference 4326 and never pages: outSR, resultOffset
            // and resultRecordCount are not read. An ArcGIS Server query instead reports the
            // layer's or the requested spatial reference and can page its results.
            return new JSONObject().put("objectIdFieldName", "OBJECTID").put("geometryType", layer.optString("geometryType"))
                .put("spatialReference", new JSONObject().put("wkid", 4326)).put("fields", layer.optJSONArray("fields") == null ? new JSONArray() : layer.getJSONArray("fields"))
                .put("features", hits);
        }

        /** An image of size "w,h" in the format asked (png, png8/24/32, jpg, gif), drawing the stored features inside bbox. */
        private RestResponse export(JSONObject desc, JSONObject in, RestRequest r) throws Exception {
            String[] size = in.optString("size", "400,400").split(",");
            int w = Integer.parseInt(size[0].trim()), h = Integer.parseInt(size[size.length - 1].trim());
            if (w <= 0 || h <= 0 || w > 4096 || h > 4096) return json(error(400, "Invalid size: " + in.optString("size")));
            double[] bb = bbox(in.optString("bbox", ""), desc.optJSONObject("fullExtent"));
            String fmt = in.optString("format", "png").toLowerCase();
            String ext = fmt.startsWith("jp") ? "jpg" : fmt.startsWith("gif") ? "gif" : "png";
            boolean transparent = in.optBoolean("transparent") && !ext.equals("jpg");
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, transparent ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            if (!transparent) { g.setColor(java.awt.Color.WHITE); g.fillRect(0, 0, w, h); }
            JSONArray layers = desc.optJSONArray("layers");
            for (int l = 0; layers != null && l < layers.length(); l++) {
                if (!com.esri.arcgis.discovery.util.engine.Engine.drawn(in.optString("layers"), layers.getJSONObject(l).opt("id"))) continue;
                JSONArray fs = features(layers.getJSONObject(l).optInt("id"));
                for (int i = 0; i < fs.length(); i++) {
                    JSONObject geo = fs.getJSONObject(i).optJSONObject("geometry");
                    if (geo == null) continue;
                    g.setColor(new java.awt.Color(40 + 60 * l, 110, 180));
                    if (geo.has("x")) {
                        int x = (int) ((geo.getDouble("x") - bb[0]) / (bb[2] - bb[0]) * w), y = (int) ((bb[3] - geo.getDouble("y")) / (bb[3] - bb[1]) * h);
                        g.fillOval(x - 3, y - 3, 6, 6);
                    }
                    JSONArray parts = geo.has("rings") ? geo.getJSONArray("rings") : geo.optJSONArray("paths");
                    for (int p = 0; parts != null && p < parts.length(); p++) {
                        JSONArray pts = parts.getJSONArray(p);
                        int[] xs = new int[pts.length()], ys = new int[pts.length()];
                        for (int k = 0; k < pts.length(); k++) {
                            xs[k] = (int) ((pts.getJSONArray(k).getDouble(0) - bb[0]) / (bb[2] - bb[0]) * w);
                            ys[k] = (int) ((bb[3] - pts.getJSONArray(k).getDouble(1)) / (bb[3] - bb[1]) * h);
                        }
                        g.drawPolyline(xs, ys, xs.length);
                    }
                }
            }
            g.dispose();
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, ext, bo);
            String type = ext.equals("jpg") ? "image/jpeg" : "image/" + ext;
            if ("image".equalsIgnoreCase(r.getOutputFormat()))
                return new RestResponse(bo.toByteArray(), new JSONObject().put("Content-Type", type).toString());
            com.esri.arcgis.discovery.admin.system.ServerDirectory[] out = SiteManager.getInstance().getConfigStore().getAllServerDirs(com.esri.arcgis.discovery.admin.system.ServerDirectoryType.OUTPUT);
            String name = "_ags_map" + java.util.UUID.randomUUID().toString().replace("-", "") + "." + ext;
            java.nio.file.Files.write(new java.io.File(out[0].getDirectoryPath(), name).toPath(), bo.toByteArray());
            String ctx = r.getEnvProperties().getOrDefault("RequestContextURL", "");
            // The extent is always given in wkid 4326, and the scale assumes 96 DPI and 111319.49
            // metres per degree. The dpi, bboxSR and imageSR inputs that ArcGIS Server export
            // honors are ignored. For example, a bbox 1 degree wide drawn 400 pixels wide gives
            // 111319.49 / (400 / 96 * 0.0254), about 1,051,840.
            JSONObject extent = new JSONObject().put("xmin", bb[0]).put("ymin", bb[1]).put("xmax", bb[2]).put("ymax", bb[3]).put("spatialReference", new JSONObject().put("wkid", 4326));
            return json(new JSONObject().put("href", (ctx == null ? "" : ctx) + "/rest/directories/" + out[0].getName() + "/" + name)
                .put("width", w).put("height", h).put("extent", extent).put("scale", (bb[2] - bb[0]) * 111319.49 / (w / 96.0 * 0.0254)));
        }
        private static double[] bbox(String s, JSONObject full) {
            String[] p = s.split(",");
            if (p.length == 4) return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()), Double.parseDouble(p[2].trim()), Double.parseDouble(p[3].trim()) };
            if (full != null) return new double[] { full.optDouble("xmin", -180), full.optDouble("ymin", -90), full.optDouble("xmax", 180), full.optDouble("ymax", 90) };
            return new double[] { -180, -90, 180, 90 };
        }
    }
}
