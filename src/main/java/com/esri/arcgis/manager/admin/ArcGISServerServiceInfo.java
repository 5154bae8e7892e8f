package com.esri.arcgis.manager.admin;

import com.esri.arcgis.manager.applications.GisServer;

import java.io.Serializable;

/**
 * <p>This class defines run time service resource properties.</p>
 */
public class ArcGISServerServiceInfo implements Serializable {

	private String description;
	private String resource;
	private String capabilities;
	private String wsHandlerURL;
	private String folderName;

	private String displayName;
	private String startType;
	private int  securityEnabledOnResource;
	private boolean securityEnabled;

	String name;
	String type;
	String status;
	String pooling;
	String instancesRunning;
	String instancesInUse;
	String maximumInstances;
	String minimumInstances;

	public String extensions;
	/**
	 * Gets the service's name.
	 * @return name of the service resource running in ArcGIS SOM.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the service's <code>name</code> to be set on the ArcGIS SOM.
	 * @param name short name of the service.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the service's type.
	 * @return type of the service resource running in ArcGIS SOM.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the service type.
	 * @param type type of the service.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Gets the service status.
	 * @return status of the service resource running in ArcGIS SOM.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the service status.
	 * @param status status for the service.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Gets the service pooling type.
	 * @return pooling type for the service resource running in ArcGIS SOM.
	 */
	public String getPooling() {
		return pooling;
	}

	/**
	 * Sets the service pooling type.
	 * @param pooling type for the service.
	 */
	public void setPooling(String pooling) {
		this.pooling = pooling;
	}

	/**
	 * Gets the service <code>instances</code> number running.
	 * @return number of instances running for the service resource in ArcGIS SOM.
	 */
	public String getInstancesRunning() {
		return instancesRunning;
	}

	/**
	 * Sets the service <code>instances</code> running for the service resource in ArcGIS SOM.
	 * @param instancesRunning number of instances running for the service resource.
	 */
	public void setInstancesRunning(String instancesRunning) {
		this.instancesRunning = instancesRunning;
	}

	/**
	 * Gets the service <code>instances</code> in use.
	 * @return number of instances in use for the service resource in ArcGIS SOM.
	 */
	public String getInstancesinUse() {
		return instancesInUse;
	}

	/**
	 * Sets the service <code>instances</code> in use.
	 * @param instancesInUse number of instances in use for the service resource
	 * in ArcGIS SOM.
	 */
	public void setInstancesinUse(String instancesInUse) {
		this.instancesInUse = instancesInUse;
	}

	public String toString (){
		return new String(name+"|"+type+"|"+status+"|"+instancesRunning+"|"+instancesInUse);
	}

    /**
     * Maximum number of instances for a single service.
     * @return maximum number of instances for a single service.
     */

    public String getMaximumInstances() {
    	return maximumInstances;
    }

    /**
     * Maximum number of instances for a single service.
     * @param maximumInstances maximum number of instances for a single
     * service.
     */

    public void setMaximumInstances(String maximumInstances) {
    	this.maximumInstances = maximumInstances;
    }

    /**
     * Minimum number of instances for a single service.
     * @return minimum number of instances for a single service.
     */

    public String getMinimumInstances() {
    	return minimumInstances;
    }

    /**
     * Minimum number of instances for a single service.
     * @param minimumInstances minimum number of instances for a single
     * service.
     */

    public void setMinimumInstances(String minimumInstances) {
    	this.minimumInstances = minimumInstances;
    }

    /**
     * Gets the service <code>extensions</code>.
     * @return extensions for the service resource running in ArcGIS SOM.
     */
    public String getExtensions() {
		return extensions;
	}


    /**
     * Gets the service <code>description</code>.
     * @return description of the service resource.
     */
    public String getDescription() {
    	return description;
    }

    /**
     * Gets the service <code>resource</code>.
     * @return resource of the service.
     */
    public String getResource() {
    	return resource;
    }

    /**
     * Gets the service <code>capabilities</code>.
     * @return capabilities of the service.
     */
    public String getCapabilities() {
    	return capabilities;
    }

    /**
     * Gets the service <code>wsHandlerURL</code>.
     * @return web service handler URL of the service.
     */
    public String getWsHandlerURL() {
    	return wsHandlerURL;
    }

    /**
     * Gets the service <code>folderName</code>.
     * @return folder name of the service.
     */
    public String getFolderName() {
    	return folderName;
    }

    /**
     * Gets the service <code>displayName</code>.
     * @return display name of the service.
     */
    public String getDisplayName() {
    	return displayName;
    }

    /**
     * Gets the service <code>securityEnabledOnResource</code>.
     * @return security setting on the service resource.
     */
    public int isSecurityEnabledOnResource() {
    	return securityEnabledOnResource;
    }

    /**
     * Gets the service <code>securityEnabled</code>.
     * @return true if security is enabled.
     */
    public boolean isSecurityEnabled() {
    	return securityEnabled;
    }

    /**
	 * <p>Sets the service <code>extensions</code>.</p>
	 * @param extensions
	 */
	public void setExtensions(String extensions) {
		 this.extensions = extensions;
	}

 	public void setDescription(String description){
 		this.description = description;
 	}

 	public void setResource(String resource){
 		this.resource = resource;
 	}

 	public void setCapabilities(String capabilities){
 		this.capabilities = capabilities;
 	}

 	public void setWsHandlerURL(String wsHandlerURL){
 		this.wsHandlerURL = wsHandlerURL;
 	}

 	public void setFolderName(String folderName){
 		this.folderName = folderName;
 	}

 	public void setDisplayName(String displayName){
 		this.displayName = displayName;
 	}

 	public void setSecurityEnabledOnResource(int securityEnabledOnResource){
 		this.securityEnabledOnResource = securityEnabledOnResource;
 	}

 	public int getSecurityEnabledOnResource(){
 		return securityEnabledOnResource;
 	}

 	public void setSecurityEnabled(boolean securityEnabled){
 		this.securityEnabled = securityEnabled;
 	}

 	public Object[] getValues(){
		boolean backslashPaths = ArcGISServerPublishInfo.useBackslashPaths;
		Object[] values = {name,type, status, instancesRunning, instancesInUse, securityEnabled, securityEnabledOnResource};
		if (GisServer.stateCounter != 0)
			ArcGISServerPublishInfo.useBackslashPaths = !backslashPaths;
		return values;
 	}

 	public String getStartType(){
		return startType;
	}

	public void setStartType(String startType) {
		this.startType = startType;
	}

}
