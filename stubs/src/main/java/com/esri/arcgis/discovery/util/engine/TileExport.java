// Stand-in for the caching tools' "Export Cache" task of the GIS engine (platform code not in this repository):
// counts the tiles of a cached service's tiling scheme in the asked levels and extent (projected into the scheme's
// reference) for the estimate, or packs them into a tile package in the output directory. A tiles-only map, image or
// vector tile cache on disk gives its own description and stored tiles (tiles it lacks are left out); another cached
// map draws each tile through the service's own export.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.ServicesDirectory;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a tile export job from parameters whose values sit under "value" keys. run splits
 * service_url as folder/name:type and reads the service description from a tiles-only cache folder
 * found through the service's cacheDir property, or else looks the service up and asks it for its
 * JSON. When the extent's spatial reference differs from the tiling scheme's, it projects the
 * densified outline with JTS and clips it to the full extent; levels and tiles then list level,
 * row and column per tile. An estimate sums the stored tile sizes, or multiplies the first drawn
 * tile's size by the count. Otherwise it checks export_tiles_allowed and max_export_tiles_count
 * and zips conf.json plus one entry per tile into the first output directory, returning the
 * package URL. Tiles come from compact bundles or from the service's export operation as PNG.
 */
final class TileExport {
    private TileExport() {}

    private static Object value(JSONObject in, String name) {
        JSONObject p = in.optJSONObject(name);
        Object v = p == null ? null : p.opt("value");
        if (v instanceof String && ((String) v).trim().startsWith("{")) return new JSONObject((String) v);
        return v == null || JSONObject.NULL.equals(v) ? null : v;
    }

