package com.esri.arcgis.webcatalog;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * Title: ServiceInfo
 * Description: ServiceInfo is a java bean whose 
 * properties include the information about
 * an ArcGIS Server service, for example: getName, getType, getUrl.
 * Methods include setters and getters used to set values to service properties.
 */
public class ServiceInfo
{
	/**serviceName holds the service's name*/
	private String serviceName;
	
	/**serviceType holds the service's type.*/
	private String serviceType;
	
	/**serviceUrl holds a URL of a service.*/
	private String serviceUrl;
	
	/**
	 * Set name of a service.
	 * @param serviceName: the service name. 
	 */
	public void setName(String serviceName)
	{
		this.serviceName = serviceName;
	}
	
	/**
	 * <p>
	 * Get the name of a service
	 * @return: String representation of a service name.
	 */
	public String getName()
	{
		return serviceName;
	}
	
	/**
	 * <p>
	 * Set a service type
	 * @param serviceType
	 */
	public void setType(String serviceType)
	{
		this.serviceType = serviceType;
	}
	
	/**
	 * <p>
	 * Get the type of a service
	 * @return: String representation of a service type.
	 */
	public String getType()
	{
		return serviceType;
	}
	
	/**
	 * <p>
	 * Set a URL of a service.
	 * @param serviceUrl: the service URL.
	 */
	public void setUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	/**
	 * <p>
	 * Get the URL of a service.
	 * @return: a service URL.
	 */
	public String getUrl()
	{
		return serviceUrl;
	}
	
	/**
	 * <p>
	 *         Get service properties from the "services" property.
	 * The format of the string should be:
	 * 1. Each service information are separated by comma.
	 * 2. Each service information contains three tokens separated by colon:
	 * The first token is the name of a service
	 * The second token is the type of a service
	 * The third token is the URL of a service
	 * @param prop: Properties holding the "services" entry.
	 * @return: Vector hold each service's info.
	 */
	public static Vector getServiceInfos(Properties prop)
	{
		Vector typenameurlVector =  new Vector();
		Vector serviceInfos =  new Vector();
		String serviceStr = null;
		Enumeration propNames = prop.propertyNames();
		while(propNames.hasMoreElements())
		{
			String key = propNames.nextElement().toString();
			// The key is compared ignoring case, so "Services" also matches.
			if(key.equalsIgnoreCase("services"))
			{
				serviceStr= prop.getProperty(key);
				// Separate serviceName:serviceType:serviceURL with commas
				StringTokenizer strToken_Comma = new StringTokenizer(serviceStr,",");
				while(strToken_Comma.hasMoreElements())
				{
					typenameurlVector.add((String) strToken_Comma.nextElement());
				}
				//Get each service's info
				for(int i=0; i< typenameurlVector.size();i++)
				{
					String typenameurl= (String) typenameurlVector.elementAt(i);
					ServiceInfo serviceInfo = new ServiceInfo();
					String serviceName = null;
					String serviceType = null;
					String serviceURL = null;
					//Separate serviceName:serviceType:serviceURL with colon
					StringTokenizer strToken_Colon = new StringTokenizer(typenameurl,":");
					int tokenCount = strToken_Colon.countTokens();
					// Skip an entry that has a name but lacks the type or the URL part.
					if(tokenCount > 0 && tokenCount < 3)
					{
						continue;
					}
					// An entry of only colons yields no tokens, so a ServiceInfo with all three
					// fields null is still added.
					while(strToken_Colon.hasMoreElements())
					{
						serviceName = (String) strToken_Colon.nextElement();
						serviceType = (String) strToken_Colon.nextElement();
						// the URL is the rest of the entry: it holds colons of its own (http://host:port/...)
						serviceURL = strToken_Colon.nextToken("").substring(1);
					}
					serviceInfo.setName(serviceName);
					serviceInfo.setType(serviceType);
					serviceInfo.setUrl(serviceURL);
					serviceInfos.add(serviceInfo);
				}
			}
		}
		// Empty when no "services" key is present.
		return serviceInfos;
	}
	
	/**
	 *For test purpose. 
	 */
	public static void main(String[] args)
	{
		String propFileStr ="C:/Dev Installs/jakarta-tomcat-4.0.4/webapps/webcatalog/WEB-INF/classes/arcgis_webapps.properties";
		File file = new File(propFileStr);
		// Util returns an empty Properties if the file cannot be read, so nothing is printed.
		Properties prop = Util.getProperties(file);
		prop.getProperty("domain");
		prop.getProperty("username");
		prop.getProperty("password");
		Vector services = ServiceInfo.getServiceInfos(prop);
		for(int i=0; i< services.size();i++)
		{
			ServiceInfo serviceInfo = (ServiceInfo)services.elementAt(i);
			System.out.println(serviceInfo.getName());
			System.out.println(serviceInfo.getType());
			System.out.println(serviceInfo.getUrl());
		}
	}
}
