/*
 * Holds the settings for one server directory: its path, description, URL, a type code, a cleaning
 * mode and a maximum file age, each stored as given with no checks. The type and cleaning mode are
 * plain ints meant to carry the constants declared here.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;

/**
 * <p>This class contains properties for the ArcGIS Server SOM folder info
 * element "ServerDirectoryInfo". This includes path, description, URL (for
 * virtual directories) and type properties.
 */
public class ArcGISServerDirectoryInfo implements Serializable {
	String path;
	String description;
	String URL;
	/**
	 * Starts at -1, which matches none of the cleaning-mode constants, so an unset mode can be
	 * told apart from a chosen one.
	 */
	int cleaningMode=-1;
	int maxFileAge;

	public static final int esriSDCAbsolute=1;
	public static final int esriSDCNone=2;
	public static final int esriSDCSliding=3;

	public static final int esriSDTypeCache=1;
	public static final int esriSDTypeJobs=2;
	public static final int esriSDTypeOutput=0;
	/**
	 * Left unset, the type is 0, the same value as esriSDTypeOutput.
	 */
	private int type;

	public void setCleaningMode(int cleaningMode) {
		this.cleaningMode = cleaningMode;
	}

	public int getCleaningMode() {
		return cleaningMode;
	}

	public void setMaxFileAge(int maxFileAge) {
		this.maxFileAge = maxFileAge;
	}

	public int getMaxFileAge() {
		return maxFileAge;
	}

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getDescription() {
		return description;
	}
	public int getType() {
		return type;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getURL() {
		return URL;
	}
	public void setURL(String url) {
		URL = url;
	}
}
