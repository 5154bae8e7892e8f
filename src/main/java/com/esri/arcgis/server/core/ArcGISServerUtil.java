/*
 * Gathers service and layer metadata from several map-server back ends for workspace tooling, and
 * keeps a few per-project settings. One group of static methods lists services: a service catalog
 * filtered by type, a content-finder search, and AIMS servers reached either by host and port or
 * by an http URL. Another group turns one chosen service into a HashMap from layer name to
 * LayerFieldsInfo (a layer id plus field names), using the spatial query service, AIMS map or
 * data-frame models, or an ArcGIS Server MapServer context. The web-service methods share the
 * three endpoint fields, and each of them first gets a token from the authentication service. The
 * remaining methods read and write the faces config name in project preferences, locate the web
 * content folder, delegate to Cryptographer and resolve the ARCGISHOME setting.
 */
package com.esri.arcgis.server.core;

import com.esri.aims.mtier.io.ConnectionProxy;
import com.esri.aims.mtier.model.arcmap.DataFrame;
import com.esri.aims.mtier.model.arcmap.DataFramesCollection;
import com.esri.aims.mtier.model.map.Layers;
import com.esri.aims.mtier.model.map.Map;
import com.esri.aims.mtier.model.map.layer.FeatureLayer;
import com.esri.aims.mtier.model.map.layer.geocode.AddressMatchInputs;
import com.esri.aims.mtier.model.map.layer.query.Recordset;
import com.esri.aims.mtier.model.map.layer.query.TableDesc;
import com.esri.aims.mtier.model.service.Service;
import com.esri.aims.mtier.model.service.Services;
import com.esri.arcgis.ArcGISPlugin;
import com.esri.arcgis.carto.IMapLayerInfo;
import com.esri.arcgis.carto.IMapLayerInfos;
import com.esri.arcgis.carto.IMapServerInfo;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.ServerInitializer;
import com.esri.arcgisws.ServiceCatalogBindingStub;
import com.esri.arcgisws.ServiceDescription;
import com.esri.aws.ContentFinderRecord;
import com.esri.aws.ContentFinderResultSet;
import com.esri.aws.ContentFinderSearchOptions;
import com.esri.aws.FieldDesc;
import com.esri.aws.IAuthentication_BindingStub;
import com.esri.aws.IContentFinder_BindingStub;
import com.esri.aws.ISpatialQuery_BindingStub;
import com.esri.aws.ISpatialQuery_PortType;
import com.esri.aws.SpatialQueryInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.axis.AxisFault;
import org.eclipse.swt.widgets.Display;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This class has helper methods for working with ArcGIS Server resources.
 *
 */

public class ArcGISServerUtil {

/**
 * Endpoint of the authentication service; getArcWebServiceURLs, getArcWebToken and
 * getAWSQueryResource all request tokens from it.
 */
private static String AWSauthEndpointURL = "https://www.arcwebservices.com/services/v2006/Authentication";
private static String AWSendpointURL = "https://www.arcwebservices.com/services/v2006/ContentFinder";
/**
 * Spatial query endpoint, used by both field-listing methods: getArcWebQueryServiceDetails and
 * getAWSQueryResource.
 */
private static String spatialQueryEndPointURL ="https://www.arcwebservices.com/services/v2006/SpatialQuery";

/**
 * Returns the URLs of the catalog services whose type matches SOTYPE, in catalog order. For
 * example, with entries typed MapServer, NAServer and MapServer and SOTYPE "MapServer", it returns
 * the first and third URLs.
 */
public static String[] getArcGISInternetServices(String urlname, String user, String password, String SOTYPE) throws MalformedURLException, RemoteException{
    URL url = new URL(urlname);
    ServiceCatalogBindingStub scbs = new ServiceCatalogBindingStub(url,null);
    // Credentials go on the stub only when both are non-empty; otherwise the catalog is queried
    // anonymously.
    if (user != null && user.length() > 0 && password != null && password.length() > 0){
        scbs.setUsername(user);
        scbs.setPassword(password);

    }
    ServiceDescription[] sd = scbs.getServiceDescriptions();
    String so = SOTYPE;
    // The rename from "networkanalystserver" to "NAServer" is case-sensitive, but the type
    // comparison below ignores case.
    if (so.equals("networkanalystserver")){
        so = "NAServer";
    }
    ArrayList<String> list = new ArrayList<String>();
    for ( int i=0; i < sd.length; i++){
        if ( sd[i].getType().equalsIgnoreCase(so) )
            list.add(sd[i].getUrl());
    }
    String[] services = new String[list.size()];
    for (int i = 0; i < services.length; i++){
        services[i] = list.get(i);
    }
	return services;
   }

