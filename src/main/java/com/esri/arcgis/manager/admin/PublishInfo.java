/*
 * Holds the settings for publishing one service: identity, start and isolation modes, timeouts,
 * instance pool bounds, web settings, cache properties and per-extension settings. The constructor
 * fills in working defaults, and callers then adjust fields through setters that store values
 * without validation. Extension settings live in a keyed map that is created on first use, and
 * hasExtensions reads it without failing when it is null. The string constants give the
 * start-type, isolation and status values the code itself uses, and subclasses may override
 * getType.
 */
package com.esri.arcgis.manager.admin;

import com.esri.arcgis.manager.applications.GisServer;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class PublishInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Start-type values; the constructor picks STARTTYPE_AUTOMATIC, and setStartType stores any
	 * string without checking it against these.
	 */
	public static final String STARTTYPE_MANUAL = "Manual";
	public static final String STARTTYPE_AUTOMATIC = "Automatic";
	/**
	 * Isolation values; new instances start at ISOLATIONLEVEL_HIGH, and setIsolationLevel accepts
	 * any string.
	 */
	public static final String ISOLATIONLEVEL_HIGH = "highisolation";
	public static final String ISOLATIONLEVEL_LOW = "lowisolation";
	/**
	 * Web enabling is kept as text rather than a boolean, so this default is the string "true" and
	 * callers must compare strings, not flags.
	 */
	public static final String DEFAULTWEBENABLED = "true";
	/**
	 * Status text; setStatus stores any string, and the constructor leaves status null rather than
	 * using this value.
	 */
	public static final String STARTED = "Started";
	
	/**
	 * Name of the service
	 */
	String name;
	/**
	 * The description of the service
	 */
	String description;
	/**
	 * Type of Service, Map server, geoProcessing server etc (
	 * MapserverType,GeoDataserver etc)
	 */
	String type;

	/**
	 * Display name, status, folder, web capabilities, cache properties and service properties are
	 * not set by the constructor and stay null until their setters run.
	 */
	String displayName;
	
	/**
	 * Isolation Level of the service Acceptable values are
	 * highisolation, lowisolation
	 */
	String isolationLevel;
	/**
	 * Start type of the service, Manual or Automatic
	 */
	String startType;
	/**
	 * The maximum time interval for which a service instance waits for the
	 * container to respond in synchronous/asynchronous mode
	 */
	int waitTimeOut;
	/**
	 * The maximum time interval for which a service waits between processing
	 * consecutive requests before it is released for use by other clients
	 */
	int usageTimeOut;
	
	String status;
	
	String folder;
	
	int instancesPerContainer;
	
	int idleTimeout;
	/**
	 * Service keep alive interval. Default value -1.
	 */
	int serviceKeepAliveInterval;

	String startTime;
	int interval;

	boolean pooled;
	/**
	 * Pool bounds default to 1 and 2; the setters do not keep the minimum at or below the maximum,
	 * so setMininstances(3) leaves an inverted pair of 3 and 2.
	 */
	int mininstances;
	int maxinstances;
	String webEnabled;
	String webCapabilities;
	
	/**
	 * Nothing in this class reads this flag; it starts false and changes only through
	 * setDefaultValues.
	 */
	boolean defaultValues;
	public static final int DOCTYPE_MXD = 0;
	public static final int DOCTYPE_SDE = 1;
	public static final int DOCTYPE_SDE_CONNECTIONINFO = 2;
	Properties cacheProperties;
	
	/**
	 * Keyed by extension name; created by the first addExtensionInfo call, so it is null until
	 * then and getExtensionInfo can return null.
	 */
	Map<String, ExtensionInfo> extensionInfo;
	
	Map<String, String> serviceProp;
	
	public static int sharedCounter = 0;

	public PublishInfo()
	{
		if( sharedCounter != 0 )
		{
			GisServer.counter = GisServer.counter +1;
		}
		// Name and type are not set here, so a fresh instance has no identity until setName and
		// setType are called.
		description = "";
		isolationLevel = PublishInfo.ISOLATIONLEVEL_HIGH;
		startType = PublishInfo.STARTTYPE_AUTOMATIC;
		waitTimeOut = 60;
		usageTimeOut = 600;
		instancesPerContainer = 1;
		idleTimeout = 1800;
		serviceKeepAliveInterval = -1;
		// defaultStartTime is a static constant initialized when the class loads, so reading it
		// here before its declaration at the end of the class is legal.
		startTime = defaultStartTime;
		interval = 24;
		pooled = true;
		mininstances = 1;
		maxinstances = 2;
		webEnabled = PublishInfo.DEFAULTWEBENABLED;
	}
	
	/**
	 * Returns false both when no extension was ever added and the map is still null, and when the
	 * map exists but is empty.
	 */
	public boolean hasExtensions()
	{
		if( extensionInfo == null )return false;
		return extensionInfo.size() > 0;
	}
	public String getName() {
		return name;
	}

	public int getUsageTimeOut() {
		return usageTimeOut;
	}

	public String getDescription() {
		return description;
	}

	public String getIsolationLevel() {
		return isolationLevel;
	}

	public int getInterval() {
		return interval;
	}

	public String getStartType() {
		return startType;
	}

	public int getWaitTimeOut() {
		return waitTimeOut;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUsageTimeOut(int usageTimeOut) {
		this.usageTimeOut = usageTimeOut;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIsolationLevel(String isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setStartType(String startType) {
		this.startType = startType;
	}

	public void setWaitTimeOut(int waitTimeOut) {
		this.waitTimeOut = waitTimeOut;
	}

	public void setType(String type){
		this.type = type;
	}
	public void setPooled(boolean pooled) {
		this.pooled = pooled;
	}
	
	public String getStartTime() {
		return startTime;
	}

	public String getType() {
		return type;
	}

	public boolean isPooled() {
		return pooled;
	}
	public int getMininstances() {
		return mininstances;
	}
	public int getMaxinstances() {
		return maxinstances;
	}
	public void setMaxinstances(int maxinstances) {
		this.maxinstances = maxinstances;
	}
	public void setMininstances(int mininstances) {
		this.mininstances = mininstances;
	}
	public String getStatus(){
		return status;
	}
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public String getFolder(){
		return folder;
	}
	public void setFolder(String folder)
	{
		this.folder = folder;
	}

	/**
	 * Hashtable rejects null keys and values, so a null extensionName throws NullPointerException,
	 * and a null info is swapped for a new ExtensionInfo to avoid the same failure. Adding a name
	 * that is already present replaces its earlier entry.
	 */
	public void addExtensionInfo( String extensionName, ExtensionInfo info )
	{
		if( extensionInfo == null )
			extensionInfo = new Hashtable<String, ExtensionInfo>();
		if( info == null )
		{
			info = new ExtensionInfo();
		}
		extensionInfo.put(extensionName, info);
	}
	
	/**
	 * Returns the live map, not a copy, so a caller's changes alter this object's extensions; the
	 * result is null if none were ever added.
	 */
	public Map<String, ExtensionInfo> getExtensionInfo()
	{
		return extensionInfo;
	}
	
	public String getWebEnabled() {
		return webEnabled;
	}

	public void setWebEnabled(String webEnabled) {
		this.webEnabled = webEnabled;
	}
	public void setWebCapabilities(String webCapabilities) {
		this.webCapabilities = webCapabilities;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Keeps the caller's Properties reference, so later changes to that object show through
	 * getCacheProperties.
	 */
	public void setCacheProperties(Properties cacheProperties) {
		this.cacheProperties = cacheProperties;
	}

	public void setInstancesPerContainer(int instancesPerContainer) {
		this.instancesPerContainer = instancesPerContainer;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public String getWebCapabilities() {
		return webCapabilities;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Properties getCacheProperties() {
		return cacheProperties;
	}

	public int getInstancesPerContainer() {
		return instancesPerContainer;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public Map<String, String> getServiceProp() {
		return serviceProp;
	}

	/**
	 * Keeps the caller's map reference; no copy is made, so outside changes show through
	 * getServiceProp.
	 */
	public void setServiceProp(Map<String, String> extProp) {
		this.serviceProp = extProp;
	}

	public boolean isDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(boolean defaultValues) {
		this.defaultValues = defaultValues;
	}

	public int getServiceKeepAliveInterval() {
		return serviceKeepAliveInterval;
	}

	public void setServiceKeepAliveInterval(int serviceKeepAliveInterval) {
		this.serviceKeepAliveInterval = serviceKeepAliveInterval;
	}
	
	private static final String defaultStartTime= "".intern();
	 
}
