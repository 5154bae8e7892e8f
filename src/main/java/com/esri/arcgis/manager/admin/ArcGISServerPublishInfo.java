package com.esri.arcgis.manager.admin;

import com.esri.arcgis.manager.applications.GisServer;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * <p>This class is the base class for all types of services that the ArcGIS Server SOM
 * utilizes. Properties that are common between different types of services are
 * defined in this class.</p>
 */
public class ArcGISServerPublishInfo implements Serializable {

	public static final String STARTTYPE_MANUAL="Manual";
	public static final String STARTTYPE_AUTOMATIC="Automatic";
	public static final String ISOLATIONLEVEL_HIGH="highisolation";
	public static final String ISOLATIONLEVEL_LOW="lowisolation";
	public static final String DEFAULTWEBENABLED="true";
	public static final String STARTED="Started";


	String name;
	String description="";
	String type;
	String displayName;
	String isolationLevel=ISOLATIONLEVEL_HIGH;
	String startType=STARTTYPE_AUTOMATIC;
	int waitTimeOut=60;
	int usageTimeOut=600;
	String status;
	String folder;
	int instancesPerContainer=1;
	int idleTimeout=30*60;
	String startTime= defaultStartTime;
	int interval=24;
	boolean pooled=true;
	int mininstances=1;
	int maxinstances=2;

	String webEnabled=DEFAULTWEBENABLED;

	String  webCapabilities;
	public static final int DOCTYPE_MXD=0;
	public static final int DOCTYPE_SDE=1;
	public static final int DOCTYPE_SDE_CONNECTIONINFO=2;

	// Cache properties.
	Properties cacheProperties;

	// Extension Info.
	Map<String, ArcGISServerExtensionInfo> extensionInfo;

	public boolean hasExtensions() {
		return extensionInfo!=null && extensionInfo.size()>0;
	}

	private static final String defaultStartTime = "";

	// when set, service names are taken after the last backslash even in
	// file paths that contain "/"
	public static boolean useBackslashPaths;

	public ArcGISServerPublishInfo () {
		if (useBackslashPaths) GisServer.stateCounter++;
	}

	/**
	 * Returns the name of the service.
	 * @return name of the service.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Maximum number of seconds that ArcGIS Services Framework will allow a connection to be used.
	 * @return maximum number of seconds a connection can be used before ArcGIS Services Framework
	 * automatically shuts the service instance containing the connection down.
	 */

	public int getUsageTimeOut() {
		return usageTimeOut;
	}

	/**
	 * The service description.
	 * @return description of the service.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * The Isolation Level property of a service published to the ArcGIS SOM. The attribute "highisolation"
	 * means that the resource is configured to run in a dedicated Local Server Context machine.
	 * A resource configured to run in a low isolation level will be able to share the same
	 * Local Server Context machine with other resources.
	 * @return the Isolation Level of the ArcGIS SOM service.
	 */
	public String getIsolationLevel() {
		return isolationLevel;
	}

/**
	 * Days that ArcGIS Services Framework waits before updating instances.
	 * @return number of days that ArcGIS Services Framework waits before updating instances.
	 */

	public int getInterval() {
		return interval;
	}

	/**
	 * The service start type. It can either be Automatic or Manual.
	 * @return the start type for the service.
	 */
	public String getStartType() {
		return startType;
	}

	/**
	 * Maximum number of seconds that an client of the service will wait for a
	 * connection to be available.
	 * @return time in seconds a connection request will wait for a connection.
	 */
	public int getWaitTimeOut() {
		 return waitTimeOut;
	}

	/**
	 * Sets the time <code>time</code> at which to recycle an ArcGIS Objects pooled resource.
	 * @param time
	 */
	public void setStartTime(String time)
	{
		startTime = time;
	}

	/**
	 * Sets the service's short name <code>sName</code> to be set on the ArcGIS SOM.
	 * @param sName
	 */
	public void setName (String sName) {
		name = sName;
	}

	/**
	 * <p>Sets the maximum number of <code>timeout</code> seconds that ArcGIS Services Framework
	 * will allow a connection to be used. </p>
	 * @param timeout
	 */
	public void setUsageTimeOut(int timeout) {
		usageTimeOut = timeout;
	}

	/**
	 * Sets the service <code>descr</code> description to be published in the ArcGIS SOM.
	 * @param descr description for the service.
	 */
	public void setDescription(String descr) {
		description = descr;
	}

	/**
	 * Sets the Isolation Level for the service.
	 * @param level high or low isolation.
	 */
	public void setIsolationLevel(String level) {
		this.isolationLevel = level;
	}

	/**
	 * <p>Sets the number of days <code>days</code> that ArcGIS Services Framework waits before
	 * updating instances</p>
	 * @param days
	 */
	public void setInterval(int days) {
		interval = days;
	}

	/**
	 * Sets the service startType. By default, Automatic.
	 * @param start <code>Automatic</code> or <code>Manual</code>
	 */
	public void setStartType(String start) {
		startType = start;
	}

	/**
	 * Sets the maximum number of seconds <code>timeout</code> that a client of the
	 * service will wait for a connection to be available.
	 * @param timeout in seconds.
	 */
	public void setWaitTimeOut(int timeout) {
		waitTimeOut =  timeout;
	}

