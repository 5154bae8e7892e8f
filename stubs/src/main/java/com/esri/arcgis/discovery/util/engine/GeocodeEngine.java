// Stand-in for the GIS engine's geocode service object (platform code not in this repository): matches addresses
// against the small address table of the service's service.json ("data"."addresses": Address, City, Region,
// Postal, Country, x, y) by word overlap, and reverse-geocodes to the nearest stored address.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.util.engine.Engine.Req;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

final class GeocodeEngine {
    private GeocodeEngine() {}
    private static final String[] FIELDS = {"Address", "City", "Region", "Postal", "Country"};

    static Object answer(Req q) {
        if (q.res.isEmpty() && q.op.isEmpty()) return new JSONObject().put("contents", q.desc);
        if (!q.res.isEmpty()) return null;
        int outSR = Geo.wkid(q.jsonParam("outSR"), 4326);
        switch (q.op) {
            case "findAddressCandidates": {
                String text = q.param("SingleLine");
                if (text.isEmpty()) { List<String> parts = new ArrayList<>(); for (String f : FIELDS) if (!q.param(f).isEmpty()) parts.add(q.param(f)); text = String.join(" ", parts); }
                if (text.isEmpty()) text = q.param("magicKey");
                if (text.isEmpty()) return Engine.error(400, "Unable to complete operation. 'SingleLine' or address fields not specified");
                return new JSONObject().put("spatialReference", new JSONObject().put("wkid", outSR)).put("candidates", candidates(q, text, outSR, max(q), false));
            }
            case "find": {
                if (q.param("text").isEmpty()) return Engine.missing("text");
                JSONArray locs = new JSONArray(), cs = candidates(q, q.param("text"), outSR, max(q), false);
                for (int i = 0; i < cs.length(); i++) {
                    JSONObject c = cs.getJSONObject(i), l = c.getJSONObject("location");
                    double d = outSR == 4326 ? 0.005 : 500;
                    locs.put(new JSONObject().put("name", c.get("address")).put("extent", Engine.envelope(new double[] {l.getDouble("x") - d, l.getDouble("y") - d, l.getDouble("x") + d, l.getDouble("y") + d}, outSR))
                        .put("feature", new JSONObject().put("geometry", l).put("attributes", new JSONObject().put("Score", c.get("score")).put("Addr_Type", "PointAddress"))));
                }
                return new JSONObject().put("spatialReference", new JSONObject().put("wkid", outSR)).put("locations", locs);
            }
            case "suggest": {
                if (q.param("text").isEmpty()) return Engine.missing("text");
                JSONArray out = new JSONArray(), cs = candidates(q, q.param("text"), 4326, q.param("maxSuggestions").isEmpty() ? 5 : Integer.parseInt(q.param("maxSuggestions")), true);
                // The magicKey handed out here is the address text itself, which is why
                // findAddressCandidates can search by magicKey alone; the geocoding service's
                // magicKey is an opaque key that goes back together with the suggestion's text.
                for (int i = 0; i < cs.length(); i++) out.put(new JSONObject().put("text", cs.getJSONObject(i).get("address")).put("magicKey", cs.getJSONObject(i).get("address")).put("isCollection", false));
                return new JSONObject().put("suggestions", out);
            }
            case "reverseGeocode": {
                if (q.param("location").isEmpty()) return Engine.missing("location");
                Geometry p = Geo.parse(q.jsonParam("location"));
                Object sr = q.jsonParam("location") instanceof JSONObject ? ((JSONObject) q.jsonParam("location")).opt("spatialReference") : null;
                int inSR = Geo.wkid(sr, 4326);
                p = Geo.project(p, inSR, 4326);
                double max = q.param("distance").isEmpty() ? 100000 : Double.parseDouble(q.param("distance"));
                JSONObject best = null; double bestD = Double.MAX_VALUE;
                JSONArray a = table(q);
                for (int i = 0; i < a.length(); i++) {
                    double d = p.distance(Geo.F.createPoint(new Coordinate(a.getJSONObject(i).getDouble("x"), a.getJSONObject(i).getDouble("y")))) * Geo.metersPerUnit(4326);
                    if (d < bestD) { bestD = d; best = a.getJSONObject(i); }
                }
                if (best == null || bestD > max) return new JSONObject().put("error", new JSONObject().put("code", 400).put("message", "Cannot perform query. Invalid query parameters.").put("details", new JSONArray().put("Unable to find address for the specified location.")));
                JSONObject addr = new JSONObject().put("Match_addr", label(best));
                for (String f : FIELDS) addr.put(f, best.optString(f));
                return new JSONObject().put("address", addr).put("location", location(best, outSR));
            }
            case "geocodeAddresses": {
                Object v = q.jsonParam("addresses");
                if (!(v instanceof JSONObject)) return Engine.missing("addresses");
                JSONArray recs = ((JSONObject) v).optJSONArray("records"), locs = new JSONArray();
                for (int i = 0; recs != null && i < recs.length(); i++) {
                    JSONObject a = recs.getJSONObject(i).getJSONObject("attributes");
                    String text = a.optString("SingleLine");
                    if (text.isEmpty()) { List<String> parts = new ArrayList<>(); for (String f : FIELDS) if (a.has(f)) parts.add(a.optString(f)); text = String.join(" ", parts); }
                    JSONArray cs = candidates(q, text, outSR, 1, false);
                    JSONObject best = cs.length() == 0 ? new JSONObject().put("address", "").put("score", 0).put("location", new JSONObject().put("x", "NaN").put("y", "NaN")) : cs.getJSONObject(0);
                    locs.put(new JSONObject().put("address", best.get("address")).put("location", best.get("location")).put("score", best.get("score"))
                        .put("attributes", new JSONObject().put("ResultID", a.opt("OBJECTID")).put("Status", cs.length() == 0 ? "U" : "M").put("Match_addr", best.get("address"))));
                }
                return new JSONObject().put("spatialReference", new JSONObject().put("wkid", outSR)).put("locations", locs);
            }
            default: return null;
        }
    }

