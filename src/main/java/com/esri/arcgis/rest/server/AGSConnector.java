/*
 * Declares what the REST layer needs from the server: resolve a service by name and type, fetch
 * service configuration, item info, folders, data stores, cluster machines and web adaptors, clear
 * service or data source caches, and report the license level and closed state.
 * AGSRequest.handleRequest and AGSSchemaRequest.getSchema call the two-argument getService on the
 * instance held by AGSConnectorFactory.
 */
package com.esri.arcgis.rest.server;

import com.esri.arcgis.rest.server.catalog.ClientFolder;
import com.esri.arcgis.rest.server.catalog.License;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AGSConnector {

	public AGSService getService(String serviceName, String serviceType);

	public AGSService getService(String serviceName, String serviceType, boolean withRetries);

	public JSONObject getServiceConfig(String serviceName, String serviceType, String extensionType);

	public JSONObject getServiceConfigJSON(String serviceName, String serviceType);

	public ClientFolder getFolder(String folderName, UserRoles userRoles, Map<String, String> requestProperties);

	public String[] getAllMachinesInCluster(String clusterName); 
	
	public JSONArray getAllWebAdaptors();

	public void close();

	public boolean isClosed();

	public License.LicenseMode getLicenseLevel();

	public JSONObject getIteminfo(String serviceName, String serviceType);

	public void clearServiceCache(String folderName, String serviceName, String serviceType);

	public void clearDatasourceCache(String datasourceName);

	public JSONObject getDataStore(String itemID);
	
	public JSONObject getDataStoreManifest(String dataStoreID);
}
