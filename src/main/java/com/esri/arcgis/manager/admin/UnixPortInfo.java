package com.esri.arcgis.manager.admin;

import java.io.Serializable;

/**
 * Contains port information on service running on the Unix port.
 */
public class UnixPortInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public UnixPortInfo() {
		
	}
	
	public UnixPortInfo(String portNum, String service) {
		this.portNum   = portNum;
		this.service    = service;
	}
	
	/* port number */
	private String portNum;
	
	/* service name running on port */
	private String service;

	public String getPortNum() {
		return portNum;
	}

	public void setPortNum(String portNum) {
		this.portNum = portNum;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}
}
