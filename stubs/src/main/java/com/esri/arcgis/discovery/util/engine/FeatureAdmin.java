// Stand-in for the GIS engine's feature service (platform code not in this repository): the admin side that the
// engine's service object hands out (AdminFeatureServiceHandler, AdminFeatureLayerHandler: describes and changes the
// service's stored definition, "serviceDescription" of its service.json, and truncates a layer in the feature store
// below: empties its features and attachments, or with attachmentOnly its attachments only, and raises the stored
// definition's serverGen), and a map service's feature access answering queryDomains and
// queryDataElements from the layers of the stored FeatureServer definition, query3D (the layer query, with z where
// asked), shared templates ("sharedTemplates" of the stored FeatureServer service) and layer assets (the files under
// assets/<layerId>/ of its service folder, known by their SHA-256 hash; uploads take items of the site's uploads; OBJ
// and glTF assets are converted to binary glTF through de.javagl's jgltf-obj), and
// the rest of that feature access over the map service's stored data: a hosted feature store (com.esri.sds.core) in the
// map service's folder, which the map engine reads too.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.admin.security.AdminTokenCheck;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureLayerHandler;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureServiceHandler;
import com.esri.arcgis.rest.server.featureserver.ServiceHandlers;
import com.esri.sds.core.HostedFeatureStore;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureAdmin implements ServiceHandlers {
    private final Service service;

    public FeatureAdmin(Service service) { this.service = service; }

    private JSONObject definition() {
        JSONObject d = service.raw().optJSONObject("serviceDescription");
        if (d == null) service.raw().put("serviceDescription", d = new JSONObject());
        return d;
    }
    private <T> T save(T result) {
        SiteManager.getInstance().getConfigStore().saveService(service.getFolderName(), service);
        return result;
    }
    private JSONObject layer(int id) {
        for (String k : new String[] {"layers", "tables"}) {
            JSONArray a = definition().optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) if (a.getJSONObject(i).optInt("id", -1) == id) return a.getJSONObject(i);
        }
        throw new IllegalArgumentException("Layer " + id + " does not exist.");
    }
    private static void merge(JSONObject target, JSONObject delta) { for (String k : delta.keySet()) if (!k.equals("id") && !HostedFeatureStore.REQUEST_KEYS.contains(k)) target.put(k, delta.get(k)); }

    /** Adds (add) or removes (delete) the delta's layers/tables by id, or its fields of one layer. */
    private JSONObject change(JSONObject target, JSONObject delta, String list, boolean add) {
        JSONArray items = delta.optJSONArray(list), have = target.optJSONArray(list);
        if (have == null) target.put(list, have = new JSONArray());
        String key = list.equals("fields") ? "name" : "id";
        for (int i = 0; items != null && i < items.length(); i++) {
            String name = String.valueOf(items.getJSONObject(i).opt(key));
            int at = -1;
            for (int j = 0; j < have.length(); j++) if (String.valueOf(have.getJSONObject(j).opt(key)).equalsIgnoreCase(name)) at = j;
            if (add && at >= 0) throw new IllegalArgumentException(key + " '" + name + "' already exists.");
            if (!add && at < 0) throw new IllegalArgumentException(key + " '" + name + "' does not exist.");
            if (add) have.put(items.getJSONObject(i)); else have.remove(at);
        }
        return new JSONObject().put("success", true);
    }

    /**
     * A map service's FeatureServer extension: queryDomains and queryDataElements over the layers of its stored
     * FeatureServer definition (else the map's), query3D, and the shared templates and layer assets of the stored
     * FeatureServer service (else of the map service).
     */
    static Object answer(Engine.Req q) throws Exception {
        Service fs = SiteManager.getInstance().getConfigStore().getService(q.service.getFolderName(), q.service.getName(), "FeatureServer");
        java.util.regex.Matcher layer = java.util.regex.Pattern.compile("layers/(\\d+)(?:/assets/([^/]+))?").matcher(q.res);
        FeatureAdmin store = new FeatureAdmin(fs == null ? q.service : fs);
        try {
            if (q.res.matches("sharedTemplates(/templates)?")) return store.templates(q);
            if (layer.matches() && (layer.group(2) != null || q.op.matches("hasAssets|queryAssets|uploadAssets|cleanupAssets|convert3D")))
                return store.assets(q, new java.io.File(SiteManager.getInstance().getConfigStore().serviceDir(store.service.getFolderName(), store.service.getName(), store.service.getType()), "assets/" + layer.group(1)), layer.group(2));
        } catch (IllegalArgumentException | org.json.JSONException e) { return Engine.error(400, e.getMessage()); }
        if (layer.matches() && q.op.equals("query3D")) return query3D(Engine.query(q, layer.group(1), q.in), q.in.optBoolean("returnZ"));
        HostedFeatureStore st = store(q.service);
        if (st != null) try {
            Object o = stored(q, st);
            if (o != null) return o;
        } catch (com.esri.sds.core.UnsupportedUriException e) { return Engine.error(404, e.getMessage()); }
        catch (IllegalArgumentException | org.json.JSONException e) { return Engine.error(400, e.getMessage()); }
        if (!q.res.isEmpty() || !q.op.matches("queryDomains|queryDataElements")) return null;
        JSONObject desc = fs == null ? null : fs.raw().optJSONObject("serviceDescription");
        return MapEngine.answer(new Engine.Req(q.service, desc == null ? q.desc : desc, q.res, q.op, q.in, q.raw));
    }

    private static final java.util.Map<java.io.File, HostedFeatureStore> STORES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The feature store of a map service whose FeatureServer definition is stored (its feature access), else null:
     * the hosted store's files (data/, attachments/, changes.json, replicas.json, jobs/) in the map service's folder,
     * over the layers of that definition, which keeps the store's serverGen.
     */
    static HostedFeatureStore store(Service map) {
        com.esri.arcgis.discovery.admin.store.ConfigStore cs = SiteManager.getInstance().getConfigStore();
        if (map == null || !"MapServer".equals(map.getType()) || cs.getService(map.getFolderName(), map.getName(), "FeatureServer") == null) return null;
        String folder = map.getFolderName(), name = map.getName();
        return STORES.computeIfAbsent(cs.serviceDir(folder, name, "MapServer").getAbsoluteFile(), dir -> new HostedFeatureStore(dir, ("/".equals(folder) ? "" : folder + "/") + name) {
            private FeatureAdmin fs() { return new FeatureAdmin(cs.getService(folder, name, "FeatureServer")); }
            @Override public JSONObject definition() { return fs().definition(); }
            @Override public void saveDefinition(JSONObject def) { FeatureAdmin fs = fs(); fs.service.raw().put("serviceDescription", def); fs.save(def); }
        });
    }
    /** A layer's features in a map service's feature store, or null when it has none. */
    static JSONArray features(Service map, Object layerId) {
        HostedFeatureStore st = store(map);
        try { return st == null ? null : st.data(Integer.parseInt(String.valueOf(layerId))).getJSONArray("features"); }
        catch (com.esri.sds.core.UnsupportedUriException | NumberFormatException e) { return null; }
    }
    /** A feature's attachments in a map service's feature store as the map engine reads them (id, name, contentType, Base64 data), or null without a store. */
    static JSONArray attachments(Service map, Object layerId, String oid) {
        HostedFeatureStore st = map.raw().has("attachments") ? null : store(map);
        if (st == null) return null;
        JSONArray out = new JSONArray();
        try {
            int id = Integer.parseInt(String.valueOf(layerId));
            for (Object o : st.listAttachments(id, oid).getJSONArray("attachmentInfos")) {
                java.io.File f = (java.io.File) st.attachment(id, oid, ((JSONObject) o).getInt("id"))[1];
                out.put(new JSONObject(o.toString()).put("data", java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(f.toPath()))));
            }
        } catch (com.esri.sds.core.UnsupportedUriException | java.io.IOException | NumberFormatException e) { return new JSONArray(); }
        return out;
    }

    /**
     * The map service's feature access over its stored data: the reads that its map layers answer (features, popups,
     * attachments, related records, renderers, attachment queries, estimates, analytics) go to the map engine; edits,
     * attachments, replicas, change extracts, jobs, appends, levels of detail, top features, contingent values, views
     * and sources to its feature store.
     */
    private static Object stored(Engine.Req q, HostedFeatureStore st) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("layers/(\\d+)(?:/(.*))?").matcher(q.res);
        String op = q.op, rest = m.matches() && m.group(2) != null ? m.group(2) : "", base = q.raw.getEnvProperties().getOrDefault("RequestContextURL", "");
        String name = (q.service.getFolderName().equals("/") ? "" : q.service.getFolderName() + "/") + q.service.getName();
        boolean rollback = q.in.optBoolean("rollbackOnFailure", true), async = q.in.optBoolean("async");
        if (!m.matches()) {
            java.util.regex.Matcher item = java.util.regex.Pattern.compile("(replicas|jobs)/(.+)").matcher(q.res);
            if (item.matches()) return item.group(1).equals("jobs") ? st.jobStatus(item.group(2)) : st.replica(item.group(2));
            switch (q.res.isEmpty() ? op : q.res) {
                case "query": return st.queryService(q.in);
                case "applyEdits": { JSONArray r = st.applyEdits(q.param("edits"), rollback, q.in.optBoolean("useGlobalIds")); return async ? st.job(base, name, new JSONObject().put("edits", r)) : array(r); }
                case "createReplica": { JSONObject r = st.createReplica(q.param("replicaName"), q.param("layers"), q.param("layerQueries"), q.param("geometry")); return async ? st.job(base, name, r) : r; }
                case "replicas": return array(st.replicaList());
                case "synchronizeReplica": return st.synchronizeReplica(q.param("replicaID"), q.param("edits"), rollback);
                case "unregisterReplica": return st.unregisterReplica(q.param("replicaID"));
                case "extractChanges": return st.extractChanges(q.in);
                case "views": return st.views(base, null);
                case "sources": return st.sources(base, null);
                case "relationships": return relationships(q.desc);
                case "queryContingentValues": return st.queryContingentValues(q.in);
                case "append": return new JSONObject().put("layerEditResults", st.append(HostedFeatureStore.appendSource(q.param("edits"), q.param("appendUploadId")), q.param("layers"), q.param("layerMappings"), q.in.optBoolean("upsert"), rollback));
                case "serverGen": return st.serverGens();
                case "getEstimates": {
                    JSONArray out = new JSONArray();
                    for (String k : new String[] {"layers", "tables"}) for (Object l : st.layers().getJSONArray(k))
                        if (MapEngine.ids(q.param("layers")).isEmpty() || MapEngine.ids(q.param("layers")).contains(String.valueOf(((JSONObject) l).get("id"))))
                            out.put(((JSONObject) MapEngine.answer(new Engine.Req(q.service, q.desc, "layers/" + ((JSONObject) l).get("id"), op, q.in, q.raw))).put("id", ((JSONObject) l).get("id")));
                    return new JSONObject().put("layers", out);
                }
                default: return null;
            }
        }
        int id = Integer.parseInt(m.group(1));
        java.util.regex.Matcher feature = java.util.regex.Pattern.compile("features/(\\d+)").matcher(rest);
        if (rest.isEmpty() && op.matches("queryRelatedRecords|generateRenderer|queryAttachments|getEstimates|queryAnalytic") || rest.startsWith("features/") && op.isEmpty()) return MapEngine.answer(q);
        if (feature.matches()) switch (op) {
            case "addAttachment": case "updateAttachment": {
                Object a = q.jsonParam("attachment");
                java.io.File f = a instanceof JSONObject ? new java.io.File(((JSONObject) a).optString("uploadedFilePath")) : null;
                if (f == null && !q.param("uploadId").isEmpty()) {
                    com.esri.arcgis.discovery.admin.uploads.Item item = SiteManager.getInstance().getUploadsManager().getItem(q.param("uploadId"));
                    if (item == null) throw new IllegalArgumentException("Item '" + q.param("uploadId") + "' not found.");
                    f = new java.io.File(item.getPathOnServer());
                }
                if (f == null || !f.isFile()) return Engine.missing("attachment");
                try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                    return new JSONObject().put(op + "Result", st.putAttachment(id, feature.group(1), op.equals("addAttachment") ? null : Integer.valueOf(q.param("attachmentId")),
                        a instanceof JSONObject ? ((JSONObject) a).optString("contentType") : "", a instanceof JSONObject ? ((JSONObject) a).optString("clientFileName") : f.getName(), in, q.param("keywords")));
                }
            }
            case "deleteAttachments": return new JSONObject().put("deleteAttachmentResults", st.deleteAttachments(id, feature.group(1), q.param("attachmentIds")));
            default: return null;
        }
        switch (rest.isEmpty() ? op : rest) {
            case "applyEdits": { JSONObject r = st.applyEdits(id, q.param("adds"), q.param("updates"), q.param("deletes"), rollback, q.in.optBoolean("useGlobalIds")); return async ? st.job(base, name, r) : r; }
            case "addFeatures": return only(st.applyEdits(id, q.param("features"), "", "", rollback, false), "addResults");
            case "updateFeatures": return only(st.applyEdits(id, "", q.param("features"), "", rollback, false), "updateResults");
            case "deleteFeatures": return only(st.deleteWhere(id, new JSONObject().put("objectIds", q.param("objectIds")).put("where", q.param("where")).put("geometry", q.param("geometry")).put("spatialRel", q.param("spatialRel"))), "deleteResults");
            case "append": return st.append(id, HostedFeatureStore.appendSource(q.param("edits"), q.param("appendUploadId")), q.param("fieldMappings"), q.in.optBoolean("upsert"), q.param("upsertMatchingField"), rollback);
            case "queryTopFeatures": return st.queryTop(id, q.in);
            case "lod": return st.lod(id);
            case "views": return st.views(base, id);
            case "sources": return st.sources(base, id);
            case "contingentValues": return st.contingentValues(id, "", "");
            case "reserveObjectIds": return st.reserveObjectIds(id, q.in.optInt("count", 1));
            case "returnObjectIds": return st.returnObjectIds(id, q.param("objectIds"));
            case "relationshipsFor3D": {
                // the layer's relationships to layers that hold 3D objects (assets under assets/<layerId>/ of the FeatureServer's folder)
                JSONObject l = Engine.layer(q.desc, id);
                JSONArray out = new JSONArray(), rels = l == null ? null : l.optJSONArray("relationships");
                java.io.File root = SiteManager.getInstance().getConfigStore().serviceDir(q.service.getFolderName(), q.service.getName(), "FeatureServer");
                for (int i = 0; rels != null && i < rels.length(); i++) {
                    String[] files = new java.io.File(root, "assets/" + rels.getJSONObject(i).opt("relatedTableId")).list();
                    if (files != null && files.length > 0) out.put(rels.getJSONObject(i));
                }
                return new JSONObject().put("relationships", out);
            }
            case "fieldGroups": { JSONArray g = st.layer(id).optJSONArray("fieldGroups"); return new JSONObject().put("fieldGroups", g == null ? new JSONArray() : g); }
            default: return null;
        }
    }
    private static com.esri.arcgis.discovery.RestResponse array(JSONArray a) {
        return new com.esri.arcgis.discovery.RestResponse(a.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "{\"Content-Type\":\"application/json\"}");
    }
    /** An edit answer with only the results of the kind asked. */
    private static JSONObject only(JSONObject results, String kind) {
        for (String k : new String[] {"addResults", "updateResults", "deleteResults"}) if (!k.equals(kind)) results.remove(k);
        return results;
    }
    /** The relationships of the service's layers, each once from its origin layer (keyField) to its destination (keyField). */
    private static JSONObject relationships(JSONObject desc) {
        JSONArray out = new JSONArray();
        for (String k : new String[] {"layers", "tables"}) for (int i = 0; desc.optJSONArray(k) != null && i < desc.getJSONArray(k).length(); i++) {
            JSONObject l = desc.getJSONArray(k).getJSONObject(i), other;
            for (Object o : l.optJSONArray("relationships") == null ? new JSONArray() : l.getJSONArray("relationships")) {
                JSONObject r = (JSONObject) o;
                if (!"esriRelRoleOrigin".equals(r.optString("role")) || (other = Engine.layer(desc, r.opt("relatedTableId"))) == null) continue;
                String key = "";
                for (Object b : other.optJSONArray("relationships") == null ? new JSONArray() : other.getJSONArray("relationships")) if (((JSONObject) b).opt("id").equals(r.opt("id"))) key = ((JSONObject) b).optString("keyField");
                out.put(new JSONObject().put("id", r.opt("id")).put("name", r.optString("name")).put("cardinality", r.optString("cardinality"))
                    .put("originLayerId", l.opt("id")).put("originPrimaryKey", r.optString("keyField")).put("destinationLayerId", r.opt("relatedTableId")).put("destinationForeignKey", key));
            }
        }
        return new JSONObject().put("relationships", out);
    }

    /** A layer query's answer with z on every coordinate (the stored z, else 0) where z is asked, else without. */
    private static JSONObject query3D(JSONObject result, boolean z) {
        JSONArray features = result.optJSONArray("features");
        for (int i = 0; features != null && i < features.length(); i++) {
            JSONObject g = features.getJSONObject(i).optJSONObject("geometry");
            if (g != null && g.has("x")) { if (z) g.put("z", g.optDouble("z", 0)); else g.remove("z"); }
            JSONArray parts = g == null ? null : g.has("rings") ? g.getJSONArray("rings") : g.optJSONArray("paths");
            for (int p = 0; parts != null && p < parts.length(); p++)
                for (Object c : parts.getJSONArray(p)) { JSONArray xy = (JSONArray) c; if (z && xy.length() == 2) xy.put(0); while (!z && xy.length() > 2) xy.remove(2); }
        }
        return features == null ? result : result.put("hasZ", z);
    }

    /**
     * Shared templates, "sharedTemplates" of the stored service: the resource and "templates" list them (by templateIds),
     * "query" those meeting "where" (with outFields), "add" and "update" take "templates" (update by id), "delete" "templateIds".
     */
    private Object templates(Engine.Req q) {
        JSONArray all = service.raw().optJSONArray("sharedTemplates"), out = new JSONArray();
        if (all == null) service.raw().put("sharedTemplates", all = new JSONArray());
        java.util.List<String> ids = MapEngine.ids(q.param("templateIds"));
        String op = q.res.endsWith("/templates") ? "" : q.op, fields = q.param("outFields");
        if (op.matches("add|update") && !(q.jsonParam("templates") instanceof JSONArray)) return Engine.missing("templates");
        if (op.equals("delete") && ids.isEmpty()) return Engine.missing("templateIds");
        int next = 1;
        for (int i = 0; i < all.length(); i++) next = Math.max(next, all.getJSONObject(i).optInt("id") + 1);
        switch (op) {
            case "": case "query":
                for (int i = 0; i < all.length(); i++) {
                    JSONObject t = all.getJSONObject(i);
                    if ((ids.isEmpty() || ids.contains(String.valueOf(t.opt("id")))) && Where.matches(t, q.param("where")))
                        out.put(fields.isEmpty() || fields.equals("*") ? t : new JSONObject(t, fields.split("\\s*,\\s*")));
                }
                return new JSONObject().put("templates", out);
            case "add": case "update":
                for (Object o : (JSONArray) q.jsonParam("templates")) {
                    JSONObject t = (JSONObject) o, have = null;
                    for (int i = 0; i < all.length(); i++) if (op.equals("update") && String.valueOf(all.getJSONObject(i).opt("id")).equals(String.valueOf(t.opt("id")))) have = all.getJSONObject(i);
                    if (op.equals("add")) all.put(t.put("id", next++));
                    else if (have != null) for (String k : t.keySet()) have.put(k, t.get(k));
                    out.put(new JSONObject().put("id", t.opt("id")).put("success", op.equals("add") || have != null));
                }
                return save(new com.esri.arcgis.discovery.RestResponse(out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "{\"Content-Type\":\"application/json\"}"));
            case "delete":
                for (String id : ids) {
                    int at = -1;
                    for (int i = 0; i < all.length(); i++) if (String.valueOf(all.getJSONObject(i).opt("id")).equals(id)) at = i;
                    out.put(new JSONObject().put("id", at >= 0 ? ((JSONObject) all.remove(at)).opt("id") : id).put("success", at >= 0));
                }
                return save(new JSONObject().put("deleteResults", out));
            default: return null;
        }
    }

    /**
     * A layer's assets, the files of dir: one asset by its hash ("contentType", "name", "outputPath" of its file), or those
     * of assetHashes/assetNames (all without either): queryAssets lists them, hasAssets says whether there are any,
     * cleanupAssets removes them; uploadAssets stores the items of the site's uploads that "assets" names
     * ([{"uploadId", "assetName"}], the item's name by default).
     */
    private Object assets(Engine.Req q, java.io.File dir, String hash) throws Exception {
        java.util.List<String> hashes = MapEngine.ids(q.param("assetHashes").replace("\"", "")), names = MapEngine.ids(q.param("assetNames").replace("\"", ""));
        JSONArray found = new JSONArray();
        if (q.op.equals("uploadAssets")) {
            if (!(q.jsonParam("assets") instanceof JSONArray)) return Engine.missing("assets");
            dir.mkdirs();
            for (Object o : (JSONArray) q.jsonParam("assets")) {
                com.esri.arcgis.discovery.admin.uploads.Item item = SiteManager.getInstance().getUploadsManager().getItem(((JSONObject) o).optString("uploadId"));
                if (item == null) throw new IllegalArgumentException("Item '" + ((JSONObject) o).optString("uploadId") + "' not found.");
                java.io.File f = new java.io.File(dir, new java.io.File(((JSONObject) o).optString("assetName", item.getItemName())).getName());
                java.nio.file.Files.copy(new java.io.File(item.getPathOnServer()).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                found.put(asset(f));
            }
            return new JSONObject().put("assets", found);
        }
        if (q.op.matches("cleanupAssets|convert3D") && hashes.isEmpty() && names.isEmpty()) return Engine.missing("assetHashes");
        java.io.File[] files = dir.listFiles(java.io.File::isFile);
        for (java.io.File f : files == null ? new java.io.File[0] : files) {
            JSONObject a = asset(f);
            if (hash != null ? hash.equals(a.getString("assetHash")) : (hashes.isEmpty() || hashes.contains(a.getString("assetHash"))) && (names.isEmpty() || names.contains(f.getName())))
                found.put(hash == null ? a : new JSONObject().put("contentType", a.getString("contentType")).put("name", f.getName()).put("outputPath", f.getAbsolutePath()));
        }
        if (hash != null) return found.isEmpty() ? Engine.error(404, "Asset (hash: " + hash + ") not found") : found.getJSONObject(0);
        if (q.op.equals("hasAssets")) return new JSONObject().put("hasAssets", found.length() > 0);
        if (q.op.equals("convert3D")) return found.isEmpty() ? Engine.error(404, "No asset of the layer matches the assets asked.") : convert3D(dir, found);
        for (int i = 0; q.op.equals("cleanupAssets") && i < found.length(); i++) new java.io.File(dir, found.getJSONObject(i).getString("assetName")).delete();
        return new JSONObject().put("assets", found);
    }
    /**
     * OBJ and glTF assets converted by de.javagl's jgltf-obj and jgltf-model into binary glTF assets (name.glb) kept with
     * the layer's assets, answered as uploadAssets answers; the engine's refusal where an asset is of another format.
     */
    private static JSONObject convert3D(java.io.File dir, JSONArray found) throws Exception {
        for (Object o : found) if (!((JSONObject) o).getString("assetType").matches("(?i)obj|gltf|glb"))
            return Engine.error(400, "Unable to convert asset '" + ((JSONObject) o).getString("assetName") + "': the format '" + ((JSONObject) o).getString("assetType") + "' cannot be converted.");
        JSONArray out = new JSONArray();
        for (Object o : found) {
            String name = ((JSONObject) o).getString("assetName");
            java.io.File in = new java.io.File(dir, name), glb = new java.io.File(dir, name.substring(0, name.lastIndexOf('.')) + ".glb");
            try {
                de.javagl.jgltf.model.GltfModel model = name.toLowerCase().endsWith(".obj") ? new de.javagl.jgltf.obj.model.ObjGltfModelCreator().create(in.toURI()) : new de.javagl.jgltf.model.io.GltfModelReader().read(in.toPath());
                new de.javagl.jgltf.model.io.GltfModelWriter().writeBinary(model, glb);
            } catch (java.io.IOException e) { return Engine.error(400, "Unable to convert asset '" + name + "': " + e.getMessage()); }
            out.put(asset(glb));
        }
        return new JSONObject().put("assets", out);
    }
    private static JSONObject asset(java.io.File f) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(f.toPath());
        String type = java.net.URLConnection.guessContentTypeFromName(f.getName());
        return new JSONObject().put("assetName", f.getName()).put("assetHash", java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes)))
            .put("assetType", f.getName().substring(f.getName().lastIndexOf('.') + 1)).put("size", bytes.length).put("contentType", type == null ? "application/octet-stream" : type);
    }

    public AdminFeatureServiceHandler getAdminFeatureServiceHandler() {
        return new AdminFeatureServiceHandler() {
            public JSONObject describe(String tenantId, String name) { return new JSONObject(definition().toString()); }
            public JSONObject addToDefinition(String gp, String referer, String token, String sstk, String trust, String user, boolean portal, String tenantId, String name, JSONObject delta) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused;
                change(definition(), delta, "layers", true);
                return save(change(definition(), delta, "tables", true));
            }
            public JSONObject deleteFromDefinition(String gp, String referer, String token, String sstk, String trust, String user, boolean portal, String tenantId, String name, JSONObject delta) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused;
                change(definition(), delta, "layers", false);
                return save(change(definition(), delta, "tables", false));
            }
            public JSONObject updateDefinition(String gp, String referer, String token, String sstk, String trust, String user, boolean portal, String tenantId, String name, JSONObject delta) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused;
                for (String k : delta.keySet()) {
                    if (!k.equals("layers") && !k.equals("tables") && !HostedFeatureStore.REQUEST_KEYS.contains(k)) definition().put(k, delta.get(k));
                    else for (Object l : delta.getJSONArray(k)) merge(layer(((JSONObject) l).getInt("id")), (JSONObject) l);
                }
                return save(new JSONObject().put("success", true));
            }
            public JSONObject generateMapServiceDefinition(String tenantId, String name) { return new JSONObject().put("layers", definition().optJSONArray("layers")); }
        };
    }

    public AdminFeatureLayerHandler getAdminFeatureLayerHandler() {
        return new AdminFeatureLayerHandler() {
            public JSONObject describeLayer(String tenantId, String name, int layerId) { return new JSONObject(layer(layerId).toString()); }
            public JSONObject addToDefinition(String gp, String referer, String token, String sstk, String trust, boolean portal, String tenantId, Object s, Integer layerId, JSONObject delta, String format) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused; return save(change(layer(layerId), delta, "fields", true)); }
            public JSONObject deleteFromDefinition(String gp, String referer, String token, String sstk, String trust, boolean portal, String tenantId, Object s, Integer layerId, JSONObject delta, String format) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused; return save(change(layer(layerId), delta, "fields", false)); }
            public JSONObject updateDefinition(String gp, String referer, String token, String sstk, String trust, boolean portal, String baseUrl, String tenantId, Object s, Integer layerId, JSONObject delta, String format) { JSONObject refused = AdminTokenCheck.refusal(token, referer); if (refused != null) return refused;
                merge(layer(layerId), delta);
                return save(new JSONObject().put("success", true));
            }
            public JSONObject truncate(String tenantId, String name, Integer layerId, boolean attachmentOnly, boolean async, String format) {
                layer(layerId);
                HostedFeatureStore st = store(SiteManager.getInstance().getConfigStore().getService(service.getFolderName(), service.getName(), "MapServer"));
                try { return st.truncate(layerId, attachmentOnly); } catch (com.esri.sds.core.UnsupportedUriException e) { throw new IllegalArgumentException(e.getMessage()); }
            }
        };
    }
}
