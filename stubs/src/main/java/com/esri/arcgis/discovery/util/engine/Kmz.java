// Stand-in helper of the GIS engine: an answer asked for as KMZ (f=kmz) becomes a KMZ document whose placemarks are
// the features, candidates and locations of the JSON answer (platform code not in this repository).
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.RestResponse;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

final class Kmz {
    private Kmz() {}

    static RestResponse of(String name, JSONObject answer) {
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>")
            .append(esc(name)).append("</name>");
        placemarks(answer, kml);
        kml.append("</Document></kml>");
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bo)) {
                zip.putNextEntry(new ZipEntry("doc.kml"));
                zip.write(kml.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new RestResponse(bo.toByteArray(), new JSONObject().put("Content-Type", "application/vnd.google-earth.kmz").toString());
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }

    /** Every object of the answer with a geometry (or a location) becomes a placemark named by its address or first text attribute. */
    private static void placemarks(Object node, StringBuilder kml) {
        if (node instanceof JSONArray) { for (Object o : (JSONArray) node) placemarks(o, kml); return; }
        if (!(node instanceof JSONObject)) return;
        JSONObject o = (JSONObject) node;
        JSONObject g = o.optJSONObject("geometry") != null ? o.optJSONObject("geometry") : o.optJSONObject("location");
        if (g != null && (g.has("x") || g.has("rings") || g.has("paths") || g.has("points"))) {
            JSONObject a = o.optJSONObject("attributes") == null ? new JSONObject() : o.getJSONObject("attributes");
            String label = o.opt("address") instanceof String ? o.getString("address") : o.optString("value", "");
            for (String k : a.keySet()) if (label.isEmpty() && a.get(k) instanceof String && k.toLowerCase().contains("name")) label = a.getString(k);
            for (String k : a.keySet()) if (label.isEmpty() && a.get(k) instanceof String) label = a.getString(k);
            kml.append("<Placemark><name>").append(esc(label)).append("</name><ExtendedData>");
            for (String k : a.keySet()) kml.append("<Data name=\"").append(esc(k)).append("\"><value>").append(esc(String.valueOf(a.get(k)))).append("</value></Data>");
            kml.append("</ExtendedData>");
            geometry(Geo.toJts(g), kml);
            kml.append("</Placemark>");
            return;
        }
        for (String k : o.keySet()) placemarks(o.get(k), kml);
    }

    private static void geometry(Geometry g, StringBuilder kml) {
        if (g.getNumGeometries() > 1) { kml.append("<MultiGeometry>"); for (int i = 0; i < g.getNumGeometries(); i++) geometry(g.getGeometryN(i), kml); kml.append("</MultiGeometry>"); return; }
        if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            kml.append("<Polygon><outerBoundaryIs><LinearRing><coordinates>").append(coords(p.getExteriorRing().getCoordinates())).append("</coordinates></LinearRing></outerBoundaryIs>");
            for (int i = 0; i < p.getNumInteriorRing(); i++) kml.append("<innerBoundaryIs><LinearRing><coordinates>").append(coords(p.getInteriorRingN(i).getCoordinates())).append("</coordinates></LinearRing></innerBoundaryIs>");
            kml.append("</Polygon>");
        } else if (g.getDimension() == 1) kml.append("<LineString><coordinates>").append(coords(g.getCoordinates())).append("</coordinates></LineString>");
        else kml.append("<Point><coordinates>").append(coords(g.getCoordinates())).append("</coordinates></Point>");
    }
    private static String coords(Coordinate[] cs) {
        StringBuilder sb = new StringBuilder();
        for (Coordinate c : cs) sb.append(sb.length() == 0 ? "" : " ").append(Geo.round(c.x)).append(',').append(Geo.round(c.y));
        return sb.toString();
    }
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
