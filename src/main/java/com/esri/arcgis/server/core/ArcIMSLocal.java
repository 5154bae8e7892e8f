/*
 * Represents one map-server connection, opened either by host and port or by URL, and fills itself
 * with service entries. connect lists the server's services once. For each image service it adds a
 * map-image entry and, after inspecting the service's layers, a geocode entry, as the servertype
 * bit flags allow. The host string decides the mode throughout: getType, connect and update all
 * branch on whether it starts with http. update refreshes host, port or credentials from saved
 * dialog settings before a later connect. ArcIMSLocalService reads host, port and credentials back
 * through the getters to open its own connections.
 */
package com.esri.arcgis.server.core;

import com.esri.aims.mtier.io.ConnectionProxy;
import com.esri.aims.mtier.model.arcmap.DataFrame;
import com.esri.aims.mtier.model.arcmap.DataFramesCollection;
import com.esri.aims.mtier.model.map.Layers;
import com.esri.aims.mtier.model.map.Map;
import com.esri.aims.mtier.model.map.layer.FeatureLayer;
import com.esri.aims.mtier.model.map.layer.geocode.AddressMatchInputs;
import com.esri.aims.mtier.model.service.Service;
import com.esri.aims.mtier.model.service.Services;

import java.net.URL;

import org.eclipse.swt.widgets.Display;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * Server object for ArcIMS Local Server
 * 
 */
class ArcIMSLocal extends LocalServer
{
	// Service types to connect with
	static final int MAPIMAGE = 0x1;			// Image server is selected
	static final int GEOCODE = 0x2;				// Geocode service is selected
	
	private String host;
	private int port;
	
	private String username = null;
	private String password = null;
	private boolean secure = false;
	
	/**
	 * The default value is 3 (1 | 2), which enables both kinds; for example setServertype(2) keeps
	 * the geocode scan but adds no map-image entries.
	 */
	private int servertype = MAPIMAGE | GEOCODE;		// Bitwise anding flag for specifying which service types to connect with
		
	/**
	 * The label always says Local here, even if host is a URL; getType later decides from the host
	 * text itself.
	 */
	ArcIMSLocal(String host, int port, boolean connect)
	{
		this.host = host;
		this.port = port;
		
		label = "ArcIMS Server Local (" + host + ")";
		
		// Connect to server
		if(connect)
			connect();
	}
	
	/**
	 * secure becomes true only when both username and password are non-null. port keeps its
	 * default 0, and the label says Internet whatever the host text.
	 */
	public ArcIMSLocal(String host, String username, String password, boolean connect)
	{
		this.host = host;
		this.username = username;
		this.password = password;
		if (this.username != null && this.password != null)
			this.secure = true;
		
		label = "ArcIMS Server Internet (" + host + ")";
		
		// Connect to server
		if(connect)
			connect();
	}
	
	/**
	 * No credentials, port 0, and an Internet label whatever the host text.
	 */
	public ArcIMSLocal(String host, boolean connect)
	{
		this.host = host;
				
		label = "ArcIMS Server Internet (" + host + ")";
		
		// Connect to server
		if(connect)
			connect();
	}
	
	 /**
	  * True only after the credential constructor received both values, or after update read the
	  * saved secure flag.
	  */
	 public boolean isSecure()
	 {
		 return secure;
	 }
	
