/*
 * Pairs a port number, kept as a String, with a service name; the no-argument constructor leaves
 * both null until the setters fill them.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;

public class ArcGISServerPortInfo implements Serializable {

	private String portNum;
	private String service;

	public ArcGISServerPortInfo () {}

	public ArcGISServerPortInfo (String portNum, String service) {
		this.portNum = portNum;
		this.service = service;
	}

	public String getPortNum () {
		 return portNum;
	}

	public void setPortNum (String portNum) {
		this.portNum = portNum;
	}

	public String getService () {
		return service;
	}

	public void setService (String service) {
		this.service = service;
	}

}
