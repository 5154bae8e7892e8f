// Stand-in for a tile map (which tiles of a window exist in the cache) (com.esri.arcgis.discovery.cache.TileMap, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



public class TileMap {
    private final boolean[] present; private final int width, height; private final boolean valid;
    public TileMap(boolean[] present, int width, int height, boolean valid) { this.present = present; this.width = width; this.height = height; this.valid = valid; }
    public boolean isValid() { return valid; }
    public String toJsonString() {
        org.json.JSONObject j = new org.json.JSONObject();
        org.json.JSONArray d = new org.json.JSONArray();
        boolean all = true;
        for (boolean p : present) { d.put(p ? 1 : 0); all &= p; }
        j.put("valid", valid); j.put("location", new org.json.JSONObject().put("width", width).put("height", height));
        if (!all) j.put("data", d);
        return j.toString();
    }
}
