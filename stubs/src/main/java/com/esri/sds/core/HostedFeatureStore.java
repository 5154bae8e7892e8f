// Stand-in store of the hosted feature service engine (com.esri.sds, platform code not in this repository): the
// engine is not rebuilt; this keeps each hosted feature service in its folder of the site directory
// (services/<folder>/<name>.FeatureServer/): featureservice.json (the service with the full definitions of its
// layers and tables), data/<layerId>.json (features, attachment infos, next ids), attachments/<layerId>/<id>
// (attachment bytes), replicas.json and jobs/<jobId>.json. Queries filter the stored features (objectIds, a simple
// where, a geometry through JTS); edits change them and report a result per edit.
package com.esri.sds.core;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.util.engine.Engine;
import com.esri.arcgis.discovery.util.engine.Geo;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

public class HostedFeatureStore {
    private static final Map<File, HostedFeatureStore> STORES = new java.util.concurrent.ConcurrentHashMap<>();
    private final File dir;
    private final String name;

    protected HostedFeatureStore(File dir, String name) { this.dir = dir; this.name = name; }

    /** The store of a service named "folder/name", "folder/name.FeatureServer" or "name". */
    public static HostedFeatureStore of(String serviceName) throws UnsupportedUriException {
        String n = serviceName.endsWith(".FeatureServer") ? serviceName.substring(0, serviceName.length() - 14) : serviceName;
        int slash = n.lastIndexOf('/');
        File d = SiteManager.getInstance().getConfigStore().serviceDir(slash < 0 ? "/" : n.substring(0, slash), n.substring(slash + 1), "FeatureServer");
        if (!new File(d, "featureservice.json").isFile()) throw new UnsupportedUriException("Service '" + serviceName + "' not found in the hosted feature service engine.");
        // one store object a service folder, so that its synchronized edits do not overlap
        return STORES.computeIfAbsent(d.getAbsoluteFile(), f -> new HostedFeatureStore(f, n));
    }

    // ---- definitions
    private static JSONObject read(File f, String empty) {
        try { return new JSONObject(f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : empty); }
        catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    private static void write(File f, Object j) {
        try { f.getParentFile().mkdirs(); Files.write(f.toPath(), (j instanceof JSONObject ? ((JSONObject) j).toString(2) : ((JSONArray) j).toString(2)).getBytes(StandardCharsets.UTF_8)); }
        catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public JSONObject definition() { return read(new File(dir, "featureservice.json"), "{}"); }
    public void saveDefinition(JSONObject def) { write(new File(dir, "featureservice.json"), def); }

    /** The full definition of a layer or table; an UnsupportedUriException when there is none. */
    public JSONObject layer(JSONObject def, int id) throws UnsupportedUriException {
        for (String k : new String[] {"layers", "tables"}) {
            JSONArray a = def.optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) if (a.getJSONObject(i).optInt("id", -1) == id) return a.getJSONObject(i);
        }
        throw new UnsupportedUriException("Layer " + id + " not found.");
    }
    public JSONObject layer(int id) throws UnsupportedUriException { return layer(definition(), id); }

    /** The service as its root answers: the definition with layers and tables listed by id, name and type. */
    public JSONObject describe() {
        JSONObject def = definition();
        for (String k : new String[] {"layers", "tables"}) {
            JSONArray brief = new JSONArray(), a = def.optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject l = a.getJSONObject(i);
                brief.put(new JSONObject().put("id", l.getInt("id")).put("name", l.optString("name")).put("type", l.optString("type", k.equals("tables") ? "Table" : "Feature Layer"))
                    .put("geometryType", l.opt("geometryType")).put("drawingInfo", l.opt("drawingInfo")));
            }
            def.put(k, brief);
        }
        return def;
    }
    public JSONObject layers() {
        JSONObject def = definition();
        return new JSONObject().put("layers", def.optJSONArray("layers") == null ? new JSONArray() : def.getJSONArray("layers"))
            .put("tables", def.optJSONArray("tables") == null ? new JSONArray() : def.getJSONArray("tables"));
    }

    // ---- stored features
    private File dataFile(int layerId) { return new File(dir, "data/" + layerId + ".json"); }
    public JSONObject data(int layerId) throws UnsupportedUriException {
        JSONObject view = viewSource(layer(layerId));
        if (view != null) return source(view).data(view.getInt("sourceLayerId"));
        JSONObject d = read(dataFile(layerId), "{}");
        if (!d.has("features")) d.put("features", new JSONArray());
        if (!d.has("attachments")) d.put("attachments", new JSONArray());
        return d;
    }
    private static String oidField(JSONObject layer) { return layer.optString("objectIdField", "OBJECTID"); }
    private static String gidField(JSONObject layer) { return layer.optString("globalIdField", ""); }

    private static Set<String> ids(Object list) {
        Set<String> s = new LinkedHashSet<>();
        if (list instanceof JSONArray) for (Object o : (JSONArray) list) s.add(String.valueOf(o));
        else if (list != null) for (String p : String.valueOf(list).replaceAll("[\\[\\]\"]", "").split(",")) if (!p.trim().isEmpty()) s.add(p.trim());
        return s;
    }

    /**
     * A where clause: comparisons (= <> != > < >= <=, LIKE, IN (..), IS [NOT] NULL) of fields and constants (numbers,
     * 'quoted' text) joined by AND and OR (AND binds first) and grouped in parentheses; field names in any case. A
     * clause that is not of that form, or names a field the layer lacks (fields, when given), is an
     * IllegalArgumentException; the whole clause is read and checked.
     */
    public static boolean matches(JSONObject attrs, String where, Set<String> fields) {
        if (where == null || where.trim().isEmpty()) return true;
        return new Clause(attrs, where, fields).read();
    }
    /** The reader of a where clause (recursive descent over its tokens), which evaluates it on one row as it reads. */
    private static final class Clause {
        private static final Pattern TOKEN = Pattern.compile("\\G\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?|\\.\\d+|[\\p{L}_][\\p{L}\\p{N}_]*|<>|!=|>=|<=|[-+=<>(),])");
        private final JSONObject attrs;
        private final String where;
        private final Set<String> fields;
        private final List<String> tokens = new ArrayList<>();
        private int at;

        Clause(JSONObject attrs, String where, Set<String> fields) {
            this.attrs = attrs; this.where = where; this.fields = fields;
            Matcher m = TOKEN.matcher(where);
            int end = 0;
            while (m.find()) { tokens.add(m.group(1)); end = m.end(); }
            if (!where.substring(end).trim().isEmpty()) throw invalid();
        }
        private IllegalArgumentException invalid() { return new IllegalArgumentException("'where' parameter is invalid: " + where); }
        private boolean next(String token) { if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(token)) { at++; return true; } return false; }
        private String take() { if (at == tokens.size()) throw invalid(); return tokens.get(at++); }
        private void expect(String token) { if (!next(token)) throw invalid(); }

        boolean read() { boolean r = or(); if (at < tokens.size()) throw invalid(); return r; }
        // both sides are always read, so that every part of the clause is checked
        private boolean or() { boolean r = and(); while (next("OR")) r |= and(); return r; }
        private boolean and() { boolean r = condition(); while (next("AND")) r &= condition(); return r; }
        private boolean condition() {
            if (next("(")) { boolean r = or(); expect(")"); return r; }
            Object v = operand();
            if (next("IS")) { boolean not = next("NOT"); expect("NULL"); return (v == null) != not; }
            if (next("IN")) {
                expect("(");
                boolean any = false;
                do { Object o = operand(); any |= v != null && o != null && compare(v, o) == 0; } while (next(","));
                expect(")");
                return any;
            }
            if (next("LIKE")) {
                Object p = operand();
                return v != null && p != null && Pattern.compile(Pattern.quote(String.valueOf(p)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(v)).matches();
            }
            String op = take();
            if (!op.matches("<>|!=|>=|<=|=|>|<")) throw invalid();
            Object o = operand();
            if (v == null || o == null) return false;
            int c = compare(v, o);
            return op.equals("=") ? c == 0 : op.equals(">") ? c > 0 : op.equals("<") ? c < 0 : op.equals(">=") ? c >= 0 : op.equals("<=") ? c <= 0 : c != 0;
        }
        /** A constant (a number, 'text'), or the value of a field on the row (null when it is null or missing). */
        private Object operand() {
            String t = take();
            if (t.equals("-") || t.equals("+")) { Object n = operand(); if (!(n instanceof Double)) throw invalid(); return t.equals("-") ? -(Double) n : n; }
            if (t.startsWith("'")) return t.substring(1, t.length() - 1).replace("''", "'");
            if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') return Double.valueOf(t);
            if (!t.matches("[\\p{L}_].*") || t.matches("(?i)AND|OR|NOT|IS|IN|LIKE|NULL")) throw invalid();
            String name = fields.isEmpty() ? null : field(fields, t);
            if (name == null) for (String f : attrs.keySet()) if (f.equalsIgnoreCase(t)) name = f;
            Object v = name == null ? null : attrs.opt(name);
            return v == JSONObject.NULL ? null : v;
        }
        /** Numbers (a number and text that reads as one) by value, else as text. */
        private static int compare(Object a, Object b) {
            Double x = number(a), y = number(b);
            return x != null && y != null && (a instanceof Number || b instanceof Number) ? Double.compare(x, y) : String.valueOf(a).compareTo(String.valueOf(b));
        }
        private static Double number(Object o) {
            if (o instanceof Number) return ((Number) o).doubleValue();
            try { return Double.valueOf(String.valueOf(o).trim()); } catch (NumberFormatException e) { return null; }
        }
    }
    /** The names of a layer's fields (empty when its definition lists none). */
    public static Set<String> fieldNames(JSONObject layer) {
        Set<String> names = new HashSet<>();
        JSONArray fs = layer.optJSONArray("fields");
        for (int i = 0; fs != null && i < fs.length(); i++) names.add(fs.getJSONObject(i).getString("name"));
        return names;
    }
    /** Whether outFields ("*" or a list of field names, in any case) asks for the field the layer names so. */
    public static java.util.function.Predicate<String> asks(String outFields) {
        Set<String> asked = new HashSet<>();
        for (String n : outFields.split(",")) asked.add(n.trim().toUpperCase(Locale.ROOT));
        return k -> asked.contains("*") || asked.contains(k.toUpperCase(Locale.ROOT));
    }
    /** The layer's own name of the field named so in any case (the name itself when the layer lists no fields); a field it lacks is refused as in where. */
    public static String field(JSONObject layer, String name) { return field(fieldNames(layer), name); }
    private static String field(Set<String> fields, String name) {
        for (String f : fields) if (f.equalsIgnoreCase(name)) return f;
        if (fields.isEmpty()) return name;
        throw new IllegalArgumentException("'Invalid field' parameter is invalid: " + name);
    }
    /** A related record as queryRelatedRecords answers it: the attributes outFields asks for and the object id, the geometry unless returnGeometry is false. */
    public static JSONObject relatedRecord(JSONObject f, JSONObject in, String oid) {
        JSONObject a = f.getJSONObject("attributes"), attrs = new JSONObject();
        java.util.function.Predicate<String> out = asks(in.optString("outFields", "*"));
        for (String n : a.keySet()) if (out.test(n) || n.equals(oid)) attrs.put(n, a.get(n));
        JSONObject rec = new JSONObject().put("attributes", attrs);
        return in.optBoolean("returnGeometry", true) && f.has("geometry") ? rec.put("geometry", f.get("geometry")) : rec;
    }

