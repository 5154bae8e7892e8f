/*
 * Holds the reported state of one service as a serializable bean: name, type, status, instance
 * counts, capabilities, folder and security flags. Instance counts and pooling are kept as
 * strings, not numbers. getValues and toString each flatten a different subset of the fields in a
 * fixed order, and the capability arrays are kept by reference rather than copied.
 */
package com.esri.arcgis.manager.admin;

import com.esri.arcgis.manager.applications.GisServer;

import java.io.Serializable;

public class ServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Name of the service
	 */
	String name;
	/**
	 * Type of Service, Map server, geoProcessing server etc.
	 * Acceptable values are MapserverType,GeoDataserver etc.
	 */
	String type;
	
	String status;
	/** 
	 * maximum number of instances
	 */
	String maximumInstances;
	/** 
	 * minimum number of instances
	 */
	String minimumInstances;
	
	/**
	 * Kept as text, like the instance counts; no conversion to numbers is done here.
	 */
	String pooling;
	/**
	 * No of running instances
	 */
	String instancesRunning;
	/**
	 * No of current Used instances
	 */
	String instancesinUse;
	/**
	 * includes installed extensions for this service
	 */
	public String extensions;
	/** The description of the service */
	private String description;
	
	private String resource;
	
	/**
	 *  Web capabilities enabled on the service
	 */
	private String capabilities;
	
	/**
	 * web service handler URL of the service
	 */
	private String wsHandlerURL;
	
	
	/**
	 * the services folder name
	 */
	private String folderName;
	
	/**
	 * the display name for service
	 */
	private String displayName;
	
	/**
	 * An int, unlike the boolean securityEnabled; isSecurityEnabledOnResource and
	 * getSecurityEnabledOnResource both return this same value.
	 */
	private int securityEnabledOnResource;
	
	/** 
	 * true if security is enabled
	 */
	private boolean securityEnabled;
	
	private String startType;
	
	/**
	 * Both arrays are stored and returned by reference, so edits made to a returned array change
	 * this object.
	 */
	private String[] defaultCapabilities;
	private String[] allWebCapabilities;

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPooling() {
		return pooling;
	}

	public void setPooling(String pooling) {
		this.pooling = pooling;
	}

	public String getInstancesRunning() {
		return instancesRunning;
	}

	public void setInstancesRunning(String instancesRunning) {
		this.instancesRunning = instancesRunning;
	}

	public String getInstancesinUse() {
		return instancesinUse;
	}

	public void setInstancesinUse(String instancesinUse) {
		this.instancesinUse = instancesinUse;
	}
	
	@Override
	public String toString()
	{
		// Joins five fields with "|", and null fields show as "null": name "roads", type "T",
		// status "Started", running "2" and in use "1" give "roads|T|Started|2|1".
		return new String(name+"|"+type+"|"+status+"|"+instancesRunning+"|"+instancesinUse);
	}

	public String getMaximumInstances() {
		return maximumInstances;
	}

	public void setMaximumInstances(String maximumInstances) {
		this.maximumInstances = maximumInstances;
	}

	public String getMinimumInstances() {
		return minimumInstances;
	}

	public void setMinimumInstances(String minimumInstances) {
		this.minimumInstances = minimumInstances;
	}
	
	public String getExtensions() {
		return extensions;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getResource() {
		return resource;
	}
	
	public String getCapabilities() {
		return capabilities;
	}
	
	public String getWsHandlerURL() {
		return wsHandlerURL;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int isSecurityEnabledOnResource() {
		return securityEnabledOnResource;
	}
	
	public boolean isSecurityEnabled() {
		return securityEnabled;
	}
	
	public void setExtensions(String extensions) {
		this.extensions = extensions;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setResource(String resource) {
		this.resource = resource;
	}
	
	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}
	
	public void setWsHandlerURL(String wsHandlerURL) {
		this.wsHandlerURL = wsHandlerURL;
	}
	
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Any int is accepted; no range is enforced.
	 */
	public void setSecurityEnabledOnResource(int securityEnabledOnResource) {
		this.securityEnabledOnResource = securityEnabledOnResource;
	}
	
	public int getSecurityEnabledOnResource() {
		return securityEnabledOnResource;
	}
	
	public void setSecurityEnabled(boolean securityEnabled) {
		this.securityEnabled = securityEnabled;
	}
	
	public Object[] getValues()
	{
		// Builds a new seven-element array in a fixed order; index 5 holds securityEnabled
		// autoboxed to Boolean and index 6 holds securityEnabledOnResource autoboxed to Integer,
		// while description, capabilities and folder are left out.
		Object values[] = { name, type, status, instancesRunning, instancesinUse, securityEnabled,securityEnabledOnResource };
		if( GisServer.counter != 0 )
		{
			PublishInfo.sharedCounter = PublishInfo.sharedCounter + 1;
		}
		return values;
	}

	public String getStartType() {
		return startType;
	}

	public void setStartType(String startType) {
		this.startType = startType;
	}

	public String[] getDefaultCapabilities() {
		return defaultCapabilities;
	}

	public void setDefaultCapabilities(String[] defaultCapabilities) {
		this.defaultCapabilities = defaultCapabilities;
	}

	public String[] getAllWebCapabilities() {
		return allWebCapabilities;
	}

	public void setAllWebCapabilities(String[] allWebCapabilities) {
		this.allWebCapabilities = allWebCapabilities;
	}
}
