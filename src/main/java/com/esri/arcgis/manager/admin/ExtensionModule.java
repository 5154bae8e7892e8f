package com.esri.arcgis.manager.admin;

import java.io.Serializable;
import java.util.List;

/**
* Provides information about an extension module of a GIS Server service.
**/
public class ExtensionModule implements Serializable
{

	private static final long serialVersionUID = 1L;

	ExtensionModule.Status status;

	/**
	 * Gets all extensions within this extension module.
	 * @return the extension information
	 */
	public List<ExtensionInfo> getExtensionInfos()
	{
		return extensionInfos;
	}
	
	/**
	 * Sets all extensions within this extension module.
	 * @param extensionInfos extension information to set
	 */
	public void setExtensionInfo(List<ExtensionInfo> extensionInfos)
	{
		this.extensionInfos = extensionInfos;
	}

	List<ExtensionInfo> extensionInfos;

	String name;
	
	/**
	 * Gets name of extension module.
	 * @return the extension name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets name of extension module.
	 * @param name the extension name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Gets description of extension module.
	 * @return the extension description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Sets description of extension module.
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	String description;
	
	/**
	 * Gets status of extension object.
	 * @return the status
	 */
	public ExtensionModule.Status getStatus()
	{
		return status;
	}
	
	/**
	 * Sets status of extension.
	 * @param status status of extension to set
	 */
	public void setStatus(ExtensionModule.Status status)
	{
		this.status = status;
	}

	/** Whether the module's extensions are registered with the server. */
	public enum Status { REGISTERED, UNREGISTERED }
}
