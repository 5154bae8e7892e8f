package com.esri.arcgis.webcatalog;

import com.esri.arcgis.server.IServiceCatalog;
import com.esri.arcgis.server.IServiceCatalogAdmin;
import com.esri.arcgis.server.IServiceCatalogAdminProxy;
import com.esri.arcgis.server.IServiceDescription;

import java.io.IOException;

/**
 * <p>
 * WebService class is designed to get ArcGIS Server service catalog
 * administrator. Through IServiceCatalogAdmin, the WebService
 * can get ArcGIS Server service WSDLs.
 */
public class WebService
{
	/**
	 * <p>
	 * Create a ServiceCatalogAdmin based on a serviceCatalog created by AgsServer.
	 * @param serviceCatalog: an IServiceCatalog object
	 * @return: a ServiceCatalogAdmin
	 */
	public IServiceCatalogAdmin getServiceCatalogAdmin(IServiceCatalog serviceCatalog)
	{
		IServiceCatalogAdmin serviceCatalogAdmin = null;
		try
		{
			// The catalog is wrapped as its admin interface. Returns null if wrapping throws
			// IOException.
			serviceCatalogAdmin = new IServiceCatalogAdminProxy(serviceCatalog);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return serviceCatalogAdmin;
	}

	
	/**
	 * <p>
	 * Create a ServiceDescription based on a given Catalog Administrator.
	 * This descrption can be used for getting individual service's WSDL
	 * @param serviceCatalogAdmin: an IServiceCatalogAgmin Object
	 * @return: IServiceDescription.
	 */
	public IServiceDescription getServiceDescription(IServiceCatalogAdmin serviceCatalogAdmin,String name,String type,String url)
	{
		IServiceDescription sd = null;
		try
		{
			// If creation throws, null is returned. If a later setter throws, a partly filled
			// description is returned.
			sd = serviceCatalogAdmin.createServiceDescription();
			sd.setName(name);
			sd.setType(type);
			sd.setURL(url);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return  sd;
	}	
	
	/**
	 * <p>
	 * Get the WSDL of a single service
	 * @param serviceCatalogAdmin: an IServiceCatalogAgmin Object
	 * @param serviceInfo: a serviceInfo Object
	 * @return: a byte represents the WSDL for the service.
	 */
	public byte[] getServiceWSDL(IServiceCatalogAdmin serviceCatalogAdmin,ServiceInfo serviceInfo)
	{
		byte[] descriptionDocument= null;
		try
		{
			// Name, type and URL come straight from ServiceInfo, so null fields from a malformed
			// services entry are passed as they are. Returns null on IOException.
			descriptionDocument = serviceCatalogAdmin.getDescriptionDocument(serviceInfo.getName(), serviceInfo.getType(), serviceInfo.getUrl());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return descriptionDocument;
	}
	
	/**
	 * <p>
	 * Get the WSDL of a Catalog.
	 * @param serviceCatalogAdmin: an IServiceCatalogAgmin Object
	 * @param catalogInfo: a  catalogInfo Object
	 * @return: a byte represents the WSDL of a catalog.
	 */
	public byte[] getCatalogWSDL(IServiceCatalogAdmin serviceCatalogAdmin,CatalogInfo catalogInfo)
	{
		byte[] descriptionDocument = null;
		try
		{
			// The name is the one CatalogInfo.getCatalogInfo cut from the URL. Returns null on
			// IOException.
			descriptionDocument = serviceCatalogAdmin.getCatalogDescriptionDocument(catalogInfo.getName(), catalogInfo.getUrl());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return descriptionDocument;
	}

}
