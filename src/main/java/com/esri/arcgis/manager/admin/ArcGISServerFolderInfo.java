/*
 * Describes one server folder: its name, web protocol, web encryption flag and two security
 * settings, each stored as given. The message-format string constants are declared alongside, but
 * nothing here checks webProtocol against them; toString joins folder name and protocol with "|".
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;

public class ArcGISServerFolderInfo implements Serializable {
	private String webProtocol;
	private String folderName;
	private boolean webEncrypted;
	/**
	 * Kept as an int, unlike securityEnabled; isSecurityEnabledOnResource and
	 * getSecurityEnabledOnResource both return this same value.
	 */
	private int securityEnabledOnResource;
	private boolean securityEnabled;


	public static final String esriServiceCatalogMessageFormatBin="esriServiceCatalogMessageFormatBin";
	public static final String esriServiceCatalogMessageFormatSoap="esriServiceCatalogMessageFormatSoap";
	public static final String esriServiceCatalogMessageFormatSoapOrBin="esriServiceCatalogMessageFormatSoapOrBin";

	public void setWebProtocol(String webProtocol) {
		this.webProtocol = webProtocol;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setWebEncrypted(boolean webEnc) {
		this.webEncrypted = webEnc;
	}

	public void setSecurityEnabledOnResource (int secOnResource) {
		this.securityEnabledOnResource = secOnResource;
	}

	public void setSecurityEnabled (boolean enabled) {
		this.securityEnabled = enabled;
	}

	public String getWebProtocol () {
		return webProtocol;
	}

	public String getFolderName () {
		return folderName;
	}

	public boolean isWebEncrypted () {
		return webEncrypted;
	}

	public int isSecurityEnabledOnResource () {
		return securityEnabledOnResource;
	}

	public int getSecurityEnabledOnResource () {
		return securityEnabledOnResource;
	}

	public boolean getSecurityEnabled () {
		return securityEnabled;
	}

	public String toString () {
		// A field never set prints as "null", so folder "Maps" with no protocol gives "Maps|null".
		return folderName+ "|" +webProtocol;

	}
}
