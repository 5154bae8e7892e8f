package com.esri.arcgis.manager.admin;

import java.io.Serializable;
import java.util.Map;

/**
* Provides information about an extension of a GIS Server service. 
* @see ExtensionModule#getExtensionInfos()
* @see ExtensionModule#setExtensionInfo(java.util.List)
**/
public class ExtensionInfo implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Get properties of extension.
	 * @return the properties map
	 */
	public Map<String, String> getProperties()
	{
		return properties;
	}
	
	/**
	 * Set properties of extension.
	 * @param properties the properties map
	 */
	public void setProperties(Map<String, String> properties)
	{
		this.properties = properties;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getDescription()
	{
		return description;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	private String name;

	private String type;

	private String description;

	private String displayName;

	Map<String, String> properties;

	private boolean enabled;

	private String clsid;

	public String getClsid()
	{
		return clsid;
	}

	public void setClsid(String clsid)
	{
		this.clsid=clsid;
	}

}