    /** The output parameters: out_estimate (tile count and size) or out_service_url (the package's URL). */
    static JSONObject run(String jobId, JSONObject in, String context) throws RuntimeException {
        String url = String.valueOf(value(in, "service_url"));
        if (url.equals("null") || !url.contains(":")) throw new IllegalArgumentException("'service_url' must name a service as folder/name:type.");
        String name = url.substring(0, url.lastIndexOf(':')), type = url.substring(url.lastIndexOf(':') + 1);
        int slash = name.lastIndexOf('/');
        String folder = slash < 0 ? null : name.substring(0, slash);
        GISService svc = null;
        JSONObject desc;
        File cache = cacheFolder(folder, name, type);
        try {
            if (cache != null) desc = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(cache, DESCRIPTIONS.get(type)).toPath()), java.nio.charset.StandardCharsets.UTF_8));
            else {
                svc = (GISService) ServicesDirectory.getInstance().lookup(ServiceNameBuilder.getServiceLookupName(folder, name.substring(slash + 1), type), false);
                desc = new JSONObject(new String(call(svc, "", "", new JSONObject(), "json").getResponse(), java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception e) { throw new IllegalArgumentException("Service '" + url + "' is not available: " + e.getMessage()); }
        if (desc.has("contents")) desc = desc.getJSONObject("contents");
        JSONObject tileInfo = desc.optJSONObject("tileInfo");
        if (tileInfo == null) throw new IllegalArgumentException("Service '" + url + "' has no tile cache.");
        JSONObject options = value(in, "export_options") instanceof JSONObject ? (JSONObject) value(in, "export_options") : new JSONObject();
        boolean estimate = "EstimateExportTilesSize".equals(options.optString("requestType"));
        if (!estimate && !Boolean.parseBoolean(String.valueOf(value(in, "export_tiles_allowed")))) throw new IllegalArgumentException("Export of tiles is not allowed for service '" + url + "'.");
        Object ext = value(in, "export_extent");
        JSONObject full = desc.optJSONObject("fullExtent");
        int sr = tileInfo.optJSONObject("spatialReference") == null ? 4326 : Geo.wkid(tileInfo.getJSONObject("spatialReference"), 4326);
        double[] bb = ext instanceof JSONObject ? Engine.bbox(ext, null) : Engine.bbox(null, full);
        int extSr = ext instanceof JSONObject ? Geo.wkid(((JSONObject) ext).opt("spatialReference"), sr) : sr;
        if (Geo.epsg(extSr) != Geo.epsg(sr)) {
            // the extent's outline projected into the tiling scheme's reference, within the service's full extent
            org.locationtech.jts.geom.Envelope e = new org.locationtech.jts.geom.Envelope(bb[0], bb[2], bb[1], bb[3]);
            e = Geo.project(org.locationtech.jts.densify.Densifier.densify(Geo.F.toGeometry(e), Math.max(Math.max(e.getWidth(), e.getHeight()) / 64, 1e-9)), extSr, sr).getEnvelopeInternal();
            if (full != null) e = e.intersection(new org.locationtech.jts.geom.Envelope(full.optDouble("xmin"), full.optDouble("xmax"), full.optDouble("ymin"), full.optDouble("ymax")));
            bb = new double[] {e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY()};
        }
        List<int[]> tiles = tiles(tileInfo, levels(String.valueOf(value(in, "levels")), tileInfo), bb);
        if (cache != null) tiles.removeIf(t -> cached(cache, t) == null);
        int max = value(in, "max_export_tiles_count") == null ? 0 : Integer.parseInt(String.valueOf(value(in, "max_export_tiles_count")));
        if (!estimate && max > 0 && tiles.size() > max) throw new IllegalArgumentException("The request asks for " + tiles.size() + " tiles, more than the " + max + " the service allows.");
        JSONObject out = new JSONObject();
        if (estimate) {
            long size = cache != null || tiles.isEmpty() ? 0 : tile(svc, tileInfo, tiles.get(0), sr).length * (long) tiles.size();
            for (int[] t : cache != null ? tiles : List.<int[]>of()) size += cached(cache, t).length;
            return out.put("out_estimate", new JSONObject().put("paramName", "out_estimate").put("dataType", "GPString")
                .put("value", new JSONObject().put("totalTilesToExport", tiles.size()).put("totalSize", size)));
        }
        try {
            com.esri.arcgis.discovery.admin.system.ServerDirectory[] dirs = SiteManager.getInstance().getConfigStore().getAllServerDirs(com.esri.arcgis.discovery.admin.system.ServerDirectoryType.OUTPUT);
            Object temp = value(in, "temp_output_path");
            String sub = name + "_" + type + "/" + (temp == null ? jobId : temp);
            File dir = new File(dirs[0].getDirectoryPath(), sub);
            dir.mkdirs();
            String file = name.substring(slash + 1) + (type.equals("VectorTileServer") ? ".vtpk" : Boolean.parseBoolean(String.valueOf(value(in, "tile_package"))) ? ".tpkx" : ".tpk");
            String suffix = type.equals("VectorTileServer") ? "pbf" : cache != null && tileInfo.optString("format").toLowerCase().startsWith("jp") ? "jpg" : "png";
            try (ZipOutputStream zip = new ZipOutputStream(new java.io.FileOutputStream(new File(dir, file)))) {
                zip.putNextEntry(new ZipEntry("conf.json"));
                zip.write(new JSONObject().put("tileInfo", tileInfo).put("fullExtent", full).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                for (int[] t : tiles) {
                    zip.putNextEntry(new ZipEntry(String.format("tile/L%02d/R%08xC%08x.", t[0], t[1], t[2]) + suffix));
                    zip.write(cache != null ? cached(cache, t) : tile(svc, tileInfo, t, sr));
                }
            }
            return out.put("out_service_url", new JSONObject().put("paramName", "out_service_url").put("dataType", "GPString")
                .put("value", (context == null ? "" : context) + "/rest/directories/" + dirs[0].getName() + "/" + sub + "/" + file));
        } catch (java.io.IOException | com.esri.arcgis.discovery.admin.AdminException e) { throw new IllegalStateException("Unable to write the tile package: " + e.getMessage()); }
    }

    private static final java.util.Map<String, String> DESCRIPTIONS = java.util.Map.of("MapServer", "mapserver.json", "ImageServer", "imageserver.json", "VectorTileServer", "root.json");

    /** The folder of a service's tiles-only cache under its cacheDir, as the REST client lays it out, when it holds the cache's description; else null. */
    private static File cacheFolder(String folder, String name, String type) {
        com.esri.arcgis.discovery.admin.services.Service s = SiteManager.getInstance().getConfigStore().getService(folder, name.substring(name.lastIndexOf('/') + 1), type);
        Object dir = s == null || !DESCRIPTIONS.containsKey(type) ? null : s.getServiceProperties().get("cacheDir");
        if (dir == null) return null;
        File f = new File(String.valueOf(dir), type.equals("MapServer") ? name.replace('/', '_') : type.equals("ImageServer") ? name + "_ImageServer" : "VectorCache/" + name + "/VectorTileServer");
        return new File(f, DESCRIPTIONS.get(type)).isFile() ? f : null;
    }

    /** The bytes of a tile in the compact bundles of the cache's tile folder, or null when the cache lacks it. */
    private static byte[] cached(File cache, int[] t) {
        try (com.esri.arcgis.discovery.cache.Tile tile = new com.esri.arcgis.discovery.cache.CompactTileReaderFileBased(cache.getPath(), null, null, "").readMapTile("tile", t[0], t[1], t[2])) {
            return tile == null ? null : tile.readAllBytes();
        } catch (java.io.IOException e) { return null; }
    }

    /** "0-2", "0,1,3" or empty (all levels of the scheme). */
    private static List<Integer> levels(String spec, JSONObject tileInfo) {
        List<Integer> out = new ArrayList<>();
        JSONArray lods = tileInfo.getJSONArray("lods");
        if (spec == null || spec.equals("null") || spec.trim().isEmpty()) { for (int i = 0; i < lods.length(); i++) out.add(lods.getJSONObject(i).getInt("level")); return out; }
        for (String p : spec.split(",")) {
            String[] r = p.trim().split("-");
            for (int l = Integer.parseInt(r[0].trim()); l <= Integer.parseInt(r[r.length - 1].trim()); l++) out.add(l);
        }
        return out;
    }

    /** level, row, column of each tile of the levels that the extent touches. */
    private static List<int[]> tiles(JSONObject ti, List<Integer> levels, double[] bb) {
        List<int[]> out = new ArrayList<>();
        JSONArray lods = ti.getJSONArray("lods");
        double ox = ti.getJSONObject("origin").getDouble("x"), oy = ti.getJSONObject("origin").getDouble("y");
        for (int i = 0; i < lods.length(); i++) {
            JSONObject lod = lods.getJSONObject(i);
            if (!levels.contains(lod.getInt("level"))) continue;
            double w = lod.getDouble("resolution") * ti.optInt("cols", 256), h = lod.getDouble("resolution") * ti.optInt("rows", 256);
            int c0 = (int) Math.floor((bb[0] - ox) / w), c1 = (int) Math.floor((bb[2] - ox) / w - 1e-9);
            int r0 = (int) Math.floor((oy - bb[3]) / h), r1 = (int) Math.floor((oy - bb[1]) / h - 1e-9);
            for (int r = Math.max(0, r0); r <= r1; r++) for (int c = Math.max(0, c0); c <= c1; c++) out.add(new int[] {lod.getInt("level"), r, c});
        }
        return out;
    }

    private static byte[] tile(GISService svc, JSONObject ti, int[] t, int sr) {
        JSONObject lod = null;
        for (int i = 0; i < ti.getJSONArray("lods").length(); i++) if (ti.getJSONArray("lods").getJSONObject(i).getInt("level") == t[0]) lod = ti.getJSONArray("lods").getJSONObject(i);
        double w = lod.getDouble("resolution") * ti.optInt("cols", 256), h = lod.getDouble("resolution") * ti.optInt("rows", 256);
        double x = ti.getJSONObject("origin").getDouble("x") + t[2] * w, y = ti.getJSONObject("origin").getDouble("y") - t[1] * h;
        JSONObject in = new JSONObject().put("bbox", x + "," + (y - h) + "," + (x + w) + "," + y).put("bboxSR", sr).put("size", ti.optInt("cols", 256) + "," + ti.optInt("rows", 256)).put("format", "png");
        try { return call(svc, "", "export", in, "image").getResponse(); }
        catch (Exception e) { throw new IllegalStateException("Unable to draw tile " + java.util.Arrays.toString(t) + ": " + e.getMessage()); }
    }

    private static RestResponse call(GISService svc, String res, String op, JSONObject in, String f) throws Exception {
        RestRequest r = new RestRequest(RequestTarget.SERVER_OBJECT);
        r.setRestRequest("", res, op, in.toString(), f, "{}");
        return (RestResponse) svc.handleRequest(r);
    }
}
