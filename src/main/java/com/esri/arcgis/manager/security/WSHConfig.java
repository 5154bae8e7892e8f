package com.esri.arcgis.manager.security;

/** WSH service configuration. */
public class WSHConfig extends ServiceConfig
{
	private static final long serialVersionUID = 1L;

	/** default constructor */
	public WSHConfig()
	{
		super();
	}
}
