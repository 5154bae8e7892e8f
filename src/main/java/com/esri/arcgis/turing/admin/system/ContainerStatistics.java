package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.common.JSONSerializable;

import java.util.Date;

import org.json.JSONObject;

/** 
 * Defines information about the resources used by a Docker container.
 */

public class ContainerStatistics implements JSONSerializable {

	// JSON Tags
	private static final String CONTAINER_ID = "containerId";
	/**
	 * Memory values are in GB, as the key names say, and are held as float.
	 */
	private static final String MEMORY_USAGE = "memoryUsageGB";
	private static final String MEMORY_LIMIT = "memoryLimitGB";
	private static final String ID = "id";
	private static final String PERCENT_CPU = "cpuUtilization";
	private static final String MACHINE_NAME = "machine";
	private static final String TIME_STAMP = "timeStamp";

	// Manager ID
	private String mId = null;
	// Docker Container ID
	private String mContainerId = null;
	// Memory Usage
	private float mMemoryUsage;
	// Memory Limit
	private float mMemoryLimit;
	// Percent CPU
	private Double mPercentCPU;
	// Machine
	private String mMachine = null;

	// Time stamp
	private Date mTimeStamp = null;

	/**
	 * Memory usage and limit default to 0.0 and CPU utilization to null until set.
	 */
	public ContainerStatistics() {
	}

	/** Set manager ID
	 * @param id manager ID
	 */
	public void setId(String id) {
		mId = id;
	}

	/** Get manager ID
	 * @return manager ID
	 */
	public String getId() {
		return mId;
	}


	/** Set container ID
	 * @param containerId container ID
	 */
	public void setContainerId(String containerId) {
		mContainerId = containerId;
	}

	/** Get container ID
	 * @return containerId container ID
	 */
	public String getContainerId() {
		return mContainerId;
	}

	/** Set the memory usage
	 * @param memoryUsage memory usage for container
	 */
	public void setMemoryUsage(float memoryUsage) {
		mMemoryUsage = memoryUsage;
	}

	/** Get the memory usage
	 * @return memoryUsage memory usage for container
	 */
	public float getMemoryUsage() {
		return mMemoryUsage;
	}

	/** Set the memory limit
	 * @param memoryLimit memory limit for container
	 */
	public void setMemoryLimit(float memoryLimit) {
		mMemoryLimit = memoryLimit;
	}

	/** Get the memory limit
	 * @return memoryLimit memory limit for container
	 */
	public float getMemoryLimit() {
		return mMemoryLimit;
	}

	/** Set the % of CPU Utilization
	 * @param percentCPU CPU Utilization
	 */
	public void setPercentCpu(Double percentCPU) {
		mPercentCPU = percentCPU;
	}

	/** Get the % of CPU Utilization
	 * @return percentCPU CPU utilization
	 */
	public Double getPercentCpu() {
		return mPercentCPU;
	}

	/** Set machine where container is running.
	 *  @param machine Machine name
	 */
	public void setMachine(String machine) {
		mMachine = machine;
	}

	/** Get machine where container is running.
	 * @return machine machine name
	 */
	public String getMachine() {
		return mMachine;
	}

	/** Set timestamp when statistics were returned
	 * @param timeStamp statistics time
	 */
	public void setTimeStamp(Date timeStamp) {
		mTimeStamp = timeStamp;
	}

	/** Get timestamp when statistics were returned
	 * @return timeStamp statistics time
	 */
	public Date getTimeStamp() {
		return mTimeStamp;
	}

	/* 
	 *  Return Container statistics as JSON object
	 */
	public JSONObject toJSON() {

		// Container ID and manager ID are always emitted, as "" when null. A null CPU utilization
		// or machine name is passed to put, which drops the key, so those keys may be absent.
		JSONObject json = new JSONObject();
		if (mContainerId != null)
			json.put(CONTAINER_ID, mContainerId);
		else
			json.put(CONTAINER_ID, "");

		if (mId != null)
			json.put(ID, mId);
		else
			json.put(ID, "");

		json.put(MEMORY_USAGE, mMemoryUsage);
		json.put(MEMORY_LIMIT, mMemoryLimit);
		json.put(PERCENT_CPU, mPercentCPU);
		json.put(MACHINE_NAME, mMachine);

		// The timestamp is written as epoch milliseconds and omitted when not set.
		if (mTimeStamp != null)
			json.putOpt(TIME_STAMP, mTimeStamp.getTime());

		return json;
	}

	/* 
	 * Convert JSON object to container statistics instance
	 */
	public static ContainerStatistics fromJSONString(String jsonStats) {

		// Malformed text throws JSONException. Absent keys keep the constructor defaults, and a ""
		// ID written by toJSON comes back as "", not null.
		JSONObject json = new JSONObject(jsonStats);
		ContainerStatistics cn = new ContainerStatistics();

		if (json.has(CONTAINER_ID))
			cn.setContainerId(json.getString(CONTAINER_ID));
		if (json.has(ID))
			cn.setId(json.getString(ID));
		if (json.has(MEMORY_USAGE))
			cn.setMemoryUsage(json.getFloat(MEMORY_USAGE));
		if (json.has(MEMORY_LIMIT))
			cn.setMemoryLimit(json.getFloat(MEMORY_LIMIT));
		// CPU utilization is read as a double, keeping fractional percentages.
		if (json.has(PERCENT_CPU)) 
			cn.setPercentCpu(json.getDouble(PERCENT_CPU));
		if (json.has(MACHINE_NAME))
			cn.setMachine(json.getString(MACHINE_NAME));
		if (json.has(TIME_STAMP))
			cn.setTimeStamp(new Date(json.getLong(TIME_STAMP)));

		return cn;
	}

}
