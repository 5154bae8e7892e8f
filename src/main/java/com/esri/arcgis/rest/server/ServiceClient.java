/*
 * Provides a base for REST service handlers. Subclasses supply the service name, type and
 * capabilities, and optionally a config, extension type and cache max-age values. `handleRequest`
 * copies the caller's `AGSInput` into an `AGSRequest` and runs it under this service's name and
 * type. The cache helpers first resolve where a service's tile cache lives: a local directory, a
 * datastore path, or a cloud/object store with decrypted connection details. They then read and
 * memoize the service's root JSON description from that location. Portal item IDs are looked up
 * from the service config first, then from the admin API, and each lookup is memoized through
 * `ClientUtil.passThruCache`.
 */
package com.esri.arcgis.rest.server;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileReader;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletInputStream;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses must supply name, type and capabilities; the other hooks return null unless
 * overridden.
 */
public abstract class ServiceClient 
{
	public abstract String getServiceName();
	public abstract String getServiceType();
	/**
	 * May return null, which `handleRequest` skips and `supportsCapability` treats as supporting
	 * nothing.
	 */
	public abstract String getCapabilities();
	
	public String getServiceMaxAge()
	{
		return null;
	}
	
	public String getServiceSharedMaxAge() 
	{
	  return null;
	}
	
	public String getExtensionType()
	{
		return null;
	}
	
	/**
	 * With the default null config, `getPortalItemId` always falls through to the admin lookup.
	 */
	protected JSONObject getServiceConfig()
	{
		return null;
	}
	
	/**
	 * A null input is replaced by an empty built `AGSInput` so the getters below can be called
	 * safely. Each optional field is set on the builder only when non-null, so builder defaults
	 * stay in place for absent values.
	 */
	public AGSResponse handleRequest(String resourceName, String operationName, JSONObject params, AGSInput input) 
	{
		input = input == null ? new AGSInput.Builder().build() : input;

		AGSRequest.Builder builder = new AGSRequest.Builder();
		String capabilities = getCapabilities();
		if (capabilities != null) 
		{
			builder.capabilities(capabilities);
		}

		if (resourceName != null) 
		{
			builder.resourceName(resourceName);
		}

		if (operationName != null) 
		{
			builder.operationName(operationName);
		}

		if (params != null) 
		{
			builder.operationInput(params);
		}

		String extensionType = getExtensionType();
		if (extensionType != null) 
		{
			builder.extensionName(extensionType);
		}
		
		UserRoles userRoles = input.getUserRoles();
		if (userRoles != null) 
		{
			builder.userRoles(userRoles);
		}
		
		String requestId = input.getRequestId();
		if (requestId != null) 
		{
			builder.requestId(requestId);
		}		
		
		String originalRequestUrl = input.getOrginalRequestUrl();
		if (originalRequestUrl != null) 
		{
			builder.orginalRequestUrl(originalRequestUrl);
		}
		
		String envProperties = input.getEnvProperties();
		if (envProperties != null) 
		{
			builder.envProperties(envProperties);
		}

		String contentType = input.getRequestContentType();
		if (contentType != null) 
		{
			builder.requestContentType(contentType);
		}
		
	    // Set even when null, unlike the optional fields above.
	    String requestMethod = input.getRequestMethod();
	    builder.requestMethod(requestMethod);
		// The raw body stream is forwarded only for the octet-stream content type; for any other
		// type it is not passed on even if present.
		if (input.getRequestContentType() != null && input.getRequestContentType().equals(CONTENT_TYPE_STREAM))
		{
		  ServletInputStream inputStream = input.getRequestInputStream(); 
		  if  (inputStream != null)
		  {
		    builder.requestInputStream(inputStream);
		  }
		}
		
		
		builder.setUnderAdminHierarchy(input.isUnderAdminHierarchy());

		// The cfg name and type recorded on the request always come from this service, not from
		// the input.
		builder.outputFormat(input.getOutputFormat()).requestProperties(input.toRequestProperties()).requestContextUrl(input.getRequestContextUrl()).orginalRequestCfgName(this.getServiceName()).orginalRequestCfgType(this.getServiceType());

		AGSRequest request = builder.build();
		return request.handleRequest(this.getServiceName(), this.getServiceType());
	}

