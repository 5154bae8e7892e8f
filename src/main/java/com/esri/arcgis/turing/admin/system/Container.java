package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.common.JSONSerializable;
import com.esri.arcgis.turing.admin.TuringAdminProperties;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/** 
 * Defines information about a Docker container. This information returned from the container server.
 */

public class Container implements JSONSerializable {

	//Default HTTP and HTTPS ports (unassigned)
	private static final int DEFAULT_HTTP_PORT = -1;
	/**
	 * Both ports start at -1, meaning no port assigned yet. toJSON writes -1 as is, so a reader
	 * must treat a negative port as unassigned.
	 */
	private static final int DEFAULT_HTTPS_PORT = -1;

	//Default number of cpu shares to allocate to Docker container
	private static final int DEFAULT_CPU = Integer.parseInt(TuringAdminProperties.get("DEFAULT_DOCKER_CPU_SHARES"));
	
	//Default amount of RAM (MB) to allocate to docker container
	private static final int DEFAULT_MEMORY = Integer.parseInt(TuringAdminProperties.get("DEFAULT_DOCKER_RAM_MB"));
	
	//JSON Tags
	private static final String HOST_NAME = "hostName";
	/**
	 * These JSON keys are shared by toJSON and fromJSONString, so renaming one changes the wire
	 * format in both directions.
	 */
	private static final String HOST_IP = "hostIp";
	private static final String CN_HTTP_PORT = "httpPort";
	private static final String CN_HTTPS_PORT = "httpsPort";
	private static final String CN_ID = "id";
	private static final String CN_MEMORY = "memory";
	private static final String CN_CPU = "cpus";
	private static final String CN_CONTAINERID = "containerId";
	private static final String CN_IMAGE = "imageName";
	private static final String CN_PRIVATE_URL = "privateContainerUrl";
	private static final String CN_NOTEBOOK_URL = "containerUrl";
	private static final String CN_USER = "username";
	private static final String CN_LAUNCH_TOKEN = "notebookToken";
	private static final String CN_DATE_CREATED = "dateCreated";
	private static final String CN_NB_RUNTIME_NAME = "notebookRuntimeName";
	private static final String CN_NB_RUNTIME_VERSION = "notebookRuntimeVersion";
	private static final String CN_NB_RUNTIME_ID = "notebookRuntimeId";	
	private static final String CN_DOCKER_HOSTNAME = "containerHostname";
	/**
	 * This is the only public tag, so code outside this class can refer to the type key.
	 */
	public static final String CN_TYPE = "type";

	//Machine name
	private String mMachineName;

	//IP Address of Machine
	private String mIPAddress;

	// HTTP Port
	private int mHttpPort = DEFAULT_HTTP_PORT;

	// HTTPS Port
	private int mHttpsPort = DEFAULT_HTTPS_PORT;

	// Docker Image name
	private String mImageName = null;
	
	//NOTEBOOK RUNTIME NAME
	private String mNotebookRuntimeName = null;
	
	//NOTEBOOK RUNTIME VERSION
	private String mNotebookRuntimeVersion = null;
	
	//NOTEBOOK RUNTIME ID
	private String mNotebookRuntimeId = null;

	// Private Container URL
	private String mPrivateUrl = null;

	// Notebook Container URL
	private String mContainerUrl = null;

	// Manager ID
	private String mId = null;

	// Owner of container
	private String mUser = null;

	// Memory Limit
	private long mMemory = DEFAULT_MEMORY;

	// CPU Limit
	private long mCPU = DEFAULT_CPU;

	// Docker Container ID
	private String mContainerId = null;

	// Launch Token
	private String mLaunchToken = null;
	
	//Container Creation Date
	private Date mDateCreated = null;
	
	//Container Hostname
	private String mContainerHostname = null;

	private String mContainerType = null;
	
	/** Create a container instance. The address of the machine is required. The other values can be set later.
	 * @param machineName name of machine
	 * @param IPAddress IP address of machine
	 */
	public Container(String machineName, String IPAddress) {
		// Every new instance gets a fresh 32-character hex ID, which is the UUID text with its
		// four dashes removed. For example, 123e4567-e89b-12d3-a456-426614174000 becomes
		// 123e4567e89b12d3a456426614174000. Memory and CPU start from the property defaults, which
		// are parsed when the class loads; a non-numeric property value makes loading this class
		// fail.
		mId = UUID.randomUUID().toString().replace("-", "");
		mMachineName = machineName;
		mIPAddress = IPAddress;
	}
	/** Set machine name container is running on
	 * @param machineName name of machine
	 */
	public void setMachineName(String machineName)
	{
		mMachineName = machineName;
	}
	
	/** Get machine name container is running on
	 * @return mMachineName name of machine
	 */
	public String getMachineName()
	{ 
		return mMachineName;
	}
	
