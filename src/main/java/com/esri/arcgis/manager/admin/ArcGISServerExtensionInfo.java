/*
 * Carries one extension's name, type, description, display name, enabled flag and a Properties
 * set, each stored and returned exactly as given.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;
import java.util.Properties;

/**
 * <p>This class is used for publishing extensions to the ArcGIS Server
 * SOM.</p>
 */
public class ArcGISServerExtensionInfo implements Serializable {

	private String name;
	private String type;
	private String description;
	private String displayName;
	/**
	 * Stays false until setEnabled(true) is called.
	 */
	private boolean enabled;
	/**
	 * The Properties object is kept by reference, so later changes the caller makes to it show up
	 * here; it stays null until setProperties is called.
	 */
	Properties properties;

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties p) {
		properties = p;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String  type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