	/**
	 * Case-insensitive substring test done with a regex. For example, capabilities
	 * "Map,Query,Data" with capability "query" gives true, and null capabilities give false.
	 */
	public boolean supportsCapability(String capability) 
	{
		String capabilities = getCapabilities();
		return capabilities!= null && capabilities.matches("(?i).*"+capability+".*");
	}
	
	/**
	 * Maps a configured cache directory path to the path this machine should read. It returns null
	 * for null input, for a path matching no cache server directory, or when the config store
	 * throws `AdminException`. A directory without the local-dir option returns the input
	 * unchanged.
	 */
	public static String getLocalCachePath(String cacheDir)
	{
		if(cacheDir==null)
		return null;
		try
		{
			ServerDirectory[] serverCacheDirectories=SiteManager.getInstance().getConfigStore().getAllServerDirs(ServerDirectoryType.CACHE);
			for(ServerDirectory sd:serverCacheDirectories)
			{
				if(sd.getDirectoryPath().equals(cacheDir))
				{
					if(sd.isUseLocalDir())
					{
						// A configured local directory that does not exist is logged as severe but
						// still returned, so callers get a path that may fail later.
						if(new File(sd.getLocalDirPath()).exists())
						{
							return sd.getLocalDirPath();
						}
						else
						{
							final String message = "9032$ERROR_LOCAL_CACHE_DIR_NOT_FOUND";
							ClientUtil.logger().log(Level.SEVERE, message, new Object[]{sd.getLocalDirPath()});
							return sd.getLocalDirPath();
						}
					}
					else
					{
						return cacheDir;
					}
				}
			}
		}
		catch(AdminException e)
		{
			ClientUtil.logger().log(Level.SEVERE, "Exception in getting local chache directory " , e);
		}
		return null;
	}
	
	/**
	 * Builds a string map describing the cache location. `physicalCacheDir` is always set. It
	 * holds "" when no `cacheDir` is configured, or the result of `getLocalCachePath`, which may
	 * be null. Datastore-backed caches add `isDatastore`="true" and may replace
	 * `physicalCacheDir`. Cloud/object stores also add `objectStore`, `cacheURL`,
	 * `connectionString` and `mediaStorageType`.
	 */
	public HashMap<String, String> getCacheStoreInfo(JSONObject serviceConfig) throws AdminException, Exception
	{
		HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();
		
		// `optString` yields "" rather than null for a missing key, so the emptiness checks below
		// cover absent keys.
		String cacheDir = serviceConfig.optString("cacheDir");
		String localCachePathDir = "";
		if (!ClientUtil.isEmptyString(cacheDir))
			localCachePathDir = getLocalCachePath(cacheDir);
		
		final String cacheStoreId = serviceConfig.optString("cacheStoreId");
		String pathInCachedStore = serviceConfig.optString("pathInCachedStore");
		serviceProcessingInformation.put("physicalCacheDir", localCachePathDir);
		
		// The datastore branch runs when `cacheDir` lies under `CLOUD_STORES` or a `cacheStoreId`
		// is given. The ID takes precedence over the path lookup.
		if ((!ClientUtil.isEmptyString(cacheDir) && cacheDir.startsWith(CLOUD_STORES)) || !ClientUtil.isEmptyString(cacheStoreId))
		{
			DataItem dataItem = null;
			if(!ClientUtil.isEmptyString(cacheStoreId))
			{
				dataItem = SiteManager.getInstance().getDataspaceManager().findItemById(cacheStoreId, false);
			}
			else
			{
				dataItem = SiteManager.getInstance().getDataspaceManager().findItemByPath(cacheDir);
			}
			if(dataItem == null)
			{
				ClientUtil.logger().log(Level.FINE, "9035$ERROR_CLOUD_STORE_NOT_FOUND", new Object[]{ cacheDir });
				// Thrown without a message; the reason appears only in the FINE-level log.
				throw new Exception();
			}
			serviceProcessingInformation.put("isDatastore", "true");
			if(dataItem.getType() == DataItemType.CLOUD_STORE || dataItem.getType() == DataItemType.OBJECT_STORE )
			{
				getCloudStoreInfoFromDataItem(serviceProcessingInformation, pathInCachedStore, dataItem);
			}
			else 
			{
				// A non-cloud data item's own path is used. For example, path "/data/cache" with
				// `pathInCachedStore` "svc" gives "/data/cache" + separator + "svc".
				String dataStoreCacheDir  = dataItem.getInfo().optString("path");
				if(!ClientUtil.isEmptyString(pathInCachedStore))
					dataStoreCacheDir = dataStoreCacheDir + File.separator + pathInCachedStore;
				serviceProcessingInformation.put("physicalCacheDir", dataStoreCacheDir);
			}
		}
		return serviceProcessingInformation;
	}
	
