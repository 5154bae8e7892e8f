// Stand-in for the GIS engine's answer about a cached service (part of the engine stand-in of ServicesDirectory, platform code not in this
// repository): root() describes a service whose service.json holds "resourceInfo" (cacheInfo, geographic extents) as the engine does,
// with its description as "contents", its layers as the sub-resource "layers", and that resourceInfo; tileExport() gives the export
// input (extent, size, image format) of the tile at a level, row and column of its tiling scheme, which ServicesDirectory exports.
package com.esri.arcgis.discovery.util;



import org.json.JSONArray;
import org.json.JSONObject;

public class CachedServiceEngine {
    public static JSONObject root(JSONObject desc, JSONObject service) {
        JSONArray layers = new JSONArray(), list = desc.optJSONArray("layers");
        for (int i = 0; list != null && i < list.length(); i++) layers.put(new JSONObject().put("contents", list.get(i)));
        return new JSONObject().put("contents", desc).put("resourceInfo", service.getJSONObject("resourceInfo"))
            .put("resources", new JSONArray().put(new JSONObject().put("name", "layers").put("resources", layers)));
    }

    /** The export input of tile level/row/column of the description's tileInfo: its extent, size and image format. */
    public static JSONObject tileExport(JSONObject desc, JSONObject in) {
        JSONObject ti = desc.getJSONObject("tileInfo");
        double res = Double.NaN;
        JSONArray lods = ti.getJSONArray("lods");
        for (int i = 0; i < lods.length(); i++) if (lods.getJSONObject(i).getInt("level") == in.getInt("level")) res = lods.getJSONObject(i).getDouble("resolution");
        if (Double.isNaN(res)) throw new IllegalArgumentException("Invalid level: " + in.get("level"));
        int cols = ti.optInt("cols", 256), rows = ti.optInt("rows", 256);
        double w = cols * res, h = rows * res;
        double x = ti.getJSONObject("origin").getDouble("x") + in.getLong("column") * w, y = ti.getJSONObject("origin").getDouble("y") - in.getLong("row") * h;
        String format = ti.optString("format", "PNG").toLowerCase();
        return new JSONObject().put("bbox", x + "," + (y - h) + "," + (x + w) + "," + y).put("size", cols + "," + rows)
            .put("format", format.startsWith("jp") ? "jpg" : "png");
    }
}