	/**
	 * Runs the lookup on the display thread behind a busy cursor. connect_status_ok becomes true
	 * only if the whole listing finishes without an exception.
	 */
	boolean connect()
	{
		// Reset before the work starts, so a failed or repeated connect reports false.
		connect_status_ok = false;
		Runnable runnable = new Runnable() 
		{
		public void run() 
		{
			try {
				Shell shell = Display.getDefault().getActiveShell();
				// Treat empty credentials as missing
				if (username != null && username.length()==0)
					username=null;
				if (password != null && password.length()==0)
					password=null;

				ConnectionProxy connection = new ConnectionProxy();	
			
		
				Services services = null;
				// A host that does not start with http, in any case, is opened by host and port as
				// connection type 0. A URL host uses connection type 1, and its credentials are
				// passed to the listing call.
				if (host != null && !host.toLowerCase().startsWith("http"))
				{
					services = new Services();
					connection.setHost(host);
					connection.setPort(port);
					connection.setConnectionType(0);

					services.getServices(host, port, username, password);
				}
				else if (host != null && host.toLowerCase().startsWith("http"))
				{	
					services = new Services();
					
					URL url = null;
					try {
						url = new URL(host);
					} catch(Exception ex) {
						MessageDialog.openWarning(shell, "Connection Failed", "Invalid connection parameters");
						ex.printStackTrace();
					}
		
					connection.setUrl(url);
					connection.setConnectionType(1);

					services.getServices(url, username, password);
			
				}

				// The listing already received the credentials directly; the proxy also needs them
				// for the per-service map requests below.
				if (username != null)
				{
					connection.setUsername(username);
				}
				if (password != null)
				{
					connection.setPassword(password);
				}
				connection.setDisplayMessages(false);
				
				Service aimsService = null;
				int resourceType = 0;

				for (int i=0; i<services.getServicesCount(); i++)
				{
					aimsService = services.getService(i);
					if(aimsService.getType().equalsIgnoreCase("ImageServer"))
					{
						// Image service
						String serviceName = aimsService.getName();
						
						// Example: with servertype 3, 3 & 1 == 1, so an entry is added, with its
						// ArcMap flag set when the listed version is ArcMap.
						if((servertype & MAPIMAGE) == MAPIMAGE)
						{
							ArcIMSLocalService service = new ArcIMSLocalService(services.getService(i).getName(), services.getService(i).getType());
							service.setVersion(services.getService(i).getVersion().equalsIgnoreCase("ArcMap"));
							service.setServer(ArcIMSLocal.this);
							add(service);
						}
								
						// check if service will provide geocode service
						if((servertype & GEOCODE) == GEOCODE && serviceName != null) 
						{				
							// The shared proxy is pointed at this service before the map or data
							// frames are built, and each loop pass repoints it.
							connection.setService(serviceName);
							// A service group starting with ImageServerArcMap is read through its
							// data frames (type 0); any other group is read through a plain map
							// (type 1).
							if(aimsService.getServiceGroup().startsWith("ImageServerArcMap"))
								resourceType = 0;
							else
								resourceType = 1;
							
							Map aimsMap = null;
							if (resourceType == 1)
							{
								aimsMap = new Map();
								aimsMap.initMap(connection, 96L, false, false, false, true); 
							}
							else if (resourceType == 0)
							{
								DataFramesCollection dataframeColl = new DataFramesCollection();
								dataframeColl.buildDataFrames(connection, 96L, false, false, false, true);
								int dataframeIndex = 0;
								int count = dataframeColl.getDataFramesCount();
								// With no data frames this service is skipped, so it gets no
								// geocode entry; its map-image entry, if any, was already added
								// above.
								if (count <= 0) continue;
								DataFrame df = dataframeColl.getDataFrame(dataframeIndex);
								aimsMap = df.getMap();
							}
							Layers aimsLayers = aimsMap.getLayers();

							com.esri.aims.mtier.model.map.layer.Layer layer = null;
							// Scans layers in order. The first feature layer with address-match
							// inputs adds one GeocodeServer entry named after the service, and
							// break stops the scan, so a service yields at most one.
							for(int j=0; j<aimsLayers.getCount(); j++)
							{
								layer = aimsLayers.item(j);
								AddressMatchInputs addressMatch = null;
								if (layer instanceof FeatureLayer)
								{
									addressMatch = ((FeatureLayer)layer).getAddressMatchInputs();
									if (addressMatch != null)
									{
										ArcIMSLocalService service = new ArcIMSLocalService(services.getService(i).getName(), "GeocodeServer");
										service.setServer(ArcIMSLocal.this);
										add(service);
										break;
									}
								}
							}
						}					}
				}
				// Reached only if every service was handled. Any exception leaves the flag false,
				// while entries added before it stay.
				connect_status_ok = true;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		};
		// showWhile runs the runnable before returning, so the flag returned below is the value
		// the runnable left.
		BusyIndicator.showWhile(Display.getDefault(), runnable);

		return connect_status_ok;
	}
	
	/**
	 * Matches on host (both null or equal) and on port only; credentials and secure are ignored.
	 * So two Internet entries for the same URL, both with port 0, are equal.
	 */
	public boolean equals(Object obj)
	{
		if(obj instanceof ArcIMSLocal)
		{
			ArcIMSLocal comp = (ArcIMSLocal) obj;
			
			int count = 0;
			if(host == null && comp.host == null)
				count++;
			else if(host != null && comp.host != null && host.equals(comp.host))
				count++;
									
			if(port == comp.port)
				count++;
			
			if(count == 2)
				return true;
		}
		
		return false;	// no match
	}
	
	
	void update()
	{
		
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		// Host must be read first, because getType below uses it to decide which settings apply.
		// The local case keeps the old credentials, and the Internet case keeps the old port. The
		// connect dialog keeps an Internet server's URL under its own key.
		host = settings.get("ArcIMS Server Internet".equals(settings.get("key1")) ? "arcimsInternetUrl" : "arcimsServer");
		if (getType().equals("ArcIMS Server Local"))
		{
			port = settings.getInt("arcimsPort");
		}
		else
		{
			secure = settings.getBoolean("arcimsInternetSecure");
			username = settings.get("arcimsInternetUser");
			password = ArcGISServerUtil.decryptPassword(settings.get("arcimsInternetPassword"));
		}
					
		// The label prefix follows the refreshed host, so switching between a URL and a plain host
		// also switches the label between Local and Internet.
		label = getType() + " (" + host + ")";
	}
	
	String getHost()
	{
		return host;
	}
	
	void setHost(String host)
	{
		this.host = host;
	}
	
	int getPort()
	{
		return port;
	}
	
	void setPort(int port)
	{
		this.port = port;
	}
	
	String getType()
	{
		if (host.toLowerCase().startsWith("http"))
			return "ArcIMS Server Internet";
		else
			return "ArcIMS Server Local";
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return username;
	}

	public int getServertype() {
		return servertype;
	}

	public void setServertype(int servertype) {
		this.servertype = servertype;
	}
}