	/**
	 * Sets the service <code>sType</code> type.
	 * @param sType type of the service.
	 */
	public void setType(String sType) {
		type =  sType;
	}

	/**
	 * Sets if the service <code>pooled</code> is to be or not pooled.
	 * @param pooled true if pooled.
	 */
	public void setPooled(boolean pooled) {
		this.pooled =  pooled;
	}


	/**
	 * The date and time of the day <code>time</code> at which to recycle pooled ArcGIS Objects resource.
	 * @return date and time for recycling.
	 */
	public String getStartTime()
	{
		return startTime;
	}

	/**
	 * The service type.
	 * @return type of service.
	 */
	public String getType() {
		return type;
	}

		/**
	 * Returns whether the service to be published to the ArcGIS SOM is pooled.
	 * @return true if the service is pooled.
	 */
	public boolean isPooled(){
		return pooled;
	}

	/**
	 * Returns the min number of instances for a service published to the
	 * ArcGIS SOM.
	 * @return the min number of instances for a service published to the
	 * ArcGIS SOM.
	 */
	public int getMininstances(){
		return mininstances;
	}

	/**
	 * The Max number of instances for a service published to the
	 * ArcGIS SOM.
	 * @return the max number of instances for a service published to the
	 * ArcGIS SOM.
	 */
	public int getMaxinstances(){
		return maxinstances;
	}

	/**
	 * <p>Sets the maximum number of instances <code>max</code> for a service published to the
	 * ArcGIS SOM.</p>
	 * @param max
	 */
	public void		setMaxinstances(int max) {
		maxinstances = max;
	}

	/**
	 * sets the minimum number of instances <code>min</code> for the service.
	 * @param min
	 */
	public void		setMininstances(int min) {
		mininstances = min;
	}


	/**
	 * Gets <code>status</code> status of the service.
	 * @return status of the service
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the status.
	 * @param status
	 */
	public void setStatus(String status) {
		 this.status = status;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	/**
	 * Adds extensionInfo <code>Extentions</code> properties for extension name <code>serverExtension</code>
	 * to be published together with this service.
	 * @param serverExtension extension name to add.
	 * @param extensions Extension properties to be published.
	 */
	public void addExtensionInfo(String serverExtension, ArcGISServerExtensionInfo extensions) {
		if (extensionInfo==null) {
			extensionInfo = new Hashtable<String, ArcGISServerExtensionInfo>();
		}
		if (extensions==null) extensions = new ArcGISServerExtensionInfo();
		extensionInfo.put(serverExtension,extensions);
	}

	/**
	 * Gets extensionInfo <code>Extentions</code> properties for all configured extension.
	 * @return extensions A Hashtable containing Extension properties added through
	 *                    previous calls to <code>addExtensionInfo(String, ArcGISServerExtensionInfo)</code>
	 */
	public Map<String, ArcGISServerExtensionInfo> getExtensionInfo() {
		return extensionInfo;
	}

	/**
	 * <p>Sets <code>value</code> to enable or disable web access.</p>
	 * @param value
	 */
	public void setWebEnabled(String value) {
		webEnabled = value;
	}

	/**
	 * Returns the web access setting.
	 * @return the web enabled value.
	 */
	public String getWebEnabled(){
		return webEnabled;
	}

	/**
	 * <p>Sets the service <code>capabilities</code> Web Capabilities.
	 * Capabilities vary between map services and image services.</p>
	 * @param capabilities
	 */
	public void  setWebCapabilities(String capabilities) {
		webCapabilities = capabilities;
	}

	/**
	 * <p>Sets the <code>dispName</code> display name.</p>
	 * @param dispName
	 */
	public void setDisplayName(String dispName) {
		displayName = dispName;
	}

	/**
	 * <p>Sets the service cache properties <code>props</code>.</p>
	 * @param props
	 */
	public void setCacheProperties(Properties props){
		cacheProperties=props;
	}

	/**
	 * <p>Sets the number of <code>instances</code> allowed per container.</p>
	 * @param instances
	 */
	public void setInstancesPerContainer(int instances){
		instancesPerContainer=instances;
	}

	/**
	 * <p>Sets the number <code>timeout</code> of seconds allowed for ArcGIS Objects to be
	 * running in an ArcGIS SOM service resource. A value of -1 indicates there
	 * is no set time out period.</p>
	 * @param timeout
	 */
	public void setIdleTimeout(int timeout){
		idleTimeout=timeout;
	}

	/**
	 * Returns the service's http Web Capabilities associated with the service.
	 * @return string representing web capabilities.
	 */
	public String getWebCapabilities(){
		return webCapabilities;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the service cache properties.
	 * @return cache properties.
	 */
	public Properties getCacheProperties() {
		return cacheProperties;
	}

	/**
	 * Number of instances allowed per container.
	 * @return number of instances allowed per container.
	 */
	public int getInstancesPerContainer(){
		return instancesPerContainer;
	}



	/**
	 * <p>Gets the number of seconds allowed for ArcGIS Objects to be running in
	 * an ArcGIS SOM service resource. A value of -1 indicates there is no
	 * set time out period. </p>
	 * @return idle timeout in seconds
	 */
	public int getIdleTimeout(){
		return idleTimeout;
	}


}
