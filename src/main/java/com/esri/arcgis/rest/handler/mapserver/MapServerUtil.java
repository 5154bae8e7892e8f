/*
 * Turns a map service's JSON "layers" array into a forest of LayerNode objects. Root layers are
 * those whose parentLayerId is negative. Each node's children come from its subLayerIds, resolved
 * recursively against the same array.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MapServerUtil. 
 */
public final class MapServerUtil {
	/**
	 * Returns map-service-layer-tree.
	 * @param mapServiceInfo mapServiceInfo. 
	 * @return LayerNode list.
	 */
	public static List<LayerNode> getLayerTree(JSONObject mapServiceInfo) {
		if (mapServiceInfo == null) {
			// A null input gives an empty list, not null, so callers can iterate without a null
			// check.
			return Collections.emptyList();
		}
		JSONArray layers = mapServiceInfo.optJSONArray("layers");
		if (ClientUtil.isEmptyJSONArray(layers)) {
			return Collections.emptyList();
		}
		List<LayerNode> nodes = new ArrayList<LayerNode>();
		for (int i=0; i<layers.length(); i++) {
			JSONObject layer = layers.getJSONObject(i);
			// optLong returns 0 when parentLayerId is absent, so such a layer is not a root. A
			// layer with parentLayerId -1 is a root.
			if (layer.optLong("parentLayerId") < 0) {
				nodes.add(getLayerNode(mapServiceInfo, layer.optLong("id")));
			}
		}
		return nodes;
	}
	
	/**
	 * Returns map-service-layer-node.
	 * @param mapServiceInfo mapServiceInfo. 
	 * @param layerId layerId.
	 * @return LayerNode for the specified.
	 */
	private static LayerNode getLayerNode(JSONObject mapServiceInfo, long layerId) {
		if (mapServiceInfo == null) {
			return null;
		}
		// Each lookup scans the whole array again, so building a tree of n layers costs roughly n
		// squared comparisons.
		JSONArray layers = mapServiceInfo.optJSONArray("layers");
		if (ClientUtil.isEmptyJSONArray(layers)) {
			return null;
		}
		for (int i=0; i<layers.length(); i++) {
			JSONObject layer = layers.getJSONObject(i);
			if (layerId == layer.optLong("id")) {
				LayerNode layerNode = new LayerNode();
				layerNode.setId(layerId).setName(layer.optString("name"));
				JSONArray subLayerIds = layer.optJSONArray("subLayerIds");
				if (!ClientUtil.isEmptyJSONArray(subLayerIds)) {
					for (int j=0; j<subLayerIds.length(); j++) {
						// A sub-layer id that matches no layer returns null, and that null is
						// passed to addNode as it is.
						layerNode.addNode(getLayerNode(mapServiceInfo, subLayerIds.getLong(j)));
					}
				}
				return layerNode;
			}
		}
		return null;
	}
}
