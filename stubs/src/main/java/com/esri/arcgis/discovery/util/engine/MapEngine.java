// Stand-in for the GIS engine's map service object (platform code not in this repository): identify, find,
// legend (from each layer's stored renderer), queryDomains/Legends/DataElements, all layers, features, HTML
// popups, attachments, related records, renderers, estimates and dynamic layers, all from the service's stored
// layers and features ("serviceDescription", "data", "attachments" of service.json, else the feature store of its
// feature access, FeatureAdmin.store).
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.util.engine.Engine.Req;
import com.esri.sds.core.HostedFeatureStore;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;

/**
 * Answers map-service REST requests from the service's stored JSON, with no drawing or query
 * engine behind it. The resource path and operation choose a handler, and the handlers scan the
 * stored layer descriptions and features in memory. A GP job's result map is served by copying the
 * job's feature outputs into a fresh service record and passing the rest of the request back
 * through answer. Geometry work runs in 4326 with JTS, and projection happens only where a request
 * names another spatial reference.
 */
final class MapEngine {
    private MapEngine() {}

    static Object answer(Req q) throws Exception {
        java.util.regex.Matcher job = java.util.regex.Pattern.compile("jobs/([^/]+)/?(.*)").matcher(q.res);
        if (job.matches()) return jobMap(q, job.group(1), job.group(2));
        String res = q.res, op = q.op;
        boolean cached = q.desc.has("tileInfo");
        if (res.isEmpty() && op.isEmpty()) return cached && !q.service.raw().has("resourceInfo") ? null : aggregated(q);
        if (res.isEmpty()) switch (op) {
            case "identify": return identify(q);
            case "find": return find(q);
            case "queryLegends": return new JSONObject().put("layers", legend(q, visible(q, ids(q.param("layers")))));
            case "queryDomains": return domains(q);
            case "queryDataElements": return dataElements(q);
            default: return null;
        }
        if (res.equals("legend") && op.isEmpty()) return new JSONObject().put("layers", legend(q, null));
        if (res.equals("layers") && op.isEmpty()) return new JSONObject().put("layers", all(q.desc, "layers")).put("tables", all(q.desc, "tables"));
        JSONObject layer;
        String rest;
        if (res.startsWith("dynamicLayer")) {
            Object def = q.jsonParam("layer");
            if (!(def instanceof JSONObject)) return Engine.missing("layer");
            JSONObject src = ((JSONObject) def).optJSONObject("source");
            layer = src == null ? null : Engine.layer(q.desc, src.opt("mapLayerId"));
            if (layer == null) return Engine.error(400, "Invalid or missing source of the dynamic layer");
            rest = res.substring("dynamicLayer".length()).replaceFirst("^/", "");
            if (rest.isEmpty() && op.isEmpty()) return new JSONObject(layer.toString()).put("id", ((JSONObject) def).opt("id"));
            if (rest.isEmpty() && op.equals("query")) return geojson(q, Engine.query(q, layer.opt("id"), q.in));
        } else {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("layers/(\\d+)/?(.*)").matcher(res);
            if (!m.matches()) return null;
            layer = Engine.layer(q.desc, m.group(1));
            if (layer == null) return Engine.error(404, "Invalid layer ID: " + m.group(1));
            rest = m.group(2);
        }
        Object id = layer.opt("id");
        if (rest.isEmpty() && op.equals("query") && q.raw.getOutputFormat() != null && q.raw.getOutputFormat().matches("(?i)geojson|kmz")) return geojson(q, Engine.query(q, id, q.in));
        if (rest.isEmpty() && op.matches("query|queryAnalytic") && "pbf".equalsIgnoreCase(q.raw.getOutputFormat()))
            return Engine.error(400, "The output format 'pbf' is not supported by this service; use f=json or f=geojson.");
        if (rest.isEmpty()) switch (op) {
            case "generateRenderer": try { return generateRenderer(q, layer); } catch (IllegalArgumentException e) { return Engine.error(400, e.getMessage()); }
            case "queryRelatedRecords": return related(q, layer);
            case "queryAttachments": return queryAttachments(q, id);
            case "getEstimates": return estimates(q, layer);
            case "queryAnalytic": return analytic(q, layer);
            default: return null;
        }
        java.util.regex.Matcher f = java.util.regex.Pattern.compile("features/(\\d+)(?:/(htmlPopup|attachments)(?:/(\\d+))?)?").matcher(rest);
        if (!f.matches()) return rest.matches("images/.*|iteminfo|thumbnail|metadata") ? null : Engine.error(400, "Invalid URL");
        JSONObject feature = feature(q, id, f.group(1));
        if (feature == null) return Engine.error(404, "Requested feature (" + f.group(1) + ") does not exist.");
        if (f.group(2) == null) return new JSONObject().put("feature", feature);
        if (f.group(2).equals("htmlPopup")) return popup(layer, feature);
        JSONArray atts = attachments(q, id, f.group(1));
        if (f.group(3) == null) {
            JSONArray infos = new JSONArray();
            for (int i = 0; i < atts.length(); i++) infos.put(info(atts.getJSONObject(i)));
            return new JSONObject().put("attachmentInfos", infos);
        }
        for (int i = 0; i < atts.length(); i++) {
            JSONObject a = atts.getJSONObject(i);
            if (String.valueOf(a.opt("id")).equals(f.group(3)))
                return new RestResponse(java.util.Base64.getDecoder().decode(a.optString("data")), new JSONObject().put("Content-Type", a.optString("contentType", "application/octet-stream"))
                    .put("Content-Disposition", "inline;filename=" + a.optString("name")).toString());
        }
        return Engine.error(404, "Attachment (" + f.group(3) + ") does not exist.");
    }

