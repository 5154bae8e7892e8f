/*
 * Serializable bean describing one layer: its name, numeric id, parentID, composite and cached
 * flags, and an array of child LayerInfo objects that lets layers nest into a tree.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;

public class LayerInfo implements Serializable  {
	private static final long serialVersionUID = 1L;
	private String name;
	private int parentID;
	private boolean composite;
	private LayerInfo[] childLayers;
	private int id;
	private boolean cached;

	public String getName() {
		return name;
	}

	public int getParentID() {
		return parentID;
	}

	public boolean isComposite() {
		return composite;
	}

	public LayerInfo[] getChildLayers() {
		return childLayers;
	}

	public int getId() {
		return id;
	}

	public boolean isCached() {
		return cached;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public void setComposite(boolean composite) {
		this.composite = composite;
	}

	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getChildLayers.
	 */
	public void setChildLayers(LayerInfo[] childLayers) {
		this.childLayers = childLayers;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

}
