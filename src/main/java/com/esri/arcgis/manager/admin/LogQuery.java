/*
 * Serializable set of log search criteria: a time window, target and machine strings, a level, and
 * paging through startIndex and maxRecords. Every criterion is a plain get/set pair.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;
import java.util.Date;

public class LogQuery  implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Unset criteria stay null, and level, maxRecords and startIndex stay 0 until set.
	 */
	Date startTime = null;
	Date endTime = null;
	String target = null;
	String machine = null;
	int level;
	int maxRecords;
	int startIndex;
	public static final int MAXRECORDS = 10000;
	/**
	 * Stores the caller's Date reference, so changing that Date afterwards changes the query's
	 * start time.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public void setMachine(String machine) {
		this.machine = machine;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	/**
	 * Any value is stored as given; it is not compared with MAXRECORDS here.
	 */
	public void setMaxRecords(int maxRecords) {
		this.maxRecords = maxRecords;
	}
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	public Date getStartTime() {
		return startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public String getTarget() {
		return target;
	}
	public String getMachine() {
		return machine;
	}
	public int getLevel() {
		return level;
	}
	public int getMaxRecords() {
		return maxRecords;
	}
	public int getStartIndex() {
		return startIndex;
	}
	
}