	/** Set http port for container
	 * @param port Http port
	 */
	public void setHttpPort(int port)
	{
		mHttpPort = port;
	}
	
	/** Get http port for container
	 * @return mHttpPort Http port
	 */
	public int getHttpPort()
	{ 
		return mHttpPort;
	}
	
	/** Set https port for container
	 * @param port Https port
	 */
	public void setHttpsPort(int port)
	{
		mHttpsPort = port;
	}
	
	/** Get https port for container
	 * @return mHttpsPort Https port
	 */
	public int getHttpsPort()
	{ 
		return mHttpsPort;
	}
	
	/** Set address for machine
	 * @param ip IP Address
	 */
	public void setMachineAddress(String ip)
	{
		mIPAddress = ip;
	}
	
	/** Get machine IP Address
	 * @return mIPAddress IP Address
	 */
	public String getMachineAddress()
	{ 
		return mIPAddress;
	}
	
	/** Get Container Id
	 * @return mId Container Id
	 */
	public String getId() {
		return mId;
	}
	/** Set container Id
	 * @param id Container Id
	 */
	public void setId(String id)
	{
		mId = id;
	}

	/** Get private URL for container
	 * @return mPrivateUrl Private URL
	 */
	public String getPrivateUrl() {
		return mPrivateUrl;
	}
	
	/** Set private URL for container
	 * @param url Container Private URL
	 */
	public void setPrivateUrl(String url) {
		mPrivateUrl = url;
	}
	
	/** Get URL for container
	 * @return URL for container
	 */
	public String getNotebookUrl() {
		return mContainerUrl;
	}
	/** Set URL for container
	 * @param url URL for container
	 */
	public void setNotebookUrl(String url) {
		mContainerUrl = url;
	}

	/** Get the owner of the container
	 * @return container owner
	 */
	public String getUser() {
		return mUser;
	}
	/** Set owner of container
	 * @param user container owner
	 */
	public void setUser(String user) {
		mUser = user;
	}

	/** Get the number of CPUs allocated to the container
	 * @return number of CPUs
	 */
	public long getCPU() {
		return mCPU;
	}
	/** Set the number of CPUs to allocate to the container
	 * @param cpu CPU allocated to the container
	 */
	public void setCPU(long cpu) {
		mCPU = cpu;
	}

	/** Get the RAM allocated to the container
	 * @return memory RAM allocated to container
	 */
	public long getRAM() {
		return mMemory;
	}
	/** Set the RAM allocated to the container
	 * @param memory RAM allocated to container
	 */
	public void setRAM(long memory) {

		mMemory = memory;
	}

	/** Get container ID
	 * @return mContainerId Container ID
	 */
	public String getContainerId() {
		return mContainerId;
	}
	/** Set container ID
	 * @param contid Container ID
	 */
	public void setContainerId(String contid) {
		mContainerId = contid;
	}

	/** Get Container image name
	 * @return imageName Container image name
	 */
	public String getImageName() {
		return mImageName;
	}
	/** Set container image name
	 * @param imageName Container image name
	 */
	public void setImageName(String imageName) {
		mImageName = imageName;
	}

	/** Get Launch Token
	 * @return launchToken Launch Token
	 */
	public String getLaunchToken() {
		return mLaunchToken;
	}
	/** Set Launch Token
	 * @param launchToken Launch Token
	 */
	public void setLaunchToken(String launchToken) {
		mLaunchToken = launchToken;
	}
	
	/** Get container date created
	 * @return mDateCreated container date created
	 */
	public Date getDateCreated() {
		return mDateCreated;
	}
	/** Set container date created
	 * @param dateCreated container date created
	 */
	public void setDateCreated(Date dateCreated) {
		this.mDateCreated = dateCreated;
	}
	
	public String getNotebookRuntimeName() {
		return mNotebookRuntimeName;
	}
	public void setNotebookRuntimeName(String mNotebookRuntimeName) {
		this.mNotebookRuntimeName = mNotebookRuntimeName;
	}
	
	public String getNotebookRuntimeVersion() {
		return mNotebookRuntimeVersion;
	}
	public void setNotebookRuntimeVersion(String mNotebookRuntimeVersion) {
		this.mNotebookRuntimeVersion = mNotebookRuntimeVersion;
	}
	
	public String getNotebookRuntimeId() {
		return mNotebookRuntimeId;
	}
	public void setNotebookRuntimeId(String mNotebookRuntimeId) {
		this.mNotebookRuntimeId = mNotebookRuntimeId;
	}
	
	public String getContainerHostname() {
		return mContainerHostname;
	}
	public void setContainerHostname(String containerHostname) {
		mContainerHostname = containerHostname;
	}
	
