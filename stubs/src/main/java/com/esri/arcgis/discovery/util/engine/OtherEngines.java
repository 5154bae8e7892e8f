// Stand-in for the GIS engine's other service objects (platform code not in this repository), each answering from
// the service's service.json and the request: network analysis (shortest paths over the stored network), geodata
// (stored replicas and versions), mobile (stored layers, replicas and change exports), symbol (drawn swatches of
// stored symbols, SVG picture symbols), OGC API features (stored features as GeoJSON), analytic query (grouped
// statistics over stored records), relational catalog (stored entities), and server object extensions and custom
// server-object types whose operations ("nearest", "statistics") run over stored features.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.util.engine.Engine.Req;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

final class OtherEngines {
    private OtherEngines() {}

    /** Replicas unregistered since the start, per service ("folder/name"). */
    static final Map<String, Set<String>> UNREGISTERED = new java.util.concurrent.ConcurrentHashMap<>();

    static Object answer(Req q) throws Exception {
        String ext = q.raw.getExtension();
        if (ext != null && !ext.isEmpty()) switch (ext) {
            case "NAServer": return network(q);
            case "MobileServer": return mobile(q);
            case "OGCFeatureServer": return ogc(q);
            case "RelationalDataCatalogServer": return relational(q);
            case "FeatureServer": return FeatureAdmin.answer(q);
            default: return extension(q, ext);
        }
        switch (q.service.getType()) {
            case "NAServer": return network(q);
            case "GeoDataServer": return geodata(q);
            case "MobileServer": return mobile(q);
            case "SymbolServer": return symbol(q);
            case "OGCFeatureServer": return ogc(q);
            case "AnalyticQueryServer": return analytic(q);
            case "RelationalCatalogServer": return relational(q);
            case "FeatureServer": case "ImageServer": case "GlobeServer": case "SceneServer": case "VectorTileServer": case "KnowledgeGraphServer": return null;
            default: return custom(q);
        }
    }

    private static JSONArray arr(JSONObject o, String key) { JSONArray a = o.optJSONArray(key); return a == null ? new JSONArray() : a; }
    private static String key(Req q) { return q.service.getFolderName() + "/" + q.service.getName(); }

    // ---- network analysis: Dijkstra over data.network (nodes id,x,y; edges from,to[,cost]) ----

