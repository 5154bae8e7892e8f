/*
 * Holds a Unix user's name, password and group as plain strings, and getValues packs them into an
 * array.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;

public class UnixUserInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public UnixUserInfo() {
		
	}
	
	public UnixUserInfo(String name, String passwd, String group) {
		this.name   = name;
		this.passwd = passwd;
		this.group  = group;
	}
	
	/* name of the unix user */
	String name;
	/* password for this unix user */
	String passwd;
	/* group name of the unix user */
	String group;
   
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	} 

	/**
	 * Returns a new array on each call, always in the order name, password, group; null fields
	 * stay null in the array.
	 */
	public Object[] getValues()
	{
		Object values[] = { name, passwd, group };
		return values;
	}
	
}