	public String getContainerType() {
		return mContainerType;
	}
	public void setContainerType(String mContainerType) {
		this.mContainerType = mContainerType;
	}
	
	
	/* 
	 *  Return Container as JSON object
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// Host name and IP are always emitted, as "" when null. The other string fields go through
		// put, which drops the key when the value is null, so those keys are simply absent.
		if (mMachineName != null)
			json.put(HOST_NAME, mMachineName);
		else
			json.put(HOST_NAME, "");

		if (mIPAddress != null)
			json.put(HOST_IP, mIPAddress);
		else
			json.put(HOST_IP, "");

		// Ports are written even while still -1.
		json.put(CN_HTTP_PORT, mHttpPort);

		json.put(CN_HTTPS_PORT, mHttpsPort);
		json.put(CN_ID, mId);
		json.put(CN_MEMORY, mMemory);
		json.put(CN_CPU, mCPU);
		json.put(CN_CONTAINERID, mContainerId);
		json.put(CN_IMAGE, mImageName);
		json.put(CN_PRIVATE_URL, mPrivateUrl);
		json.put(CN_NOTEBOOK_URL, mContainerUrl);
		json.put(CN_USER, mUser);
		json.put(CN_LAUNCH_TOKEN, mLaunchToken);
		// The creation date is stored as epoch milliseconds and left out entirely when unset.
		if (mDateCreated != null) {
			json.putOpt(CN_DATE_CREATED, mDateCreated.getTime());
		}
		
		json.put(CN_NB_RUNTIME_NAME, mNotebookRuntimeName);
		json.put(CN_NB_RUNTIME_VERSION, mNotebookRuntimeVersion);
		json.put(CN_NB_RUNTIME_ID, mNotebookRuntimeId);
		json.put(CN_DOCKER_HOSTNAME, mContainerHostname);
		json.put(CN_TYPE, mContainerType);

		return json;

	}
	/**
	 * Return Container object from JSON string.
	 * @param jsonContainer JSON string to convert to Container object
	 * @return Container object
	 */
	public static Container fromJSONString(String jsonContainer) {

		// Malformed text throws JSONException before any field is set.
		JSONObject json = new JSONObject(jsonContainer);
		// This starts from a fresh instance, so absent keys keep the constructor values: a new
		// random ID, -1 ports, the default memory and CPU, and null for the rest. A present key
		// whose value has the wrong type throws JSONException.
		Container cn = new Container(null, null);
		if (json.has(CN_PRIVATE_URL))
			cn.setPrivateUrl(json.getString(CN_PRIVATE_URL));
		if (json.has(CN_NOTEBOOK_URL))
			cn.setNotebookUrl(json.getString(CN_NOTEBOOK_URL));
		
		// A "" written by toJSON for a null host name or IP comes back as "", not null.
		if (json.has(HOST_NAME))
			cn.mMachineName = json.getString(HOST_NAME);
		if (json.has(HOST_IP))
			cn.mIPAddress = json.getString(HOST_IP);

		if (json.has(CN_ID))
			cn.setId(json.getString(CN_ID));
		if (json.has(CN_HTTP_PORT))
			cn.setHttpPort(json.getInt(CN_HTTP_PORT));
		if (json.has(CN_HTTPS_PORT))
			cn.setHttpsPort(json.getInt(CN_HTTPS_PORT));
		if (json.has(CN_IMAGE))
			cn.setImageName(json.getString(CN_IMAGE));
		if (json.has(CN_CONTAINERID))
			cn.setContainerId(json.getString(CN_CONTAINERID));
		if (json.has(CN_USER))
			cn.setUser(json.getString(CN_USER));
		// Memory and CPU are read with getInt, so incoming values must fit in an int even though
		// the fields are long.
		if (json.has(CN_MEMORY))
			cn.setRAM(json.getInt(CN_MEMORY));
		if (json.has(CN_CPU))
			cn.setCPU(json.getInt(CN_CPU));
		if (json.has(CN_LAUNCH_TOKEN))
			cn.setLaunchToken(json.getString(CN_LAUNCH_TOKEN));
		// This reverses toJSON by turning epoch milliseconds back into a Date.
		if (json.has(CN_DATE_CREATED))
			cn.setDateCreated(new Date(json.getLong(CN_DATE_CREATED)));
		
		if (json.has(CN_NB_RUNTIME_NAME)) {
			cn.setNotebookRuntimeName(json.getString(CN_NB_RUNTIME_NAME));
	    }
		
		if (json.has(CN_NB_RUNTIME_VERSION)) {
			cn.setNotebookRuntimeVersion(json.getString(CN_NB_RUNTIME_VERSION));
	    }
		
		if (json.has(CN_NB_RUNTIME_ID)) {
			cn.setNotebookRuntimeId(json.getString(CN_NB_RUNTIME_ID));
	    }
		
		if (json.has(CN_DOCKER_HOSTNAME)) {
			cn.setContainerHostname(json.getString(CN_DOCKER_HOSTNAME));
	    }
		if (json.has(CN_TYPE)) {
			cn.setContainerType(json.getString(CN_TYPE));
		}

		return cn;
	}
}
