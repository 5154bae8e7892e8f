/*
 * Maps a component to the disaster-recovery service for its kind by instanceof checks, tried in
 * the order Portal, Server, DataStore. Any other component gets null. The class only has static
 * members and a private constructor, and it holds a static key that is set when the class loads.
 */
package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.component.DataStore;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.component.Server;
import com.esri.arcgis.webgis.component.service.ComponentDRService;

public class ComponentDRServiceFactory
{
	private static String factoryKey;

	static
	{
		if (getFactoryKey() == null)
		{
			setFactoryKey("HH49D");
		}
	}

	private ComponentDRServiceFactory()
	{
	}

	/**
	 * The first matching type wins, so an object that is both a Portal and a Server gets a Portal
	 * service.
	 */
	public static ComponentDRService getInstance(WebGISComponent component) throws Exception
	{
		try
		{
			if ((component instanceof Portal)) {
				return new PortalDRService((Portal)component);
			}
		}
		catch (Exception e)
		{
			throw toException(e);
		}
		try
		{
			if ((component instanceof Server)) {
				return new ServerDRService((Server)component);
			}
		}
		catch (Exception e)
		{
			throw toException(e);
		}
		try
		{
			if ((component instanceof DataStore)) {
				return new DataStoreDRService((DataStore)component);
			}
		}
		catch (Exception e)
		{
			throw toException(e);
		}
		// Callers must handle null for any component that is not one of the three types.
		return null;
	}

	public static void setFactoryKey(String factoryKey)
	{
		ComponentDRServiceFactory.factoryKey = factoryKey;
	}

	public static String getFactoryKey()
	{
		return ComponentDRServiceFactory.factoryKey;
	}

	private static Exception toException(Exception e)
	{
		// Returns the same exception object, so constructor failures reach the caller unchanged.
		return e;
	}
}
