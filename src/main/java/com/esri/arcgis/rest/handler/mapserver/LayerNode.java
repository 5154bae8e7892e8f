/*
 * A tree of map layers: each node has a numeric id, a name and a mutable list of child nodes,
 * built through chained setters.
 */
package com.esri.arcgis.rest.handler.mapserver;

import java.util.ArrayList;
import java.util.List;

public class LayerNode 
{
    private long id;
    private String name;    
    private List<LayerNode> subLayerNodes = new ArrayList<LayerNode>(); 
    
    public long getLayerId() { return id; }
    public String getLayerName() { return name; }
    public List<LayerNode> getSubLayerNodes() { return subLayerNodes; }
    
    public LayerNode setId(long id) {
        this.id = id;
        return this;
    }
    
    /**
     * A null name is rejected here, but a node whose name is never set still returns null.
     */
    public LayerNode setName(String name) {
        if (name == null)
            throw new IllegalArgumentException("'name' cannot be null");
        this.name = name;
        return this;
    }
    
    /**
     * The given list is kept, not copied, so later addNode calls append into the caller's list.
     */
    public LayerNode setNodes(List<LayerNode> nodes) {
        if (nodes == null)
            throw new IllegalArgumentException("'nodes' cannot be null");
        this.subLayerNodes = nodes;
        return this;
    }
    
    /**
     * A null child is ignored, so callers can chain it without checks.
     */
    public LayerNode addNode(LayerNode node) {
        if (node == null)
            return this;
        this.subLayerNodes.add(node);
        return this;
    }
}