	/**
	 * Validates `objectStore`, provider and `connectionString` in that order; the first missing
	 * one is logged by name and a bare `Exception` is thrown. It then writes the object-store keys
	 * into the supplied map, overwriting `physicalCacheDir`.
	 */
	private void getCloudStoreInfoFromDataItem(HashMap<String, String> serviceProcessingInformation, String cachePath, DataItem dataItem) throws Exception
	{
		if (dataItem == null) 
		{
			ClientUtil.logger().log(Level.FINE, "9035$ERROR_CLOUD_STORE_NOT_FOUND", new Object[] { "dataItem" });
			throw new Exception();
		}
		
		org.json.JSONObject info = RUtil.convertArcgisJSONToOrgJSON(dataItem.getInfo());
		
		if (!info.has("objectStore")) 
		{
			ClientUtil.logger().log(Level.FINE, "9036$ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND", new Object[] { "objectStore" });
			throw new Exception();
		}

		String provider = dataItem.getProvider();
		if (provider.isEmpty()) 
		{
			ClientUtil.logger().log(Level.FINE, "9036$ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND", new Object[] { "provider" });
			throw new Exception();
		}

		String connectionString = info.optString("connectionString");
		if(connectionString.isEmpty()) 
		{
			ClientUtil.logger().log(Level.FINE, "9036$ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND", new Object[] { "connectionString" });
			throw new Exception();
		}

		String objectStore = info.optString("objectStore");
		serviceProcessingInformation.put("objectStore" , objectStore);
		
		String cacheURL ;
		if(!ClientUtil.isEmptyString(cachePath))
		{
			// A leading slash is dropped so joining with the separator does not double it. For
			// example, `objectStore` "bucket" and `cachePath` "/a/b" give "bucket/a/b" where the
			// separator is "/".
			cachePath = (cachePath.startsWith("/") ? cachePath.substring(1) : cachePath);
			cacheURL = objectStore + File.separator +cachePath;
		}
		else
		{
			// The default layout sits under "arcgiscache". Map service "F/S" gives
			// "bucket/arcgiscache/F_S". Image service "S" gives
			// "bucket/arcgiscache/S_ImageServer", using the type as returned. Other types stay at
			// "bucket/arcgiscache".
			cacheURL = objectStore + File.separator + "arcgiscache";
			String sName = getServiceName();
			String sType = getServiceType();
			String normType = StringUtil.normalize(sType, StringUtil.LOWER);
			if(normType.equals("mapserver"))
			{
				cacheURL = cacheURL + File.separator + sName.replaceAll("/", "_");
			}
			else if(normType.equals("imageserver"))
			{
				cacheURL = cacheURL + File.separator+ sName + "_" +sType ;
			}
		}
		serviceProcessingInformation.put("physicalCacheDir", cacheURL);
		serviceProcessingInformation.put("cacheURL", cacheURL);
		// Values carrying the "{crypt}" prefix are decrypted before storing; others are stored
		// as-is.
		serviceProcessingInformation.put("connectionString", ( connectionString.startsWith("{crypt}")?
				new Cryptographer().decryptWithPrefix(connectionString):connectionString));
		serviceProcessingInformation.put("mediaStorageType", provider);
	}
	