    private static Object network(Req q) {
        if (q.res.isEmpty() && q.op.isEmpty()) {
            JSONArray layers = new JSONArray(), ls = arr(q.service.raw(), "networkLayers");
            for (int i = 0; i < ls.length(); i++) layers.put(new JSONObject().put("contents", ls.get(i)));
            return new JSONObject().put("contents", q.desc).put("resources", new JSONArray().put(new JSONObject().put("name", "networkLayers").put("contents", new JSONObject().put("networkLayers", layers))));
        }
        if (q.op.equals("retrieveTravelModes")) return new JSONObject().put("supportedTravelModes", arr(q.desc, "supportedTravelModes")).put("defaultTravelMode", q.desc.optString("defaultTravelMode"));
        if (!q.res.startsWith("networkLayers/")) return null;
        JSONObject net = q.data().getJSONObject("network");
        Graph g = new Graph(net);
        // a point barrier closes the street node it lies on
        for (Coordinate b : points(q, "barriers")) { String n = g.nearest(b); if (n != null && g.at(n).distance(b) < net.optDouble("barrierTolerance", 0.001)) g.close(n); }
        try {
            switch (q.op) {
                case "solve": {
                    List<Coordinate> stops = points(q, "stops");
                    if (stops.size() < 2) return Engine.error(400, "Unable to complete operation. At least 2 stops are required.");
                    List<Coordinate> path = new ArrayList<>();
                    double cost = 0;
                    for (int i = 1; i < stops.size(); i++) {
                        Object[] leg = g.path(g.nearest(stops.get(i - 1)), g.nearest(stops.get(i)));
                        cost += (Double) leg[0];
                        @SuppressWarnings("unchecked") List<Coordinate> cs = (List<Coordinate>) leg[1];
                        path.addAll(path.isEmpty() ? cs : cs.subList(1, cs.size()));
                    }
                    if (path.size() == 1) path.add(path.get(0)); // stops on one street node: a route of length 0
                    JSONObject route = new JSONObject().put("attributes", new JSONObject().put("Name", "Route 1").put("Total_Length", cost))
                        .put("geometry", Geo.toJson(Geo.F.createLineString(path.toArray(new Coordinate[0]))));
                    JSONObject out = new JSONObject().put("routes", fs("esriGeometryPolyline", new JSONArray().put(route))).put("messages", new JSONArray());
                    if (Boolean.parseBoolean(q.param("returnDirections"))) {
                        // one maneuver per street segment of the path, its length in km
                        JSONArray steps = new JSONArray().put(new JSONObject().put("attributes", new JSONObject().put("text", "Start at " + Geo.xy(path.get(0))).put("length", 0)));
                        for (int i = 1; i < path.size(); i++) steps.put(new JSONObject().put("attributes", new JSONObject().put("text", "Go to " + Geo.xy(path.get(i))).put("length", Graph.km(path.get(i - 1), path.get(i)))));
                        steps.put(new JSONObject().put("attributes", new JSONObject().put("text", "Finish at " + Geo.xy(path.get(path.size() - 1))).put("length", 0)));
                        out.put("directions", new JSONArray().put(new JSONObject().put("routeId", 1).put("routeName", "Route 1").put("summary", new JSONObject().put("totalLength", cost)).put("features", steps)));
                    }
                    return out;
                }
                case "solveClosestFacility": {
                    List<Coordinate> inc = points(q, "incidents"), fac = points(q, "facilities");
                    if (inc.isEmpty() || fac.isEmpty()) return Engine.error(400, "Unable to complete operation. Incidents and facilities are required.");
                    int n = q.param("defaultTargetFacilityCount").isEmpty() ? 1 : Integer.parseInt(q.param("defaultTargetFacilityCount"));
                    JSONArray routes = new JSONArray();
                    for (int i = 0; i < inc.size(); i++) {
                        List<Object[]> cands = new ArrayList<>();
                        for (int f = 0; f < fac.size(); f++) { Object[] p = g.path(g.nearest(inc.get(i)), g.nearest(fac.get(f))); cands.add(new Object[] {p[0], p[1], f}); }
                        cands.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
                        for (int k = 0; k < Math.min(n, cands.size()); k++) {
                            @SuppressWarnings("unchecked") List<Coordinate> cs = (List<Coordinate>) cands.get(k)[1];
                            routes.put(new JSONObject().put("attributes", new JSONObject().put("IncidentID", i + 1).put("FacilityID", (Integer) cands.get(k)[2] + 1).put("FacilityRank", k + 1).put("Total_Length", cands.get(k)[0]))
                                .put("geometry", Geo.toJson(cs.size() < 2 ? Geo.F.createPoint(cs.get(0)) : Geo.F.createLineString(cs.toArray(new Coordinate[0])))));
                        }
                    }
                    return new JSONObject().put("routes", fs("esriGeometryPolyline", routes)).put("messages", new JSONArray());
                }
                case "solveServiceArea": {
                    List<Coordinate> fac = points(q, "facilities");
                    if (fac.isEmpty()) return Engine.error(400, "Unable to complete operation. Facilities are required.");
                    String[] breaks = (q.param("defaultBreaks").isEmpty() ? "5" : q.param("defaultBreaks")).split(",");
                    JSONArray polys = new JSONArray();
                    for (int f = 0; f < fac.size(); f++) for (String b : breaks) {
                        double lim = Double.parseDouble(b.trim());
                        List<Geometry> reach = new ArrayList<>();
                        Map<String, Double> d = g.costs(g.nearest(fac.get(f)));
                        for (Map.Entry<String, Double> e : d.entrySet()) if (e.getValue() <= lim) reach.add(Geo.F.createPoint(g.at(e.getKey())));
                        Geometry area = Geo.F.buildGeometry(reach).convexHull().buffer(net.optDouble("serviceAreaTolerance", 0.001));
                        polys.put(new JSONObject().put("attributes", new JSONObject().put("FacilityID", f + 1).put("FromBreak", 0).put("ToBreak", lim).put("Name", "Facility " + (f + 1) + " : 0 - " + b.trim()))
                            .put("geometry", Geo.toJson(area)));
                    }
                    return new JSONObject().put("saPolygons", fs("esriGeometryPolygon", polys)).put("messages", new JSONArray());
                }
                case "solveODCostMatrix": {
                    List<Coordinate> o = points(q, "origins"), d = points(q, "destinations");
                    if (o.isEmpty() || d.isEmpty()) return Engine.error(400, "Unable to complete operation. Origins and destinations are required.");
                    JSONArray lines = new JSONArray();
                    for (int i = 0; i < o.size(); i++) for (int k = 0; k < d.size(); k++)
                        lines.put(new JSONObject().put("attributes", new JSONObject().put("OriginID", i + 1).put("DestinationID", k + 1).put("Total_Length", g.path(g.nearest(o.get(i)), g.nearest(d.get(k)))[0])));
                    return new JSONObject().put("odLines", fs("esriGeometryPolyline", lines)).put("messages", new JSONArray());
                }
                case "locate": {
                    List<Coordinate> ps = points(q, "locations");
                    JSONArray out = new JSONArray();
                    for (Coordinate c : ps) { String id = g.nearest(c); out.put(new JSONObject().put("attributes", new JSONObject().put("NodeID", id).put("DistanceToNetwork", c.distance(g.at(id)))).put("geometry", Geo.toJson(Geo.F.createPoint(g.at(id))))); }
                    return new JSONObject().put("locations", fs("esriGeometryPoint", out));
                }
                default: return null;
            }
        } catch (IllegalArgumentException e) {
            return Engine.error(400, "Unable to complete operation. " + e.getMessage());
        }
    }