    private static boolean related(Geometry filter, Geometry g, String rel) {
        if (g == null) return false;
        switch (rel == null || rel.isEmpty() ? "esriSpatialRelIntersects" : rel) {
            case "esriSpatialRelContains": return filter.contains(g);
            case "esriSpatialRelWithin": return g.within(filter);
            case "esriSpatialRelEnvelopeIntersects": case "esriSpatialRelIndexIntersects": return filter.getEnvelopeInternal().intersects(g.getEnvelopeInternal());
            case "esriSpatialRelTouches": return filter.touches(g);
            case "esriSpatialRelCrosses": return filter.crosses(g);
            case "esriSpatialRelOverlaps": return filter.overlaps(g);
            default: return filter.intersects(g);
        }
    }

    /** The stored features of a layer that match objectIds, where and geometry of the request. */
    List<JSONObject> select(JSONObject layer, JSONObject in) throws UnsupportedUriException { return select(layer, data(layer.getInt("id")).getJSONArray("features"), in); }
    static List<JSONObject> select(JSONObject layer, JSONArray all, JSONObject in) {
        Set<String> ids = ids(in.opt("objectIds"));
        String where = in.optString("where", "1=1");
        String defExpr = layer.optString("definitionExpression", "");
        Geometry filter = Geo.parse(in.opt("geometry"));
        Set<String> fields = fieldNames(layer);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i), a = f.optJSONObject("attributes");
            if (a == null) continue;
            if (!ids.isEmpty() && !ids.contains(String.valueOf(a.opt(oidField(layer))))) continue;
            // a view's definition query reads the source's row, also the fields that the view hides
            if (!matches(a, where, fields) || !matches(a, defExpr, fields) || !matches(a, layer.optString("viewDefinitionQuery"), Set.of())) continue;
            if (filter != null && !related(filter, Geo.parse(f.opt("geometry")), in.optString("spatialRel"))) continue;
            out.add(f);
        }
        return out;
    }
    /** Whether the layer shows the stored feature (its definitionExpression, a view's viewDefinitionQuery) and it matches where. */
    private static boolean shows(JSONObject layer, Object feature, String where) { return !select(layer, new JSONArray().put(feature), new JSONObject().put("where", where)).isEmpty(); }
    /** The attributes of a stored feature that the layer shows: those of its fields (all when it lists none). */
    private static JSONObject shown(JSONObject layer, JSONObject feature) {
        Set<String> fields = fieldNames(layer);
        JSONObject a = feature.getJSONObject("attributes"), out = new JSONObject();
        for (String k : a.keySet()) if (fields.isEmpty() || fields.contains(k)) out.put(k, a.get(k));
        return out;
    }

    /** The layer query: features, ids only or a count, as JSON or GeoJSON. */
    public JSONObject query(int layerId, JSONObject in) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        return query(layer, data(layerId).getJSONArray("features"), in);
    }
    /** A query of the given features of a layer (also used by the custom-data provider stand-in). */
    public static JSONObject query(JSONObject layer, JSONArray features, JSONObject in) {
        List<JSONObject> hits;
        try { hits = select(layer, features, in); }
        catch (IllegalArgumentException e) { return Engine.error(400, e.getMessage()); }
        String oid = oidField(layer);
        if (in.optBoolean("returnCountOnly")) return new JSONObject().put("count", hits.size());
        if (in.optBoolean("returnIdsOnly")) {
            JSONArray ids = new JSONArray();
            for (JSONObject f : hits) ids.put(f.getJSONObject("attributes").opt(oid));
            return new JSONObject().put("objectIdFieldName", oid).put("objectIds", ids);
        }
        hits.sort(order(layer, in.optString("orderByFields")));
        int offset = Math.max(0, in.optInt("resultOffset", 0)), count = in.optInt("resultRecordCount", layer.optInt("maxRecordCount", 1000));
        java.util.function.Predicate<String> out = asks(in.optString("outFields", "*"));
        boolean geom = in.optBoolean("returnGeometry", true);
        boolean geojson = "geojson".equalsIgnoreCase(in.optString("format")) || "geojson".equalsIgnoreCase(in.optString("f"));
        JSONArray out2 = new JSONArray();
        for (int i = offset; i < hits.size() && i < offset + count; i++) {
            JSONObject f = hits.get(i), a = shown(layer, f), attrs = new JSONObject();
            for (String k : a.keySet()) if (out.test(k) || k.equals(oid)) attrs.put(k, a.get(k));
            JSONObject hit = new JSONObject().put(geojson ? "properties" : "attributes", attrs);
            if (geojson) hit.put("type", "Feature").put("id", a.opt(oid)).put("geometry", f.has("geometry") && geom ? geoJson(f.getJSONObject("geometry")) : JSONObject.NULL);
            else if (geom && f.has("geometry")) hit.put("geometry", f.get("geometry"));
            out2.put(hit);
        }
        if (geojson) return new JSONObject().put("type", "FeatureCollection").put("features", out2);
        JSONObject res = new JSONObject().put("objectIdFieldName", oid).put("globalIdFieldName", gidField(layer));
        if (layer.has("geometryType")) res.put("geometryType", layer.get("geometryType")).put("spatialReference", spatialReference(layer));
        return res.put("fields", layer.optJSONArray("fields") == null ? new JSONArray() : layer.getJSONArray("fields"))
            .put("exceededTransferLimit", offset + count < hits.size()).put("features", out2);
    }
    /** The order of orderByFields ("F1 [ASC|DESC], F2 ..." or a JSON array of such, names in any case) over the fields the layer shows; numbers compare as numbers, missing values first. */
    static Comparator<JSONObject> order(JSONObject layer, String orderByFields) {
        Comparator<JSONObject> c = (a, b) -> 0;
        for (String part : orderByFields == null ? new String[0] : orderByFields.replaceAll("[\\[\\]\"]", "").split(",")) {
            String[] p = part.trim().split("\\s+");
            if (p[0].isEmpty()) continue;
            String name = fieldNames(layer).stream().anyMatch(p[0]::equalsIgnoreCase) ? field(layer, p[0]) : p[0];
            Comparator<JSONObject> one = Comparator.comparing(f -> shown(layer, f).opt(name), (x, y) -> {
                if (x == null || x == JSONObject.NULL || y == null || y == JSONObject.NULL) return (x == null || x == JSONObject.NULL ? 0 : 1) - (y == null || y == JSONObject.NULL ? 0 : 1);
                return x instanceof Number && y instanceof Number ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue()) : String.valueOf(x).compareTo(String.valueOf(y));
            });
            c = c.thenComparing(p.length > 1 && p[1].equalsIgnoreCase("DESC") ? one.reversed() : one);
        }
        return c;
    }
    /** The top features per group: topFilter {"groupByFields":"F,..","topCount":N,"orderByFields":"F DESC"}, then the query's other parameters. */
    public JSONObject queryTop(int layerId, JSONObject in) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        try {
            JSONObject top = in.opt("topFilter") instanceof JSONObject ? in.getJSONObject("topFilter") : new JSONObject(in.optString("topFilter", "{}"));
            if (!top.has("groupByFields") || !top.has("topCount")) throw new IllegalArgumentException("topFilter needs groupByFields and topCount.");
            List<JSONObject> hits = select(layer, data(layerId).getJSONArray("features"), in);
            hits.sort(order(layer, top.optString("orderByFields")));
            Map<String, Integer> seen = new HashMap<>();
            JSONArray keep = new JSONArray();
            for (JSONObject f : hits) {
                StringBuilder key = new StringBuilder();
                for (String g : top.getString("groupByFields").split("\\s*,\\s*")) key.append(shown(layer, f).opt(g)).append('\u0000');
                if (seen.merge(key.toString(), 1, Integer::sum) <= top.getInt("topCount")) keep.put(f.getJSONObject("attributes").get(oidField(layer)));
            }
            JSONObject q = new JSONObject(in.toString()).put("objectIds", keep.isEmpty() ? "-1" : keep.join(",")).put("orderByFields", top.optString("orderByFields"));
            return query(layerId, q);
        } catch (IllegalArgumentException e) { return Engine.error(400, e.getMessage()); }
    }

    private static JSONObject spatialReference(JSONObject layer) {
        JSONObject ext = layer.optJSONObject("extent");
        JSONObject sr = ext == null ? null : ext.optJSONObject("spatialReference");
        return sr == null ? new JSONObject().put("wkid", 4326) : sr;
    }
    private static JSONObject geoJson(JSONObject g) {
        if (g.has("x")) return new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(g.get("x")).put(g.get("y")));
        if (g.has("paths")) return new JSONObject().put("type", "MultiLineString").put("coordinates", g.get("paths"));
        if (g.has("rings")) return new JSONObject().put("type", "Polygon").put("coordinates", g.get("rings"));
        return new JSONObject().put("type", "MultiPoint").put("coordinates", g.opt("points"));
    }

    /** The records related to the features objectIds through the layer's relationship relationshipId (keyField to keyField). */
    public JSONObject queryRelated(int layerId, JSONObject in) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        try {
            JSONObject rel = relationship(layer, in.optInt("relationshipId", -1)), other = layer(rel.getInt("relatedTableId"));
            String key = rel.getString("keyField"), otherKey = relationship(other, rel.getInt("id")).getString("keyField");
            List<JSONObject> related = select(other, new JSONObject().put("where", in.optString("definitionExpression", "1=1")));
            JSONArray groups = new JSONArray();
            for (JSONObject f : select(layer, new JSONObject().put("objectIds", in.opt("objectIds")))) {
                Object k = f.getJSONObject("attributes").opt(key);
                JSONArray recs = new JSONArray();
                for (JSONObject r : related) if (String.valueOf(r.getJSONObject("attributes").opt(otherKey)).equals(String.valueOf(k))) recs.put(relatedRecord(r, in, oidField(other)));
                JSONObject group = new JSONObject().put("objectId", f.getJSONObject("attributes").get(oidField(layer)));
                if (recs.length() > 0) groups.put(in.optBoolean("returnCountOnly") ? group.put("count", recs.length()) : group.put("relatedRecords", recs));
            }
            return new JSONObject().put("fields", other.optJSONArray("fields") == null ? new JSONArray() : other.getJSONArray("fields")).put("relatedRecordGroups", groups);
        } catch (IllegalArgumentException e) { return Engine.error(400, e.getMessage()); }
    }
    private static JSONObject relationship(JSONObject layer, int id) {
        JSONArray rs = layer.optJSONArray("relationships");
        for (int i = 0; rs != null && i < rs.length(); i++) if (rs.getJSONObject(i).getInt("id") == id) return rs.getJSONObject(i);
        throw new IllegalArgumentException("Invalid or missing relationshipId: " + id);
    }

    /**
     * A renderer from the stored values of the features matching where: classificationDef of type uniqueValueDef
     * (uniqueValueFields, values counted) or classBreaksDef (classificationField, breakCount equal intervals).
     */
    public JSONObject renderer(int layerId, String classificationDef, String where) throws UnsupportedUriException {
        JSONObject layer = layer(layerId), def = new JSONObject(classificationDef == null || classificationDef.isEmpty() ? "{}" : classificationDef);
        try {
            List<JSONObject> hits = select(layer, new JSONObject().put("where", where == null || where.isEmpty() ? "1=1" : where));
            if ("uniqueValueDef".equals(def.optString("type"))) {
                JSONArray fields = def.optJSONArray("uniqueValueFields");
                if (fields == null || fields.isEmpty()) throw new IllegalArgumentException("uniqueValueFields is required.");
                List<String> names = new ArrayList<>();
                for (int i = 0; i < fields.length(); i++) names.add(field(layer, fields.getString(i)));
                Map<String, Integer> counts = new TreeMap<>();
                for (JSONObject f : hits) {
                    StringBuilder v = new StringBuilder();
                    JSONObject a = shown(layer, f);
                    for (int i = 0; i < names.size(); i++) v.append(i == 0 ? "" : def.optString("fieldDelimiter", ",")).append(a.opt(names.get(i)));
                    counts.merge(v.toString(), 1, Integer::sum);
                }
                JSONArray infos = new JSONArray();
                counts.forEach((v, n) -> infos.put(new JSONObject().put("value", v).put("count", n).put("label", v)));
                JSONObject r = new JSONObject().put("type", "uniqueValue").put("uniqueValueInfos", infos);
                for (int i = 0; i < names.size() && i < 3; i++) r.put("field" + (i + 1), names.get(i));
                return r;
            }
            if ("classBreaksDef".equals(def.optString("type"))) {
                String field = field(layer, def.getString("classificationField"));
                int n = Math.max(1, def.optInt("breakCount", 5));
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (JSONObject f : hits) { Object v = shown(layer, f).opt(field); if (v instanceof Number) { min = Math.min(min, ((Number) v).doubleValue()); max = Math.max(max, ((Number) v).doubleValue()); } }
                if (min > max) throw new IllegalArgumentException("No numeric values of '" + field + "' to classify.");
                JSONArray infos = new JSONArray();
                for (int i = 1; i <= n; i++) {
                    double hi = i == n ? max : min + (max - min) * i / n, lo = min + (max - min) * (i - 1) / n;
                    infos.put(new JSONObject().put("classMaxValue", hi).put("label", lo + " - " + hi));
                }
                return new JSONObject().put("type", "classBreaks").put("field", field).put("minValue", min).put("classBreakInfos", infos);
            }
            throw new IllegalArgumentException("classificationDef type must be uniqueValueDef or classBreaksDef.");
        } catch (IllegalArgumentException e) { return Engine.error(400, e.getMessage()); }
    }

    /**
     * The service query: per layer of layerDefs ({"0":"where"} or [{"layerId":0,"where":..,"outFields":..}], else all
     * layers); a layer query's error is the answer's.
     */
    public JSONObject queryService(JSONObject in) throws UnsupportedUriException {
        Map<Integer, JSONObject> defs = new LinkedHashMap<>();
        String ld = in.optString("layerDefs", "");
        if (ld.trim().startsWith("[")) for (Object o : new JSONArray(ld)) defs.put(((JSONObject) o).getInt("layerId"), (JSONObject) o);
        else if (ld.trim().startsWith("{")) { JSONObject o = new JSONObject(ld); for (String k : o.keySet()) defs.put(Integer.valueOf(k), new JSONObject().put("where", o.getString(k))); }
        else for (JSONObject l : allLayers()) defs.put(l.getInt("id"), new JSONObject());
        JSONArray layers = new JSONArray();
        for (Map.Entry<Integer, JSONObject> e : defs.entrySet()) {
            JSONObject q = new JSONObject(in.toString()).put("where", e.getValue().optString("where", "1=1")).put("outFields", e.getValue().optString("outFields", in.optString("outFields", "*")));
            JSONObject r = query(e.getKey(), q);
            if (r.has("error")) return r;
            layers.put(r.put("id", e.getKey()));
        }
        return new JSONObject().put("layers", layers);
    }
    private List<JSONObject> allLayers() {
        List<JSONObject> out = new ArrayList<>();
        JSONObject def = definition();
        for (String k : new String[] {"layers", "tables"}) { JSONArray a = def.optJSONArray(k); for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i)); }
        return out;
    }

    /** The estimates of the layers listed ("0,1" or "[0,1]"; all when none), each with its id. */
    public JSONArray estimates(String layers) throws UnsupportedUriException {
        Set<String> ids = ids(layers);
        if (ids.isEmpty()) for (JSONObject l : allLayers()) ids.add(String.valueOf(l.getInt("id")));
        JSONArray out = new JSONArray();
        for (String id : ids) out.put(estimates(Integer.parseInt(id)).put("id", Integer.parseInt(id)));
        return out;
    }
    /** Count and extent of the stored features of a layer. */
    public JSONObject estimates(int layerId) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        List<JSONObject> all = select(layer, new JSONObject());
        Envelope env = new Envelope();
        for (JSONObject f : all) { Geometry g = Geo.parse(f.opt("geometry")); if (g != null) env.expandToInclude(g.getEnvelopeInternal()); }
        JSONObject res = new JSONObject().put("count", all.size());
        if (!env.isNull()) res.put("extent", new JSONObject().put("xmin", env.getMinX()).put("ymin", env.getMinY()).put("xmax", env.getMaxX()).put("ymax", env.getMaxY()).put("spatialReference", spatialReference(layer)));
        return res;
    }

    /** Drops the change-log entries of the layers (all when null) older than minServerGen or the retention period. */
    public synchronized JSONObject cleanupChanges(String layers, Long retentionPeriod, String units, Long minServerGen) {
        long cut = minServerGen != null ? minServerGen : retentionPeriod == null ? Long.MAX_VALUE
            : System.currentTimeMillis() - retentionPeriod * java.util.concurrent.TimeUnit.valueOf((units == null || units.isEmpty() ? "DAYS" : units.replaceFirst("^esri(TimeUnits)?", "").toUpperCase())).toMillis(1);
        Set<String> only = ids(layers);
        JSONArray changes = read(new File(dir, "changes.json"), "{\"changes\":[]}").getJSONArray("changes"), keep = new JSONArray();
        for (Object o : changes) {
            JSONObject c = (JSONObject) o;
            if ((only.isEmpty() || only.contains(String.valueOf(c.get("layer")))) && c.getLong("serverGen") < cut) continue;
            keep.put(c);
        }
        write(new File(dir, "changes.json"), new JSONObject().put("changes", keep));
        return new JSONObject().put("success", true);
    }

    // ---- bins, analytics, levels of detail, contingent values
    private static JSONObject jsonParam(JSONObject in, String key) {
        Object v = in.opt(key);
        if (v instanceof JSONObject) return (JSONObject) v;
        if (v == null || String.valueOf(v).trim().isEmpty()) throw new IllegalArgumentException("'" + key + "' parameter is required.");
        return new JSONObject(String.valueOf(v));
    }
    /** The numeric values of a field of the features; an unknown field is an IllegalArgumentException (see field). */
    private static List<Double> values(JSONObject layer, List<JSONObject> features, String field) {
        String name = field(layer, field);
        List<Double> out = new ArrayList<>();
        for (JSONObject f : features) { Object v = f.getJSONObject("attributes").opt(name); if (v instanceof Number) out.add(((Number) v).doubleValue()); }
        return out;
    }
    /** Per bin [bounds[i], bounds[i+1]) its boundaries and how many of the values fall in it. */
    private static JSONObject counts(List<Double> values, List<? extends Number> bounds) {
        JSONArray bins = new JSONArray();
        for (int i = 0; i + 1 < bounds.size(); i++) {
            double lo = bounds.get(i).doubleValue(), hi = bounds.get(i + 1).doubleValue();
            bins.put(new JSONObject().put("attributes", new JSONObject().put("lowerBoundary", bounds.get(i)).put("upperBoundary", bounds.get(i + 1))
                .put("count", values.stream().filter(v -> v >= lo && v < hi).count())));
        }
        return new JSONObject().put("features", bins);
    }
    /**
     * Counts the features matching the query per bin of "bin": {"field":F,"interval":W[,"start":S,"end":E]} (from S,
     * else the least value, up to E, else the greatest) or {"field":F,"boundaries":[b0,b1,..]}.
     */
    public JSONObject queryBins(int layerId, JSONObject in) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        try {
            JSONObject bin = jsonParam(in, "bin");
            List<Double> values = values(layer, select(layer, in), bin.getString("field")), bounds = new ArrayList<>();
            if (bin.has("boundaries")) { for (Object b : bin.getJSONArray("boundaries")) bounds.add(((Number) b).doubleValue()); return counts(values, bounds); }
            double w = bin.getDouble("interval"), b = bin.optDouble("start", values.stream().min(Double::compare).orElse(0.0)), end = bin.optDouble("end", values.stream().max(Double::compare).orElse(b));
            if (w <= 0) throw new IllegalArgumentException("The bin interval must be greater than 0.");
            do { bounds.add(b); b += w; } while (b <= end);
            bounds.add(b);
            return counts(values, bounds);
        } catch (IllegalArgumentException e) { return Engine.error(400, e.getMessage()); }
    }
    /**
     * Counts the features matching the query per calendar bin of "bin": {"field":F,"unit":"hour|day|week|month|year"[,
     * "interval":N]}, from the start (UTC, weeks from Monday) of the unit holding the earliest date to past the latest.
     */
    public JSONObject queryDateBins(int layerId, JSONObject in) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        try {
            JSONObject bin = jsonParam(in, "bin");
            List<Double> values = values(layer, select(layer, in), bin.getString("field"));
            List<Long> bounds = new ArrayList<>();
            if (values.isEmpty()) return counts(values, bounds);
            java.time.temporal.ChronoUnit unit = java.time.temporal.ChronoUnit.valueOf(bin.getString("unit").toUpperCase() + "S");
            java.time.ZonedDateTime t = java.time.Instant.ofEpochMilli(values.stream().min(Double::compare).get().longValue()).atZone(java.time.ZoneOffset.UTC)
                .truncatedTo(unit == java.time.temporal.ChronoUnit.HOURS ? unit : java.time.temporal.ChronoUnit.DAYS);
            if (unit == java.time.temporal.ChronoUnit.WEEKS) t = t.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
            if (unit == java.time.temporal.ChronoUnit.MONTHS || unit == java.time.temporal.ChronoUnit.YEARS) t = t.withDayOfMonth(1);
            if (unit == java.time.temporal.ChronoUnit.YEARS) t = t.withMonth(1);
            double last = values.stream().max(Double::compare).get();
            do { bounds.add(t.toInstant().toEpochMilli()); t = t.plus(Math.max(1, bin.optInt("interval", 1)), unit); } while (t.toInstant().toEpochMilli() <= last);
            bounds.add(t.toInstant().toEpochMilli());
            return counts(values, bounds);
        } catch (IllegalArgumentException e) { return Engine.error(400, e.getMessage()); }
    }
    /** The features matching the query, each with the figures of outAnalytics (see analytics). */
    public JSONObject queryAnalytic(int layerId, JSONObject in) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        try {
            List<JSONObject> hits = select(layer, in);
            List<JSONObject> figures = analytics(layer, hits, in.opt("outAnalytics"));
            Map<Object, JSONObject> added = new HashMap<>();
            for (int i = 0; i < hits.size(); i++) added.put(hits.get(i).getJSONObject("attributes").get(oidField(layer)), figures.get(i));
            JSONObject res = query(layer, new JSONArray(hits), new JSONObject(in.toString()).put("f", "json").put("format", "json"));
            for (Object f : res.optJSONArray("features") == null ? new JSONArray() : res.getJSONArray("features")) {
                JSONObject attrs = ((JSONObject) f).getJSONObject("attributes"), more = added.get(attrs.get(oidField(layer)));
                for (String k : more == null ? Set.<String>of() : more.keySet()) attrs.put(k, more.get(k));
            }
            return res;
        } catch (IllegalArgumentException e) { return Engine.error(400, e.getMessage()); }
    }
    /**
     * Per feature its figures of outAnalytics [{"analyticType":"count|sum|avg|min|max|rank", "onAnalyticField":F,
     * "outAnalyticFieldName":N,"analyticParameters":{"partitionBy":"G,.." or ["G",..],"orderBy":"F [DESC]"}}]: the
     * aggregate of F over the feature's partition, or its rank in the partition's order (ties share a rank).
     */
    public static List<JSONObject> analytics(JSONObject layer, List<JSONObject> features, Object specs) {
        Map<JSONObject, JSONObject> added = new IdentityHashMap<>();
        for (JSONObject f : features) added.put(f, new JSONObject());
        for (Object o : specs instanceof JSONArray ? (JSONArray) specs : new JSONArray(specs == null ? "[]" : String.valueOf(specs))) {
            JSONObject spec = (JSONObject) o, params = spec.optJSONObject("analyticParameters") == null ? new JSONObject() : spec.getJSONObject("analyticParameters");
            String type = spec.optString("analyticType", "count").toLowerCase(), field = spec.optString("onAnalyticField");
            String name = spec.optString("outAnalyticFieldName", type + "_" + field);
            Comparator<JSONObject> order = order(layer, params.optString("orderBy"));
            Map<String, List<JSONObject>> parts = new LinkedHashMap<>();
            for (JSONObject f : features) {
                StringBuilder key = new StringBuilder();
                for (String g : params.optString("partitionBy").replaceAll("[\\[\\]\"\\s]", "").split(",")) key.append(shown(layer, f).opt(g)).append('\u0000');
                parts.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(f);
            }
            for (List<JSONObject> part : parts.values()) {
                part.sort(order);
                DoubleSummaryStatistics st = type.equals("rank") ? null : values(layer, part, field).stream().mapToDouble(Double::doubleValue).summaryStatistics();
                int rank = 0;
                for (int i = 0; i < part.size(); i++) {
                    if (i == 0 || order.compare(part.get(i - 1), part.get(i)) != 0) rank = i + 1;
                    Object v = st == null ? (Object) rank : type.equals("count") ? st.getCount() : type.equals("sum") ? st.getSum() : type.equals("avg") ? st.getAverage()
                        : type.equals("min") ? st.getMin() : type.equals("max") ? (Object) st.getMax() : null;
                    if (v == null) throw new IllegalArgumentException("analyticType '" + type + "' is not supported.");
                    added.get(part.get(i)).put(name, v);
                }
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : features) out.add(added.get(f));
        return out;
    }
    /**
     * The layer's levels of detail over the extent of its stored features: per level (the extent's longer side in
     * 2^level tiles of 256 pixels) the resolution, the tiles holding features and the most features in one tile, down
     * to the level where no tile holds two.
     */
    public JSONObject lod(int layerId) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        List<Coordinate> points = new ArrayList<>();
        Envelope env = new Envelope();
        for (JSONObject f : select(layer, new JSONObject())) {
            Geometry g = Geo.parse(f.opt("geometry"));
            if (g != null) { points.add(g.getEnvelopeInternal().centre()); env.expandToInclude(points.get(points.size() - 1)); }
        }
        JSONArray lods = new JSONArray();
        double size = Math.max(Math.max(env.getWidth(), env.getHeight()), 1e-9);
        for (int level = 0; level <= 30 && !points.isEmpty(); level++) {
            double tile = size / (1L << level);
            Map<String, Integer> tiles = new HashMap<>();
            for (Coordinate c : points) tiles.merge((long) ((c.x - env.getMinX()) / tile) + "/" + (long) ((c.y - env.getMinY()) / tile), 1, Integer::sum);
            int most = Collections.max(tiles.values());
            lods.put(new JSONObject().put("level", level).put("resolution", tile / 256).put("tileCount", tiles.size()).put("maxFeatureCount", most));
            if (most < 2) break;
        }
        return new JSONObject().put("spatialReference", spatialReference(layer)).put("lods", lods);
    }
    /** The contingent values of a layer's field groups (its "fieldGroups" and "contingentValues"), of the groups named and those holding one of fieldNames. */
    public JSONObject contingentValues(int layerId, String groupNames, String fieldNames) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        Set<String> groups = ids(groupNames), fields = ids(fieldNames);
        JSONArray out = new JSONArray(), all = layer.optJSONArray("fieldGroups"), values = layer.optJSONArray("contingentValues");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject g = new JSONObject(all.getJSONObject(i).toString());
            if ((!groups.isEmpty() && !groups.contains(g.getString("name"))) || (!fields.isEmpty() && g.getJSONArray("fields").toList().stream().noneMatch(fields::contains))) continue;
            JSONArray mine = new JSONArray();
            for (int j = 0; values != null && j < values.length(); j++) if (values.getJSONObject(j).getString("fieldGroup").equals(g.getString("name"))) mine.put(values.getJSONObject(j).get("values"));
            out.put(g.put("contingentValues", mine));
        }
        return new JSONObject().put("id", layerId).put("fieldGroups", out);
    }
    /** The contingent values of the layers listed (else of all that have field groups), as contingentValues answers them. */
    public JSONObject queryContingentValues(JSONObject in) throws UnsupportedUriException {
        Set<String> ids = ids(in.opt("layers"));
        JSONArray out = new JSONArray();
        for (JSONObject l : allLayers())
            if (ids.isEmpty() ? l.has("fieldGroups") : ids.contains(String.valueOf(l.getInt("id")))) out.put(contingentValues(l.getInt("id"), in.optString("fieldGroupNames"), in.optString("fieldNames")));
        return new JSONObject().put("layers", out);
    }
    /** queryDomains (domains) or queryDataElements of the layers listed (all when none): per layer the domains of its fields, or its fields, kind and feature count. */
    public JSONObject dataElements(String layers, boolean domains) throws UnsupportedUriException {
        Set<String> ids = ids(layers);
        List<JSONObject> asked = new ArrayList<>();
        for (JSONObject l : allLayers()) if (ids.isEmpty() || ids.contains(String.valueOf(l.getInt("id")))) asked.add(l);
        return dataElements(asked, domains, l -> {
            try { return select(l, new JSONObject()).size(); } catch (UnsupportedUriException e) { return 0; }
        });
    }
    /** queryDomains (domains: the fields' domains) or queryDataElements (fields and the count of features) of the layers. */
    public static JSONObject dataElements(List<JSONObject> layers, boolean domains, java.util.function.ToIntFunction<JSONObject> count) {
        JSONArray out = new JSONArray();
        for (JSONObject l : layers) {
            JSONObject e = new JSONObject().put("id", l.opt("id")).put("name", l.optString("name"));
            JSONArray fields = l.optJSONArray("fields") == null ? new JSONArray() : l.getJSONArray("fields"), doms = new JSONArray();
            for (int i = 0; i < fields.length(); i++) if (fields.getJSONObject(i).optJSONObject("domain") != null) doms.put(fields.getJSONObject(i).getJSONObject("domain"));
            out.put(domains ? e.put("domains", doms) : e.put("datasetType", l.optString("geometryType").isEmpty() ? "esriDTTable" : "esriDTFeatureClass")
                .put("shapeType", l.optString("geometryType")).put("fields", fields).put("featureCount", count.applyAsInt(l)));
        }
        return new JSONObject().put("layers", out);
    }

    // ---- layer metadata: the document of layer N is iteminfo/layers/N/metadata/metadata.xml of the service folder
    private File metadataFile(int layerId) { return new File(dir, "iteminfo/layers/" + layerId + "/metadata/metadata.xml"); }
    /** The layer's metadata document; null when it has none. */
    public String layerMetadata(int layerId) throws UnsupportedUriException {
        layer(layerId);
        try { return metadataFile(layerId).isFile() ? new String(Files.readAllBytes(metadataFile(layerId).toPath()), StandardCharsets.UTF_8) : null; }
        catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    /** Keeps the document as the layer's metadata. */
    public synchronized JSONObject updateLayerMetadata(int layerId, String metadata) throws UnsupportedUriException {
        layer(layerId);
        if (metadata == null || metadata.trim().isEmpty()) throw new IllegalArgumentException("'metadata' parameter is required.");
        try { metadataFile(layerId).getParentFile().mkdirs(); Files.write(metadataFile(layerId).toPath(), metadata.getBytes(StandardCharsets.UTF_8)); }
        catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        return new JSONObject().put("success", true);
    }

    // ---- edits
    private static Object parse(String s) {
        if (s == null || s.trim().isEmpty()) return new JSONArray();
        return s.trim().startsWith("[") ? new JSONArray(s) : s.trim().startsWith("{") ? new JSONObject(s) : s;
    }
    private static JSONObject result(Object oid, Object gid, String error) {
        JSONObject r = new JSONObject().put("objectId", oid).put("success", error == null);
        if (gid != null) r.put("globalId", gid);
        if (error != null) r.put("error", new JSONObject().put("code", 1000).put("description", error));
        return r;
    }
    private static int find(JSONArray features, String field, Object id) {
        for (int i = 0; i < features.length(); i++) {
            JSONObject a = features.getJSONObject(i).optJSONObject("attributes");
            if (a != null && String.valueOf(a.opt(field)).equalsIgnoreCase(String.valueOf(id))) return i;
        }
        return -1;
    }

    /**
     * Applies adds, updates and deletes (object ids, or global ids with useGlobalIds) to one layer. With
     * rollbackOnFailure nothing is kept when one edit fails. Answers addResults, updateResults, deleteResults.
     */
    public synchronized JSONObject applyEdits(int layerId, String adds, String updates, String deletes, boolean rollbackOnFailure, boolean useGlobalIds) throws UnsupportedUriException {
        JSONObject layer = layer(layerId), data = data(layerId);
        JSONArray features = data.getJSONArray("features");
        // a view keeps no GlobalID field of its own: its rows have the source layer's
        JSONObject view = viewSource(layer);
        String oid = oidField(layer), gid = gidField(view == null ? layer : source(view).layer(view.getInt("sourceLayerId"))), key = useGlobalIds && !gid.isEmpty() ? gid : oid;
        Set<String> fields = fieldNames(layer);
        JSONArray addResults = new JSONArray(), updateResults = new JSONArray(), deleteResults = new JSONArray();
        boolean failed = false;
        Object a = parse(adds);
        for (Object o : a instanceof JSONArray ? (JSONArray) a : new JSONArray()) {
            JSONObject f = new JSONObject(o.toString()), attrs = f.optJSONObject("attributes");
            if (attrs == null) f.put("attributes", attrs = new JSONObject());
            String bad = unknownField(attrs, fields);
            if (bad != null) { addResults.put(result(JSONObject.NULL, null, "Field '" + bad + "' does not exist.")); failed = true; continue; }
            int next = data.optInt("nextObjectId", features.length() + 1);
            data.put("nextObjectId", next + 1);
            attrs.put(oid, next);
            if (!gid.isEmpty() && (!useGlobalIds || !attrs.has(gid))) attrs.put(gid, "{" + UUID.randomUUID().toString().toUpperCase() + "}");
            features.put(f);
            addResults.put(result(next, gid.isEmpty() ? null : attrs.get(gid), null));
        }
        Object u = parse(updates);
        for (Object o : u instanceof JSONArray ? (JSONArray) u : new JSONArray()) {
            JSONObject f = new JSONObject(o.toString()), attrs = f.optJSONObject("attributes");
            Object id = attrs == null ? null : attrs.opt(key);
            int at = id == null ? -1 : find(features, key, id);
            if (at >= 0 && !shows(layer, features.get(at), "1=1")) at = -1;
            String bad = attrs == null ? null : unknownField(attrs, fields);
            if (at < 0 || bad != null) { updateResults.put(result(id == null ? JSONObject.NULL : id, null, at < 0 ? "Object is missing." : "Field '" + bad + "' does not exist.")); failed = true; continue; }
            JSONObject stored = features.getJSONObject(at), sa = stored.getJSONObject("attributes");
            for (String k : attrs.keySet()) if (!k.equals(oid) && !k.equals(gid)) sa.put(k, attrs.get(k));
            if (f.has("geometry")) stored.put("geometry", f.get("geometry"));
            updateResults.put(result(sa.opt(oid), gid.isEmpty() ? null : sa.opt(gid), null));
        }
        for (String id : ids(parse(deletes))) {
            int at = find(features, key, id);
            if (at >= 0 && !shows(layer, features.get(at), "1=1")) at = -1;
            if (at < 0) { deleteResults.put(result(id, null, "Object is missing.")); failed = true; continue; }
            JSONObject sa = features.getJSONObject(at).getJSONObject("attributes");
            features.remove(at);
            removeAttachments(layerId, data, String.valueOf(sa.opt(oid)), null);
            deleteResults.put(result(sa.opt(oid), gid.isEmpty() ? null : sa.opt(gid), null));
        }
        if (failed && rollbackOnFailure) {
            for (JSONArray rs : new JSONArray[] {addResults, updateResults, deleteResults})
                for (int i = 0; i < rs.length(); i++) if (rs.getJSONObject(i).getBoolean("success"))
                    rs.put(i, result(rs.getJSONObject(i).opt("objectId"), null, "Operation rolled back."));
        } else if (addResults.length() + updateResults.length() + deleteResults.length() > 0) {
            long gen = save(layerId, data);
            // edits through a view are logged on its source, under the source layer's id
            File logFile = new File(view == null ? dir : source(view).dir, "changes.json");
            JSONObject log = read(logFile, "{\"changes\":[]}");
            JSONObject change = new JSONObject().put("serverGen", gen).put("layer", view == null ? layerId : view.getInt("sourceLayerId"));
            String[] kinds = {"adds", "updates", "deletes"};
            JSONArray[] rs = {addResults, updateResults, deleteResults};
            for (int k = 0; k < 3; k++) {
                JSONArray ids = new JSONArray();
                for (int i = 0; i < rs[k].length(); i++) if (rs[k].getJSONObject(i).getBoolean("success")) ids.put(rs[k].getJSONObject(i).get("objectId"));
                change.put(kinds[k], ids);
            }
            write(logFile, log.put("changes", log.getJSONArray("changes").put(change)));
        }
        return new JSONObject().put("addResults", addResults).put("updateResults", updateResults).put("deleteResults", deleteResults);
    }
    private static String unknownField(JSONObject attrs, Set<String> fields) {
        if (fields.isEmpty()) return null;
        for (String k : attrs.keySet()) if (!fields.contains(k)) return k;
        return null;
    }
    /** Writes the layer's data and moves the service's server generation on; answers the new generation. */
    private long save(int layerId, JSONObject data) throws UnsupportedUriException {
        JSONObject view = viewSource(layer(layerId));
        if (view != null) return source(view).save(view.getInt("sourceLayerId"), data);
        write(dataFile(layerId), data);
        JSONObject def = definition();
        long gen = Math.max(def.optLong("serverGen", 0) + 1, System.currentTimeMillis());
        saveDefinition(def.put("serverGen", gen));
        return gen;
    }

    /**
     * The edits made after serverGens.minServerGen (up to serverGen) to the given layers, from the change log the
     * edits keep: per layer the features added and updated since (as they are now) and the ids deleted.
     */
    public JSONObject extractChanges(JSONObject in) throws UnsupportedUriException {
        Object sg = in.opt("serverGens");
        JSONObject gens = sg instanceof JSONObject ? (JSONObject) sg : new JSONObject(sg == null || String.valueOf(sg).isEmpty() ? "{}" : String.valueOf(sg));
        long from = gens.optLong("minServerGen", 0), to = gens.optLong("serverGen", Long.MAX_VALUE);
        Set<String> layers = ids(in.opt("layers"));
        JSONArray changes = read(new File(dir, "changes.json"), "{\"changes\":[]}").getJSONArray("changes"), edits = new JSONArray();
        if (layers.isEmpty()) for (JSONObject l : allLayers()) layers.add(String.valueOf(l.getInt("id")));
        for (String l : layers) {
            int id = Integer.parseInt(l);
            JSONObject layer = layer(id);
            Set<String> adds = new LinkedHashSet<>(), updates = new LinkedHashSet<>(), deletes = new LinkedHashSet<>();
            for (Object o : changes) {
                JSONObject c = (JSONObject) o;
                if (c.getInt("layer") != id || c.getLong("serverGen") <= from || c.getLong("serverGen") > to) continue;
                for (Object a : c.getJSONArray("adds")) adds.add(String.valueOf(a));
                for (Object u : c.getJSONArray("updates")) if (!adds.contains(String.valueOf(u))) updates.add(String.valueOf(u));
                for (Object d : c.getJSONArray("deletes")) { String k = String.valueOf(d); if (!adds.remove(k)) deletes.add(k); updates.remove(k); }
            }
            JSONObject features = new JSONObject();
            if (in.optBoolean("returnDeletes", true)) features.put("deleteIds", new JSONArray(deletes.stream().map(Integer::valueOf).toArray()));
            if (in.optBoolean("returnInserts", true)) features.put("adds", adds.isEmpty() ? new JSONArray() : query(id, new JSONObject().put("objectIds", String.join(",", adds))).getJSONArray("features"));
            if (in.optBoolean("returnUpdates", true)) features.put("updates", updates.isEmpty() ? new JSONArray() : query(id, new JSONObject().put("objectIds", String.join(",", updates))).getJSONArray("features"));
            edits.put(new JSONObject().put("id", layer.getInt("id")).put("features", features));
        }
        long gen = definition().optLong("serverGen", 0);
        return new JSONObject().put("layerServerGens", new JSONArray(layers.stream().map(l -> new JSONObject().put("id", Integer.valueOf(l)).put("serverGen", gen)).toArray())).put("edits", edits);
    }

    /** Edits of several layers: [{"id":N,"adds":[],"updates":[],"deletes":[]}] answered per layer. */
    public synchronized JSONArray applyEdits(String edits, boolean rollbackOnFailure, boolean useGlobalIds) throws UnsupportedUriException {
        JSONArray out = new JSONArray();
        Object e = parse(edits);
        for (Object o : e instanceof JSONArray ? (JSONArray) e : new JSONArray()) {
            JSONObject le = (JSONObject) o;
            JSONObject r = applyEdits(le.getInt("id"), str(le.opt("adds")), str(le.opt("updates")), str(le.opt("deletes")), rollbackOnFailure, useGlobalIds);
            out.put(r.put("id", le.getInt("id")));
        }
        return out;
    }
    private static String str(Object o) { return o == null ? "" : o.toString(); }

    // ---- append
    /** An append's source as JSON: the edits given, else the item uploaded to the site as appendUploadId. */
    public static Object appendSource(String edits, String uploadId) throws Exception {
        if (edits != null && !edits.trim().isEmpty()) return parse(edits);
        if (uploadId == null || uploadId.isEmpty()) throw new IllegalArgumentException("Unable to append: edits or appendUploadId is required.");
        com.esri.arcgis.discovery.admin.uploads.Item item = SiteManager.getInstance().getUploadsManager().getItem(uploadId);
        if (item == null) throw new IllegalArgumentException("Item '" + uploadId + "' not found.");
        return parse(new String(Files.readAllBytes(new File(item.getPathOnServer()).toPath()), StandardCharsets.UTF_8));
    }
    /** A GeoJSON feature (Point, MultiPoint, LineString, MultiLineString, Polygon) as an Esri JSON one; others as they are. */
    private static JSONObject esriFeature(JSONObject f) {
        if (!"Feature".equals(f.optString("type"))) return f;
        JSONObject g = f.optJSONObject("geometry"), out = new JSONObject().put("attributes", f.optJSONObject("properties") == null ? new JSONObject() : f.getJSONObject("properties"));
        if (g == null) return out;
        JSONArray c = g.getJSONArray("coordinates");
        switch (g.getString("type")) {
            case "Point": return out.put("geometry", new JSONObject().put("x", c.get(0)).put("y", c.get(1)));
            case "MultiPoint": return out.put("geometry", new JSONObject().put("points", c));
            case "LineString": return out.put("geometry", new JSONObject().put("paths", new JSONArray().put(c)));
            case "MultiLineString": return out.put("geometry", new JSONObject().put("paths", c));
            case "Polygon": return out.put("geometry", new JSONObject().put("rings", c));
            default: throw new IllegalArgumentException("GeoJSON geometry type '" + g.getString("type") + "' is not supported.");
        }
    }
    /**
     * Appends the source's features (an array, a feature set or a GeoJSON feature collection) to a layer:
     * fieldMappings [{"name":target,"source":field}] rename attributes; with upsert a feature whose
     * upsertMatchingField (else the object id) matches a stored feature updates it, the others are added.
     */
    public synchronized JSONObject append(int layerId, Object source, String fieldMappings, boolean upsert, String matchField, boolean rollbackOnFailure) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        String oid = oidField(layer), key = matchField == null || matchField.isEmpty() ? oid : matchField;
        JSONArray stored = data(layerId).getJSONArray("features"), adds = new JSONArray(), updates = new JSONArray();
        JSONArray maps = fieldMappings == null || fieldMappings.trim().isEmpty() ? new JSONArray() : new JSONArray(fieldMappings);
        for (Object o : source instanceof JSONArray ? (JSONArray) source : ((JSONObject) source).getJSONArray("features")) {
            JSONObject f = esriFeature((JSONObject) o), a = f.optJSONObject("attributes");
            if (a == null) f.put("attributes", a = new JSONObject());
            for (int i = 0; i < maps.length(); i++) if (a.has(maps.getJSONObject(i).getString("source"))) a.put(maps.getJSONObject(i).getString("name"), a.remove(maps.getJSONObject(i).getString("source")));
            int at = upsert && a.has(key) ? find(stored, key, a.get(key)) : -1;
            if (at >= 0) a.put(oid, stored.getJSONObject(at).getJSONObject("attributes").get(oid));
            (at >= 0 ? updates : adds).put(f);
        }
        return applyEdits(layerId, adds.toString(), updates.toString(), "", rollbackOnFailure, false);
    }
    /**
     * Appends per layer the features of the source's layers ({"layers":[{"id":N,"features":[..]}]} or that array),
     * taken to the layers of layerMappings [{"id":target,"sourceId":N}] (else the same id), only to the layers listed.
     */
    public synchronized JSONArray append(Object source, String layers, String layerMappings, boolean upsert, boolean rollbackOnFailure) throws UnsupportedUriException {
        Map<Integer, Integer> to = new HashMap<>();
        for (Object m : layerMappings == null || layerMappings.trim().isEmpty() ? new JSONArray() : new JSONArray(layerMappings)) to.put(((JSONObject) m).getInt("sourceId"), ((JSONObject) m).getInt("id"));
        Set<String> only = ids(layers);
        JSONArray out = new JSONArray();
        for (Object o : source instanceof JSONArray ? (JSONArray) source : ((JSONObject) source).getJSONArray("layers")) {
            JSONObject l = (JSONObject) o;
            int target = to.getOrDefault(l.getInt("id"), l.getInt("id"));
            if (only.isEmpty() || only.contains(String.valueOf(target))) out.put(append(target, l.has("features") ? l.get("features") : l.getJSONArray("adds"), "", upsert, "", rollbackOnFailure).put("id", target));
        }
        return out;
    }

    /** Deletes the features matching objectIds/where/geometry. */
    public synchronized JSONObject deleteWhere(int layerId, JSONObject in) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        if (in.optString("objectIds").isEmpty() && in.optString("where").isEmpty() && in.optString("geometry").isEmpty())
            throw new IllegalArgumentException("Unable to delete features: objectIds, where or geometry is required.");
        // the features the query finds; a where the query refuses is answered with its error
        JSONObject hits = query(layer, data(layerId).getJSONArray("features"), new JSONObject(in.toString()).put("returnIdsOnly", true).put("returnCountOnly", false));
        return hits.has("error") ? hits : applyEdits(layerId, "", "", hits.getJSONArray("objectIds").toString(), true, false);
    }

    /**
     * Sets fields of the features matching where: calcExpression [{"field":F,"value":V}], as updates of applyEdits (the
     * layer's fields only, all or none kept, logged as its other updates are); an entry without field or value is refused.
     */
    public synchronized JSONObject calculate(int layerId, String calcExpression, String where) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        JSONArray calc = new JSONArray(calcExpression), updates = new JSONArray();
        try {
            for (int c = 0; c < calc.length(); c++)
                if (!calc.getJSONObject(c).has("field") || !calc.getJSONObject(c).has("value")) throw new IllegalArgumentException("Unable to apply the calcExpression entry " + calc.get(c) + ": it needs a field and a value.");
            for (JSONObject f : select(layer, new JSONObject().put("where", where))) {
                JSONObject a = new JSONObject().put(oidField(layer), f.getJSONObject("attributes").get(oidField(layer)));
                for (int c = 0; c < calc.length(); c++) a.put(calc.getJSONObject(c).getString("field"), calc.getJSONObject(c).opt("value"));
                updates.put(new JSONObject().put("attributes", a));
            }
        } catch (IllegalArgumentException e) { return Engine.error(400, e.getMessage()); }
        JSONArray results = applyEdits(layerId, "", updates.toString(), "", true, false).getJSONArray("updateResults");
        if (!results.isEmpty() && !results.getJSONObject(0).getBoolean("success")) return new JSONObject().put("success", false).put("error", results.getJSONObject(0).get("error"));
        return new JSONObject().put("success", true).put("updatedFeatureCount", results.length());
    }

    /** Removes all features (or only the attachments) of a layer. */
    public synchronized JSONObject truncate(int layerId, boolean attachmentOnly) throws UnsupportedUriException {
        layer(layerId);
        JSONObject data = data(layerId);
        if (!attachmentOnly) data.put("features", new JSONArray());
        for (Object o : data.getJSONArray("attachments")) new File(dir, "attachments/" + layerId + "/" + ((JSONObject) o).get("id")).delete();
        data.put("attachments", new JSONArray());
        save(layerId, data);
        return new JSONObject().put("success", true);
    }

    // ---- one feature and its attachments
    public JSONObject feature(int layerId, String featureId) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        JSONArray features = data(layerId).getJSONArray("features");
        int at = find(features, oidField(layer), featureId);
        // a row the layer (a view) does not show is missing; of a shown one only the layer's fields
        if (at < 0 || !shows(layer, features.get(at), "1=1")) throw new UnsupportedUriException("Feature " + featureId + " not found.");
        return new JSONObject().put("feature", new JSONObject(features.getJSONObject(at).toString()).put("attributes", shown(layer, features.getJSONObject(at))));
    }
    private void requireAttachments(JSONObject layer) throws UnsupportedUriException {
        if (!layer.optBoolean("hasAttachments")) throw new UnsupportedUriException("Layer " + layer.get("id") + " does not support attachments.");
    }
    public JSONObject listAttachments(int layerId, String featureId) throws UnsupportedUriException {
        requireAttachments(layer(layerId));
        feature(layerId, featureId);
        JSONArray infos = new JSONArray();
        for (Object o : data(layerId).getJSONArray("attachments"))
            if (String.valueOf(((JSONObject) o).get("parentObjectId")).equals(featureId)) infos.put(o);
        return new JSONObject().put("attachmentInfos", infos);
    }
    /** The attachment infos of the features matching objectIds/definitionExpression, grouped by feature. */
    public JSONObject queryAttachments(int layerId, JSONObject in) throws UnsupportedUriException {
        JSONObject layer = layer(layerId);
        requireAttachments(layer);
        JSONObject q = new JSONObject().put("objectIds", in.optString("objectIds")).put("where", in.optString("definitionExpression", "1=1"));
        JSONArray groups = new JSONArray(), all = data(layerId).getJSONArray("attachments");
        for (JSONObject f : select(layer, q)) {
            Object id = f.getJSONObject("attributes").get(oidField(layer));
            JSONArray infos = new JSONArray();
            for (Object o : all) if (String.valueOf(((JSONObject) o).get("parentObjectId")).equals(String.valueOf(id))) infos.put(o);
            if (infos.length() > 0) groups.put(new JSONObject().put("parentObjectId", id).put("attachmentInfos", infos));
        }
        return new JSONObject().put("attachmentGroups", groups);
    }
    /** Stores a new attachment of a feature (or replaces attachmentId) from the stream. */
    public synchronized JSONObject putAttachment(int layerId, String featureId, Integer attachmentId, String contentType, String name, InputStream in, String keywords) throws Exception {
        requireAttachments(layer(layerId));
        feature(layerId, featureId);
        if (in == null) throw new IllegalArgumentException("No attachment was sent.");
        JSONObject data = data(layerId);
        JSONArray all = data.getJSONArray("attachments");
        int id;
        JSONObject info = null;
        if (attachmentId != null) {
            for (Object o : all) if (((JSONObject) o).getInt("id") == attachmentId && String.valueOf(((JSONObject) o).get("parentObjectId")).equals(featureId)) info = (JSONObject) o;
            if (info == null) return result(attachmentId, null, "Attachment " + attachmentId + " not found.");
            id = attachmentId;
        } else {
            id = data.optInt("nextAttachmentId", 1);
            data.put("nextAttachmentId", id + 1);
            all.put(info = new JSONObject().put("id", id).put("parentObjectId", Integer.valueOf(featureId)).put("globalId", "{" + UUID.randomUUID().toString().toUpperCase() + "}"));
        }
        File f = new File(dir, "attachments/" + layerId + "/" + id);
        f.getParentFile().mkdirs();
        long size = Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        info.put("name", name == null || name.isEmpty() ? "attachment" + id : name).put("contentType", contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType)
            .put("size", size).put("keywords", keywords == null ? "" : keywords);
        save(layerId, data);
        return result(id, info.get("globalId"), null);
    }
    public synchronized JSONArray deleteAttachments(int layerId, String featureId, String attachmentIds) throws UnsupportedUriException {
        requireAttachments(layer(layerId));
        JSONObject data = data(layerId);
        JSONArray out = new JSONArray();
        for (String id : ids(attachmentIds)) out.put(removeAttachments(layerId, data, featureId, id) ? result(Integer.valueOf(id), null, null) : result(id, null, "Attachment " + id + " not found."));
        save(layerId, data);
        return out;
    }
    private boolean removeAttachments(int layerId, JSONObject data, String featureId, String attachmentId) {
        JSONArray all = data.getJSONArray("attachments");
        boolean any = false;
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject a = all.getJSONObject(i);
            if (!String.valueOf(a.get("parentObjectId")).equals(featureId) || (attachmentId != null && !String.valueOf(a.get("id")).equals(attachmentId))) continue;
            all.remove(i);
            new File(dir, "attachments/" + layerId + "/" + a.get("id")).delete();
            any = true;
        }
        return any;
    }
    /** The info and file of an attachment of a feature. */
    public Object[] attachment(int layerId, String featureId, int attachmentId) throws UnsupportedUriException {
        for (Object o : listAttachments(layerId, featureId).getJSONArray("attachmentInfos"))
            if (((JSONObject) o).getInt("id") == attachmentId) return new Object[] {o, new File(dir, "attachments/" + layerId + "/" + attachmentId)};
        throw new UnsupportedUriException("Attachment " + attachmentId + " not found.");
    }

    // ---- views: a view layer answers the features of its source layer (a service of the same folder) through its own
    // definition: its fields and its viewDefinitionQuery
    /** A view layer's adminLayerInfo.viewLayerDefinition (sourceServiceName, sourceLayerId), else null. */
    private static JSONObject viewSource(JSONObject layer) {
        JSONObject admin = layer.optJSONObject("adminLayerInfo");
        return admin == null ? null : admin.optJSONObject("viewLayerDefinition");
    }
    private String folder() { return name.substring(0, name.lastIndexOf('/') + 1); }
    private HostedFeatureStore source(JSONObject view) throws UnsupportedUriException { return of(folder() + view.getString("sourceServiceName")); }
    private static JSONObject link(String baseUrl, String service, Integer layerId) {
        JSONObject l = new JSONObject().put("name", service).put("url", (baseUrl == null ? "" : baseUrl) + "/rest/services/" + service + "/FeatureServer" + (layerId == null ? "" : "/" + layerId));
        return layerId == null ? l : l.put("layerId", layerId);
    }
    /** The views of this service, or of its layer layerId: the view layers of the services of this folder whose source they are. */
    public JSONObject views(String baseUrl, Integer layerId) throws UnsupportedUriException {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        File[] others = dir.getParentFile().listFiles(f -> new File(f, "featureservice.json").isFile());
        for (File f : others == null ? new File[0] : others) {
            String other = folder() + f.getName().replaceFirst("\\.FeatureServer$", "");
            for (JSONObject l : of(other).allLayers()) {
                JSONObject view = viewSource(l);
                if (view == null || !(folder() + view.optString("sourceServiceName")).equals(name) || (layerId != null && view.optInt("sourceLayerId") != layerId)) continue;
                if (layerId != null) out.put(link(baseUrl, other, l.getInt("id")));
                else if (seen.add(other)) out.put(link(baseUrl, other, null));
            }
        }
        return new JSONObject().put("views", out);
    }
    /** The sources of this view service, or of its layer layerId (none for a layer that is no view). */
    public JSONObject sources(String baseUrl, Integer layerId) throws UnsupportedUriException {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject l : layerId == null ? allLayers() : List.of(layer(layerId))) {
            JSONObject view = viewSource(l);
            if (view == null) continue;
            String source = folder() + view.getString("sourceServiceName");
            if (layerId != null) out.put(link(baseUrl, source, view.getInt("sourceLayerId")));
            else if (seen.add(source)) out.put(link(baseUrl, source, null));
        }
        return new JSONObject().put("sources", out);
    }

    // ---- replicas and asynchronous jobs
    private File replicasFile() { return new File(dir, "replicas.json"); }
    public JSONArray replicas() { return read(replicasFile(), "{\"replicas\":[]}").getJSONArray("replicas"); }
    /** The replicas as the service's replicas resource lists them: name and id of each. */
    public JSONArray replicaList() {
        JSONArray out = new JSONArray();
        for (Object o : replicas()) out.put(new JSONObject().put("replicaName", ((JSONObject) o).get("replicaName")).put("replicaID", ((JSONObject) o).get("replicaID")));
        return out;
    }
    /** The service's serverGen answer: the stored serverGen (0 before the first edit), from 0. */
    public JSONObject serverGens() { return new JSONObject().put("serverGens", new JSONObject().put("minServerGen", 0).put("serverGen", definition().optLong("serverGen", 0))); }
    private void saveReplicas(JSONArray r) { write(replicasFile(), new JSONObject().put("replicas", r)); }
    public JSONObject replica(String id) throws UnsupportedUriException {
        for (Object o : replicas()) if (((JSONObject) o).getString("replicaID").equalsIgnoreCase(id)) return (JSONObject) o;
        throw new UnsupportedUriException("Replica " + id + " not found.");
    }
    /** Registers a replica of the given layers and answers it with the layers' features that match layerQueries/geometry. */
    public synchronized JSONObject createReplica(String name, String layers, String layerQueries, String geometry) throws UnsupportedUriException {
        JSONObject q = layerQueries == null || layerQueries.isEmpty() ? new JSONObject() : new JSONObject(layerQueries);
        JSONArray data = new JSONArray(), ids = new JSONArray();
        for (String l : ids(layers)) {
            int id = Integer.parseInt(l);
            JSONObject lq = q.optJSONObject(l) == null ? new JSONObject() : q.getJSONObject(l);
            JSONObject in = new JSONObject().put("where", lq.optString("where", "1=1")).put("geometry", lq.optBoolean("useGeometry", true) ? geometry : "");
            data.put(new JSONObject().put("id", id).put("features", query(id, in).getJSONArray("features")));
            ids.put(id);
        }
        JSONObject replica = new JSONObject().put("replicaName", name == null || name.isEmpty() ? "replica" : name).put("replicaID", "{" + UUID.randomUUID().toString().toUpperCase() + "}")
            .put("layers", ids).put("creationDate", System.currentTimeMillis()).put("replicaServerGen", definition().optLong("serverGen", 0));
        JSONArray all = replicas();
        all.put(replica);
        saveReplicas(all);
        return new JSONObject(replica.toString()).put("layers", data);
    }
    public synchronized JSONObject unregisterReplica(String id) throws UnsupportedUriException {
        JSONArray all = replicas();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("replicaID").equalsIgnoreCase(id)) { all.remove(i); saveReplicas(all); return new JSONObject().put("success", true); }
        throw new UnsupportedUriException("Replica " + id + " not found.");
    }
    /** Answers the server's edits to the replica's layers since its generation, applies the client's edits and moves its generation on. */
    public synchronized JSONObject synchronizeReplica(String id, String edits, boolean rollbackOnFailure) throws UnsupportedUriException {
        JSONObject replica = replica(id);
        JSONObject since = extractChanges(new JSONObject().put("layers", replica.getJSONArray("layers")).put("serverGens", new JSONObject().put("minServerGen", replica.optLong("replicaServerGen"))));
        JSONArray results = applyEdits(edits, rollbackOnFailure, true);
        long gen = definition().optLong("serverGen", 0);
        JSONArray all = replicas();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("replicaID").equalsIgnoreCase(id)) all.getJSONObject(i).put("replicaServerGen", gen);
        saveReplicas(all);
        return new JSONObject().put("replicaName", replica.get("replicaName")).put("replicaID", replica.get("replicaID")).put("replicaServerGen", gen)
            .put("edits", since.getJSONArray("edits")).put("layerEditResults", results);
    }
    /** Keeps the result of an operation asked for with async=true as a job; answers its status URL. */
    public JSONObject job(String baseUrl, String serviceName, JSONObject result) {
        String id = UUID.randomUUID().toString().replace("-", "");
        write(new File(dir, "jobs/" + id + ".json"), new JSONObject().put("jobId", id).put("status", "Completed").put("submissionTime", System.currentTimeMillis()).put("result", result));
        return new JSONObject().put("statusUrl", (baseUrl == null ? "" : baseUrl) + "/rest/services/" + serviceName + "/FeatureServer/jobs/" + id);
    }
    public JSONObject jobStatus(String id) throws UnsupportedUriException {
        File f = new File(dir, "jobs/" + id.replaceAll("[^\\w-]", "") + ".json");
        if (!f.isFile()) throw new UnsupportedUriException("Job " + id + " not found.");
        return read(f, "{}");
    }
    /** Reserves count object ids of a layer past the highest one handed out; later adds take the ids after them. */
    public synchronized JSONObject reserveObjectIds(int layerId, int count) throws UnsupportedUriException {
        if (count < 1) throw new IllegalArgumentException("'count' must be a positive number.");
        JSONObject data = data(layerId);
        int next = data.optInt("nextObjectId", data.getJSONArray("features").length() + 1);
        for (Object f : data.getJSONArray("features")) next = Math.max(next, ((JSONObject) f).getJSONObject("attributes").optInt(oidField(layer(layerId)), 0) + 1);
        JSONArray ids = new JSONArray(), reserved = data.optJSONArray("reservedObjectIds") == null ? new JSONArray() : data.getJSONArray("reservedObjectIds");
        for (int id = next; id < next + count; id++) { ids.put(id); reserved.put(id); }
        save(layerId, data.put("nextObjectId", next + count).put("reservedObjectIds", reserved));
        return new JSONObject().put("objectIds", ids);
    }
    /** Gives back reserved object ids (objectIds): they are reserved no more, and never handed out again. */
    public synchronized JSONObject returnObjectIds(int layerId, String objectIds) throws UnsupportedUriException {
        JSONObject data = data(layerId);
        JSONArray reserved = data.optJSONArray("reservedObjectIds") == null ? new JSONArray() : data.getJSONArray("reservedObjectIds"), out = new JSONArray();
        for (String id : ids(objectIds)) {
            int at = reserved.toList().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()).indexOf(id);
            if (at >= 0) reserved.remove(at);
            out.put(result(Long.valueOf(id), null, at < 0 ? "Object id " + id + " is not reserved." : null));
        }
        save(layerId, data.put("reservedObjectIds", reserved));
        return new JSONObject().put("returnResults", out);
    }

    // ---- admin: definition changes
    /** Merges the delta into the service definition (layers and tables keep their own definitions). */
    public synchronized JSONObject updateService(JSONObject delta) {
        JSONObject def = definition();
        for (String k : delta.keySet()) if (!k.equals("layers") && !k.equals("tables") && !REQUEST_KEYS.contains(k)) def.put(k, delta.get(k));
        JSONArray ls = delta.optJSONArray("layers");
        for (int i = 0; ls != null && i < ls.length(); i++) {
            try { merge(layer(def, ls.getJSONObject(i).getInt("id")), ls.getJSONObject(i)); } catch (UnsupportedUriException e) { throw new IllegalArgumentException(e.getMessage()); }
        }
        saveDefinition(def);
        return new JSONObject().put("success", true);
    }
    /** The request's own parameters, which a change posted without its named parameter carries along: never merged. */
    public static final List<String> REQUEST_KEYS = List.of("f", "token", "callback");
    private static void merge(JSONObject target, JSONObject delta) { for (String k : delta.keySet()) if (!k.equals("id") && !REQUEST_KEYS.contains(k)) target.put(k, delta.get(k)); }
    /** Adds the layers/tables of the delta (new ids) to the service, with no features. */
    public synchronized JSONObject addToService(JSONObject delta) {
        JSONObject def = definition();
        JSONArray added = new JSONArray();
        int next = 0;
        for (JSONObject l : allLayers()) next = Math.max(next, l.getInt("id") + 1);
        for (String k : new String[] {"layers", "tables"}) {
            JSONArray a = delta.optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject l = a.getJSONObject(i).put("id", next++);
                if (!def.has(k)) def.put(k, new JSONArray());
                def.getJSONArray(k).put(l);
                added.put(new JSONObject().put("name", l.optString("name")).put("id", l.getInt("id")));
            }
        }
        saveDefinition(def);
        return new JSONObject().put("success", true).put("layers", added);
    }
    /** Removes the layers/tables named by id in the delta, with their features. */
    public synchronized JSONObject deleteFromService(JSONObject delta) throws UnsupportedUriException {
        JSONObject def = definition();
        for (String k : new String[] {"layers", "tables"}) {
            JSONArray a = delta.optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) {
                int id = a.getJSONObject(i).getInt("id");
                layer(def, id);
                for (String c : new String[] {"layers", "tables"}) {
                    JSONArray have = def.optJSONArray(c);
                    for (int j = have == null ? -1 : have.length() - 1; j >= 0; j--) if (have.getJSONObject(j).getInt("id") == id) have.remove(j);
                }
                dataFile(id).delete();
            }
        }
        saveDefinition(def);
        return new JSONObject().put("success", true);
    }
    /** A map service definition of the service: its description, extents and units, its layers (each with the extent of its stored features) and tables. */
    public JSONObject mapServiceDefinition() throws UnsupportedUriException {
        JSONObject def = definition(), out = new JSONObject().put("mapName", name.substring(name.lastIndexOf('/') + 1));
        for (String k : new String[] {"serviceDescription", "spatialReference", "initialExtent", "fullExtent", "units", "tables"}) out.put(k, def.opt(k));
        JSONArray layers = def.optJSONArray("layers") == null ? new JSONArray() : def.getJSONArray("layers");
        for (int i = 0; i < layers.length(); i++) if (estimates(layers.getJSONObject(i).getInt("id")).has("extent")) layers.getJSONObject(i).put("extent", estimates(layers.getJSONObject(i).getInt("id")).get("extent"));
        return out.put("layers", layers);
    }
    /** Merges the delta into a layer's definition; "fields" given to add are appended, to delete are removed. */
    public synchronized JSONObject updateLayer(int layerId, JSONObject delta, String how) throws UnsupportedUriException {
        JSONObject def = definition(), layer = layer(def, layerId);
        JSONArray fields = delta.optJSONArray("fields");
        if ("add".equals(how) || "delete".equals(how)) {
            JSONArray have = layer.optJSONArray("fields") == null ? new JSONArray() : layer.getJSONArray("fields");
            for (int i = 0; fields != null && i < fields.length(); i++) {
                String name = fields.getJSONObject(i).getString("name");
                int at = -1;
                for (int j = 0; j < have.length(); j++) if (have.getJSONObject(j).getString("name").equalsIgnoreCase(name)) at = j;
                if ("add".equals(how) && at < 0) have.put(fields.getJSONObject(i));
                else if ("add".equals(how)) throw new IllegalArgumentException("Field '" + name + "' already exists.");
                else if (at < 0) throw new IllegalArgumentException("Field '" + name + "' does not exist.");
                else have.remove(at);
            }
            layer.put("fields", have);
        } else {
            merge(layer, delta);
        }
        saveDefinition(def);
        return new JSONObject().put("success", true);
    }
}
