/*
 * Server entry for a hosted content service, identified by user name and password. connect asks
 * the authentication endpoint for a token with those credentials. It then searches the content
 * finder for data sources of serviceType and adds one service entry per record, all behind a busy
 * cursor. update reloads the credentials and service type from saved dialog settings, so the next
 * connect uses them.
 */
package com.esri.arcgis.server.core;

import com.esri.aws.ContentFinderRecord;
import com.esri.aws.ContentFinderResultSet;
import com.esri.aws.ContentFinderSearchOptions;
import com.esri.aws.IAuthentication_BindingStub;
import com.esri.aws.IContentFinder_BindingStub;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.eclipse.swt.widgets.Display;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Server object for ArcWeb Server
 * 
 */
class ArcWebServer extends HTTPServer
{
	/**
	 * Fixed endpoints for the token request and the content search; each connect builds new URL
	 * objects from them.
	 */
	private static String AWSauthEndpointURL = "https://www.arcwebservices.com/services/v2006/Authentication";
	private static String AWSendpointURL = "https://www.arcwebservices.com/services/v2006/ContentFinder";
	
	String user;
	String password;
	
	/**
	 * serviceType is stored before connect runs, and connect replaces a null or empty value with
	 * MapImage.
	 */
	ArcWebServer(String user, String password, String serviceType, boolean connect)
	{
		this.user = user;
		this.password = password;
		this.serviceType = serviceType;
		
		label = "ArcWeb Services (" + user + ")";
		
		// Connect to server
		if(connect)
			connect();
	}
	
	boolean connect()
	{
		Runnable runnable = new Runnable() 
		{
		public void run() 
		{
			try {

				// Cleared inside the runnable, so an exception thrown before the end leaves it
				// false. showWhile returns only after the runnable has run, so the return below
				// sees the final value.
				connect_status_ok = false;

				if(serviceType == null || serviceType.length() < 1)
					serviceType = "MapImage";

				// Get ArcWeb authentication token using IAuthentication_BindingStub class
				IAuthentication_BindingStub authentication = new IAuthentication_BindingStub(new URL(AWSauthEndpointURL), null);
			    // The token authorises the search below and is not stored, so each connect
			    // requests a new one.
			    String token = authentication.getToken(user, password);
	
			    // Get ArcWeb ContentFinderRecord ID's and names using IContentFinder_BindingStub class
	            IContentFinder_BindingStub contentFinder = new IContentFinder_BindingStub(new URL(AWSendpointURL), null);
	            ContentFinderSearchOptions option = new ContentFinderSearchOptions();
	            option.setContentType("DataSource");
	            option.setService(serviceType);
	            ContentFinderResultSet result = contentFinder.searchRecords(option, token);
	            ContentFinderRecord[] records = result.getRecords();
	            // Each record becomes an entry named by its ID name, with the record's service as
	            // the entry type.
	            for (int i=0; i<records.length; i++) 
	            {
	            	ArcWebService service = new ArcWebService(records[i].getId().getName(), records[i].getId().getService());
					service.setServer(ArcWebServer.this);
					add(service);
	            }
	            
				connect_status_ok = true;
			} catch(AxisFault ex) {
				ex.printStackTrace();
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), ex.getClass().getName(), ex.toString());	
				
			} catch(MalformedURLException ex) {	
				ex.printStackTrace();
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), ex.getClass().getName(), ex.toString());	
				
			} catch(RemoteException ex) {	
				ex.printStackTrace();
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), ex.getClass().getName(), ex.toString());	
				
			}
		}
		};
		BusyIndicator.showWhile(Display.getDefault(), runnable);

		return connect_status_ok;
	}
	
	/**
	 * Matches on user and password, each both null or equal; serviceType is ignored.
	 */
	public boolean equals(Object obj)
	{
		if(obj instanceof ArcWebServer)
		{
			ArcWebServer comp = (ArcWebServer) obj;
			
			int count = 0;
			if(user == null && comp.user == null)
				count++;
			else if(user != null && comp.user != null && user.equals(comp.user))
				count++;
			
			if(password == null && comp.password == null)
				count++;
			else if(password != null && comp.password != null && password.equals(comp.password))
				count++;
						
			if(count == 2)
				return true;
		}
		
		return false;	// no match
	}
	
	/**
	 * The password is read in its stored form and decrypted, and the label follows the new user.
	 */
	void update()
	{
		
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		user = settings.get("arcwebUser");
		password = ArcGISServerUtil.decryptPassword(settings.get("arcwebPassword"));
		serviceType = settings.get("arcwebServiceType");
		
		label = "ArcWeb Services (" + user + ")";
	}
	
	String getPassword()
	{
		return password;
	}
	
	void setPassword(String password)
	{
		this.password = password;
	}
	
	String getUser()
	{
		return user;
	}
	
	void setUser(String user)
	{
		this.user = user;
	}

	String getType()
	{
		return "ArcWeb Services";
	}
}