    private static JSONObject fs(String type, JSONArray features) {
        return new JSONObject().put("geometryType", type).put("spatialReference", new JSONObject().put("wkid", 4326)).put("features", features);
    }
    /** Points of a feature set {"features":[{geometry}]} or "x,y;x,y". */
    private static List<Coordinate> points(Req q, String name) {
        List<Coordinate> out = new ArrayList<>();
        Object v = q.jsonParam(name);
        if (v instanceof JSONObject) { JSONArray f = arr((JSONObject) v, "features"); for (int i = 0; i < f.length(); i++) out.add(Geo.toJts(f.getJSONObject(i).getJSONObject("geometry")).getCoordinate()); }
        else if (v != null) for (String p : String.valueOf(v).split(";")) if (p.contains(",")) out.add(new Coordinate(Double.parseDouble(p.split(",")[0].trim()), Double.parseDouble(p.split(",")[1].trim())));
        return out;
    }

    /** The stored network: nodes with coordinates, edges whose cost is their length unless given. */
    static final class Graph {
        final Map<String, Coordinate> nodes = new HashMap<>();
        final Map<String, Map<String, Double>> adj = new HashMap<>();
        Graph(JSONObject net) {
            JSONArray ns = net.getJSONArray("nodes"), es = net.getJSONArray("edges");
            for (int i = 0; i < ns.length(); i++) { JSONObject n = ns.getJSONObject(i); nodes.put(n.getString("id"), new Coordinate(n.getDouble("x"), n.getDouble("y"))); adj.put(n.getString("id"), new HashMap<>()); }
            for (int i = 0; i < es.length(); i++) {
                JSONObject e = es.getJSONObject(i);
                double c = e.has("cost") ? e.getDouble("cost") : km(at(e.getString("from")), at(e.getString("to")));
                adj.get(e.getString("from")).put(e.getString("to"), c);
                adj.get(e.getString("to")).put(e.getString("from"), c);
            }
        }
        Coordinate at(String id) { return nodes.get(id); }
        /** The length in km of the street between two points (degrees) on the WGS 84 ellipsoid. */
        static double km(Coordinate a, Coordinate b) { return Geo.geodesic(Geo.F.createLineString(new Coordinate[] {a, b}))[1] / 1000; }
        void close(String id) { nodes.remove(id); for (Map<String, Double> a : adj.values()) a.remove(id); adj.remove(id); }
        String nearest(Coordinate c) {
            String best = null;
            for (Map.Entry<String, Coordinate> n : nodes.entrySet()) if (best == null || n.getValue().distance(c) < at(best).distance(c)) best = n.getKey();
            return best;
        }
        Map<String, Double> costs(String from) { return dijkstra(from, null); }
        /** The least cost from a node to every node it reaches; prev (if given) gets each node's predecessor. */
        private Map<String, Double> dijkstra(String from, Map<String, String> prev) {
            Map<String, Double> dist = new HashMap<>();
            java.util.PriorityQueue<Object[]> pq = new java.util.PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
            dist.put(from, 0.0); pq.add(new Object[] {from, 0.0});
            while (!pq.isEmpty()) {
                Object[] cur = pq.poll();
                String u = (String) cur[0];
                if ((Double) cur[1] > dist.get(u) || !adj.containsKey(u)) continue;
                for (Map.Entry<String, Double> e : adj.get(u).entrySet()) {
                    double nd = dist.get(u) + e.getValue();
                    if (nd < dist.getOrDefault(e.getKey(), Double.MAX_VALUE)) { dist.put(e.getKey(), nd); if (prev != null) prev.put(e.getKey(), u); pq.add(new Object[] {e.getKey(), nd}); }
                }
            }
            return dist;
        }
        /** [cost, coordinates] of the shortest path. */
        Object[] path(String a, String b) {
            Map<String, String> prev = new HashMap<>();
            Map<String, Double> d = dijkstra(a, prev);
            if (!d.containsKey(b)) throw new IllegalArgumentException("No route between the locations.");
            List<Coordinate> cs = new ArrayList<>();
            for (String n = b; n != null; n = prev.get(n)) cs.add(0, at(n));
            return new Object[] {d.get(b), cs};
        }
    }

    // ---- geodata: stored replicas and versions ----

