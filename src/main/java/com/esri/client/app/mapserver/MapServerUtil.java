/*
 * Builds a tree of layer nodes from map service JSON. getLayerTree keeps the layers whose
 * parentLayerId is negative as roots. For each root, getLayerNode finds the layer by id and
 * recursively attaches the nodes of its subLayerIds as children. A null description or an empty
 * layers array gives an empty list.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.util.ClientUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapServerUtil {

    /**
     * Example: layers 0 (subLayerIds [1,2], parentLayerId -1), 1 and 2 (parentLayerId 0) give one
     * root, 0, whose children are 1 and 2.
     */
    public static List<LayerNode> getLayerTree(JSONObject mapServiceInfo) {
        
        if (mapServiceInfo == null) return Collections.emptyList();
                    
        JSONArray layers = mapServiceInfo.optJSONArray("layers");
            
        if (ClientUtil.isEmptyJSONArray(layers)) return Collections.emptyList();

        List<LayerNode> nodes = new ArrayList<LayerNode>();

        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
                    
            // if parentLayerId >= 0 then this layer will be put in the tree
            //  when the parent is added
           if (layer.optLong("parentLayerId") < 0) {
               nodes.add(getLayerNode(mapServiceInfo, layer.optLong("id")));
           }
        }
                    
        return nodes;
    }
    
    /**
     * Linear search by id, repeated for every node, so a tree of n layers costs about n² lookups.
     * Returns null when the id is absent.
     */
    private static LayerNode getLayerNode(JSONObject mapServiceInfo,long layerId) {
        
        if (mapServiceInfo == null) return null;

        JSONArray layers = mapServiceInfo.optJSONArray("layers");    
            
        if (ClientUtil.isEmptyJSONArray(layers)) return null;
            
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
                    
             // Found the layer
             if (layerId == layer.optLong("id")) {
                LayerNode layerNode = new LayerNode();
                layerNode.setId(layerId).setName(layer.optString("name"));          
                        
                JSONArray subLayerIds = layer.optJSONArray("subLayerIds");

                if (!ClientUtil.isEmptyJSONArray(subLayerIds)) {

                    for (int j = 0; j < subLayerIds.length(); j++) {
                        // A sub-layer id that matches no layer produces null, and that null is
                        // passed to addNode.
                        layerNode.addNode(getLayerNode(mapServiceInfo, subLayerIds.getLong(j)));
                    }
                }
            
                return layerNode;
            } 
        }
        
        return null;
    }
            
}
