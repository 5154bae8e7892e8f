package com.esri.arcgis.manager.security;

public class RestServiceConfig extends ServiceConfig
{
	private static final long serialVersionUID = 1L;
	private String soapURL;
	
	/**
	Get the URL for the SOAP endpoint.
	*/
	public String getSoapURL()
	{
		return this.soapURL;
	}
	/**
	Set the URL for the SOAP endpoint.
	*/
	public void setSoapURL(String soapURL)
	{
		this.soapURL = soapURL;
	}

}
