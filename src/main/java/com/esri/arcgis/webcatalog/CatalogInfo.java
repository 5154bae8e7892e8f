package com.esri.arcgis.webcatalog;

import java.util.StringTokenizer;

/**
 * <p>
 * Title: CatalogInfo
 * Description: CatalogInfo is a java bean whose 
 * properties include the information about
 * an ArcGIS Server catalog in the context of current server, for example:
 * getName, etc. Methods include setters and getters used to set values for catalog properties.
 */
public class CatalogInfo
{
	/**name holds the catalog name.*/
	private String name;
	
	/**URL holds the URL.*/
	private String url;

	/**
	 * <p>
	 * Set catalog name
	 * @param name: the catalog name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Get catalog name.
	 * @return: String representation of catalog name.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * <p>
	 * Set the URL of a catalog.
	 * @param url: string represents a URL
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	/**
	 * <p>
	 * Get URL of a catalog.
	 * @return: string of the URL.
	 */
	public String getUrl()
	{
		return url;
	}
	
	/**
	 * <p>
	 * Get catalog info. The catalog name is the last path segment
	 * of the URL up to its first period.
	 * @param catalogUrl: catalog url. 
	 * @return: a CatalogInfo object.
	 */
	public static CatalogInfo getCatalogInfo(String catalogUrl)
	{
		CatalogInfo catalogInfo = new CatalogInfo();
		//Separate URL with slash
		StringTokenizer strToken_FSlash = new StringTokenizer(catalogUrl,"/");
		String catalogNameAndSuffix = null;
		while(strToken_FSlash.hasMoreElements())
		{
			catalogNameAndSuffix = (String) strToken_FSlash.nextElement();
		}
		String catalogName = null;
		// An empty URL, or one made only of slashes, leaves the segment null, and this line then
		// throws NullPointerException.
		StringTokenizer strToken_period = new StringTokenizer(catalogNameAndSuffix,".");
		if(strToken_period != null)
		{
			// A segment made only of periods has no token, so this throws NoSuchElementException.
			catalogName = (String) strToken_period.nextElement();
		}
		catalogInfo.setName(catalogName);
		catalogInfo.setUrl(catalogUrl);
		return catalogInfo;
	}
}
