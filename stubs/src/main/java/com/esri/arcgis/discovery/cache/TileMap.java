// Stand-in for a tile map (which tiles of a window exist in the cache) (com.esri.arcgis.discovery.cache.TileMap, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



public class TileMap {
    private final boolean[] present; private final long top, left; private final int width, height; private final boolean valid;
    /** present: row by row, width x height tiles from row top, column left. */
    public TileMap(boolean[] present, long top, long left, int width, int height, boolean valid) {
        this.present = present; this.top = top; this.left = left; this.width = width; this.height = height; this.valid = valid;
    }
    public boolean isValid() { return valid; }
    /** The window and, unless every tile of it is cached, one 1 or 0 a tile. */
    public String toJsonString() {
        org.json.JSONObject j = new org.json.JSONObject();
        org.json.JSONArray d = new org.json.JSONArray();
        boolean all = true;
        for (boolean p : present) { d.put(p ? 1 : 0); all &= p; }
        j.put("valid", valid).put("location", new org.json.JSONObject().put("left", left).put("top", top).put("width", width).put("height", height));
        if (!all) j.put("data", d);
        return j.toString();
    }
}
