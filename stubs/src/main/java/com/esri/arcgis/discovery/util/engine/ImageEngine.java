// Stand-in for the GIS engine's image service object (platform code not in this repository): a mosaic of the small
// rasters stored in the service's service.json ("data"."rasters": attributes, extent, rows, cols and row-major
// pixel values from the top row), sampled for exportImage, identify, getSamples, histograms, statistics, the raster
// attribute table, measure, volumes and the raster catalog items.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.util.engine.Engine.Req;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

final class ImageEngine {
    private ImageEngine() {}

    static Object answer(Req q) throws Exception {
        JSONArray rasters = q.data().optJSONArray("rasters");
        if (rasters == null) return null;
        try {
            return op(q, rasters);
        } catch (IllegalArgumentException | org.json.JSONException | org.locationtech.jts.geom.TopologyException e) {
            return Engine.error(400, "Unable to complete operation. " + e.getMessage());
        }
    }

    private static Object op(Req q, JSONArray rasters) throws Exception {
        if (q.res.isEmpty() && q.op.isEmpty()) {
            // the description with its geographic extents (the stored extents are in WGS 84)
            JSONObject e = q.desc.optJSONObject("extent");
            JSONObject info = new JSONObject().put("geoFullExtent", e).put("geoInitialExtent", q.desc.optJSONObject("initialExtent") == null ? e : q.desc.getJSONObject("initialExtent"));
            if (e != null) info.put("spatialReferenceDomain", new JSONObject().put("xmin", e.optDouble("xmin")).put("ymin", e.optDouble("ymin")).put("xmax", e.optDouble("xmax")).put("ymax", e.optDouble("ymax")));
            return new JSONObject().put("contents", q.desc).put("resourceInfo", info).put("resources", new JSONArray().put(new JSONObject().put("name", "rasterAttributeTable").put("contents", attributeTable(list(rasters)))));
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("rasterCatalogItems/(\\d+)/?(.*)").matcher(q.res);
        if (m.matches()) {
            JSONObject r = raster(rasters, m.group(1));
            if (r == null) return Engine.error(404, "Raster " + m.group(1) + " does not exist.");
            return item(q, r, m.group(2));
        }
        String what = q.res.isEmpty() ? q.op : q.res;
        List<JSONObject> all = list(rasters);
        switch (what) {
            case "exportImage": return export(q, all);
            case "identify": return identify(q, all);
            case "getSamples": return samples(q, all);
            case "computeHistograms": return new JSONObject().put("histograms", new JSONArray().put(histogram(q, values(all, area(q, "geometry")))));
            case "computeStatisticsHistograms": { double[] v = values(all, area(q, "geometry")); return new JSONObject().put("statistics", new JSONArray().put(stats(v))).put("histograms", new JSONArray().put(histogram(q, v))); }
            case "histograms": return new JSONObject().put("histograms", new JSONArray().put(histogram(q, values(all, null))));
            case "statistics": return new JSONObject().put("statistics", new JSONArray().put(stats(values(all, null))));
            case "keyProperties": return new JSONObject().put("properties", q.desc.optJSONObject("keyProperties") == null ? new JSONObject().put("DataType", "Generic") : q.desc.getJSONObject("keyProperties"));
            case "legend": return legend(q);
            case "query": return query(q, all);
            case "find": return find(q, all);
            case "queryBoundary": {
                Geometry b = boundary(all);
                return new JSONObject().put("geometryType", "esriGeometryPolygon").put("shape", Geo.toJson(b).put("spatialReference", new JSONObject().put("wkid", 4326))).put("area", b.getArea());
            }
            case "measure": return measure(q, all);
            case "project": return GeometryEngine.answer(new Req(q.service, q.desc, "", "project", q.in, q.raw));
            case "computeClassStatistics": return classStatistics(q, all);
            case "calculateVolume": return volume(q, all);
            case "mapToImage": case "imageToMap": case "computePixelLocation": return pixelLocation(q, rasters);
            case "computeCacheInfo": case "cacheInfo": return cacheInfo(q);
            case "rasterFunctionInfos": return new JSONObject().put("rasterFunctionInfos", functions(q));
            case "validate": {
                Object rule = q.jsonParam("renderingRule");
                String fn = rule instanceof JSONObject ? ((JSONObject) rule).optString("rasterFunction") : "";
                for (int i = 0; i < functions(q).length(); i++) if (functions(q).getJSONObject(i).optString("name").equals(fn)) return new JSONObject().put("valid", true).put("rasterFunction", fn);
                return Engine.error(400, "Invalid rendering rule: raster function '" + fn + "' is not available.");
            }
            case "download": return download(q, all);
            case "file": return file(q, rasters);
            case "getImageUrl": {
                if (q.param("rasterId").isEmpty()) return Engine.missing("rasterId");
                JSONObject r = raster(rasters, q.param("rasterId"));
                if (r == null) return Engine.error(404, "Raster " + q.param("rasterId") + " does not exist.");
                return new JSONObject().put("url", q.raw.getEnvProperties().getOrDefault("RequestContextURL", "") + "/rest/services/" + (q.service.getFolderName().equals("/") ? "" : q.service.getFolderName() + "/") + q.service.getName() + "/ImageServer/" + q.param("rasterId") + "/image");
            }
            case "metadata": return metadata(q.desc.optString("name"), q.desc.optString("serviceDescription"));
            case "multidimensionalInfo": case "computeMultidimensionalInfo": case "slices":
                return Engine.error(400, "The image service is not multidimensional: it has no variables or slices.");
            case "colormap": return Engine.error(400, "The image service has no colormap (pixel type " + q.desc.optString("pixelType") + ").");
            case "rasterAttributeTable": return attributeTable(all);
            // The add, update and delete operations always return an error here, even when the
            // service has the Edit capability. An ArcGIS image service with that capability
            // accepts these edits to its rasters.
            case "add": case "update": case "delete":
                return q.service.getCapabilities().contains("Edit") ? Engine.error(400, "The rasters of this image service are read-only.") : Engine.error(400, "Requested operation is not supported by this service. The 'Edit' capability is not enabled.");
            case "createView": case "updateView": case "updateViewProperties": case "deleteView":
                return Engine.error(400, "Requested operation is not supported by this service: it has no views.");
            case "computeTiePoints": case "computeAngles": case "queryGPSInfo": case "imageToMapMultiray": case "measureFromImage": case "ics": case "icstopixel": case "sensor":
                return Engine.error(400, "The rasters of this image service have no sensor model (no image coordinate system or GPS information).");
            default: return null;
        }
    }

    private static List<JSONObject> list(JSONArray a) { List<JSONObject> l = new ArrayList<>(); for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i)); return l; }
    private static JSONObject raster(JSONArray rasters, String id) {
        for (int i = 0; i < rasters.length(); i++) if (String.valueOf(rasters.getJSONObject(i).getJSONObject("attributes").opt("OBJECTID")).equals(id)) return rasters.getJSONObject(i);
        return null;
    }
    private static double[] ext(JSONObject r) { JSONObject e = r.getJSONObject("extent"); return new double[] {e.getDouble("xmin"), e.getDouble("ymin"), e.getDouble("xmax"), e.getDouble("ymax")}; }
    private static Geometry footprint(JSONObject r) { double[] e = ext(r); return Geo.F.toGeometry(new Envelope(e[0], e[2], e[1], e[3])); }
    private static double cellW(JSONObject r) { double[] e = ext(r); return (e[2] - e[0]) / r.getInt("cols"); }
    private static double cellH(JSONObject r) { double[] e = ext(r); return (e[3] - e[1]) / r.getInt("rows"); }
    private static Geometry boundary(List<JSONObject> rs) { List<Geometry> g = new ArrayList<>(); for (JSONObject r : rs) g.add(footprint(r)); return Geo.F.buildGeometry(g).union(); }

    /** The pixel value at x,y of the first raster that covers it, or NaN (NoData). */
    static double value(List<JSONObject> rs, double x, double y) {
        for (JSONObject r : rs) {
            double[] e = ext(r);
            if (x < e[0] || x > e[2] || y < e[1] || y > e[3]) continue;
            int c = Math.min(r.getInt("cols") - 1, (int) ((x - e[0]) / cellW(r))), row = Math.min(r.getInt("rows") - 1, (int) ((e[3] - y) / cellH(r)));
            return r.getJSONArray("values").getDouble(row * r.getInt("cols") + c);
        }
        return Double.NaN;
    }
    private static JSONObject rasterAt(List<JSONObject> rs, double x, double y) {
        for (JSONObject r : rs) { double[] e = ext(r); if (x >= e[0] && x <= e[2] && y >= e[1] && y <= e[3]) return r; }
        return null;
    }

    /** The values of every cell whose center lies in the area (all cells without one). */
    private static double[] values(List<JSONObject> rs, Geometry area) {
        List<Double> out = new ArrayList<>();
        for (JSONObject r : rs) {
            double[] e = ext(r);
            for (int row = 0; row < r.getInt("rows"); row++) for (int c = 0; c < r.getInt("cols"); c++) {
                double x = e[0] + (c + 0.5) * cellW(r), y = e[3] - (row + 0.5) * cellH(r);
                if (area == null || area.covers(Geo.F.createPoint(new Coordinate(x, y)))) out.add(r.getJSONArray("values").getDouble(row * r.getInt("cols") + c));
            }
        }
        return out.stream().mapToDouble(Double::doubleValue).toArray();
    }
    private static Geometry area(Req q, String name) {
        if (q.param(name).isEmpty()) throw new IllegalArgumentException("'" + name + "' parameter not specified");
        Object g = q.jsonParam(name);
        return Geo.project(Geo.parse(g), Geo.wkid(g instanceof JSONObject ? ((JSONObject) g).opt("spatialReference") : null, 4326), 4326);
    }

    /** The raster attribute table: each distinct pixel value of the rasters with its count of cells. */
    private static JSONObject attributeTable(List<JSONObject> rs) {
        java.util.TreeMap<Double, Integer> counts = new java.util.TreeMap<>();
        for (double v : values(rs, null)) counts.merge(v, 1, Integer::sum);
        JSONArray fs = new JSONArray();
        for (java.util.Map.Entry<Double, Integer> e : counts.entrySet()) fs.put(new JSONObject().put("attributes", new JSONObject().put("OID", fs.length()).put("Value", e.getKey()).put("Count", e.getValue())));
        JSONArray fields = new JSONArray().put(new JSONObject().put("name", "OID").put("type", "esriFieldTypeOID")).put(new JSONObject().put("name", "Value").put("type", "esriFieldTypeDouble"))
            .put(new JSONObject().put("name", "Count").put("type", "esriFieldTypeInteger"));
        return new JSONObject().put("objectIdFieldName", "OID").put("fields", fields).put("features", fs);
    }

    private static JSONObject stats(double[] v) {
        if (v.length == 0) return new JSONObject().put("count", 0);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
        for (double d : v) { min = Math.min(min, d); max = Math.max(max, d); sum += d; }
        double mean = sum / v.length, sq = 0;
        for (double d : v) sq += (d - mean) * (d - mean);
        double[] s = v.clone(); java.util.Arrays.sort(s);
        return new JSONObject().put("min", min).put("max", max).put("mean", mean).put("standardDeviation", Math.sqrt(sq / v.length)).put("median", s[s.length / 2]).put("count", v.length);
    }
    /** A histogram of the values over the service's value range in "bins" (default 256) bins. */
    private static JSONObject histogram(Req q, double[] v) {
        double min = q.desc.getJSONArray("minValues").getDouble(0), max = q.desc.getJSONArray("maxValues").getDouble(0);
        int size = q.param("bins").isEmpty() ? 256 : Integer.parseInt(q.param("bins"));
        int[] counts = new int[size];
        for (double d : v) counts[Math.max(0, Math.min(size - 1, (int) ((d - min) / (max - min) * size)))]++;
        return new JSONObject().put("size", size).put("min", min).put("max", max).put("counts", new JSONArray(counts));
    }

    private static int gray(Req q, double v) {
        double min = q.desc.getJSONArray("minValues").getDouble(0), max = q.desc.getJSONArray("maxValues").getDouble(0);
        int g = (int) Math.max(0, Math.min(255, (v - min) / (max - min) * 255));
        return 0xff000000 | g << 16 | g << 8 | g;
    }

    /**
     * This method itself reads no renderingRule, mosaicRule, interpolation, pixelType or noData
     * parameter: each output pixel takes the value of the one cell under its center and is
     * stretched to gray between the service's first min and max values. ArcGIS image services
     * apply those request parameters when exporting.
     */
    private static Object export(Req q, List<JSONObject> rs) throws Exception {
        if (q.param("bbox").isEmpty()) return Engine.missing("bbox");
        String[] size = (q.param("size").isEmpty() ? "400,400" : q.param("size")).split(",");
        int w = Integer.parseInt(size[0].trim()), h = Integer.parseInt(size[size.length - 1].trim());
        int maxW = q.desc.optInt("maxImageWidth", 4100), maxH = q.desc.optInt("maxImageHeight", 15000);
        if (w <= 0 || h <= 0 || w > maxW || h > maxH) return Engine.error(400, "Invalid size: " + q.param("size"));
        int bboxSR = Geo.wkid(q.jsonParam("bboxSR"), 4326), imageSR = Geo.wkid(q.jsonParam("imageSR"), bboxSR);
        double[] bb = Engine.bbox(q.jsonParam("bbox"), null);
        if (imageSR != bboxSR) {
            Envelope e = Geo.project(Geo.F.toGeometry(new Envelope(bb[0], bb[2], bb[1], bb[3])), bboxSR, imageSR).getEnvelopeInternal();
            bb = new double[] {e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY()};
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < h; py++) for (int px = 0; px < w; px++) {
            Coordinate c = new Coordinate(bb[0] + (px + 0.5) * (bb[2] - bb[0]) / w, bb[3] - (py + 0.5) * (bb[3] - bb[1]) / h);
            if (imageSR != 4326) c = Geo.project(Geo.F.createPoint(c), imageSR, 4326).getCoordinate();
            double v = value(rs, c.x, c.y);
            img.setRGB(px, py, Double.isNaN(v) ? 0 : gray(q, v));
        }
        String fmt = q.param("format").toLowerCase();
        double scale = (bb[2] - bb[0]) * (Geo.metersPerUnit(imageSR)) / (w / 96.0 * 0.0254);
        return Engine.image(img, fmt.isEmpty() || fmt.equals("jpgpng") ? "png" : fmt, q, new JSONObject().put("extent", Engine.envelope(bb, imageSR)).put("scale", scale));
    }

    private static JSONObject identify(Req q, List<JSONObject> rs) {
        Geometry g = area(q, "geometry");
        Point p = g.getCentroid();
        double v = value(rs, p.getX(), p.getY());
        JSONArray items = new JSONArray(), vis = new JSONArray();
        for (JSONObject r : rs) if (footprint(r).intersects(g)) { items.put(new JSONObject().put("attributes", r.getJSONObject("attributes")).put("geometry", Geo.toJson(footprint(r)))); vis.put(1); }
        return new JSONObject().put("objectId", 0).put("name", "Pixel").put("value", Double.isNaN(v) ? "NoData" : fmt(v))
            .put("location", new JSONObject().put("x", p.getX()).put("y", p.getY()).put("spatialReference", new JSONObject().put("wkid", 4326)))
            .put("properties", new JSONObject().put("Values", new JSONArray().put(Double.isNaN(v) ? "NoData" : fmt(v))))
            .put("catalogItems", new JSONObject().put("objectIdFieldName", "OBJECTID").put("geometryType", "esriGeometryPolygon").put("features", items)).put("catalogItemVisibilities", vis);
    }
    private static String fmt(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }

    /** Samples at the points, along lines (sampleCount or sampleDistance) or at the cell centers of an area. */
    private static JSONObject samples(Req q, List<JSONObject> rs) {
        Geometry g = area(q, "geometry");
        List<Coordinate> pts = new ArrayList<>();
        if (g.getDimension() == 0) pts.addAll(java.util.Arrays.asList(g.getCoordinates()));
        else if (g.getDimension() == 1) {
            int n = q.param("sampleCount").isEmpty() ? (int) Math.max(2, g.getLength() / (q.param("sampleDistance").isEmpty() ? g.getLength() / 10 : Double.parseDouble(q.param("sampleDistance")))) : Integer.parseInt(q.param("sampleCount"));
            org.locationtech.jts.linearref.LengthIndexedLine line = new org.locationtech.jts.linearref.LengthIndexedLine(g);
            for (int i = 0; i < n; i++) pts.add(line.extractPoint(g.getLength() * i / Math.max(1, n - 1)));
        } else for (JSONObject r : rs) {
            double[] e = ext(r);
            for (int row = 0; row < r.getInt("rows"); row++) for (int c = 0; c < r.getInt("cols"); c++) {
                Coordinate ce = new Coordinate(e[0] + (c + 0.5) * cellW(r), e[3] - (row + 0.5) * cellH(r));
                if (g.covers(Geo.F.createPoint(ce))) pts.add(ce);
            }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < pts.size(); i++) {
            Coordinate c = pts.get(i);
            JSONObject r = rasterAt(rs, c.x, c.y);
            double v = value(rs, c.x, c.y);
            out.put(new JSONObject().put("location", new JSONObject().put("x", Geo.round(c.x)).put("y", Geo.round(c.y)).put("spatialReference", new JSONObject().put("wkid", 4326)))
                .put("locationId", i).put("value", Double.isNaN(v) ? "NoData" : fmt(v)).put("rasterId", r == null ? -1 : r.getJSONObject("attributes").opt("OBJECTID")).put("resolution", r == null ? 0 : cellW(r)));
        }
        return new JSONObject().put("samples", out);
    }

    private static JSONObject legend(Req q) {
        double min = q.desc.getJSONArray("minValues").getDouble(0), max = q.desc.getJSONArray("maxValues").getDouble(0);
        JSONArray entries = new JSONArray()
            .put(Symbols.legendEntry("High : " + fmt(max), null, new JSONObject().put("type", "esriSFS").put("color", new JSONArray().put(255).put(255).put(255).put(255)), 20, 20))
            .put(Symbols.legendEntry("Low : " + fmt(min), null, new JSONObject().put("type", "esriSFS").put("color", new JSONArray().put(0).put(0).put(0).put(255)), 20, 20));
        return new JSONObject().put("layers", new JSONArray().put(new JSONObject().put("layerId", 0).put("layerName", q.desc.optString("name")).put("layerType", "Raster Layer").put("minScale", 0).put("maxScale", 0).put("legendType", "Stretched").put("legend", entries)));
    }

    private static JSONObject feature(JSONObject r, boolean geom, String out) {
        JSONObject a = r.getJSONObject("attributes"), attrs = new JSONObject();
        for (String k : a.keySet()) if (out.equals("*") || java.util.Arrays.asList(out.split("\\s*,\\s*")).contains(k)) attrs.put(k, a.get(k));
        JSONObject f = new JSONObject().put("attributes", attrs);
        if (geom) f.put("geometry", Geo.toJson(footprint(r)));
        return f;
    }
    private static JSONObject query(Req q, List<JSONObject> rs) {
        Geometry g = q.param("geometry").isEmpty() ? null : area(q, "geometry");
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (String s : q.param("objectIds").split(",")) if (!s.trim().isEmpty()) ids.add(s.trim());
        boolean geom = !"false".equalsIgnoreCase(q.param("returnGeometry"));
        String out = q.param("outFields").isEmpty() ? "*" : q.param("outFields");
        JSONArray fs = new JSONArray();
        for (JSONObject r : rs) {
            JSONObject a = r.getJSONObject("attributes");
            if (!Where.matches(a, q.param("where"))) continue;
            if (!ids.isEmpty() && !ids.contains(String.valueOf(a.opt("OBJECTID")))) continue;
            if (g != null && !footprint(r).intersects(g)) continue;
            fs.put(feature(r, geom, out));
        }
        if (Boolean.parseBoolean(q.param("returnCountOnly"))) return new JSONObject().put("count", fs.length());
        return new JSONObject().put("objectIdFieldName", "OBJECTID").put("geometryType", "esriGeometryPolygon").put("spatialReference", new JSONObject().put("wkid", 4326)).put("features", fs);
    }
    private static JSONObject find(Req q, List<JSONObject> rs) {
        if (q.param("searchText").isEmpty()) return Engine.missing("searchText");
        JSONArray fs = new JSONArray();
        for (JSONObject r : rs) for (String k : r.getJSONObject("attributes").keySet())
            if (String.valueOf(r.getJSONObject("attributes").get(k)).toLowerCase().contains(q.param("searchText").toLowerCase())) { fs.put(feature(r, true, "*").put("foundFieldName", k)); break; }
        return new JSONObject().put("results", fs);
    }

    private static JSONObject measure(Req q, List<JSONObject> rs) {
        String op = q.param("measureOperation").isEmpty() ? "esriMensurationPoint" : q.param("measureOperation");
        Geometry from = area(q, "fromGeometry");
        JSONObject out = new JSONObject().put("name", q.desc.optString("name")).put("sensorName", "");
        double m = Geo.metersPerUnit(4326);
        switch (op) {
            case "esriMensurationPoint": {
                Point p = from.getCentroid();
                return out.put("point", new JSONObject().put("x", p.getX()).put("y", p.getY()).put("z", value(rs, p.getX(), p.getY())).put("spatialReference", new JSONObject().put("wkid", 4326)));
            }
            case "esriMensurationDistanceAndAngle": case "esriMensurationHeightFromBaseAndTop": {
                Point a = from.getCentroid(), b = area(q, "toGeometry").getCentroid();
                if (op.endsWith("BaseAndTop")) return out.put("height", new JSONObject().put("value", value(rs, b.getX(), b.getY()) - value(rs, a.getX(), a.getY())).put("unit", "esriMeters"));
                double az = (Math.toDegrees(Math.atan2(b.getX() - a.getX(), b.getY() - a.getY())) + 360) % 360;
                return out.put("distance", new JSONObject().put("value", a.distance(b) * m).put("unit", "esriMeters")).put("azimuthAngle", new JSONObject().put("value", az).put("unit", "esriDegrees"));
            }
            case "esriMensurationAreaAndPerimeter": case "esriMensurationCentroid":
                return out.put("area", new JSONObject().put("value", from.getArea() * m * m).put("unit", "esriSquareMeters")).put("perimeter", new JSONObject().put("value", from.getLength() * m).put("unit", "esriMeters"))
                    .put("centroid", Geo.toJson(from.getCentroid()));
            default: return Engine.error(400, "Invalid measureOperation: " + op);
        }
    }

    private static JSONObject classStatistics(Req q, List<JSONObject> rs) {
        Object d = q.jsonParam("descriptions");
        if (!(d instanceof JSONArray)) return Engine.missing("descriptions");
        JSONArray out = new JSONArray();
        for (int i = 0; i < ((JSONArray) d).length(); i++) {
            JSONObject c = ((JSONArray) d).getJSONObject(i);
            Geometry g = Geo.parse(c.get("geometry"));
            out.put(new JSONObject().put("id", c.opt("id")).put("name", c.optString("name")).put("statistics", stats(values(rs, g))));
        }
        return new JSONObject().put("classes", out);
    }

    /** Cut and fill volumes (cubic meters) of each area against a constant base elevation. */
    private static JSONObject volume(Req q, List<JSONObject> rs) {
        Object gs = q.jsonParam("geometries");
        if (gs == null || q.param("geometries").isEmpty()) return Engine.missing("geometries");
        double base = q.param("constantZ").isEmpty() ? 0 : Double.parseDouble(q.param("constantZ"));
        JSONArray geoms = gs instanceof JSONObject && ((JSONObject) gs).has("geometries") ? ((JSONObject) gs).getJSONArray("geometries") : gs instanceof JSONArray ? (JSONArray) gs : new JSONArray().put(gs);
        JSONArray out = new JSONArray();
        double m = Geo.metersPerUnit(4326);
        for (int i = 0; i < geoms.length(); i++) {
            Geometry g = Geo.parse(geoms.get(i));
            double cut = 0, fill = 0, area = 0;
            for (JSONObject r : rs) {
                double[] e = ext(r), cellArea = {cellW(r) * cellH(r) * m * m};
                for (int row = 0; row < r.getInt("rows"); row++) for (int c = 0; c < r.getInt("cols"); c++) {
                    if (!g.covers(Geo.F.createPoint(new Coordinate(e[0] + (c + 0.5) * cellW(r), e[3] - (row + 0.5) * cellH(r))))) continue;
                    double dz = r.getJSONArray("values").getDouble(row * r.getInt("cols") + c) - base;
                    if (dz > 0) cut += dz * cellArea[0]; else fill -= dz * cellArea[0];
                    area += cellArea[0];
                }
            }
            out.put(new JSONObject().put("cut", cut).put("fill", fill).put("volume", cut - fill).put("area", area));
        }
        return new JSONObject().put("volumes", out);
    }

    /** Map coordinates to the pixel column/row of a raster (mapToImage, computePixelLocation) or back (imageToMap). */
    private static JSONObject pixelLocation(Req q, JSONArray rasters) {
        if (q.param("rasterId").isEmpty()) return Engine.missing("rasterId");
        JSONObject r = raster(rasters, q.param("rasterId"));
        if (r == null) return Engine.error(404, "Raster " + q.param("rasterId") + " does not exist.");
        double[] e = ext(r);
        String name = q.op.equals("computePixelLocation") ? "pointGeometries" : "geometry";
        Geometry g = Geo.parse(q.jsonParam(name) instanceof JSONObject && ((JSONObject) q.jsonParam(name)).has("geometries") ? ((JSONObject) q.jsonParam(name)).getJSONArray("geometries").get(0) : q.jsonParam(name));
        if (g == null) return Engine.missing(name);
        Geometry out = g.copy();
        boolean toImage = !q.op.equals("imageToMap");
        out.apply((org.locationtech.jts.geom.CoordinateFilter) c -> {
            if (toImage) { c.x = (c.x - e[0]) / cellW(r); c.y = (e[3] - c.y) / cellH(r); }
            else { c.x = e[0] + c.x * cellW(r); c.y = e[3] - c.y * cellH(r); }
        });
        out.geometryChanged();
        if (q.op.equals("computePixelLocation")) { Point p = out.getCentroid(); return new JSONObject().put("geometries", new JSONArray().put(new JSONObject().put("x", p.getX()).put("y", p.getY()).put("z", 0))); }
        return new JSONObject().put("geometry", Geo.toJson(out));
    }

    /** A tiling scheme for the service: 256-pixel tiles, levels from the full extent down to the pixel size. */
    private static JSONObject cacheInfo(Req q) {
        JSONObject full = q.desc.getJSONObject("extent");
        double px = q.desc.optDouble("pixelSizeX", 1), res = Math.max(px, (full.getDouble("xmax") - full.getDouble("xmin")) / 256);
        JSONArray lods = new JSONArray();
        for (int l = 0; (l == 0 || res >= px / 2) && l < 24; l++, res /= 2) lods.put(new JSONObject().put("level", l).put("resolution", res).put("scale", res * 111319.49079327357 / 0.0254 * 96));
        return new JSONObject().put("tileInfo", new JSONObject().put("rows", 256).put("cols", 256).put("dpi", 96).put("format", "PNG")
            .put("origin", new JSONObject().put("x", full.getDouble("xmin")).put("y", full.getDouble("ymax"))).put("spatialReference", full.getJSONObject("spatialReference")).put("lods", lods))
            .put("fullExtent", full).put("initialExtent", q.desc.optJSONObject("initialExtent"));
    }

    private static JSONArray functions(Req q) { JSONArray a = q.desc.optJSONArray("rasterFunctionInfos"); return a == null ? new JSONArray().put(new JSONObject().put("name", "None").put("description", "")) : a; }

    private static JSONObject download(Req q, List<JSONObject> rs) {
        if (!q.service.getCapabilities().contains("Download")) return Engine.error(400, "Requested operation is not supported by this service. The 'Download' capability is not enabled.");
        if (q.param("rasterIds").isEmpty()) return Engine.missing("rasterIds");
        JSONArray files = new JSONArray();
        for (String id : q.param("rasterIds").split(",")) for (JSONObject r : rs) if (String.valueOf(r.getJSONObject("attributes").opt("OBJECTID")).equals(id.trim()))
            files.put(new JSONObject().put("id", "raster_" + id.trim() + ".asc").put("size", ascii(r).length).put("rasterIds", new JSONArray().put(Integer.parseInt(id.trim()))));
        return new JSONObject().put("rasterFiles", files);
    }
    /** A raster as an ASCII grid, the file that "file" hands out; the id is "raster_N.asc". */
    private static Object file(Req q, JSONArray rasters) throws Exception {
        String id = q.param("id").isEmpty() ? "raster_" + q.param("rasterId") + ".asc" : q.param("id");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:.*/)?raster_(\\d+)\\.asc").matcher(id);
        JSONObject r = m.matches() ? raster(rasters, m.group(1)) : null;
        if (r == null) return Engine.error(404, "File " + id + " does not exist.");
        com.esri.arcgis.discovery.admin.system.ServerDirectory[] out = com.esri.arcgis.discovery.admin.SiteManager.getInstance().getConfigStore().getAllServerDirs(com.esri.arcgis.discovery.admin.system.ServerDirectoryType.OUTPUT);
        java.io.File f = new java.io.File(out[0].getDirectoryPath(), "_ags_" + java.util.UUID.randomUUID().toString().replace("-", "") + ".asc");
        java.nio.file.Files.write(f.toPath(), ascii(r));
        return new JSONObject().put("isURL", false).put("outputPath", f.getAbsolutePath()).put("name", "raster_" + m.group(1) + ".asc");
    }
    private static byte[] ascii(JSONObject r) {
        double[] e = ext(r);
        StringBuilder sb = new StringBuilder().append("ncols ").append(r.getInt("cols")).append("\nnrows ").append(r.getInt("rows")).append("\nxllcorner ").append(e[0]).append("\nyllcorner ").append(e[1]).append("\ncellsize ").append(cellW(r)).append("\nNODATA_value -9999\n");
        JSONArray v = r.getJSONArray("values");
        for (int i = 0; i < v.length(); i++) sb.append(fmt(v.getDouble(i))).append((i + 1) % r.getInt("cols") == 0 ? "\n" : " ");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject metadata(String name, String abs) {
        return new JSONObject().put("metadata", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><metadata><dataIdInfo><idCitation><resTitle>" + name.replace("&", "&amp;").replace("<", "&lt;")
            + "</resTitle></idCitation><idAbs>" + abs.replace("&", "&amp;").replace("<", "&lt;") + "</idAbs></dataIdInfo></metadata>");
    }

    /** A raster catalog item: the item, info, image, thumbnail and the info sub-resources. */
    private static Object item(Req q, JSONObject r, String sub) throws Exception {
        List<JSONObject> one = List.of(r);
        double[] e = ext(r);
        switch (sub) {
            case "": {
                // the item, with its extent in the response properties (the item page shows it)
                JSONObject props = new JSONObject().put("Content-Type", "application/json").put("extent", Engine.envelope(e, 4326));
                return new com.esri.arcgis.discovery.RestResponse(feature(r, true, "*").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), props.toString());
            }
            case "info": return new JSONObject().put("extent", Engine.envelope(e, 4326)).put("pixelSizeX", cellW(r)).put("pixelSizeY", cellH(r)).put("bandCount", 1).put("pixelType", q.desc.optString("pixelType"))
                .put("minValues", new JSONArray().put(stats(values(one, null)).getDouble("min"))).put("maxValues", new JSONArray().put(stats(values(one, null)).getDouble("max"))).put("meanValues", new JSONArray().put(stats(values(one, null)).getDouble("mean")));
            case "image": return export(q, one);
            case "info/thumbnail": {
                int w = 100, h = 100;
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, gray(q, value(one, e[0] + (x + 0.5) * (e[2] - e[0]) / w, e[3] - (y + 0.5) * (e[3] - e[1]) / h)));
                return Engine.image(img, "png", q, new JSONObject().put("extent", Engine.envelope(e, 4326)));
            }
            case "info/keyProperties": return new JSONObject().put("properties", r.optJSONObject("keyProperties") == null ? new JSONObject() : r.getJSONObject("keyProperties"));
            case "info/histograms": return new JSONObject().put("histograms", new JSONArray().put(histogram(q, values(one, null))));
            case "info/metadata": return metadata(r.getJSONObject("attributes").optString("Name"), "Raster " + r.getJSONObject("attributes").opt("OBJECTID") + " of " + q.desc.optString("name"));
            case "info/imageSupportData": {
                // the statistics as the JSON or XML text that the handler sends on
                JSONObject s = stats(values(one, null));
                StringBuilder xml = new StringBuilder("<ImageSupportData><Statistics>");
                for (String k : new java.util.TreeSet<>(s.keySet())) xml.append('<').append(k).append('>').append(s.get(k)).append("</").append(k).append('>');
                return new JSONObject().put("imageSupportData", q.param("format").equals("xml") ? xml.append("</Statistics></ImageSupportData>").toString() : new JSONObject().put("statistics", new JSONArray().put(s)).toString());
            }
            case "info/ics": case "info/icstopixel": case "info/sensor": return Engine.error(400, "Raster " + r.getJSONObject("attributes").opt("OBJECTID") + " has no sensor model.");
            default: return Engine.error(400, "Invalid URL");
        }
    }
}