    /**
     * A GP job's result map: this result map service's layers (one per feature output of the GP task, in the
     * order of the task's outputs) drawing the features of the job's results.
     */
    private static Object jobMap(Req q, String jobId, String rest) throws Exception {
        JSONObject job = GPEngine.JOBS.get(jobId);
        if (job == null || !job.getString("service").equals(q.service.getFolderName() + "/" + q.service.getName()))
            return Engine.error(400, "Job '" + jobId + "' does not exist or is inaccessible.");
        JSONObject data = new JSONObject(), results;
        synchronized (job) { results = new JSONObject(job.getJSONObject("results").toString()); }
        JSONArray layers = all(q.desc, "layers");
        int i = 0;
        for (String k : new java.util.TreeSet<>(results.keySet())) {
            JSONObject v = results.getJSONObject(k).optJSONObject("value");
            if (v != null && v.has("features") && i < layers.length()) data.put(String.valueOf(layers.getJSONObject(i++).opt("id")), v.getJSONArray("features"));
        }
        JSONObject raw = new JSONObject(q.service.raw().toString()).put("data", data);
        raw.put("folderName", q.service.getFolderName()).put("serviceName", q.service.getName()).put("type", "MapServer");
        Req jq = new Req(new com.esri.arcgis.discovery.admin.services.Service(raw), q.desc, rest, q.op, q.in, q.raw);
        if (rest.isEmpty() && q.op.isEmpty()) return new JSONObject(q.desc.toString()).put("jobId", jobId).put("jobStatus", job.getString("jobStatus"));
        if (rest.isEmpty() && q.op.equals("export")) return export(jq);
        java.util.regex.Matcher lq = java.util.regex.Pattern.compile("layers/(\\d+)").matcher(rest);
        if (lq.matches() && q.op.equals("query")) {
            JSONArray fs = jq.features(lq.group(1)), hits = new JSONArray();
            for (int k = 0; k < fs.length(); k++) if (Where.matches(fs.getJSONObject(k).getJSONObject("attributes"), q.param("where"))) hits.put(fs.getJSONObject(k));
            return new JSONObject().put("features", hits);
        }
        if (lq.matches() && q.op.isEmpty()) { JSONObject l = Engine.layer(q.desc, lq.group(1)); return l == null ? Engine.error(404, "Invalid layer ID: " + lq.group(1)) : l; }
        return answer(jq);
    }