  /**
   * Despite the name, the result holds the name of each content-finder record id, not URLs. The
   * records are found by searching for the DataSource content type under the given service.
   */
  public static String[] getArcWebServiceURLs(String username, String password, String service) throws MalformedURLException, RemoteException{

    //Authentication management
    if ( service == null || service.length() < 1 ){
    	service = "MapImage";
    }
    IAuthentication_BindingStub authentication = new IAuthentication_BindingStub(new URL(AWSauthEndpointURL), null);
    // A new token is fetched on every call, and the search below runs under that token.
    String token = authentication.getToken(username,password);

    //Content finder management
    IContentFinder_BindingStub contentFinder = new IContentFinder_BindingStub(new URL(AWSendpointURL), null);

    ContentFinderSearchOptions option = new ContentFinderSearchOptions();
    option.setContentType("DataSource");
    option.setService(service);

    ContentFinderResultSet result = contentFinder.searchRecords(option, token);
    ContentFinderRecord[] records = result.getRecords();
    String[] list = new String[records.length];
    for (int i = 0; i < records.length; i++){
    	list[i] = records[i].getId().getName();
    }
	return list;
  }

	/**
	 * Only wraps the token request; any stub or remote failure propagates to the caller.
	 */
	public static String getArcWebToken(String username, String password) throws AxisFault, MalformedURLException, RemoteException {
		IAuthentication_BindingStub authentication = new IAuthentication_BindingStub(
				new URL(AWSauthEndpointURL), null);
		return authentication.getToken(username, password);
	}

