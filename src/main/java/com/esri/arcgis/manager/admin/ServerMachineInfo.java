/*
 * Holds one server machine's name, description, numeric capacity, a separate capacity string and
 * an enabled flag, with a toString that joins the first three.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;

public class ServerMachineInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * name of the machine
	 */
	String name;
	/**
	 * description of the machine
	 */
	String description;
	/**
	 * Capacity of the machine
	 */
	int capacity;

	/**
	 * Kept apart from capacity; neither setter updates the other, so the two can disagree.
	 */
	String capacityString;
	private boolean enabled;
	/**
	 * Delegates with a null name and description and a capacity of -1, so an unfilled instance
	 * prints as "null null -1"; enabled starts false.
	 */
	public ServerMachineInfo()
	{
		this(null, null, -1);
	}
	
	public ServerMachineInfo(String name, String description, int capacity)
	{
		this.name = name;
		this.description = description;
		this.capacity = capacity;
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public String getCapacityString() {
		return capacityString;
	}

	public boolean getEnabled() {
		return enabled;
	}
	
	public void setCapacityString(String capacityString) {
		this.capacityString = capacityString;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Override
	public String toString() {
		// Only name, description and capacity appear, separated by single spaces; capacityString
		// and enabled are left out, and null fields print as "null".
		return name + " " + description + " " + capacity;
	}
}
