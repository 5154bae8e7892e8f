package com.esri.arcgis.webcatalog;

import com.esri.arcgis.carto.IMapServer;
import com.esri.arcgis.carto.IMapServerProxy;
import com.esri.arcgis.location.IGeocodeServer;
import com.esri.arcgis.location.IGeocodeServerProxy;
import com.esri.arcgis.server.IServerConnection;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObjectManager;
import com.esri.arcgis.server.IServiceCatalog;
import com.esri.arcgis.server.IServiceCatalogProxy;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IRequestHandler;
import com.esri.arcgis.system.IRequestHandlerProxy;
import com.esri.arcgis.system.ServerInitializer;
import com.esri.arcgis.util.security.Cryptographer;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * <p>
 * The AgsServer class is designed as a java bean that can be used to handle
 * operations regarding to Arcgis Server:
 * <ul>
 * <li>Set up Arcgis Server authentication.
 * <li>Create a Arcgis Server connection.
 * <li>Create a Server context used to connect an Arcgis Server Object.
 * <li>Create a request handler used to handle an Arcgis Map or
 * Gecoder server.
 * <li>Create a service catalog .
 * </ul>
 */
public class AgsServer
{	
	/**
	 * <p>
	 * Create a ServerConnection class to talk to AGS server through network.
	 * @param server : the name of a local or remote host.
	 * @return: a ServerConnection.
	 */
	public IServerConnection getServerConnection(String server)
	{	
		// Failures are only printed, never rethrown. If connect throws, the already constructed
		// but unconnected object is still returned, not null.
		IServerConnection serverConnection= null;
		try
		{
			serverConnection = new ServerConnection();
			serverConnection.connect(server);		
		}		 
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return serverConnection;
	}	
	
	//===================Server context creation========================
	/**
	 * <p>
	 * Create a ServerContext class based on server connection. 
	 *         This ServerContext is not bound to a named server object.
	 * @param serverConnection: an IserverConnection Object
	 * @return: a ServerContext.
	 */
	public IServerContext getServerContext(IServerConnection serverConnection)
	{	
		// Returns null when the server object manager or context creation throws IOException.
		IServerContext serverContext = null;
		try
		{			
			IServerObjectManager serverObjectManager =serverConnection.getServerObjectManager();
			// Empty name and type ask for a context that is not bound to any named server object.
			serverContext = serverObjectManager.createServerContext("", "");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return serverContext;
	}
	
	
	/**
	 * <p>
	 * Create a ServerContext class based on a type of a server object.
	 * @param serverConnection: an ISeverConnection object.
	 * @param serverObjectName: the name of server object.
	 * @param serverType: the type of the server: MapServer or GeocodeServer.
	 * @return: a ServerContext.
	 */
	public IServerContext getServerContext(IServerConnection serverConnection,String serverObjectName,String serverType)
	{	
		IServerContext serverContext = null;
		try
		{
			IServerObjectManager serverObjectManager =serverConnection.getServerObjectManager();
			// The type must agree with how the named server object is configured, for example
			// MapServer or GeocodeServer.
			serverContext = serverObjectManager.createServerContext(serverObjectName,serverType);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return serverContext;
	}	


	//===================Request Handler Creation========================	
	/**
	 * <p>
	 * Create a RequestHandler based on the ServerContext created.
	 * NOTE: this can only handler one type of server connectivity, map or
	 * geocode.
	 * 
	 * @param serverContext: an IServerContext.
	 * @param serverType: string.
	 * @return: a IRequestHandler.
	 */
	public IRequestHandler getRequestHandler(IServerContext serverContext,String serverType)
	{
		IRequestHandler requestHandler =null;
		IMapServer mapServer = null;
		IGeocodeServer geocodeServer =null;		
		try
		{
			// The type is matched ignoring case. Any other value returns null, and a null
			// serverType throws NullPointerException.
			if(serverType.equalsIgnoreCase("MapServer"))
			{
				// The context's server object is wrapped as a map server, so the context must have
				// been created for a MapServer.
				mapServer = new IMapServerProxy(serverContext.getServerObject());
				requestHandler = new IRequestHandlerProxy(mapServer);
			}
			else if(serverType.equalsIgnoreCase("GeocodeServer"))
			{
				// The context's server object is wrapped as a geocode server, so the context must
				// have been created for a GeocodeServer.
				geocodeServer = new IGeocodeServerProxy(serverContext.getServerObject());
				requestHandler = new IRequestHandlerProxy(geocodeServer);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return requestHandler;
	}		
	/**
	 * <p>
	 * Create a RequestHandler based on the ServiceCatalog created.
	 * 		 
	 * @param serviceCatalog: an IServiceCatalog.
	 * @return: a IRequestHandler.
	 */
	public IRequestHandler getRequestHandler(IServiceCatalog serviceCatalog)
	{
		IRequestHandler requestHandler = null;
		try
		{
			requestHandler = new IRequestHandlerProxy(serviceCatalog);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return requestHandler;
	}	
		

	//===================Service Catalog Creation========================	
	/**
	 * <p>
	 * Create a ServiceCatalog class based on a ServerContext.
	 * @param serverContext: an IserverContext Object.
	 * @return: an IServiceCatalog Object.
	 */
	public IServiceCatalog getServiceCatalog(IServerContext serverContext)
	{	
		IServiceCatalog serviceCatalog = null; 
		try
		{	
			// Creates the catalog object inside the given context by its class name. Returns null
			// if creation throws IOException.
			serviceCatalog = new IServiceCatalogProxy (serverContext.createObject("esriServer.ServiceCatalog"));
		}		
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return serviceCatalog;
	}	
		
	
	/**
	 * <p>
	 * Set AGS authentication and authorization for all services.
	 * The password is decrypted first when the "encrypted" property is true.
	 * 
	 * @param prop: A Properties Object.
	 */
	public static void setAgsAuth(Properties prop)
	{	
		String isEncrypted = prop.getProperty("encrypted");
		String domain = prop.getProperty("auth_domain");
		String userName = prop.getProperty("auth_username");
		String password = prop.getProperty("auth_password");

		// Only "true", in any case, enables decryption. A missing or other value leaves the
		// password as read.
		boolean b = new Boolean(isEncrypted).booleanValue();
		if(b == true)
		{
			Cryptographer de = new Cryptographer();
			try
			{
				// If decryption throws, the undecrypted value is passed on to initializeServer.
				password = de.decrypt(password);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Any of the three values is null when its property is missing.
		new ServerInitializer().initializeServer(domain, userName, password);		
		
	}
}//end of class