    private static Object geodata(Req q) {
        JSONArray reps = new JSONArray(), all = arr(q.data(), "replicas");
        Set<String> gone = UNREGISTERED.getOrDefault(key(q), Set.of());
        for (int i = 0; i < all.length(); i++) if (!gone.contains(all.getJSONObject(i).getString("replicaID"))) reps.put(all.getJSONObject(i));
        if (q.res.isEmpty() && q.op.isEmpty()) return new JSONObject(q.desc.toString()).put("replicas", reps.length());
        if (q.res.equals("replicas") && q.op.isEmpty()) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < reps.length(); i++) out.put(new JSONObject().put("name", reps.getJSONObject(i).get("name")).put("guid", reps.getJSONObject(i).get("replicaID")));
            return new JSONObject().put("replicas", out);
        }
        if (q.res.startsWith("replicas/")) {
            String name = q.res.substring(9);
            for (int i = 0; i < reps.length(); i++) if (reps.getJSONObject(i).getString("name").equals(name) || reps.getJSONObject(i).getString("replicaID").equals(name)) return reps.getJSONObject(i);
            return Engine.error(404, "Replica '" + name + "' does not exist.");
        }
        if (q.res.startsWith("versions/")) {
            String name = q.res.substring(9);
            JSONArray vs = arr(q.data(), "versions");
            for (int i = 0; i < vs.length(); i++) if (vs.getJSONObject(i).getString("name").equalsIgnoreCase(name)) return vs.getJSONObject(i);
            return Engine.error(404, "Version '" + name + "' does not exist.");
        }
        if (q.op.equals("unregisterReplica")) {
            String id = q.param("replicaID");
            if (id.isEmpty()) return Engine.missing("replicaID");
            for (int i = 0; i < reps.length(); i++) if (reps.getJSONObject(i).getString("replicaID").equals(id)) {
                UNREGISTERED.computeIfAbsent(key(q), k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(id);
                return new JSONObject().put("success", true);
            }
            return Engine.error(400, "Replica '" + id + "' does not exist.");
        }
        return null;
    }

    // ---- mobile: stored layers, replica generation, change and attachment exports ----

    /** Features imported into mobile layers since the start, per "service/layer": they replace the stored ones. */
    static final Map<String, JSONArray> MOBILE = new java.util.concurrent.ConcurrentHashMap<>();
    /** The times at which importChanges added ("adds") and deleted ("deletes") object ids, per "service/layer". */
    static final Map<String, JSONObject> MOBILE_EDITS = new java.util.concurrent.ConcurrentHashMap<>();

    private static JSONArray mobileFeatures(Req q, Object layerId) {
        return MOBILE.computeIfAbsent(key(q) + "/" + layerId, k -> new JSONArray(q.features(layerId).toString()));
    }

    private static Object mobile(Req q) {
        JSONArray layers = arr(q.desc, "layers");
        if (q.res.isEmpty() && q.op.isEmpty()) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < layers.length(); i++) items.put(new JSONObject().put("contents", layers.get(i)));
            return new JSONObject().put("contents", q.desc).put("resources", new JSONArray().put(new JSONObject().put("name", "layers").put("resources", new JSONObject().put("layers", items))));
        }
        if (q.res.isEmpty() && q.op.equals("generateReplica")) {
            List<String> ids = MapEngine.ids(q.param("layers"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < layers.length(); i++) {
                Object id = layers.getJSONObject(i).opt("id");
                if (!ids.isEmpty() && !ids.contains(String.valueOf(id))) continue;
                synchronized (MOBILE) { out.put(new JSONObject().put("id", id).put("features", new JSONArray(mobileFeatures(q, id).toString()))); }
            }
            return new JSONObject().put("replicaName", q.param("replicaName").isEmpty() ? "replica" : q.param("replicaName")).put("replicaID", java.util.UUID.randomUUID().toString()).put("layers", out);
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("layers/(\\d+)").matcher(q.res);
        if (!m.matches()) return null;
        if (Engine.layer(q.desc, m.group(1)) == null) return Engine.error(404, "Layer " + m.group(1) + " does not exist.");
        synchronized (MOBILE) {
            JSONArray fs = mobileFeatures(q, m.group(1));
            JSONObject edits = MOBILE_EDITS.computeIfAbsent(key(q) + "/" + m.group(1), k -> new JSONObject().put("adds", new JSONObject()).put("deletes", new JSONObject()));
            switch (q.op) {
                case "exportChanges": {
                    long since = q.param("lastSyncDate").isEmpty() ? 0 : Long.parseLong(q.param("lastSyncDate"));
                    JSONArray added = new JSONArray(), changed = new JSONArray(), deleted = new JSONArray();
                    for (int i = 0; i < fs.length(); i++) if (fs.getJSONObject(i).getJSONObject("attributes").optLong("EDITDATE", 0) > since)
                        (edits.getJSONObject("adds").optLong(String.valueOf(fs.getJSONObject(i).getJSONObject("attributes").opt("OBJECTID")), 0) > since ? added : changed).put(fs.getJSONObject(i));
                    for (String oid : edits.getJSONObject("deletes").keySet()) if (edits.getJSONObject("deletes").getLong(oid) > since) deleted.put(Long.parseLong(oid));
                    return new JSONObject().put("id", Integer.parseInt(m.group(1))).put("adds", added).put("updates", changed).put("deletes", deleted);
                }
                case "exportAttachments": {
                    JSONObject all = q.service.raw().optJSONObject("attachments"), layer = all == null ? null : all.optJSONObject(m.group(1));
                    JSONArray out = new JSONArray();
                    for (String oid : layer == null ? java.util.Set.<String>of() : layer.keySet())
                        for (Object a : layer.getJSONArray(oid)) out.put(new JSONObject(a.toString()).put("parentObjectId", Long.parseLong(oid)));
                    return new JSONObject().put("id", Integer.parseInt(m.group(1))).put("attachments", out);
                }
                case "importChanges": {
                    // {"adds":[features],"updates":[features],"deletes":[objectIds]}; each added or updated feature gets the edit date now
                    Object c = q.jsonParam("changes");
                    if (!(c instanceof JSONObject)) return Engine.missing("changes");
                    JSONObject ch = (JSONObject) c;
                    long now = System.currentTimeMillis(), next = 0;
                    for (int i = 0; i < fs.length(); i++) next = Math.max(next, fs.getJSONObject(i).getJSONObject("attributes").optLong("OBJECTID"));
                    for (String oid : edits.getJSONObject("deletes").keySet()) next = Math.max(next, Long.parseLong(oid)); // a deleted id is not given again
                    JSONArray added = new JSONArray();
                    for (Object o : arr(ch, "adds")) {
                        JSONObject f = new JSONObject(o.toString());
                        if (f.optJSONObject("attributes") == null) f.put("attributes", new JSONObject());
                        f.getJSONObject("attributes").put("OBJECTID", ++next).put("EDITDATE", now);
                        fs.put(f); added.put(next); edits.getJSONObject("adds").put(String.valueOf(next), now);
                    }
                    int updated = 0, deleted = 0;
                    for (Object o : arr(ch, "updates")) {
                        JSONObject f = new JSONObject(o.toString()), a = f.optJSONObject("attributes");
                        for (int i = 0; a != null && i < fs.length(); i++) if (fs.getJSONObject(i).getJSONObject("attributes").optLong("OBJECTID") == a.optLong("OBJECTID", -1)) {
                            for (String k : a.keySet()) fs.getJSONObject(i).getJSONObject("attributes").put(k, a.get(k));
                            fs.getJSONObject(i).getJSONObject("attributes").put("EDITDATE", now);
                            if (f.has("geometry")) fs.getJSONObject(i).put("geometry", f.get("geometry"));
                            updated++;
                        }
                    }
                    for (Object o : arr(ch, "deletes"))
                        for (int i = fs.length() - 1; i >= 0; i--) if (String.valueOf(fs.getJSONObject(i).getJSONObject("attributes").opt("OBJECTID")).equals(String.valueOf(o))) { fs.remove(i); deleted++; edits.getJSONObject("deletes").put(String.valueOf(o), now); }
                    return new JSONObject().put("id", Integer.parseInt(m.group(1))).put("addedObjectIds", added).put("updated", updated).put("deleted", deleted);
                }
                case "importAttachments": {
                    if (q.param("attachments").isEmpty()) return Engine.missing("attachments");
                    return Engine.error(400, "The layer " + m.group(1) + " of this mobile service takes no attachments.");
                }
                default: return null;
            }
        }
    }

    // ---- symbol: stored symbols drawn as images; SVG files as picture symbols ----

    private static Object symbol(Req q) throws Exception {
        if (q.res.isEmpty() && q.op.isEmpty()) return new JSONObject().put("contents", q.desc);
        if (!q.res.isEmpty()) return null;
        if (q.op.equals("generateImage")) {
            Object ws = q.jsonParam("webstyle");
            String name = ws instanceof JSONObject ? ((JSONObject) ws).optString("name") : q.param("webstyle");
            JSONObject sym = q.data().optJSONObject("symbols") == null ? null : q.data().getJSONObject("symbols").optJSONObject(name);
            if (sym == null) return Engine.error(400, "Symbol '" + name + "' does not exist in the style.");
            String[] size = (q.param("size").isEmpty() ? "32,32" : q.param("size")).split(",");
            return Engine.image(Symbols.draw(sym, Integer.parseInt(size[0].trim()), Integer.parseInt(size[size.length - 1].trim())), "png", q, new JSONObject());
        }
        if (q.op.equals("generateSymbol")) {
            Object svg = q.jsonParam("svgImage");
            String path = svg instanceof JSONObject ? ((JSONObject) svg).optString("uploadedFilePath") : "";
            com.esri.arcgis.discovery.admin.system.ServerDirectory[] up = com.esri.arcgis.discovery.admin.SiteManager.getInstance().getConfigStore().getAllServerDirs(com.esri.arcgis.discovery.admin.system.ServerDirectoryType.UPLOADS);
            // only a file uploaded to this site is read
            if (path.isEmpty() || !new java.io.File(path).isFile() || !new java.io.File(path).getCanonicalPath().startsWith(new java.io.File(up[0].getDirectoryPath()).getCanonicalPath() + java.io.File.separator))
                return Engine.error(400, "Invalid file input for svgImage parameter.");
            String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), StandardCharsets.UTF_8);
            java.util.regex.Matcher w = java.util.regex.Pattern.compile("\\bwidth=\"([\\d.]+)").matcher(text), h = java.util.regex.Pattern.compile("\\bheight=\"([\\d.]+)").matcher(text);
            double width = w.find() ? Double.parseDouble(w.group(1)) : 16, height = h.find() ? Double.parseDouble(h.group(1)) : 16;
            return new JSONObject().put("symbol", new JSONObject().put("type", "CIMPointSymbol").put("symbolLayers", new JSONArray().put(new JSONObject().put("type", "CIMPictureMarker").put("enable", true)
                .put("size", height).put("scaleX", width / height).put("url", "data:image/svg+xml;base64," + java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))))));
        }
        return null;
    }

    // ---- OGC API features: stored layers as collections, stored features as GeoJSON ----

    private static Object ogc(Req q) {
        String base = q.param("baseUrl");
        JSONArray layers = arr(q.desc, "layers");
        JSONObject json = new JSONObject().put("rel", "self").put("type", "application/json");
        if (q.res.isEmpty() && (q.op == null || q.op.isEmpty()))
            return new JSONObject().put("title", q.desc.optString("title", q.service.getName())).put("description", q.desc.optString("description"))
                .put("links", new JSONArray().put(new JSONObject(json.toString()).put("href", base + "?f=json")).put(new JSONObject().put("rel", "conformance").put("href", base + "/conformance?f=json"))
                    .put(new JSONObject().put("rel", "data").put("href", base + "/collections?f=json")).put(new JSONObject().put("rel", "service-desc").put("href", base + "/api?f=json")));
        if (q.res.isEmpty() && q.op.equals("conformance"))
            return new JSONObject().put("conformsTo", new JSONArray().put("http://www.opengis.net/spec/ogcapi-features-1/1.0/conf/core").put("http://www.opengis.net/spec/ogcapi-features-1/1.0/conf/geojson").put("http://www.opengis.net/spec/ogcapi-features-1/1.0/conf/oas30"));
        if (q.res.isEmpty() && q.op.equals("api")) {
            JSONObject paths = new JSONObject().put("/", new JSONObject()).put("/conformance", new JSONObject()).put("/collections", new JSONObject());
            for (int i = 0; i < layers.length(); i++) { String id = String.valueOf(layers.getJSONObject(i).opt("id")); paths.put("/collections/" + id, new JSONObject()).put("/collections/" + id + "/items", new JSONObject()).put("/collections/" + id + "/items/{featureId}", new JSONObject()); }
            return new JSONObject().put("openapi", "3.0.1").put("info", new JSONObject().put("title", q.service.getName()).put("version", "1.0")).put("paths", paths);
        }
        if (q.res.equals("collections")) {
            JSONArray cs = new JSONArray();
            for (int i = 0; i < layers.length(); i++) cs.put(collection(q, layers.getJSONObject(i), base));
            return new JSONObject().put("collections", cs).put("links", new JSONArray().put(new JSONObject(json.toString()).put("href", base + "/collections?f=json")));
        }
        String id = q.res.startsWith("collections/") ? q.res.substring(12) : q.res.startsWith("items/") ? q.res.substring(6) : q.param("layerId");
        JSONObject layer = Engine.layer(q.desc, id);
        if (layer == null) return Engine.error(404, "Collection '" + id + "' does not exist.");
        if (q.res.startsWith("collections/")) return collection(q, layer, base);
        if ("schema".equals(q.op) || "queryables".equals(q.op)) {
            JSONObject props = new JSONObject();
            for (int i = 0; i < arr(layer, "fields").length(); i++) {
                JSONObject f = arr(layer, "fields").getJSONObject(i);
                props.put(f.getString("name"), new JSONObject().put("title", f.optString("alias")).put("type", f.optString("type").matches("esriFieldType(Integer|SmallInteger|OID)") ? "integer" : f.optString("type").equals("esriFieldTypeDouble") ? "number" : "string"));
            }
            return new JSONObject().put("$schema", "https://json-schema.org/draft/2019-09/schema").put("type", "object").put("title", layer.optString("name")).put("properties", props);
        }
        JSONArray fs = q.features(id);
        if (q.res.equals("collectionsLayerItemsFeatureId")) {
            for (int i = 0; i < fs.length(); i++) if (String.valueOf(fs.getJSONObject(i).getJSONObject("attributes").opt("OBJECTID")).equals(q.param("featureId"))) return geojson(fs.getJSONObject(i));
            return Engine.error(404, "Feature '" + q.param("featureId") + "' does not exist in collection '" + id + "'.");
        }
        if ("items".equals(q.op)) {
            int limit = q.param("limit").isEmpty() ? 10 : Integer.parseInt(q.param("limit")), offset = q.param("offset").isEmpty() ? 0 : Integer.parseInt(q.param("offset"));
            Geometry bbox = q.param("bbox").isEmpty() ? null : Geo.parse(q.param("bbox"));
            JSONArray hits = new JSONArray();
            for (int i = 0; i < fs.length(); i++) if (bbox == null || bbox.intersects(Geo.toJts(fs.getJSONObject(i).getJSONObject("geometry")))) hits.put(fs.getJSONObject(i));
            JSONArray page = new JSONArray();
            for (int i = offset; i < Math.min(hits.length(), offset + limit); i++) page.put(geojson(hits.getJSONObject(i)));
            return new JSONObject().put("type", "FeatureCollection").put("numberMatched", hits.length()).put("numberReturned", page.length()).put("features", page)
                .put("links", new JSONArray().put(new JSONObject(json.toString()).put("type", "application/geo+json").put("href", base + "/collections/" + id + "/items?f=json")));
        }
        return null;
    }
    private static JSONObject collection(Req q, JSONObject layer, String base) {
        String id = String.valueOf(layer.opt("id"));
        org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope();
        JSONArray fs = q.features(id);
        for (int i = 0; i < fs.length(); i++) env.expandToInclude(Geo.toJts(fs.getJSONObject(i).getJSONObject("geometry")).getEnvelopeInternal());
        JSONObject c = new JSONObject().put("id", id).put("title", layer.optString("name")).put("itemType", "feature")
            .put("links", new JSONArray().put(new JSONObject().put("rel", "items").put("type", "application/geo+json").put("href", base + "/collections/" + id + "/items?f=json")));
        if (!env.isNull()) c.put("extent", new JSONObject().put("spatial", new JSONObject().put("bbox", new JSONArray().put(new JSONArray().put(env.getMinX()).put(env.getMinY()).put(env.getMaxX()).put(env.getMaxY())))));
        return c;
    }
    private static JSONObject geojson(JSONObject f) {
        Geometry g = Geo.toJts(f.getJSONObject("geometry"));
        return new JSONObject().put("type", "Feature").put("id", f.getJSONObject("attributes").opt("OBJECTID")).put("geometry", Geo.geojson(g)).put("properties", f.getJSONObject("attributes"));
    }

    // ---- analytic query: filtered, grouped statistics over stored records ----

    private static Object analytic(Req q) {
        JSONArray recs = arr(q.data(), "records");
        if (q.op.isEmpty()) return new JSONObject().put("contents", q.desc);
        if (q.op.equals("queryInfo")) {
            JSONObject fields = new JSONObject();
            for (int i = 0; i < recs.length(); i++) for (String k : recs.getJSONObject(i).keySet()) fields.put(k, recs.getJSONObject(i).get(k) instanceof Number ? "esriFieldTypeDouble" : "esriFieldTypeString");
            JSONArray fa = new JSONArray();
            for (String k : new java.util.TreeSet<>(fields.keySet())) fa.put(new JSONObject().put("name", k).put("type", fields.get(k)));
            return new JSONObject().put("fields", fa).put("recordCount", recs.length());
        }
        if (!q.op.equals("query")) return null;
        String where = q.param("where");
        List<JSONObject> hits = new ArrayList<>();
        try { for (int i = 0; i < recs.length(); i++) if (Where.matches(recs.getJSONObject(i), where)) hits.add(recs.getJSONObject(i)); }
        catch (IllegalArgumentException e) { return Engine.error(400, "Unable to perform query. " + e.getMessage()); }
        Object stats = q.jsonParam("outStatistics");
        if (!(stats instanceof JSONArray)) {
            JSONArray out = new JSONArray();
            for (JSONObject r : hits) out.put(new JSONObject().put("attributes", r));
            return new JSONObject().put("features", out);
        }
        List<String> group = MapEngine.ids(q.param("groupByFieldsForStatistics"));
        Map<String, List<JSONObject>> groups = new java.util.TreeMap<>();
        for (JSONObject r : hits) { List<String> k = new ArrayList<>(); for (String g : group) k.add(String.valueOf(r.opt(g))); groups.computeIfAbsent(String.join("\u0001", k), x -> new ArrayList<>()).add(r); }
        JSONArray out = new JSONArray();
        for (List<JSONObject> rows : groups.values()) {
            JSONObject a = new JSONObject();
            for (String g : group) a.put(g, rows.get(0).opt(g));
            for (int i = 0; i < ((JSONArray) stats).length(); i++) {
                JSONObject s = ((JSONArray) stats).getJSONObject(i);
                String f = s.getString("onStatisticField"), t = s.optString("statisticType", "count");
                double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (JSONObject r : rows) { double v = r.optDouble(f, 0); sum += v; min = Math.min(min, v); max = Math.max(max, v); }
                double v = t.equals("sum") ? sum : t.equals("min") ? min : t.equals("max") ? max : t.equals("avg") ? sum / rows.size() : rows.size();
                a.put(s.optString("outStatisticFieldName", t + "_" + f), v);
            }
            out.put(new JSONObject().put("attributes", a));
        }
        return new JSONObject().put("features", out);
    }

    // ---- relational catalog: stored entities ----

    private static Object relational(Req q) {
        JSONArray ents = arr(q.data(), "entities");
        if (q.op.equals("entities") || q.res.contains("entities")) {
            // entities[/<schema>]: all entities, or those of one schema
            String filter = q.res.replaceFirst("^.*entities/?", "").toLowerCase();
            JSONArray out = new JSONArray();
            for (int i = 0; i < ents.length(); i++) if (filter.isEmpty() || ents.getJSONObject(i).getString("name").toLowerCase().startsWith(filter + ".")) out.put(ents.getJSONObject(i));
            return new JSONObject().put("entities", out);
        }
        return new JSONObject().put("contents", q.desc).put("entityCount", ents.length());
    }

    // ---- server object extensions and custom server-object types ----

    /** An extension with stored definitions; others (e.g. FeatureServer) are left to the caller. */
    private static Object extension(Req q, String ext) {
        JSONObject def = q.service.raw().optJSONObject("extensionDefinitions") == null ? null : q.service.raw().getJSONObject("extensionDefinitions").optJSONObject(ext);
        return def == null ? null : operations(q, def);
    }
    /** The schema of an extension or custom type with stored definitions: its operations and their parameters. */
    static JSONObject schema(com.esri.arcgis.discovery.admin.services.Service s, String ext) {
        JSONObject defs = s.raw().optJSONObject("extensionDefinitions");
        JSONObject def = ext == null || ext.isEmpty() ? s.raw().optJSONObject("objectDefinition") : defs == null ? null : defs.optJSONObject(ext);
        if (def == null) return null;
        JSONArray ops = new JSONArray();
        for (int i = 0; i < arr(def, "operations").length(); i++) ops.put(new JSONObject(arr(def, "operations").getJSONObject(i).toString()).put("supportedOutputFormats", new JSONArray().put("json")));
        return new JSONObject().put("name", def.optString("name")).put("isCollection", false).put("operations", ops)
            .put("resources", new JSONArray().put(new JSONObject().put("name", "info").put("isCollection", false)));
    }

    private static Object custom(Req q) {
        JSONObject def = q.service.raw().optJSONObject("objectDefinition");
        return def == null ? null : operations(q, def);
    }
    /** The resources "" (description and its operations) and "info", and the operations "nearest" (x, y) and "statistics" (field) over the stored features of def.layer. */
    private static Object operations(Req q, JSONObject def) {
        String res = q.res, op = q.op;
        if (op.isEmpty() && res.matches("nearest|statistics")) { op = res; res = ""; }
        JSONArray fs = q.features(def.opt("layer"));
        if (res.equals("info") && op.isEmpty()) return new JSONObject().put("name", def.optString("name")).put("layer", def.opt("layer")).put("featureCount", fs.length());
        if (!res.isEmpty()) return Engine.error(400, "Invalid resource: " + res);
        switch (op) {
            case "": return new JSONObject().put("name", def.optString("name")).put("description", def.optString("description")).put("operations", arr(def, "operations")).put("featureCount", fs.length());
            case "nearest": {
                if (q.param("x").isEmpty() || q.param("y").isEmpty()) return Engine.error(400, "'x' and 'y' must be specified");
                Coordinate c = new Coordinate(Double.parseDouble(q.param("x")), Double.parseDouble(q.param("y")));
                JSONObject best = null; double bd = Double.MAX_VALUE;
                for (int i = 0; i < fs.length(); i++) { double d = Geo.toJts(fs.getJSONObject(i).getJSONObject("geometry")).distance(Geo.F.createPoint(c)); if (d < bd) { bd = d; best = fs.getJSONObject(i); } }
                return best == null ? new JSONObject().put("feature", JSONObject.NULL) : new JSONObject().put("feature", best).put("distance", bd);
            }
            case "statistics": {
                String f = q.param("field");
                if (f.isEmpty()) return Engine.missing("field");
                List<Double> vs = new ArrayList<>();
                for (int i = 0; i < fs.length(); i++) { Object v = fs.getJSONObject(i).getJSONObject("attributes").opt(f); if (v instanceof Number) vs.add(((Number) v).doubleValue()); }
                if (vs.isEmpty()) return Engine.error(400, "The field '" + f + "' has no numeric values.");
                java.util.DoubleSummaryStatistics s = vs.stream().mapToDouble(Double::doubleValue).summaryStatistics();
                return new JSONObject().put("field", f).put("count", s.getCount()).put("min", s.getMin()).put("max", s.getMax()).put("mean", s.getAverage()).put("sum", s.getSum());
            }
            default: return Engine.error(400, "Operation '" + op + "' is not supported by " + def.optString("name") + ".");
        }
    }

}
