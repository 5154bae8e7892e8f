package com.esri.arcgis.manager.admin;

import java.io.Serializable;

/**
 * This class contains the properties for an ArcGIS Server SOM administration
 * account. The user can set the name, password and group for this account.
 */
public class ArcGISServerUserInfo implements Serializable {
	String name;
	String passwd;
	String group;

	/**
	 * Creates an ArcGISServerUserInfo object without any properties set.
	 */
	public ArcGISServerUserInfo() {
		super();
	}

    /**
     * Creates an ArcGISServerUserInfo object and initializes its properties.
     * @param nam name for the administrator user.
     * @param passwd account password for the adminstrator user.
     * @param grp group within which to create the new user. The group specified
     * by <code>grp</code> must already be created.
     */
    public ArcGISServerUserInfo(String nam,String passwd,String grp){
    	name=nam;
    	this.passwd = passwd;
    	this.group = grp;
    }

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

    public Object[] getValues(){
    	Object[] values = {name, passwd, group};
    	return values;
    }
}
