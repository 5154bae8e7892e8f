// Stand-in for the REST handler of the geo-enrichment provider ("GeoEnrichmentProvider" of the type registry; the
// provider's jar is not in this repository): answers the service root, "Geoenrichment/dataCollections" and
// "Geoenrichment/enrich" from the areas and data collections stored in the service's service.json.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;

public class GeoEnrichmentRestHandler {
    public GeoEnrichmentRestHandler() {}

    /** Response properties: title, jspUrl, results (JSON bytes, which the REST handler writes as they are), responseHeaders. */
    public JSONObject execute(String folderName, String serviceName, String requestURI, JSONObject params, JSONObject env) {
        String name = serviceName.substring(serviceName.lastIndexOf('/') + 1);
        Service s = SiteManager.getInstance().getConfigStore().getService(folderName == null ? "/" : folderName, name, "GeoenrichmentServer");
        if (s == null) return reply("Error", Engine.error(404, "Service '" + serviceName + "' does not exist."));
        String path = requestURI.replaceFirst("(?i)^.*/GeoenrichmentServer/?", "");
        JSONObject data = s.raw().optJSONObject("data") == null ? new JSONObject() : s.raw().getJSONObject("data");
        JSONArray colls = data.optJSONArray("dataCollections") == null ? new JSONArray() : data.getJSONArray("dataCollections");
        if (path.isEmpty()) return reply(name + " (GeoenrichmentServer)", s.raw().optJSONObject("serviceDescription") == null ? new JSONObject() : s.raw().getJSONObject("serviceDescription"));
        if (path.equalsIgnoreCase("Geoenrichment/dataCollections")) return reply("Data collections", new JSONObject().put("DataCollections", colls));
        if (!path.equalsIgnoreCase("Geoenrichment/enrich")) return reply("Error", Engine.error(400, "Invalid URL: " + path));
        Object sa = params.opt("studyAreas");
        if (sa == null || String.valueOf(sa).trim().isEmpty()) return reply("Error", Engine.error(400, "Required parameter 'studyAreas' is missing."));
        JSONArray areas = sa instanceof JSONArray ? (JSONArray) sa : new JSONArray(String.valueOf(sa));
        JSONArray stored = data.optJSONArray("areas") == null ? new JSONArray() : data.getJSONArray("areas"), features = new JSONArray();
        for (int i = 0; i < areas.length(); i++) {
            // Only studyAreas is read here, so studyAreasOptions and analysisVariables have no
            // effect: a point is enriched as itself, not with the one-mile ring the GeoEnrichment
            // service builds around a point by default, and every numeric stored attribute is
            // summed.
            Geometry g = Geo.toJts(areas.getJSONObject(i).getJSONObject("geometry"));
            JSONObject attrs = new JSONObject().put("ID", i).put("OBJECTID", i + 1);
            double weightSum = 0;
            // a point takes the figures of the area that holds it; a polygon the area-weighted share of each area it overlaps
            for (int k = 0; k < stored.length(); k++) {
                Geometry a = Geo.toJts(stored.getJSONObject(k).getJSONObject("geometry"));
                double w = g.getDimension() == 2 ? g.intersection(a).getArea() / a.getArea() : a.covers(g) ? 1 : 0;
                if (w <= 0) continue;
                weightSum += w;
                JSONObject v = stored.getJSONObject(k).getJSONObject("attributes");
                for (String key : v.keySet()) if (v.get(key) instanceof Number) attrs.put(key, attrs.optDouble(key, 0) + w * v.getDouble(key));
            }
            attrs.put("HasData", weightSum > 0 ? 1 : 0);
            features.put(new JSONObject().put("attributes", attrs));
        }
        return reply("Enrich", new JSONObject().put("results", new JSONArray().put(new JSONObject().put("paramName", "GeoEnrichmentResult")
            .put("dataType", "GeoEnrichmentResult").put("value", new JSONObject().put("FeatureSet", new JSONArray().put(new JSONObject().put("features", features)))))).put("messages", new JSONArray()));
    }

    private static JSONObject reply(String title, JSONObject results) {
        return new JSONObject().put("title", title).put("jspUrl", "geoenrichment.jsp").put("results", results.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8))
            .put("responseHeaders", new JSONObject().put("Content-Type", "application/json"));
    }
}
