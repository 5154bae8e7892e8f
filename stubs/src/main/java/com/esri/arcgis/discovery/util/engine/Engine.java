// Stand-in for the GIS engine's service objects beyond map description, export and layer query: dispatches a REST
// request to the engine area of the service's type; each area answers from the service's service.json and the
// request (platform code not in this repository; the engine itself is not rebuilt).
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Engine {
    private Engine() {}

    /** The answer of the engine area for the service's type, or null to let the caller answer. */
    public static RestResponse answer(Service s, JSONObject desc, String res, String op, JSONObject in, RestRequest r) throws Exception {
        res = res.replaceAll("^/+|/+$", "");
        if (!op.isEmpty() && (res.endsWith("/" + op) || res.equals(op))) res = res.equals(op) ? "" : res.substring(0, res.length() - op.length() - 1);
        Req q = new Req(s, desc, res, op, in, r);
        Object o;
        if (r.getExtension() != null && !r.getExtension().isEmpty()) o = OtherEngines.answer(q);
        else switch (s.getType()) {
            case "MapServer": o = MapEngine.answer(q); break;
            case "GeometryServer": o = GeometryEngine.answer(q); break;
            case "GeocodeServer": o = GeocodeEngine.answer(q); break;
            case "GPServer": o = GPEngine.answer(q); break;
            case "ImageServer": o = ImageEngine.answer(q); break;
            default: o = OtherEngines.answer(q);
        }
        if (o == null) return null;
        if (o instanceof JSONObject && "kmz".equalsIgnoreCase(r.getOutputFormat()) && !((JSONObject) o).has("error")) return Kmz.of(s.getName(), (JSONObject) o);
        return o instanceof RestResponse ? (RestResponse) o : json((JSONObject) o);
    }

    /** The schema of a server object extension or custom server object with stored definitions, or null. */
    public static com.esri.arcgis.discovery.SchemaResponse schema(Service s, com.esri.arcgis.discovery.SchemaRequest r) {
        JSONObject o = OtherEngines.schema(s, r.getExtension());
        return o == null ? null : new com.esri.arcgis.discovery.SchemaResponse(o.toString());
    }

    /** Whether an export's "layers" (show:, hide:, include:, exclude: ids; empty for all) draws the layer. */
    public static boolean drawn(String spec, Object id) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(show|hide|include|exclude):(.*)").matcher(spec == null ? "" : spec.trim());
        if (!m.matches()) return true;
        boolean listed = java.util.Arrays.asList(m.group(2).replaceAll("\\s", "").split(",")).contains(String.valueOf(id));
        return m.group(1).toLowerCase().matches("show") ? listed : m.group(1).toLowerCase().matches("hide|exclude") ? !listed : true;
    }

    /** One request to a service object: the service, its description, resource, operation, input. */
    static final class Req {
        final Service service; final JSONObject desc, in; final String res, op; final RestRequest raw;
        Req(Service s, JSONObject d, String res, String op, JSONObject in, RestRequest r) { service = s; desc = d; this.res = res; this.op = op; this.in = in; raw = r; }
        JSONObject data() { JSONObject d = service.raw().optJSONObject("data"); return d == null ? new JSONObject() : d; }
        JSONArray features(Object layerId) { return Engine.features(service, layerId); }
        String param(String name) { Object v = in.opt(name); return v == null || JSONObject.NULL.equals(v) ? "" : String.valueOf(v).trim(); }
        /** A JSON parameter (object or array) that may come as text. */
        Object jsonParam(String name) {
            Object v = in.opt(name);
            if (v instanceof String) { String t = ((String) v).trim(); if (t.startsWith("{")) return new JSONObject(t); if (t.startsWith("[")) return new JSONArray(t); }
            return v;
        }
        boolean is(String pattern) { return res.matches(pattern); }
    }

    public static RestResponse json(JSONObject o) {
        return new RestResponse(o.toString().getBytes(StandardCharsets.UTF_8), new JSONObject().put("Content-Type", "application/json").toString());
    }
    public static JSONObject error(int code, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("details", new JSONArray()));
    }
    static JSONObject missing(String name) { return error(400, "'" + name + "' parameter not specified"); }

    /** The image in the format asked: bytes for f=image, else written to the output directory and answered by reference. */
    static RestResponse image(java.awt.image.BufferedImage img, String format, Req q, JSONObject extra) throws Exception {
        String fmt = format == null ? "png" : format.toLowerCase();
        String ext = fmt.startsWith("jp") ? "jpg" : fmt.startsWith("gif") ? "gif" : fmt.startsWith("bmp") ? "bmp" : fmt.startsWith("tif") ? "tiff" : "png";
        if (ext.equals("jpg") && img.getColorModel().hasAlpha()) {
            java.awt.image.BufferedImage rgb = new java.awt.image.BufferedImage(img.getWidth(), img.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(img, 0, 0, java.awt.Color.WHITE, null);
            img = rgb;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, ext, bo);
        String type = ext.equals("jpg") ? "image/jpeg" : "image/" + ext;
        if ("image".equalsIgnoreCase(q.raw.getOutputFormat()))
            return new RestResponse(bo.toByteArray(), new JSONObject().put("Content-Type", type).toString());
        String href = output("_ags_" + java.util.UUID.randomUUID().toString().replace("-", "") + "." + ext, bo.toByteArray(), q);
        JSONObject o = new JSONObject().put("href", href).put("width", img.getWidth()).put("height", img.getHeight());
        for (String k : extra.keySet()) o.put(k, extra.get(k));
        return json(o);
    }

    /** Writes a file to the site's output directory and gives its URL under /rest/directories. */
    static String output(String name, byte[] bytes, Req q) throws Exception {
        com.esri.arcgis.discovery.admin.system.ServerDirectory[] out = SiteManager.getInstance().getConfigStore().getAllServerDirs(com.esri.arcgis.discovery.admin.system.ServerDirectoryType.OUTPUT);
        java.nio.file.Files.write(new File(out[0].getDirectoryPath(), name).toPath(), bytes);
        String ctx = q.raw.getEnvProperties().getOrDefault("RequestContextURL", "");
        return (ctx == null ? "" : ctx) + "/rest/directories/" + out[0].getName() + "/" + name;
    }

    /** A bounding box "xmin,ymin,xmax,ymax" or an envelope object; else the given default extent. */
    static double[] bbox(Object v, JSONObject full) {
        if (v instanceof String && ((String) v).trim().startsWith("{")) v = new JSONObject((String) v);
        if (v instanceof JSONObject) { JSONObject e = (JSONObject) v; return new double[] { e.getDouble("xmin"), e.getDouble("ymin"), e.getDouble("xmax"), e.getDouble("ymax") }; }
        String[] p = v == null ? new String[0] : String.valueOf(v).split(",");
        if (p.length == 4) return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()), Double.parseDouble(p[2].trim()), Double.parseDouble(p[3].trim()) };
        if (full != null) return new double[] { full.optDouble("xmin", -180), full.optDouble("ymin", -90), full.optDouble("xmax", 180), full.optDouble("ymax", 90) };
        return new double[] { -180, -90, 180, 90 };
    }
    static JSONObject envelope(double[] b, int wkid) {
        return new JSONObject().put("xmin", b[0]).put("ymin", b[1]).put("xmax", b[2]).put("ymax", b[3]).put("spatialReference", new JSONObject().put("wkid", wkid));
    }

    /** The stored features of a layer matching a query input (where, objectIds, ...), through the stand-in's own layer query. */
    static JSONObject query(Req q, Object layerId, JSONObject input) throws Exception {
        Service s = q.service;
        RestRequest sub = new RestRequest(com.esri.arcgis.discovery.RequestTarget.SERVER_OBJECT);
        sub.setRestRequest(q.raw.getCapabilities(), "layers/" + layerId, "query", input.toString(), "json", "{}");
        Object o = ((com.esri.arcgis.discovery.ejb.GISService) com.esri.arcgis.discovery.util.ServicesDirectory.getInstance()
            .lookup(com.esri.arcgis.discovery.util.ServiceNameBuilder.getServiceLookupName(s.getFolderName(), s.getName(), s.getType()), false)).handleRequest(sub);
        return new JSONObject(new String(((RestResponse) o).getResponse(), StandardCharsets.UTF_8));
    }

    /**
     * The test of a layer query's "geometry" (in inSR, else its own spatial reference) on a stored geometry (WGS 84):
     * the query geometry stands in the relation "spatialRel" (default intersects) to it; null without a geometry.
     */
    public static java.util.function.Predicate<JSONObject> meets(JSONObject in) {
        Object v = new Req(null, null, "", "", in, null).jsonParam("geometry");
        org.locationtech.jts.geom.Geometry g = Geo.parse(v);
        if (g == null) return null;
        org.locationtech.jts.geom.Geometry a = Geo.project(g, Geo.wkid(in.opt("inSR"), Geo.wkid(v instanceof JSONObject ? ((JSONObject) v).opt("spatialReference") : null, 4326)), 4326);
        String rel = in.optString("spatialRel", "esriSpatialRelIntersects").replace("esriSpatialRel", "esriGeometryRelation");
        return f -> f != null && (rel.matches(".*(Envelope|Index)Intersects") ? a.getEnvelope().intersects(Geo.toJts(f).getEnvelope()) : GeometryEngine.relates(a, Geo.toJts(f), rel, in.optString("relationParam")));
    }

    /** The stored features of a service's layer: "data" of its service.json, else its feature store's (FeatureAdmin.store). */
    public static JSONArray features(Service s, Object layerId) {
        JSONObject d = s.raw().optJSONObject("data");
        JSONArray a = d != null ? d.optJSONArray(String.valueOf(layerId)) : FeatureAdmin.features(s, layerId);
        return a == null ? new JSONArray() : a;
    }

    /** The layer or table of a description with the given id, or null. */
    static JSONObject layer(JSONObject desc, Object id) {
        for (String key : new String[] {"layers", "tables"}) {
            JSONArray ls = desc.optJSONArray(key);
            for (int i = 0; ls != null && i < ls.length(); i++) if (String.valueOf(ls.getJSONObject(i).opt("id")).equals(String.valueOf(id))) return ls.getJSONObject(i);
        }
        return null;
    }
}
