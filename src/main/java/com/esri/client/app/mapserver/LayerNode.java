package com.esri.client.app.mapserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A node in the tree structure for the layer resource.
 * 
 */
public class LayerNode {
  private long id;
  private String name;
  /**
   * Starts empty, so a leaf node has an empty list rather than null.
   */
  private List<LayerNode> subLayerNodes = new ArrayList<LayerNode>();

  /**
   * @return the id
   */
  public long getLayerId() {
    return id;
  }

  /**
   * @return the name
   */
  public String getLayerName() {
    return name;
  }

  /**
   * @return the nodes
   */
  public List<LayerNode> getSubLayerNodes() {
    // Returns the live list, so changes through it affect this node.
    return subLayerNodes;
  }

  /**
   * @param id the id to set
   */
  public LayerNode setId(final long id) {
    this.id = id;
    return this;
  }

  /**
   * @param name the name to set
   */
  public LayerNode setName(final String name) {
    // Name stays null until set, but once set it can never be null.
    if (name == null) {
      throw new IllegalArgumentException("'name' cannot be null");
    }
    this.name = name;
    return this;
  }

  /**
   * @param nodes the nodes to set
   */
  public LayerNode setNodes(final List<LayerNode> nodes) {
    if (nodes == null) {
      throw new IllegalArgumentException("'nodes' cannot be null");
    }
    // The list is stored as given, and later addNode calls modify it.
    this.subLayerNodes = nodes;
    return this;
  }
  
  /**
   * @param node the node to add
   */
  public LayerNode addNode(final LayerNode node) {
    // A null child is ignored rather than rejected, unlike setName and setNodes.
    if (node == null) {
      return this;
    }
    subLayerNodes.add(node);
    return this;
  }
}
