/*
 * Holds the endpoint URL, credentials and catalog URL that AGSMapService reads to build its SOAP
 * map server binding; the credentials are applied only when both are non-null.
 */
package com.esri.arcgis.manager.applications.preview;

public class AGSResource extends Resource
{
	private String endPointURL;
	private String userName;
	private String password;
	private String catalogURL;
	
	
	/**
	 * Left empty, so the setters must run before a service uses this resource.
	 */
	@Override
	public void init(){
		
	}
	
	public void setEndPointURL(String endPointURL) {
		this.endPointURL = endPointURL;
	}

	public void setUserName(String name ) {
		userName = name;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	

	/**
	 * Must be a valid URL, since AGSMapService wraps it in a URL to look up the server version.
	 */
	public void setCatalogURL(String catalogURL) {
		this.catalogURL = catalogURL;
	}	
	
	public String getEndPointURL() {
		return endPointURL;
	}

	public String getUserName() {
		return userName;
	}
	
	public String getPassword(){
		return password;
	}
	
	public String getCatalogURL() {
		return catalogURL;
	}
	
}
