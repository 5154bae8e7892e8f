package com.esri.arcgis.server.core;

import com.esri.arcgis.server.IEnumServerObjectConfigurationInfo;
import com.esri.arcgis.server.IServerObjectConfigurationInfo;
import com.esri.arcgis.server.IServerObjectManager;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.ServerInitializer;

import java.io.IOException;
import java.net.UnknownHostException;

import org.eclipse.swt.widgets.Display;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * The virtual server object for associating the ESRI Local Server 
 * @see com.esri.arcgis.server.core.LocalServer
 *
 */
class ArcGISLocalServer extends LocalServer implements SecureServer{
	private String host;
	private String user;
	private String password;
	private String domain;
	/**
	 * Create an object for local server environment
	 * @param host the host name or the host IP address
	 * @param user the user account 
	 * @param password the password of the user account
	 * @param domain the authority domain
	 * @param connect whether connect to the server at the time of creating
	 */
	ArcGISLocalServer(String host, String user, String password,String domain, boolean connect){
		this.host = host;
		this.user = user;
		this.password = password;
		this.domain = domain;
		this.label = "ArcGIS Server Local (" + host + ")";
		// With connect false, nothing is contacted until connect() is called.
		if(connect)
			connect();
	}
	
	String getType(){
		return "ArcGIS Server Local";
	}
	/**
	 * Equal only when host, user, password and domain all match, with null matching only null; the
	 * label and the service list are not compared.
	 */
	public boolean equals(Object obj){
		if(obj instanceof ArcGISLocalServer){
			ArcGISLocalServer server = (ArcGISLocalServer)obj;
			int count = 0;
			if (host == null && server.host == null)
				++count;
			else if(host != null && server.host != null){
				if(host.equals(server.host))
					++count;
			}
			if (user == null && server.user == null)
				++count;
			else if(user != null && server.user != null){
				if(user.equals(server.user))
					++count;
			}
			if (password == null && server.password == null)
				++count;
			else if(password != null && server.password != null){
				if(password.equals(server.password))
					++count;
			}
			if (domain == null && server.domain == null)
				++count;
			else if(domain != null && server.domain != null){
				if(domain.equals(server.domain))
					++count;
			}
			if(count == 4)
				return true;
		}
		return false;
	}
	/**
	 * connect and retrieve the service list informaiton from the server
	 */
	boolean connect(){
		connect_status_ok = false;

		// BusyIndicator.showWhile runs the Runnable on the calling thread and returns only when it
		// finishes, so connect_status_ok is settled before it is returned below.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable(){
			@Override
			public void run() {		
				// Credentials are registered before the connection is opened so that the connect
				// below uses them.
				new ServerInitializer().initializeServer(domain, user, password);
			    try{	    	
			    	ServerConnection serverConnection = new ServerConnection();
					serverConnection.connect(host);

					IServerObjectManager som = serverConnection.getServerObjectManager();

					//control what types of services to be shown
					IEnumServerObjectConfigurationInfo configs = som.getConfigurationInfos();
					configs.reset();
					IServerObjectConfigurationInfo config = null;
					while ((config = configs.next()) != null) {
						String name = config.getName();
						String type = config.getTypeName();
                        // Only these four service types are listed; all other configurations are
                        // skipped.
                        if (type.equals("MapServer") || type.equals("ImageServer")|| 
                            type.equals("GeocodeServer")||type.equals("GPServer")) {
						     ArcGISLocalService service = new ArcGISLocalService(name, config.getTypeName());
							 service.setServer(ArcGISLocalServer.this);
						     add(service);
						}
					}
					// Set only after the whole enumeration succeeds; on a caught failure the flag
					// stays false, as reset at the start of connect().
					connect_status_ok = true;
			    }
			    catch(UnknownHostException ej2){
		    	    ej2.printStackTrace();
		    	    MessageDialog.openWarning(Display.getDefault().getActiveShell(), ej2.getClass().getName(), ej2.toString());
		        }
		        catch(IOException ej1){
			 	    ej1.printStackTrace();
			 	    MessageDialog.openWarning(Display.getDefault().getActiveShell(), ej1.getClass().getName(), ej1.toString());
		        }
			}});
		return connect_status_ok;
	}
	
	void update() {
		// Missing settings keys come back as null. The label is rebuilt, but no reconnection
		// happens here.
		IDialogSettings dialog_setting = Activator.getDefault().getDialogSettings();
		this.user = dialog_setting.get("agsUser");
		this.password = ArcGISServerUtil.decryptPassword(dialog_setting.get("agsPassword"));
		this.host = dialog_setting.get("agsHost");
		this.domain = dialog_setting.get("agsDomain");
		this.label = "ArcGIS Server Local (" + host + ")";
	}

	public  String getDomain(){
		return domain;
	}
	public void setDomain(String domain){
		this.domain = domain;
	}
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
}