    /** An image of the job's result features in the bbox, at the asked size. */
    private static Object export(Req q) throws Exception {
        String[] size = (q.param("size").isEmpty() ? "400,400" : q.param("size")).split(",");
        int w = Integer.parseInt(size[0].trim()), h = Integer.parseInt(size[size.length - 1].trim());
        if (w <= 0 || h <= 0 || w > 4096 || h > 4096) return Engine.error(400, "Invalid size: " + q.param("size"));
        double[] bb = Engine.bbox(q.jsonParam("bbox"), q.desc.optJSONObject("fullExtent"));
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        java.util.List<String> show = ids(q.param("layers").replaceFirst("^(?i)show:", ""));
        for (Object o : all(q.desc, "layers")) {
            JSONObject l = (JSONObject) o;
            if (!show.isEmpty() && !show.contains(String.valueOf(l.opt("id")))) continue;
            JSONArray fs = q.features(l.opt("id"));
            for (int i = 0; i < fs.length(); i++) {
                java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
                for (org.locationtech.jts.geom.Coordinate c : Geo.toJts(fs.getJSONObject(i).getJSONObject("geometry")).getCoordinates()) {
                    double x = (c.x - bb[0]) / (bb[2] - bb[0]) * w, y = (bb[3] - c.y) / (bb[3] - bb[1]) * h;
                    if (path.getCurrentPoint() == null) path.moveTo(x, y); else path.lineTo(x, y);
                }
                // Every feature is filled with the same translucent orange and drawn as one filled
                // path, whatever its layer's drawingInfo renderer says; a real map service export
                // draws each layer with its own symbology.
                g.setColor(new java.awt.Color(230, 80, 0, 160));
                g.fill(path);
            }
        }
        g.dispose();
        return Engine.image(img, q.param("format"), q, new JSONObject().put("extent", Engine.envelope(bb, 4326)).put("scale", 0));
    }

    /** A query answer as GeoJSON when f=geojson asks for it; errors and counts stay as they are. */
    private static JSONObject geojson(Req q, JSONObject r) {
        return "geojson".equalsIgnoreCase(q.raw.getOutputFormat()) && r.has("features") ? Geo.featureCollection(r, r.optString("objectIdFieldName", "OBJECTID")) : r;
    }

