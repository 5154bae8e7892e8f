package com.esri.arcgis.manager.admin;

import java.io.Serializable;

/**
 * <p>This class is used to publish information about a Local Server Context (LSC)
 * machine to the ArcGIS Server SOM. Each LSC machine's name, description and
 * server capacity is defined by this information. This class can be also be used to
 * read information about an existing Local Server context machine that was
 * previously published.
 */
public class ArcGISServerMachineInfo implements Serializable {
	String name;
	String description;
	int capacity;
	String capacityString;
	private boolean enabled;




/**
     * Creates an ArcGISServerMachineInfo object without any properties set.
     *
     */
    public ArcGISServerMachineInfo(){
    	this(null,null,-1);
    }

/**
     * Creates an ArcGISServerMachineInfo object and initializes its properties.
     *
     *@param mname name of the (Local Server Context) machine.
     *@param descr description for the (Local Server Context) machine.
     *@param cap capacity for the (Local Server Context) machine.
     */
    public ArcGISServerMachineInfo(String mname,String descr,int cap){
    	name=mname;
    	description=descr;
    	capacity=cap;
    }


	/**
	 * Gets the ArcGIS Server machine's name.
	 * @return ArcGIS Server machine's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the machine <code>mName</code> property.
	 * @param mName machine name.
	 */
	public void setName(String mName) {
		name=mName;
	}

	/**
	 * The ArcGIS Server machine's description.
	 * @return ArcGIS Server machine's description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the machine <code>descr</code> property.
	 * @param descr machine description.
	 */
	public void setDescription(String descr) {
		description=descr;
	}

	/**
	 * The ArcGIS Server machine capacity.
	 * @return ArcGIS Server machine capacity.
	 */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * Sets the machine <code>cap</code> capacity property.
	 * @param cap setting for the machine capacity.
	 */
	public void setCapacity(int cap) {
		capacity=cap;
	}

	/**
	 * Gets the Capacity property of the ArcGIS Server machine.
	 * @return the Capacity property of the ArcGIS Server machine.
	 */
	public String getCapacityString() {
		return capacityString;
	}

	/**
	 * Gets the enabled property of the ArcGIS Server machine.
	 * @return the enabled property of the ArcGIS Server machine.
	 */
	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * <p>Sets the machine <code>capString</code> capacity property.</p>
	 * @param capString
	 */
	public void setCapacityString(String capString) {
		capacityString = capString;
	}

	/**
	 * <p>Sets the machine <code>b</code> enabled property.</p>
	 * @param b
	 */
	public void setEnabled(boolean b) {
		enabled = b;
	}

	public String toString() {
		return name + " "+description + " "+capacity;
	}
}