    private static int max(Req q) { return q.param("maxLocations").isEmpty() ? 50 : Integer.parseInt(q.param("maxLocations")); }
    private static JSONArray table(Req q) { JSONArray a = q.data().optJSONArray("addresses"); return a == null ? new JSONArray() : a; }
    private static String label(JSONObject a) {
        List<String> parts = new ArrayList<>();
        for (String f : FIELDS) if (!a.optString(f).isEmpty()) parts.add(a.optString(f));
        return String.join(", ", parts);
    }
    private static JSONObject location(JSONObject a, int sr) {
        Point p = (Point) Geo.project(Geo.F.createPoint(new Coordinate(a.getDouble("x"), a.getDouble("y"))), 4326, sr);
        return new JSONObject().put("x", Geo.round(p.getX())).put("y", Geo.round(p.getY()));
    }

    /** Stored addresses sharing words with the text (or, for suggestions, words it begins), best first; score = 100 x shared words / words asked. */
    private static JSONArray candidates(Req q, String text, int sr, int max, boolean prefix) {
        String[] words = text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ");
        List<Object[]> hits = new ArrayList<>();
        JSONArray a = table(q);
        for (int i = 0; i < a.length(); i++) {
            String hay = " " + label(a.getJSONObject(i)).toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
            int n = 0;
            for (String w : words) if (!w.isEmpty() && (hay.contains(" " + w + " ") || (prefix && w.length() >= 3 && hay.contains(" " + w)))) n++;
            if (n > 0) hits.add(new Object[] {Math.round(10000.0 * n / words.length) / 100.0, a.getJSONObject(i)});
        }
        // searchExtent keeps the addresses inside it; location puts the nearer of equal scores first
        Object ext = q.jsonParam("searchExtent");
        if (ext != null && !String.valueOf(ext).trim().isEmpty()) {
            double[] b = Engine.bbox(ext, null);
            hits.removeIf(h -> { JSONObject r = (JSONObject) h[1]; return r.getDouble("x") < b[0] || r.getDouble("x") > b[2] || r.getDouble("y") < b[1] || r.getDouble("y") > b[3]; });
        }
        Geometry near = q.param("location").isEmpty() ? null : Geo.parse(q.jsonParam("location"));
        hits.sort((x, y) -> {
            int c = Double.compare((Double) y[0], (Double) x[0]);
            if (c != 0 || near == null) return c;
            return Double.compare(near.distance(Geo.F.createPoint(new Coordinate(((JSONObject) x[1]).getDouble("x"), ((JSONObject) x[1]).getDouble("y")))),
                near.distance(Geo.F.createPoint(new Coordinate(((JSONObject) y[1]).getDouble("x"), ((JSONObject) y[1]).getDouble("y")))));
        });
        JSONArray out = new JSONArray();
        for (Object[] h : hits.subList(0, Math.min(max, hits.size()))) {
            JSONObject r = (JSONObject) h[1], attrs = new JSONObject().put("Score", h[0]).put("Match_addr", label(r));
            for (String f : FIELDS) attrs.put(f, r.optString(f));
            out.put(new JSONObject().put("address", label(r)).put("location", location(r, sr)).put("score", h[0]).put("attributes", attrs));
        }
        return out;
    }
}