    /** The service as the engine hands it to a map client: contents, layers/tables/legend resources, resource info. */
    static JSONObject aggregated(Req q) {
        JSONArray resources = new JSONArray();
        for (String key : new String[] {"layers", "tables"}) {
            JSONArray items = new JSONArray(), list = q.desc.optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) items.put(new JSONObject().put("contents", list.get(i)));
            resources.put(new JSONObject().put("name", key).put("resources", items));
        }
        resources.put(new JSONObject().put("name", "legend").put("contents", new JSONObject().put("layers", legend(q, null))));
        JSONObject full = q.desc.optJSONObject("fullExtent"), info = new JSONObject();
        if (full != null) {
            info.put("geoFullExtent", full).put("geoInitialExtent", q.desc.optJSONObject("initialExtent"));
            info.put("spatialReferenceDomain", new JSONObject().put("xmin", full.optDouble("xmin")).put("ymin", full.optDouble("ymin")).put("xmax", full.optDouble("xmax")).put("ymax", full.optDouble("ymax")));
        }
        return new JSONObject().put("contents", q.desc).put("resources", resources).put("resourceInfo", q.service.raw().has("resourceInfo") ? q.service.raw().getJSONObject("resourceInfo") : info);
    }

    private static JSONArray all(JSONObject desc, String key) { JSONArray a = desc.optJSONArray(key); return a == null ? new JSONArray() : a; }

    static List<String> ids(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.replaceFirst("^(?i)(top|visible|all):?", "").replaceAll("[\\[\\]\\s]", "").split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    /** Legend layers from each layer's drawingInfo.renderer; "size" (w,h) sets the swatch size. */
    static JSONArray legend(Req q, List<String> only) {
        String[] size = q.param("size").isEmpty() ? new String[] {"20", "20"} : q.param("size").split(",");
        return legend(q, only, Integer.parseInt(size[0].trim()), Integer.parseInt(size[size.length - 1].trim()));
    }
    /** The asked layers; with returnVisibleOnly and a bbox, only those with stored features in the bbox. */
    private static List<String> visible(Req q, List<String> asked) {
        if (!Boolean.parseBoolean(q.param("returnVisibleOnly")) || q.param("bbox").isEmpty()) return asked;
        double[] b = Engine.bbox(q.jsonParam("bbox"), null);
        Geometry box = Geo.F.toGeometry(new org.locationtech.jts.geom.Envelope(b[0], b[2], b[1], b[3]));
        List<String> out = new ArrayList<>();
        for (JSONObject l : layersOf(q, String.join(",", asked))) {
            JSONArray fs = q.features(l.opt("id"));
            for (int i = 0; i < fs.length(); i++) if (fs.getJSONObject(i).has("geometry") && box.intersects(Geo.toJts(fs.getJSONObject(i).getJSONObject("geometry")))) { out.add(String.valueOf(l.opt("id"))); break; }
        }
        if (out.isEmpty()) out.add("-1");
        return out;
    }
    static JSONArray legend(Req q, List<String> only, int w, int h) {
        JSONArray out = new JSONArray(), layers = all(q.desc, "layers");
        for (int i = 0; i < layers.length(); i++) {
            JSONObject l = layers.getJSONObject(i);
            if (only != null && !only.isEmpty() && !only.contains(String.valueOf(l.opt("id")))) continue;
            JSONObject di = l.optJSONObject("drawingInfo");
            out.put(new JSONObject().put("layerId", l.opt("id")).put("layerName", l.optString("name")).put("layerType", l.optString("type"))
                .put("minScale", l.optDouble("minScale", 0)).put("maxScale", l.optDouble("maxScale", 0))
                .put("legend", Symbols.legend(di == null ? null : di.optJSONObject("renderer"), w, h)));
        }
        return out;
    }

    private static List<JSONObject> layersOf(Req q, String spec) {
        List<String> ids = ids(spec);
        List<JSONObject> out = new ArrayList<>();
        JSONArray layers = all(q.desc, "layers");
        for (int i = 0; i < layers.length(); i++) if (ids.isEmpty() || ids.contains(String.valueOf(layers.getJSONObject(i).opt("id")))) out.add(layers.getJSONObject(i));
        return out;
    }

    private static String displayField(JSONObject layer) {
        if (layer.has("displayField")) return layer.getString("displayField");
        JSONArray fs = all(layer, "fields");
        for (int i = 0; i < fs.length(); i++) if (fs.getJSONObject(i).optString("type").equals("esriFieldTypeString")) return fs.getJSONObject(i).getString("name");
        return "OBJECTID";
    }

    /** An identify or find result; the geometry in the spatial reference "sr" asks for (the stored one is 4326). */
    private static JSONObject result(Req q, JSONObject layer, JSONObject f, boolean geom) {
        String df = displayField(layer);
        JSONObject r = new JSONObject().put("layerId", layer.opt("id")).put("layerName", layer.optString("name")).put("displayFieldName", df)
            .put("value", String.valueOf(f.getJSONObject("attributes").opt(df))).put("attributes", f.getJSONObject("attributes"))
            .put("geometryType", layer.optString("geometryType"));
        int sr = Geo.wkid(q.jsonParam("sr"), 4326);
        if (geom && f.has("geometry"))
            r.put("geometry", (sr == 4326 ? new JSONObject(f.getJSONObject("geometry").toString()) : Geo.toJson(Geo.project(Geo.toJts(f.getJSONObject("geometry")), 4326, sr))).put("spatialReference", new JSONObject().put("wkid", sr)));
        return r;
    }

    /** The stored features that the geometry, grown by the tolerance in pixels of the map display, touches. */
    static JSONObject identify(Req q) throws Exception {
        if (q.param("geometry").isEmpty()) return Engine.missing("geometry");
        if (q.param("mapExtent").isEmpty()) return Engine.missing("mapExtent");
        if (q.param("imageDisplay").isEmpty()) return Engine.missing("imageDisplay");
        Object gp = q.jsonParam("geometry");
        int sr = Geo.wkid(q.jsonParam("sr"), 4326), gsr = gp instanceof JSONObject ? Geo.wkid(((JSONObject) gp).opt("spatialReference"), sr) : sr;
        Geometry g = Geo.project(Geo.parse(gp), gsr, 4326);
        double[] ext = Engine.bbox(q.jsonParam("mapExtent"), null);
        if (sr != 4326) {
            org.locationtech.jts.geom.Envelope e = Geo.project(Geo.F.toGeometry(new org.locationtech.jts.geom.Envelope(ext[0], ext[2], ext[1], ext[3])), sr, 4326).getEnvelopeInternal();
            ext = new double[] {e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY()};
        }
        String[] disp = q.param("imageDisplay").split("[,;]");
        double tol = q.param("tolerance").isEmpty() ? 0 : Double.parseDouble(q.param("tolerance"));
        g = g.buffer(tol * (ext[2] - ext[0]) / Double.parseDouble(disp[0].trim()) + 1e-9);
        boolean geom = !"false".equalsIgnoreCase(q.param("returnGeometry"));
        JSONArray results = new JSONArray();
        for (JSONObject layer : layersOf(q, q.param("layers"))) {
            JSONArray fs = q.features(layer.opt("id"));
            for (int i = 0; i < fs.length(); i++) {
                JSONObject f = fs.getJSONObject(i);
                if (f.has("geometry") && g.intersects(Geo.toJts(f.getJSONObject("geometry")))) {
                    results.put(result(q, layer, f, geom));
                    if (q.param("layers").toLowerCase().startsWith("top")) break;
                }
            }
        }
        return new JSONObject().put("results", results);
    }

    /** The stored features whose search fields hold the search text (or equal it with contains=false). */
    static JSONObject find(Req q) {
        String text = q.param("searchText");
        if (text.isEmpty()) return Engine.missing("searchText");
        if (q.param("layers").isEmpty()) return Engine.missing("layers");
        boolean contains = !"false".equalsIgnoreCase(q.param("contains")), geom = !"false".equalsIgnoreCase(q.param("returnGeometry"));
        List<String> fields = ids(q.param("searchFields"));
        JSONArray results = new JSONArray();
        for (JSONObject layer : layersOf(q, q.param("layers"))) {
            JSONArray fs = q.features(layer.opt("id"));
            for (int i = 0; i < fs.length(); i++) {
                JSONObject f = fs.getJSONObject(i), a = f.getJSONObject("attributes");
                for (String k : a.keySet()) {
                    if (!fields.isEmpty() && !fields.contains(k)) continue;
                    String v = String.valueOf(a.get(k));
                    if (contains ? v.toLowerCase().contains(text.toLowerCase()) : v.equalsIgnoreCase(text)) {
                        results.put(result(q, layer, f, geom).put("foundFieldName", k).put("value", v));
                        break;
                    }
                }
            }
        }
        return new JSONObject().put("results", results);
    }

    private static JSONObject domains(Req q) { return com.esri.sds.core.HostedFeatureStore.dataElements(layersOf(q, q.param("layers")), true, l -> 0); }

    private static JSONObject dataElements(Req q) {
        return com.esri.sds.core.HostedFeatureStore.dataElements(layersOf(q, q.param("layers")), false, l -> q.features(l.opt("id")).length());
    }

    static JSONObject feature(Req q, Object layerId, String oid) {
        JSONArray fs = q.features(layerId);
        for (int i = 0; i < fs.length(); i++) if (String.valueOf(fs.getJSONObject(i).getJSONObject("attributes").opt("OBJECTID")).equals(oid)) return fs.getJSONObject(i);
        return null;
    }

    /**
     * The layer argument is ignored, and the popup is always a plain table of all of the feature's
     * attributes, unlike the REST htmlPopup, which follows the layer's own popup settings.
     */
    private static JSONObject popup(JSONObject layer, JSONObject f) {
        StringBuilder sb = new StringBuilder("<table>");
        JSONObject a = f.getJSONObject("attributes");
        for (String k : a.keySet()) sb.append("<tr><th>").append(esc(k)).append("</th><td>").append(esc(String.valueOf(a.get(k)))).append("</td></tr>");
        return new JSONObject().put("content", sb.append("</table>").toString());
    }
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static JSONArray attachments(Req q, Object layerId, String oid) {
        JSONArray stored = FeatureAdmin.attachments(q.service, layerId, oid);
        if (stored != null) return stored;
        JSONObject all = q.service.raw().optJSONObject("attachments");
        JSONObject layer = all == null ? null : all.optJSONObject(String.valueOf(layerId));
        JSONArray a = layer == null ? null : layer.optJSONArray(oid);
        return a == null ? new JSONArray() : a;
    }
    private static JSONObject info(JSONObject a) {
        return new JSONObject().put("id", a.opt("id")).put("name", a.optString("name")).put("contentType", a.optString("contentType")).put("size", java.util.Base64.getDecoder().decode(a.optString("data")).length);
    }

    private static JSONObject queryAttachments(Req q, Object layerId) throws Exception {
        JSONObject in = new JSONObject().put("where", q.param("definitionExpression").isEmpty() ? "1=1" : q.param("definitionExpression")).put("objectIds", q.param("objectIds")).put("returnIdsOnly", true);
        JSONObject ids = Engine.query(q, layerId, in);
        if (ids.has("error")) return ids;
        JSONArray groups = new JSONArray(), oids = ids.getJSONArray("objectIds");
        for (int i = 0; i < oids.length(); i++) {
            JSONArray atts = attachments(q, layerId, String.valueOf(oids.get(i))), infos = new JSONArray();
            for (int k = 0; k < atts.length(); k++) infos.put(info(atts.getJSONObject(k)));
            if (infos.length() > 0) groups.put(new JSONObject().put("parentObjectId", oids.get(i)).put("attachmentInfos", infos));
        }
        return new JSONObject().put("attachmentGroups", groups);
    }

    /** Related records through the layer's stored relationships (keyField of both sides). */
    private static JSONObject related(Req q, JSONObject layer) throws Exception {
        if (q.param("objectIds").isEmpty()) return Engine.missing("objectIds");
        if (q.param("relationshipId").isEmpty()) return Engine.missing("relationshipId");
        JSONArray rels = all(layer, "relationships");
        JSONObject rel = null;
        for (int i = 0; i < rels.length(); i++) if (String.valueOf(rels.getJSONObject(i).opt("id")).equals(q.param("relationshipId"))) rel = rels.getJSONObject(i);
        if (rel == null) return Engine.error(400, "Invalid relationship ID: " + q.param("relationshipId"));
        JSONObject other = Engine.layer(q.desc, rel.opt("relatedTableId"));
        JSONObject otherRel = null;
        for (int i = 0; other != null && i < all(other, "relationships").length(); i++) if (String.valueOf(all(other, "relationships").getJSONObject(i).opt("id")).equals(q.param("relationshipId"))) otherRel = all(other, "relationships").getJSONObject(i);
        if (otherRel == null) return Engine.error(400, "The relationship " + q.param("relationshipId") + " has no related table.");
        JSONArray groups = new JSONArray();
        for (String oid : q.param("objectIds").split(",")) {
            JSONObject f = feature(q, layer.opt("id"), oid.trim());
            if (f == null) continue;
            Object key = f.getJSONObject("attributes").opt(rel.getString("keyField"));
            JSONArray recs = new JSONArray(), fs = q.features(other.opt("id"));
            for (int i = 0; i < fs.length(); i++) if (String.valueOf(fs.getJSONObject(i).getJSONObject("attributes").opt(otherRel.getString("keyField"))).equals(String.valueOf(key))) recs.put(HostedFeatureStore.relatedRecord(fs.getJSONObject(i), q.in, "OBJECTID"));
            groups.put(new JSONObject().put("objectId", Long.parseLong(oid.trim())).put("relatedRecords", recs));
        }
        return new JSONObject().put("geometryType", other.optString("geometryType")).put("fields", all(other, "fields")).put("relatedRecordGroups", groups);
    }

    /** Count and extent of the stored features that match. */
    private static JSONObject estimates(Req q, JSONObject layer) throws Exception {
        JSONObject in = new JSONObject(q.in.toString()).put("returnGeometry", true).put("outFields", "OBJECTID");
        in.remove("returnCountOnly"); in.remove("returnIdsOnly");
        JSONObject r = Engine.query(q, layer.opt("id"), in);
        if (r.has("error")) return r;
        JSONArray fs = r.getJSONArray("features");
        org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope();
        for (int i = 0; i < fs.length(); i++) if (fs.getJSONObject(i).has("geometry")) env.expandToInclude(Geo.toJts(fs.getJSONObject(i).getJSONObject("geometry")).getEnvelopeInternal());
        JSONObject out = new JSONObject().put("count", fs.length());
        if (!env.isNull()) out.put("extent", Engine.envelope(new double[] {env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY()}, 4326));
        return out;
    }

    /**
     * The matching features, each with the figures of outAnalytics, as the hosted engine computes them: on all their
     * fields, then with the outFields asked.
     */
    private static JSONObject analytic(Req q, JSONObject layer) throws Exception {
        Object oa = q.jsonParam("outAnalytics");
        if (!(oa instanceof JSONArray) || ((JSONArray) oa).length() == 0) return Engine.missing("outAnalytics");
        JSONObject in = new JSONObject(q.in.toString()).put("returnGeometry", false).put("outFields", "*");
        in.remove("outAnalytics");
        JSONObject r = Engine.query(q, layer.opt("id"), in);
        if (r.has("error")) return r;
        List<JSONObject> fs = new ArrayList<>();
        for (Object f : r.getJSONArray("features")) fs.add((JSONObject) f);
        List<JSONObject> figures = HostedFeatureStore.analytics(layer, fs, oa);
        java.util.function.Predicate<String> keep = HostedFeatureStore.asks(q.in.optString("outFields", "*"));
        for (int i = 0; i < fs.size(); i++) {
            fs.get(i).getJSONObject("attributes").keySet().removeIf(keep.negate());
            for (String k : figures.get(i).keySet()) fs.get(i).getJSONObject("attributes").put(k, figures.get(i).get(k));
        }
        return r;
    }

    /**
     * A unique-value or class-breaks renderer from the stored values of the classification field(s) of the features
     * matching where; the fields are named in any case, one the layer lacks is refused as in where.
     */
    private static JSONObject generateRenderer(Req q, JSONObject layer) throws Exception {
        Object d = q.jsonParam("classificationDef");
        if (!(d instanceof JSONObject)) return Engine.missing("classificationDef");
        JSONObject def = (JSONObject) d, hits = Engine.query(q, layer.opt("id"), new JSONObject().put("where", q.param("where").isEmpty() ? "1=1" : q.param("where")).put("returnGeometry", false));
        if (hits.has("error")) return hits;
        JSONArray fs = hits.getJSONArray("features");
        JSONObject base = def.optJSONObject("baseSymbol");
        if (def.optString("type").equals("uniqueValueDef")) {
            JSONArray fields = def.optJSONArray("uniqueValueFields");
            if (fields == null || fields.length() == 0) return Engine.error(400, "Invalid classificationDef: no uniqueValueFields");
            List<String> names = new ArrayList<>();
            for (int k = 0; k < fields.length(); k++) names.add(HostedFeatureStore.field(layer, fields.getString(k)));
            java.util.Map<String, Integer> counts = new java.util.TreeMap<>();
            for (int i = 0; i < fs.length(); i++) {
                JSONObject a = fs.getJSONObject(i).getJSONObject("attributes");
                List<String> vs = new ArrayList<>();
                for (String n : names) vs.add(String.valueOf(a.opt(n)));
                counts.merge(String.join(def.optString("fieldDelimiter", ","), vs), 1, Integer::sum);
            }
            JSONArray infos = new JSONArray();
            int n = 0;
            for (java.util.Map.Entry<String, Integer> e : counts.entrySet())
                infos.put(new JSONObject().put("value", e.getKey()).put("label", e.getKey()).put("count", e.getValue()).put("symbol", symbol(base, n++, counts.size())));
            JSONObject r = new JSONObject().put("type", "uniqueValue").put("field1", names.get(0)).put("uniqueValueInfos", infos);
            for (int k = 1; k < names.size(); k++) r.put("field" + (k + 1), names.get(k));
            return r;
        }
        if (def.optString("type").equals("classBreaksDef")) {
            if (def.optString("classificationField").isEmpty()) return Engine.error(400, "Invalid classificationDef: no classificationField");
            String field = HostedFeatureStore.field(layer, def.optString("classificationField"));
            int count = def.optInt("breakCount", 5);
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int i = 0; i < fs.length(); i++) { double v = fs.getJSONObject(i).getJSONObject("attributes").optDouble(field); if (!Double.isNaN(v)) { min = Math.min(min, v); max = Math.max(max, v); } }
            if (min > max) return Engine.error(400, "The field " + field + " has no numeric values.");
            JSONArray infos = new JSONArray();
            // Breaks are always equal intervals between the matched minimum and maximum;
            // classificationMethod and any normalization in classificationDef are never read,
            // whereas the REST generateRenderer honors them.
            for (int k = 1; k <= count; k++) {
                double hi = min + (max - min) * k / count;
                infos.put(new JSONObject().put("classMaxValue", hi).put("label", (min + (max - min) * (k - 1) / count) + " - " + hi).put("symbol", symbol(base, k - 1, count)));
            }
            return new JSONObject().put("type", "classBreaks").put("field", field).put("minValue", min).put("classBreakInfos", infos);
        }
        return Engine.error(400, "Invalid classificationDef type: " + def.optString("type"));
    }
    private static JSONObject symbol(JSONObject base, int i, int n) {
        JSONObject s = base == null ? new JSONObject().put("type", "esriSFS").put("style", "esriSFSSolid") : new JSONObject(base.toString());
        // Colors come from a fixed ramp spread over the n classes, and any colorRamp in the
        // request is ignored, unlike the REST generateRenderer, which builds its colors from that
        // ramp.
        int c = n <= 1 ? 0 : 200 * i / (n - 1);
        return s.put("color", new JSONArray().put(255 - c).put(60 + c / 2).put(c).put(255));
    }
}
