// Stand-in for the GIS engine's answer about a cached service (part of the engine stand-in of ServicesDirectory, platform code not in this
// repository): a service whose service.json holds "resourceInfo" (cacheInfo, geographic extents) is described as the engine describes
// a cached service: its description as "contents", its layers as the sub-resource "layers", and that resourceInfo.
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
}