	public static final String CLOUD_STORES  = "/cloudStores";
	/**
	 * Resolves the cache location, derives the directory and root resource for the service type,
	 * and memoizes the parsed description. A null `physicalCacheDir`, reachable when
	 * `getLocalCachePath` returns null, raises `RuntimeException`.
	 */
	public JSONObject getServiceDescription(final JSONObject serviceConfig) throws Exception
	{
		final HashMap<String, String> storeInfoMap =getCacheStoreInfo(serviceConfig);
		String cacheDir = storeInfoMap.get("physicalCacheDir");
		if(cacheDir==null)
		{
			throw new RuntimeException("Cache datastore is not configured for this service");
		}
		
		final String serviceName = getServiceName();
		final String serviceType = getServiceType();
		final String isDatastore = storeInfoMap.get("isDatastore");

		String rootResource = ROOT_DESC_FILE;
		// Local caches get a per-type subdirectory. Given `cacheDir` "/c": map service "F/S" gives
		// "/c/F_S" with mapserver.json; vector tiles "S" give "/c/VectorCache/S/VectorTileServer"
		// with root.json. Any other type keeps "/c" and `ROOT_DESC_FILE`.
		if (isDatastore == null || isDatastore.equals("false"))
		{
			StringBuilder physicalCacheDirBuilder = new StringBuilder(cacheDir);
			if (StringUtil.normalize(serviceType, StringUtil.LOWER).equals("mapserver"))
			{
				physicalCacheDirBuilder.append("/").append(serviceName.replaceAll("/", "_"));
				rootResource = "mapserver.json";
			}
			else if (StringUtil.normalize(serviceType, StringUtil.LOWER).equals("imageserver"))
			{
				physicalCacheDirBuilder.append("/").append(serviceName).append("_" + serviceType);
				rootResource = "imageserver.json";
			}
			else if (StringUtil.normalize(serviceType, StringUtil.LOWER).equals("vectortileserver"))
			{
				physicalCacheDirBuilder.append("/").append("VectorCache");
				physicalCacheDirBuilder.append("/").append(serviceName).append("/VectorTileServer");
				rootResource = "root.json";
			}
			else if (StringUtil.normalize(serviceType, StringUtil.LOWER).equals("3dtilesserver"))
			{
				physicalCacheDirBuilder.append("/").append(serviceName).append("/3DTilesServer");
				rootResource = "tileset.json";
			}
			cacheDir = physicalCacheDirBuilder.toString();
		}
		// 3D tiles services always use tileset.json, including datastore-backed ones that skipped
		// the block above.
		if (StringUtil.normalize(serviceType, StringUtil.LOWER).equals("3dtilesserver"))
		{
			rootResource = "tileset.json";
		}
		
		final String resourceKey = rootResource;
		final String physicalCacheDir = cacheDir;
		// The key combines name, type and resource. For example, "F/S" as a MapServer gives
		// "F/SMapServer:ServiceDescription::mapserver.json".
		return ClientUtil.passThruCache(serviceName+serviceType+":ServiceDescription::"+resourceKey, new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception
			{
				JSONObject serviceDescription = null;
				
				String objectStore = storeInfoMap.get("objectStore");
				CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = null;
				String connectionString = null;
				// Only an object-store location supplies a connection string and a storage type
				// from the provider; otherwise the type is resolved from null.
				if (!ClientUtil.isEmptyString(objectStore))
				{
					connectionString = storeInfoMap.get("connectionString");
					String mediaStorageType = storeInfoMap.get("mediaStorageType");
					cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
				}
				else
				{
					cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(null);					
				}
				ClientUtil.logger().fine("Retrieving " + serviceName + " from " + physicalCacheDir);
				serviceDescription = getServiceDescription(physicalCacheDir , resourceKey , objectStore , null  ,cacheRandomAccessFileType,connectionString);
				return serviceDescription;
			}
		});
	}
	
	public static JSONObject getServiceDescription(String physicalCacheDir, String resource, String bucketName,String mapName, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType,	String connectionString)throws Exception
	{
		return getServiceDescriptionInternal(physicalCacheDir, resource, bucketName, cacheRandomAccessFileType, connectionString, false);
	}
	
  /**
   * The bucket name doubles as the cache directory, so the resource is read relative to the bucket
   * root, with optional forced gzip decoding.
   */
  public static JSONObject getServiceDescription(String resource, String bucketName, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType,
      String connectionString, boolean isGZCompressed)throws Exception
  {
    return getServiceDescriptionInternal(bucketName, resource, bucketName, cacheRandomAccessFileType, connectionString, isGZCompressed);
  }

  /**
   * Builds a reader for the location and reads `resource` under `physicalCacheDir`, falling back
   * to `ROOT_DESC_FILE` in the same directory. It returns parsed JSON, or null when neither file
   * yields data or any step throws. Exceptions are logged only at FINE.
   */
  private static JSONObject getServiceDescriptionInternal(String physicalCacheDir, String resource, String bucketName, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType,
      String connectionString, boolean isGZCompressed)throws Exception
	{
		String resourcePath = null;
		try
		{
			TileReader tr = new ExplodedTileReader(physicalCacheDir);
			
			tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));
			
			 
			resourcePath = physicalCacheDir + File.separator + resource;
			
			// Collapses doubled slashes from joining. For example, "/c/" + "/" + "root.json" gives
			// "/c//root.json", which becomes "/c/root.json".
			resourcePath = resourcePath.replace("//", "/");
			
			Tile tile = tr.readMapTile(resourcePath, null);
			if(tile==null)
			{
				// The fallback swaps only the last segment. For example, "/c/F_S/mapserver.json"
				// becomes "/c/F_S/root.json"; if the resource already was root.json, the same path
				// is read again.
				resourcePath = resourcePath.substring(0, resourcePath.lastIndexOf(File.separator))+File.separator+ROOT_DESC_FILE;
				tile = tr.readMapTile(resourcePath, null);
			}
			String serviceDescription = null;
			if(tile!=null)
			{
				// The ".gz" test applies to whichever path was actually read, including the
				// fallback.
				if(isGZCompressed || resourcePath.toLowerCase().endsWith(".gz"))
				{
					serviceDescription = FileUtil.convertStreamToString(new GZIPInputStream(tile));
				}
				else
				{
					serviceDescription = FileUtil.convertStreamToString(tile);
				}
			}
			if(serviceDescription == null)
			{
				return null;
			}
			return new JSONObject(serviceDescription);
		} 
		catch (Exception e)
		{
		  ClientUtil.logger().log(Level.FINE,"Exception in getting ServiceDescription for resource ",e);
		}
		return null;
	}
	
	public static final String CONTENT_TYPE_STREAM = "application/octet-stream";
	public static final String ROOT_DESC_FILE = "root.json";
	
	/**
	 * Memoized per service name and type. The value can be null or empty when neither the config
	 * nor the admin API supplies an ID.
	 */
	public String getPortalItemId()
	{
		final String cacheKey = "portalItemId_"+getServiceName()+"_"+ getServiceType();
		return ClientUtil.passThruCache(cacheKey, new Callable<String>() 
		{
			public String call() throws Exception 
			{
				// First get it from service config
				JSONObject serviceConfig = getServiceConfig();
				String portalItemId = getPortalItemIdFromServiceConfig(serviceConfig);
				if (portalItemId == null || portalItemId.isEmpty()) 
				{
					// Not found in service config
					// Get it from ArcGIS Server Admin API
					ClientUtil.logger().log(Level.FINE, "Getting Service Item ID from Admin for service: " + getServiceName());
					portalItemId = getPortalServiceItemIdFromAdmin();
				}
				if (portalItemId != null && !portalItemId.isEmpty()) 
				{
					ClientUtil.logger().log(Level.FINE, "Service Item ID: " + portalItemId);
				} 
				else 
				{
					ClientUtil.logger().log(Level.FINE, "Service Item ID is not configured for service: " + getServiceName());
				}
				return portalItemId;
			}
		});
	}
	
	/**
	 * Only the first entry of `portalProperties.portalItems` is used. For example,
	 * [{"itemID":"a"},{"itemID":"b"}] yields "a".
	 */
	private String getPortalItemIdFromServiceConfig(JSONObject serviceConfig) 
	{
		if (serviceConfig != null) 
		{
			ClientUtil.logger().log(Level.FINE, "Service Config: " + serviceConfig.toString());
		}
		if (serviceConfig != null && serviceConfig.has("portalProperties")) 
		{
			JSONObject propJson = serviceConfig.optJSONObject("portalProperties");
			if (propJson != null && propJson.has("portalItems")) 
			{
				JSONArray portalItemsArray = propJson.optJSONArray("portalItems");
				if (portalItemsArray != null && portalItemsArray.length() > 0) 
				{
					JSONObject firstItem = portalItemsArray.optJSONObject(0);
					if (firstItem != null && firstItem.has("itemID")) 
					{
						return firstItem.optString("itemID");
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Queries the admin API, itself memoized, for the service. It prefers the service's own portal
	 * item ID and otherwise scans `portalItems`. Any exception leaves the result null.
	 */
	private String getPortalServiceItemIdFromAdmin()
	{
		// The first two entries are passed as folder and service name to the admin client and
		// cache keys.
		final String [] folderService = ClientUtil.splitServiceName(getServiceName());
		
		// This key differs in shape from the one in `getPortalItemId`, so both caches can hold
		// entries for the same service.
		final String cacheKey = folderService[0]+"_"+folderService[1]+"_"+ getServiceType();
		
		return ClientUtil.passThruCache(cacheKey, new Callable<String>() 
		{
			public String call() throws Exception 
			{
				String serviceItemId = null;
				try 
				{
					String serviceCacheKey = ServiceNameBuilder.buildFQServiceNameKey(folderService[0], folderService[1], getServiceType());
					Service service = ClientUtil.passThruCache(serviceCacheKey, new Callable<Service>() 
					{
						@Override
						public Service call() throws Exception 
						{
							AdminClient adminClient = new AdminClient();
							return adminClient.getService(folderService[0], folderService[1], getServiceType());	
						}
					});
					if (service != null) 
					{
						serviceItemId = service.getPortalItemId();
						if (ClientUtil.isEmptyString(serviceItemId)) 
						{
							PortalProperties prop = service.getPortalProperties();
							
							JSONArray jsonArray = RUtil.convertArcgisJSONArrayToOrgJSONArray(prop.optJSONArray("portalItems"));
							if (jsonArray != null && jsonArray.length() > 0) 
							{
								// The loop does not stop at a match, so the last item whose type
								// equals the service type case-insensitively wins.
								for (int i = 0; i < jsonArray.length(); i++) 
								{
									JSONObject jsonObj = jsonArray.getJSONObject(i);
									if (jsonObj != null && jsonObj.has("type")) 
									{
										String type = jsonObj.optString("type");
										if (type != null && type.equalsIgnoreCase(getServiceType())) 
										{
											serviceItemId = jsonObj.optString("itemID");
										}
									}
								}
							}
						}
					}
				} 
				catch (Exception e) 
				{
					ClientUtil.logger().log(Level.FINEST, "Unable to service portalServiceItemId");
				}
				ClientUtil.logger().log(Level.FINE, "Service Item ID: " + serviceItemId);
				return serviceItemId;
			}
		});
	}
	
	public void cacheToAggregatedResource(String key, JSONObject jsonObject)
	{
		
	}
	
}
