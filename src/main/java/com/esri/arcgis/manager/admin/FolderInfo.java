package com.esri.arcgis.manager.admin;

import java.io.Serializable;

/**
 * Provides information about a folder.
 */
public class FolderInfo implements Serializable
{

	private static final long serialVersionUID = 1L;

	private String webProtocol;

	private String folderName;

	private boolean webEncrypted;

	private int securityEnabledOnResource;

	private boolean securityEnabled;

	/**
	* The connection uses the binary message format.
	**/
	final public static String esriServiceCatalogMessageFormatBin = "esriServiceCatalogMessageFormatBin";

	/**
	* The server service catalog connection will always use
	* a SOAP message connection.
	**/
	final public static String esriServiceCatalogMessageFormatSoap = "esriServiceCatalogMessageFormatSoap";

	/**
	* The connection uses binary if available; otherwise
	* SOAP is used.
	**/
	final public static String esriServiceCatalogMessageFormatSoapOrBin = "esriServiceCatalogMessageFormatSoapOrBin";
	
	/**
	 * @param webProtocol the webProtocol to set
	 */
	public void setWebProtocol(String webProtocol)
	{
		this.webProtocol = webProtocol;
	}

	/**
	 * @param folderName the folderName to set
	 */
	public void setFolderName(String folderName)
	{
		this.folderName = folderName;
	}

	/**
	 * @param webEncrypted the webEncrypted to set
	 */
	public void setWebEncrypted(boolean webEncrypted)
	{
		this.webEncrypted = webEncrypted;
	}

	/**
	 * @param securityEnabledOnResource the securityEnabledOnResource to set
	 */
	public void setSecurityEnabledOnResource(int securityEnabledOnResource)
	{
		this.securityEnabledOnResource = securityEnabledOnResource;
	}

	/**
	 * @param securityEnabled the securityEnabled to set
	 */
	public void setSecurityEnabled(boolean securityEnabled)
	{
		this.securityEnabled = securityEnabled;
	}

	/**
	 * @return the webProtocol
	 */
	public String getWebProtocol()
	{
		return webProtocol;
	}

	/**
	 * @return the foldername
	 */
	public String getFolderName()
	{
		return folderName;
	}

	/**
	 * @return the webEncrypted
	 */
	public boolean isWebEncrypted()
	{
		return webEncrypted;
	}

	/**
	 * @return the securityEnabledOnResource
	 */
	public int isSecurityEnabledOnResource()
	{
		return securityEnabledOnResource;
	}


	/**
	 * @return the securityEnabledOnResource
	 */
	public int getSecurityEnabledOnResource()
	{
		return securityEnabledOnResource;
	}
	
	/**
	 * @return the securityEnabled
	 */
	public boolean getSecurityEnabled()
	{
		return securityEnabled;
	}

	@Override
	public String toString()
	{
		return folderName + "|" + webProtocol;
	}
}