	/**
	 * Because the inner overload catches its own errors, the catch here only sees failures from
	 * getting the token. In that case it returns null, which lets callers tell a login failure
	 * apart from an empty result.
	 */
	public static HashMap<String, LayerFieldsInfo> getArcWebQueryServiceDetails(
			Shell shell, String objectname, String username, String password) {
		try {
			return getArcWebQueryServiceDetails(shell, objectname,
					getArcWebToken(username, password));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Always returns a map, never null. On success it has one entry keyed by the service name,
	 * with layer id 0 and the fields of the first SpatialQueryInfo only. If an exception occurs
	 * before the put, the map comes back empty.
	 */
	public static HashMap<String, LayerFieldsInfo> getArcWebQueryServiceDetails(
			Shell shell, String service, String token) {

		HashMap<String, LayerFieldsInfo> map = new HashMap<String, LayerFieldsInfo>();

		try {
			ISpatialQuery_PortType spatialQuery = new ISpatialQuery_BindingStub(
					new URL(spatialQueryEndPointURL), null);
			SpatialQueryInfo[] infos = spatialQuery.getAvailableFieldNames(
					new String[] { service }, token);
			ArrayList<String> fields = new ArrayList<String>();
			if (infos != null && infos.length > 0) {
				FieldDesc[] fd = infos[0].getAvailableFields();
				if (fd != null) {
					for (int j = 0; j < fd.length; j++) {
						fields.add(fd[j].getName());
					}
				}
			}
			map.put(service, new LayerFieldsInfo(0, fields));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return map;
	}

/**
 * Lists the names of services typed imageServer or ArcMapServer, in server order. A host starting
 * with "http" (in any case) is treated as a URL; any other host is used with the numeric port. A
 * port that is not numeric, or any other failure, shows a warning and returns null.
 */
public static String[] getAimsServices(Shell shell, String host, String port, String username, String password) {
	if (username != null && username.length() == 0){
		username = null;
	}
	if (password != null && password.length() == 0){
		password = null;
	}
	int svcCount = 0;
    try {
        ConnectionProxy connection = new ConnectionProxy();
        Services svc = new Services();
        if (username != null){
            connection.setUsername(username);
        }
        if (password != null){
            connection.setPassword(password);
        }
        if (host != null && !host.toLowerCase().startsWith("http")){
            int portnumber = Integer.parseInt(port);
            svc.getServices(host, portnumber, username, password);
        }else if (host != null && host.toLowerCase().startsWith("http")){
            URL url = new URL(host);
            svc.getServices(url, username, password);
        }else{
            MessageDialog.openWarning(shell,Messages.getString("ArcGISServerUtil.6"),Messages.getString("ArcGISServerUtil.7")); //$NON-NLS-1$ //$NON-NLS-2$          
        }
        // Two passes are made: the first counts matches to size the array, and the second fills
        // it. For types ImageServer, FeatureServer and ArcMapServer, svcCount is 2 and the result
        // is the names of entries 0 and 2.
        for (int i = 0; i < svc.getServicesCount(); i++){
            if ( svc.getService(i).getType().equalsIgnoreCase("imageServer") || svc.getService(i).getType().equalsIgnoreCase("ArcMapServer")) //$NON-NLS-1$
                svcCount++;
        }
        // When nothing matches, the user is warned, but an empty array is still returned rather
        // than null.
        if ( svcCount == 0){
            MessageDialog.openWarning(shell,"",Messages.getString("ArcGISServerUtil.11")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String[] aimsServices = new String[svcCount];
        int m = 0;
        for (int j = 0; j < svc.getServicesCount(); j++){
            if ( svc.getService(j).getType().equalsIgnoreCase("imageServer") || svc.getService(j).getType().equalsIgnoreCase("ArcMapServer")) //$NON-NLS-1$
            {
                aimsServices[m] = svc.getService(j).getName();
                m++;
            }
        }
        return aimsServices;
    }catch (Exception e ){
		MessageDialog.openWarning(shell,Messages.getString("ArcGISServerUtil.14"),Messages.getString("ArcGISServerUtil.15"));  //$NON-NLS-1$ //$NON-NLS-2$
        e.printStackTrace();
        return null;
    }
}

/**
 * Get a map of layers for an AIMS Map resource
 *
 * @param shell
 * @param serviceName
 * @param serviceinfo
 * @return layer names mapped to their fields, or null on failure
 */
public static HashMap<String, LayerFieldsInfo> getAIMSMapResource(Shell shell, String serviceName, HashMap serviceinfo) {
    HashMap<String, LayerFieldsInfo> map = null;
	try{
	    map = new HashMap<String, LayerFieldsInfo>();
	    String host = serviceinfo.get("hostName") == null ? null : serviceinfo.get("hostName").toString();
	    // The port defaults to 5300 when absent; a non-numeric value throws, and the catch turns
	    // that into null.
	    int port = serviceinfo.get("port") == null ? 5300 : Integer.parseInt(serviceinfo.get("port").toString());
	    String user = serviceinfo.get("userName") == null ? null : serviceinfo.get("userName").toString();
	    String password = serviceinfo.get("password") == null ? null : serviceinfo.get("password").toString();

	    // Empty credentials become null so that the server calls below run without authentication.
	    if (user != null && user.length() == 0){
	        user = null;
	    }
	    if (password != null && password.length() == 0){
	        password = null;
	    }
	    if ( host != null &&  serviceName != null){
	        ConnectionProxy connection = new ConnectionProxy();
	        Services services = null;
	        // Connection type 0 is set for the host and port form, and type 1 for the URL form,
	        // matching how the service list is fetched.
	        if (host != null && !host.toLowerCase().startsWith("http")){
	            services = new Services();
	            connection.setHost(host);
	            connection.setPort(port);
	            connection.setConnectionType(0);
	            services.getServices(host, port, user, password);
	        }else if (host != null && host.toLowerCase().startsWith("http")){
	            services = new Services();
	            URL url = null;
	            try
	            {
	                url = new URL(host);
	            }
	            catch (Exception e)
	            {
	        		MessageDialog.openWarning(shell,Messages.getString("ArcGISServerUtil.14"),Messages.getString("ArcGISServerUtil.15"));  //$NON-NLS-1$ //$NON-NLS-2$
	                e.printStackTrace();
	            }
	            connection.setUrl(url);
	            connection.setConnectionType(1);
	            services.getServices(url, user, password);
	        }
	        if (user != null){
	            connection.setUsername(user);
	        }
	        if (password != null){
	            connection.setPassword(password);
	        }
	        // Username, password, message display and service name must all be set on the
	        // connection before initMap or buildDataFrames reads it below.
	        connection.setDisplayMessages(false);
	        connection.setService(serviceName);

	        Service aimsService = null;
	        int resourceType = 0;
	        // Only an ImageServer entry whose name equals serviceName decides the type: version
	        // "ArcMap" (any case) gives 0, anything else gives 1. If no entry matches,
	        // resourceType stays 0 and the data-frame path is taken.
	        for (int i = 0; i < services.getServicesCount(); i++){
	            aimsService = services.getService(i);

	            if ( aimsService.getName().equals(serviceName) && aimsService.getType().equalsIgnoreCase("ImageServer") ) //$NON-NLS-1$
	            {
	                if (aimsService.getVersion().equalsIgnoreCase("ArcMap")) //$NON-NLS-1$
	                    resourceType = 0;
	                else
	                    resourceType = 1;
	                break;
	            }  
	        }

	        Map aimsMap = null;
	        if (resourceType == 1){
	            aimsMap = new Map();
	            aimsMap.initMap(connection,96,false,false,true,false);
	        }
	        else if (resourceType == 0){
	            // Only the first data frame's map is used; the other frames are ignored.
	            DataFramesCollection dataframeColl = new DataFramesCollection();
	            dataframeColl.buildDataFrames(connection,96,false,false,true,false);
	            int dataframeIndex = 0;    
	            int count = dataframeColl.getDataFramesCount();
	            if (count <= 0) return null;
	            DataFrame df = dataframeColl.getDataFrame(dataframeIndex);
	            aimsMap = df.getMap();
	        }

	        Layers aimsLayers = aimsMap.getLayers();
	        com.esri.aims.mtier.model.map.layer.Layer layer = null;
	        TableDesc aimsFields = null;
	        int colCount = 0;

	        // The stored id is the position in the full layer collection, non-feature layers
	        // included. For layers [raster, roads], roads is stored with id 1. A later layer with
	        // the same name replaces an earlier one.
	        for (int i = 0; i < aimsLayers.getCount(); i++){
	            layer = aimsLayers.item(i);
	            if (layer instanceof FeatureLayer){
	                FeatureLayer fLayer = (FeatureLayer)layer;
	                Recordset recordset = fLayer.getRecordset();
	                aimsFields=recordset.getTableDesc();
	                colCount = aimsFields.getCount();
	                ArrayList<String> fields = new ArrayList<String>();
	                for (int j=0; j < colCount; j++){
	                    // The "#SHAPE#" column is skipped, compared case-insensitively, so only
	                    // attribute fields are listed.
	                    if ( !aimsFields.getFieldName(j).equalsIgnoreCase("#SHAPE#")){ //$NON-NLS-1$
	                        fields.add(aimsFields.getFieldName(j));
	                    }
	                }
	                String layername = fLayer.getName();
	                map.put(layername, new LayerFieldsInfo(i, fields));
	            }
	        }
	        return map;
	    }
	    return null;

	}catch (Exception e){
	    e.printStackTrace();
	    return null;
	}
}

/**
 * Returns the names of ImageServer services that contain at least one feature layer with address
 * match inputs, with each service listed once. A null host or any exception gives null.
 */
public static String[] getAIMSGeocodeServices(Shell shell, String host, String port, String username, String password) {
	String[] results = null;
    try {
        if (host == null){
        return null;
        }
        if (username != null && username.length() == 0){
            username = null;
        }
        if (password != null && password.length() == 0){
            password = null;
        }
        ConnectionProxy connection = new ConnectionProxy();
        Services services = null;
        if (host != null && !host.toLowerCase().startsWith("http")){
        	services = new Services();
        	connection.setHost(host);
        	// The port is parsed here and again two lines below; a non-numeric value throws and
        	// ends up as a null result.
        	connection.setPort(Integer.parseInt(port));
        	connection.setConnectionType(0);
        	services.getServices(host, Integer.parseInt(port), username, password);
        }else if (host != null && host.toLowerCase().startsWith("http")){
        	services = new Services();
        	URL url = null;
        	try {
        		url = new URL(host);
        	}catch (Exception e) {
				MessageDialog.openWarning(shell,Messages.getString("ArcGISServerUtil.14"),Messages.getString("ArcGISServerUtil.15"));  //$NON-NLS-1$ //$NON-NLS-2$
				e.printStackTrace();
        	}
        	connection.setUrl(url);
        	connection.setConnectionType(1);
        	services.getServices(url, username, password);
        }
        if (username != null){
        	connection.setUsername(username);
        }
        if (password != null){
        	connection.setPassword(password);
        }
        connection.setDisplayMessages(false);

        Service aimsService = null;
        int resourceType = 0;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < services.getServicesCount(); i++){
        	aimsService = services.getService(i);

        	if ( aimsService.getType().equalsIgnoreCase("ImageServer") ) { //$NON-NLS-1$
        		String serviceName = aimsService.getName();
        		if ( serviceName != null){
        			// A single connection is reused for every candidate: its service is switched
        			// before each map is built.
        			connection.setService(serviceName);
        			// Here the kind of service is chosen by the service-group prefix
        			// "ImageServerArcMap" (case-sensitive), not by the version as in
        			// getAIMSMapResource.
        			if (aimsService.getServiceGroup().startsWith("ImageServerArcMap")) //$NON-NLS-1$
        				resourceType = 0;
        			else
        				resourceType = 1;

        			Map aimsMap = null;
        			if (resourceType == 1){
        				aimsMap = new Map();
        				aimsMap.initMap(connection,96,false,false,false,true);
        			}
        			else if (resourceType == 0){
        				DataFramesCollection dataframeColl = new DataFramesCollection();
        				dataframeColl.buildDataFrames(connection,96,false,false,false,true);
        				int dataframeIndex = 0;
        				int count = dataframeColl.getDataFramesCount();
        				// A data-frame service with no frames is skipped rather than ending the
        				// search.
        				if (count <= 0) continue;
        				DataFrame df = dataframeColl.getDataFrame(dataframeIndex);
        				aimsMap = df.getMap();
        			}

        			Layers aimsLayers = aimsMap.getLayers();
        			com.esri.aims.mtier.model.map.layer.Layer layer = null;
        			for (int j = 0; j < aimsLayers.getCount(); j++){
        				layer = aimsLayers.item(j);
        				AddressMatchInputs addressMatch = null;
        				if (layer instanceof FeatureLayer){
        					addressMatch = ((FeatureLayer) layer).getAddressMatchInputs();
        					// The first feature layer with address match inputs qualifies the
        					// service, and break stops scanning its other layers. This is how each
        					// service is added only once.
        					if (addressMatch != null){
        						list.add(serviceName);
        						break;
        					}
        				}
        			}
        		}
        	}
        }
        // results is assigned only once the loop has finished, so any exception thrown earlier
        // leaves it null.
        results = new String[list.size()];
        for (int i = 0; i < results.length; i++){
        	results[i] = list.get(i).toString();
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    return results;        
}

/**
 * Get a map of layer for AWS service
 *
 * @param service -- AWS service
 * @param username -- user name for log in
 * @param password -- password for log in
 * @return
 */
public static HashMap<String, LayerFieldsInfo> getAWSQueryResource(
        String service, String username, String password)
        throws MalformedURLException, RemoteException
{
    HashMap<String, LayerFieldsInfo> map = new HashMap<String, LayerFieldsInfo>();
    ArrayList<String> fields = new ArrayList<String>();
    IAuthentication_BindingStub authentication = new IAuthentication_BindingStub(
            new URL(AWSauthEndpointURL), null);
    String token = authentication.getToken(username, password);
    ISpatialQuery_PortType spatialQuery = new ISpatialQuery_BindingStub(new URL(spatialQueryEndPointURL), null);
    SpatialQueryInfo[] infos = spatialQuery.getAvailableFieldNames(new String[]{service}, token);
    if (infos != null && infos.length > 0){
        FieldDesc[] fd = infos[0].getAvailableFields();
        if (fd != null){
            for (int i = 0; i < fd.length; i++){
                if (fd[i].getName() != null)
                    fields.add(fd[i].getName());
            }
        }	
    }
    map.put("0", new LayerFieldsInfo(0, fields));

    return map;
}

/**
 * Reads the name from the project-scoped node "com.esri.arcgis.server.templates" under the key
 * "FacesConfigName". It falls back to "faces-config.xml" when the key is unset.
 */
public static String getFacesConfigName(IProject pj)
{
    IScopeContext scope = new ProjectScope(pj);
    if (scope != null)
    {
        IEclipsePreferences node = scope.getNode("com.esri.arcgis.server.templates");
        if (node != null)
        {
            return node.get("FacesConfigName", "faces-config.xml");
        }
    }

    //default value is faces-config.xml
    return "faces-config.xml";
}

/**
 * Stores the name under the same node and key that getFacesConfigName reads.
 */
public static void setFacesConfigName(IProject pj, String name)
{
    IScopeContext scope = new ProjectScope(pj);
    if (scope != null)
    {
        IEclipsePreferences node = scope.getNode("com.esri.arcgis.server.templates");
        if (node != null)
        {
            node.put("FacesConfigName", name);
            try
            {
                // flush writes the node to the project's backing store. If that fails, the error
                // is only printed, and the new value stays in the in-memory node.
                node.flush();
            }
            catch (BackingStoreException e)
            {
                e.printStackTrace();
            }
        }
    }
}

/**
 * Resolves WEB-INF/<configured name> under the web content root. It returns null when that root
 * can't be found; the file itself may not exist.
 */
public static IFile  getFacesConfigFile(IProject pj)
{
    String filename = getFacesConfigName(pj);

    IFolder folder = getWebFolder(pj);
    if (folder == null) return null;

    return folder.getFile("WEB-INF/" + filename);
}

/**
 * Follows project, then virtual component, then root folder, then underlying IFolder. It returns
 * null as soon as any step yields nothing.
 */
public static IFolder getWebFolder(IProject pj)
{
    if ( pj == null) return null;

    IVirtualComponent vc = ComponentCore.createComponent(pj);
    if ( vc == null ) return null;
    IVirtualFolder vf = vc.getRootFolder();
    if ( vf == null ) return null;
    IFolder folder = (IFolder) vf.getUnderlyingFolder();
    if ( folder == null ) return null;
    return folder;
}

/**
 * This method will encrypt passed argument.
 *
 * @param password
 *            password to be encrypted.
 * @return String encrypted password or null.
 */
static String encryptPassword(String password) {

	if (password == null) {
		return null;
	}

	String passwd = null;
	Cryptographer crypt = new Cryptographer();
	try {
		passwd = crypt.encrypt(password);
	} catch (UnsupportedEncodingException ex) {
		ex.printStackTrace();
	}
	return passwd;
}

/**
 * This method will decrypt passed argument.
 *
 * @param password
 *            encrypted password
 * @return String decrypted password or null.
 */
static String decryptPassword(String password) {

	if (password == null) {
		return null;
	}

	String passwd = null;
	Cryptographer crypt = new Cryptographer();
	try {
		passwd = crypt.decrypt(password);
	} catch (UnsupportedEncodingException ex) {
		ex.printStackTrace();
	}
	return passwd;
}

	/**
	 * Get a map of layer names to layer id and fields
	 * @param objectname
	 * @param user
	 * @param password
	 * @param domain
	 * @param host
	 * @return
	 */
	static HashMap<String, LayerFieldsInfo>  getAGSResource(String objectname, String user, String password, String domain, String host)
	{
		HashMap<String, LayerFieldsInfo> map = new HashMap<String, LayerFieldsInfo>();

	    ServerInitializer serverInitializer = new ServerInitializer();
	    // The server is initialised with domain and credentials before connect, because the
	    // connection below relies on it.
	    serverInitializer.initializeServer(domain, user, password);
	    IServerContext ctx = null;
		try
		{
		    ServerConnection serverConnection = new ServerConnection();
		    serverConnection.connect(host);


		    // A server context is created for objectname as a "MapServer" object. The cast on the
		    // next line assumes that type.
		    ctx = serverConnection.getServerObjectManager().createServerContext(objectname,"MapServer");
		    MapServer ms = (MapServer) ctx.getServerObject();
		    String mapName  = ms.getDefaultMapName();
		    // Only the default map's layers are read.
		    IMapServerInfo si = ms.getServerInfo(mapName);

		    IMapLayerInfos infos = si.getMapLayerInfos();
		    for (int i=0; i < infos.getCount(); i++)
		    {
		    	IMapLayerInfo layer = infos.getElement(i);
			    IFields fields = layer.getFields();
			    if ( fields != null )
			    {
				    String layername = layer.getName();
				    int layerid = layer.getID();
					ArrayList<String> fieldnames = new ArrayList<String>();
					for ( int j=0; j < fields.getFieldCount(); j++)
					{
						fieldnames.add(fields.getField(j).getName());
					}
					map.put(layername, new LayerFieldsInfo(layerid, fieldnames));
			    }
		    }
		}
	    catch (UnknownHostException ex)
	    {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.getString("ConfigTaskDialog.149"), ex.toString()); //$NON-NLS-1$
	    	ex.printStackTrace();
	    }
	    catch (IOException ex)
	    {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.getString("ConfigTaskDialog.150"), ex.toString()); //$NON-NLS-1$
	    	 ex.printStackTrace();
	    }
	    finally
	    {
	    	// The context is released in finally, so it is released whether the layer scan
	    	// succeeded or threw. A failure to release is only printed.
	    	if (ctx != null)
	    	{
	    		try
	    		{
	    			ctx.releaseContext();
	    		}
	    		catch (IOException ex)
	    		{
	    			ex.printStackTrace();
	    		}
	    	}
	    }
		return map;
	}
	
	/**
	 * A non-empty ARCGISHOME value in the plugin preference store wins. Otherwise the environment
	 * variable of the same name is returned, which may be null.
	 */
	public static String getARCGISHOME() {
		ArcGISPlugin plugin = ArcGISPlugin.getDefault();
		String arcgishome = plugin.getPreferenceStore().getString("ARCGISHOME");
		if (arcgishome != null && arcgishome.length() > 0) {
			return arcgishome;
		}

		return System.getenv("ARCGISHOME");
	}
}
