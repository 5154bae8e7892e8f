// Stand-in for the router to the custom-data provider host (com.esri.arcgis.customdata.rest.CDFRouter, platform code not
// in this repository). That host (a separate server running provider plug-ins) is not rebuilt: this routes in-process to
// the one provider the stand-in has, "csv", which serves one point layer read from a CSV file of the site directory
// (service parameter "dataFile", relative to the site; a header row, "x" and "y" columns for the point, numbers as
// doubles, "id" as the object id). Other providers end in the not-reachable error.
package com.esri.arcgis.customdata.rest;

import com.esri.arcgis.customdata.entities.CDFMessages;
import com.esri.arcgis.customdata.exceptions.CDFHttpException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.sds.core.HostedFeatureStore;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class CDFRouter {
    public static CDFResponse route(CDFRequest r) throws CDFHttpException {
        JSONObject j = r.toJSON();
        if (!"csv".equals(j.optString("providerName")))
            throw new CDFHttpException(502, CDFMessages.PROVIDER_NOT_REACHABLE.message() + " (" + r.getProtocol() + "://" + r.getHost() + ":" + r.getPort() + ")");
        JSONObject sp = j.optJSONObject("serviceParameters") == null ? new JSONObject() : j.getJSONObject("serviceParameters");
        String res = j.optString("resourceName", "").replaceFirst("^/", ""), op = j.optString("operationName", "");
        JSONObject[] data = read(sp);
        JSONObject layer = data[0];
        JSONObject out;
        if (j.optBoolean("adminOperation") || (res.isEmpty() && op.isEmpty())) {
            out = new JSONObject().put("currentVersion", 11.3).put("serviceDescription", sp.optString("description", "")).put("capabilities", "Query")
                .put("maxRecordCount", layer.getInt("maxRecordCount")).put("supportedQueryFormats", "JSON, geoJSON").put("spatialReference", new JSONObject().put("wkid", 4326))
                .put("fullExtent", layer.get("extent")).put("initialExtent", layer.get("extent"))
                .put("layers", new JSONArray().put(new JSONObject().put("id", 0).put("name", layer.getString("name")).put("type", "Feature Layer").put("geometryType", "esriGeometryPoint")))
                .put("tables", new JSONArray());
        } else if (res.equals("layers") && op.isEmpty()) {
            out = new JSONObject().put("layers", new JSONArray().put(layer)).put("tables", new JSONArray());
        } else if (res.matches("layers/0") && op.isEmpty()) {
            out = layer;
        } else if (res.matches("layers/0") && op.equals("query")) {
            Object p = j.opt("params");
            JSONObject in = p instanceof JSONObject ? (JSONObject) p : new JSONObject(String.valueOf(p));
            try { out = HostedFeatureStore.query(layer, data[1].getJSONArray("features"), in); }
            catch (IllegalArgumentException e) { throw new CDFHttpException(400, e.getMessage()); }
        } else {
            throw new CDFHttpException(404, CDFMessages.OPERATION_NOT_SUPPORTED.message());
        }
        return new CDFResponse(out.toString().getBytes(StandardCharsets.UTF_8), "application/json", null, false, false);
    }

    /** [layer definition, {"features":[...]}] of the CSV file named by the service parameters. */
    private static JSONObject[] read(JSONObject sp) throws CDFHttpException {
        File f = new File(SiteManager.getInstance().getSiteDir(), sp.optString("dataFile", ""));
        List<String> lines;
        try { lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8); }
        catch (Exception e) { throw new CDFHttpException(500, "The csv provider cannot read '" + sp.optString("dataFile") + "'."); }
        String[] head = lines.isEmpty() ? new String[0] : lines.get(0).split(",");
        JSONArray features = new JSONArray(), fields = new JSONArray().put(new JSONObject().put("name", "id").put("type", "esriFieldTypeOID").put("alias", "id"));
        double[] ext = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 1; i < lines.size(); i++) {
            if (lines.get(i).trim().isEmpty()) continue;
            String[] v = lines.get(i).split(",", -1);
            JSONObject attrs = new JSONObject();
            for (int c = 0; c < head.length && c < v.length; c++) {
                if (head[c].equals("x") || head[c].equals("y")) continue;
                attrs.put(head[c], v[c].matches("-?\\d+(\\.\\d+)?") ? (head[c].equals("id") ? Integer.valueOf(v[c]) : (Object) Double.valueOf(v[c])) : v[c]);
            }
            double x = Double.parseDouble(v[indexOf(head, "x")]), y = Double.parseDouble(v[indexOf(head, "y")]);
            ext = new double[] {Math.min(ext[0], x), Math.min(ext[1], y), Math.max(ext[2], x), Math.max(ext[3], y)};
            features.put(new JSONObject().put("attributes", attrs).put("geometry", new JSONObject().put("x", x).put("y", y)));
        }
        JSONObject first = features.isEmpty() ? new JSONObject() : features.getJSONObject(0).getJSONObject("attributes");
        for (String h : head)
            if (!h.equals("x") && !h.equals("y") && !h.equals("id"))
                fields.put(new JSONObject().put("name", h).put("alias", h).put("type", first.opt(h) instanceof Number ? "esriFieldTypeDouble" : "esriFieldTypeString"));
        JSONObject layer = new JSONObject().put("id", 0).put("name", sp.optString("layerName", f.getName().replaceAll("\\.\\w+$", ""))).put("type", "Feature Layer")
            .put("geometryType", "esriGeometryPoint").put("objectIdField", "id").put("capabilities", "Query").put("maxRecordCount", 1000).put("fields", fields)
            .put("extent", new JSONObject().put("xmin", ext[0]).put("ymin", ext[1]).put("xmax", ext[2]).put("ymax", ext[3]).put("spatialReference", new JSONObject().put("wkid", 4326)));
        return new JSONObject[] {layer, new JSONObject().put("features", features)};
    }

    private static int indexOf(String[] head, String name) {
        for (int i = 0; i < head.length; i++) if (head[i].equals(name)) return i;
        throw new IllegalArgumentException("The csv file has no '" + name + "' column.");
    }
}
