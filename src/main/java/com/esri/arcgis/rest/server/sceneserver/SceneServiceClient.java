/*
 * Serves scene-service metadata by finding where a scene service's cache lives, loading the
 * service description JSON from there and wrapping it in a service-level document.
 * getServiceConfig reads the connector's service config and marks hosted services with an isHosted
 * flag and a static ETag. getProcessingInformation turns cacheDir, cacheStoreId and related
 * settings into a flat string map of storage details. getServiceDescription(sublayerId) combines
 * that map with isCloudStore to pick a resource path and reads it from object storage or a data
 * store directory, with fallbacks. Otherwise it reads sceneserver.json files under the local cache
 * folder.
 */
package com.esri.arcgis.rest.server.sceneserver;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.datastores.DataStoreTypes;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SceneServiceClient extends ServiceClient {

	/**
	 * Service type string used in the connector lookups, in every passThruCache key and in local
	 * folder names.
	 */
	private static final String SERVICE_TYPE = "SceneServer";

	/**
	 * Prefixes of cacheDir that select the cloud store, data store or file share branch in
	 * getProcessingInformation.
	 */
	private static final String CLOUD_STORES = "/cloudStores";
	private static final String DATA_STORES = "/dataStores";
	private static final String FILE_SHARES = "/fileShares";

	/**
	 * Resource names that getServiceDescription(String) uses to build the description document
	 * path; "_" is appended to the non-exploded resource when the cache format is i3sObjectStore.
	 */
	private static final String EXPLODED_SCENESERVICEDESCRIPTIONFILE_GZ = "3dSceneLayer.json.gz";
	private static final String SCENESERVICEDESCRIPTIONFILE_GZ = "0";
	private static final String I3S_OBJECT_FORMAT_SUFFIX = "_";
	private static final String I3S_OBJECTSTORE_FORMAT = "i3sObjectStore";
	private static final String SCENESERVICEDESCRIPTIONFILE_JSON = "sceneserver.json";
	private static final String SCENESERVICEDESCRIPTION_FROM_LAYER_FILE_JSON = "0";
	private final String serviceName;

	/**
	 * A null name is rejected here because the name is concatenated into every path and cache key.
	 */
	public SceneServiceClient(String serviceName) {
		if (serviceName == null)
			throw new NullPointerException("serviceName");

		this.serviceName = serviceName;
	}

	@Override
	public String getCapabilities() {
		return getServiceConfig().optString("capabilities", "");
	}

	@Override
	public String getServiceName() {
		return this.serviceName;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	/**
	 * getSceneServerConfigFile returns an empty object instead of null when the file is missing or
	 * unreadable, so serviceItemId is added in that case too, giving a document that holds only
	 * the portal item id.
	 */
	public JSONObject getServiceDescription() {
		JSONObject serviceDescription = getSceneServerConfigFile(SCENESERVICEDESCRIPTIONFILE_JSON);

		if(serviceDescription !=null){
			serviceDescription.put("serviceItemId", getPortalItemId());
		}
		return serviceDescription;
	}

	public JSONObject getServiceDescriptionForSublayers(String sublayerId) {
		// For sublayer "3" this builds "/sublayers/3/sceneserver.json", which is appended to the
		// per-service cache folder path.
		StringBuilder sublayerJson = new StringBuilder("/sublayers/").append(sublayerId).append("/" + SCENESERVICEDESCRIPTIONFILE_JSON);
		JSONObject serviceDescription = getSceneServerConfigFile(sublayerJson.toString());

		if(serviceDescription !=null){
			serviceDescription.put("serviceItemId", getPortalItemId());
		}
		return serviceDescription;
	}

	/**
	 * Reads and parses a JSON file at the base path plus configFileName. A missing file, or one
	 * that fails to read or parse, yields a new empty JSONObject; a failure is also logged as a
	 * warning. Callers therefore never get null from here.
	 */
	public JSONObject getSceneServerConfigFile(String configFileName) {
		StringBuffer ssdPath = getSceneServerConfigBasePath().append(configFileName);
		File ssdFile = new File(ssdPath.toString());
		if (ssdFile.exists()){
			try {
				return new JSONObject(FileUtil.readFileAsString(ssdFile.getAbsolutePath()));
			} catch (Exception e) {
				ClientUtil.logger().log(Level.WARNING, "Failed to read or parse SceneServer config file: " + ssdFile.getAbsolutePath() + ". Error: " + e.getMessage(), e);
			}
		}
		return new JSONObject();
	}

	/**
	 * Builds cacheDir, separator, service name, "_SceneServer", separator; for cacheDir "/c" and
	 * service "Foo" on a Unix-style system that is "/c/Foo_SceneServer/". It reads the connector's
	 * config directly, not through getServiceConfig.
	 */
	private StringBuffer getSceneServerConfigBasePath() {
		JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
		String cacheDir = serviceConfig.optString("cacheDir");

		return new StringBuffer(cacheDir)
				.append(File.separator)
				.append(serviceName)
				.append("_" + SERVICE_TYPE)
				.append(File.separator);
	}

	@Override
	public JSONObject getServiceConfig() {
		// The loader result is fetched via passThruCache under service name +
		// "SceneServer:SceneServerConfig". getCapabilities, getStaticServiceETag, isHostedService,
		// isCloudStore and getProcessingInformation all read through this method.
		return ClientUtil.passThruCache(this.serviceName + SERVICE_TYPE + ":SceneServerConfig", new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(SceneServiceClient.this.serviceName, SERVICE_TYPE, null);
				JSONObject portalProps = serviceConfig.optJSONObject("portalProperties");

				// Only hosted services get staticETag and isHosted, and an existing staticETag is
				// kept. The tag is the decimal hashCode of serviceId, or of serviceName +
				// "SceneServer" when serviceId is blank, so the same id always gives the same tag.
				if (portalProps != null && portalProps.optBoolean("isHosted")) {
					if (!serviceConfig.has("staticETag")) {
						String staticEtag;

						if (!StringUtils.isBlank(serviceConfig.optString("serviceId"))) {
							staticEtag = serviceConfig.optString("serviceId");
						} else {
							staticEtag = SceneServiceClient.this.serviceName + SERVICE_TYPE;
						}
						serviceConfig.put("staticETag", String.valueOf(staticEtag.hashCode()));
					}
					serviceConfig.put("isHosted", Boolean.valueOf(true));
				}

				return serviceConfig;
			}
		});
	}

	/**
	 * Returns null for a non-hosted service unless the connector config itself carries staticETag.
	 */
	public String getStaticServiceETag() {
		return getServiceConfig().optString("staticETag", null);
	}
	
	/** 
	 * Returns true if it is a hosted service. 
	 */
	public boolean isHostedService() {
		JSONObject serviceConfig = this.getServiceConfig();
		return (serviceConfig!=null && serviceConfig.optBoolean("isHosted"));
	}

	/**
	 * Treats the service as cloud-backed when cacheDir starts with the cloud store or object store
	 * type name. Otherwise it looks up the data item for cacheStoreId and checks its type.
	 */
	public boolean isCloudStore(){
		JSONObject serviceConfig = getServiceConfig();
		String cacheDir = serviceConfig.optString("cacheDir");

		if(cacheDir!= null && (cacheDir.startsWith(DataStoreTypes.CLOUD_STORE.getName()) || cacheDir.startsWith(DataStoreTypes.OBJECT_STORE.getName()))) {
			return true;
		}
		else {
			final String cacheStoreId = serviceConfig.optString("cacheStoreId");
			if (cacheStoreId != null) {
				try {
					// The type check is fetched through passThruCache under
					// "/isCloudStore/<serviceName>"; a failed lookup is logged and reported as
					// false.
					String isCloudStoreCacheKey = "/isCloudStore/" + serviceName;
					return ClientUtil.passThruCache(isCloudStoreCacheKey, new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							DataItem di = SiteManager.getInstance().getDataspaceManager().findItemById(cacheStoreId, false);
							return di != null && (di.getType() == DataItemType.CLOUD_STORE || di.getType() == DataItemType.OBJECT_STORE);
						}
					});
				} catch (Exception e) {
					ClientUtil.logger().log(Level.WARNING, "Error getting data Item for '" + cacheStoreId + "'. Exception: " + e.getMessage(), e);
					return false;
				}
			}
		}
		return false;
	}

	
	/**
	 * Builds a map of storage details, cached under service name +
	 * "SceneServer:SceneServiceTileProcessingInformation". A non-blank cacheStoreId takes
	 * precedence over cacheDir prefixes. Without one, cacheDir picks the branch by prefix: cloud
	 * stores give object store keys, data stores and file shares give dataStoreCacheDir, and any
	 * other non-empty value gives physicalCacheDir.
	 */
	public  HashMap<String, String> getProcessingInformation() {
		return ClientUtil.passThruCache(this.serviceName + SERVICE_TYPE + ":SceneServiceTileProcessingInformation", new Callable<HashMap<String, String>>() {
			@Override
			public HashMap<String, String> call() throws Exception {
				JSONObject sceneServiceConfig = SceneServiceClient.this.getServiceConfig();
				HashMap<String,String> info = new HashMap<String,String>();
				
				String cacheDir = sceneServiceConfig.optString("cacheDir");
				String cacheStoreId = sceneServiceConfig.optString("cacheStoreId");
				
				// These five keys are always present, holding empty strings when the config lacks
				// them; getServiceDescription parses the flags with Boolean.parseBoolean, so ""
				// reads as false.
				info.put("cacheDir", cacheDir);
				info.put("isExploadedSlpk", sceneServiceConfig.optString("isExploadedSlpk"));
				info.put("isManagedCache", sceneServiceConfig.optString("isManagedCache"));
				info.put("sceneCacheFormat", sceneServiceConfig.optString("sceneCacheFormat"));
				info.put("capabilities", sceneServiceConfig.optString("capabilities"));
				String cachePath = sceneServiceConfig.optString("cachePath");
				
				// The store-id branch uses pathInCachedStore rather than cachePath. Lookup errors,
				// including an invalid cloud item, are logged as warnings and the loader still
				// returns the map.
				if (!StringUtils.isBlank(cacheStoreId)) {
					//use the configured cachestore id to lookup the Object Store information
					//assuming it is an object or cloud store, or a folder.
					
					String pathInCachedStore = sceneServiceConfig.optString("pathInCachedStore");

					try {
						DataItem dataItem = SiteManager.getInstance().getDataspaceManager().findItemById(cacheStoreId, false);
						if(dataItem != null) {
							if (dataItem.getType() == DataItemType.CLOUD_STORE || dataItem.getType() == DataItemType.OBJECT_STORE) {
								getCloudStoreInfoFromDataItem(info, cacheDir, pathInCachedStore, dataItem);
							} else if (dataItem.getType() == DataItemType.FOLDER) {
								// Folder items contribute their info "path", with
								// pathInCachedStore appended after a separator when present;
								// "/data/cache" and "svc" give "/data/cache/svc" on Unix.
								String dataStoreCacheDir = dataItem.getInfo().optString("path");
								
								if (!ClientUtil.isEmptyString(pathInCachedStore)) {
									dataStoreCacheDir += File.separator + pathInCachedStore;
								}
								
								info.put("dataStoreCacheDir", dataStoreCacheDir);
							}
						}
					} catch (Exception e) {
						ClientUtil.logger().log(Level.WARNING, "Error getting data Item for '" + cacheStoreId + "'. Exception: " + e.getMessage(), e);
					}
				} else {
					if(cacheDir != null) {
						if (!cacheDir.isEmpty() && cacheDir.startsWith(CLOUD_STORES)) {
							//Connect to the DataItem of type cloudstore and retrieve the bucket,
							// endpoint url, accesskey/secretkey from the info. After retrieving this
							// information, now obtain the layer's cacheDir and other information and try
							// to read resource from bucket.
							//cacheDir = /cloudStores/tile3Scloudore
							DataItem dataItem = SiteManager.getInstance().getDataspaceManager().findItemByPath(cacheDir);
							// Unlike the store-id branch, a missing or incomplete cloud item here
							// makes getCloudStoreInfoFromDataItem throw out of the loader, since
							// nothing in this branch catches it.
							getCloudStoreInfoFromDataItem(info, cacheDir, cachePath, dataItem);
						} else if (!cacheDir.isEmpty() && cacheDir.startsWith(DATA_STORES)) {
							// Skips the prefix length (11) plus the following separator, so
							// "/dataStores/abc" gives "abc", and cachePath "x" then makes "abc/x".
							// A cacheDir that is exactly "/dataStores" makes substring throw
							// StringIndexOutOfBoundsException.
							String dataStoreCacheDir = cacheDir.substring((DATA_STORES).length() + 1);
	
							if (!StringUtils.isBlank(cachePath)) {
								dataStoreCacheDir += File.separator + cachePath;
							}

							info.put("dataStoreCacheDir", dataStoreCacheDir);
						} else if (!cacheDir.isEmpty() && cacheDir.startsWith(FILE_SHARES)) {
							DataItem dataItem = SiteManager.getInstance().getDataspaceManager().findItemByPath(cacheDir);
							
							// The file share item must exist and carry a "path" in its info;
							// otherwise the loader throws a bare Exception.
							if(dataItem != null && dataItem.getInfo().has("path")) {
								String dataStoreCacheDir = dataItem.getInfo().optString("path");
							
								if (!ClientUtil.isEmptyString(cachePath)) {
									dataStoreCacheDir += File.separator + cachePath;
								}
								
								info.put("dataStoreCacheDir", dataStoreCacheDir);
							}else{
								throw new Exception();
							}
						} else if (!cacheDir.isEmpty()) {
							// Any other non-empty cacheDir is treated as a plain folder, so "/c"
							// for service "Foo" gives "/c/Foo/SceneServer".
							String physicalCacheDir = cacheDir+"/"+SceneServiceClient.this.serviceName+"/"+SERVICE_TYPE;
							info.put("physicalCacheDir",physicalCacheDir);
						}
					}
				}
				
				// cacheDirPath mirrors any non-empty cacheDir, whichever branch ran.
				if(cacheDir!=null && !cacheDir.isEmpty()) {
					info.put("cacheDirPath", cacheDir);
				}
				
				return info;
			}

			// Requires an item with an objectStore entry, a non-empty provider and a non-empty
			// connectionString; getString also throws if connectionString is absent. On success it
			// sets objectStore, cacheURL, connectionString, and mediaStorageType, which is the
			// item's provider.
			private void getCloudStoreInfoFromDataItem(HashMap<String, String> info, String cacheDir, String cachePath, DataItem dataItem) throws Exception{
				if (dataItem == null || !dataItem.getInfo().has("objectStore") 
						|| dataItem.getProvider().isEmpty() || dataItem.getInfo().getString("connectionString").isEmpty()) {
					throw new Exception("Invalid DataItem or missing required fields for cloud store. DataItem: " + (dataItem == null ? "null" : dataItem.toString()));
				}

				String objectStore = dataItem.getInfo().optString("objectStore");
				String connectionString = dataItem.getInfo().getString("connectionString");
				String mediaStorageType = dataItem.getProvider();

				info.put("objectStore", objectStore);
				// Drops one leading slash, so "/scenes/a" becomes "scenes/a" and a blank value
				// becomes "". getServiceDescription later appends a resource that starts with "/".
				String cacheURL = StringUtils.isBlank(cachePath) ? "" : cachePath.startsWith("/") ? cachePath.substring(1) : cachePath;
				info.put("cacheURL", cacheURL);
				// A value starting with "{crypt}" is passed to Cryptographer.decryptWithPrefix
				// before it goes into the map; other values are stored as they are.
				info.put("connectionString", connectionString.startsWith("{crypt}") ? (new Cryptographer()).decryptWithPrefix(connectionString) : connectionString);
				info.put("mediaStorageType", mediaStorageType);
			}
		});
	}
	

	/**
	 * Loads the layer document for the whole service (blank sublayerId) or for one sublayer, and
	 * wraps it as a service document. It needs either a cloud-backed cache or a dataStoreCacheDir
	 * from getProcessingInformation.
	 */
	public JSONObject getServiceDescription(final String sublayerId) {
		final HashMap<String, String> info = getProcessingInformation();
		final boolean isCloudStore = isCloudStore();
		
		if(isCloudStore || info.get("dataStoreCacheDir") !=null) {
			final boolean isI3sObjectStoreFormat = I3S_OBJECTSTORE_FORMAT.equalsIgnoreCase(info.get("sceneCacheFormat"));
			final boolean isManagedCache = Boolean.parseBoolean(info.get("isManagedCache"));
			final boolean isExploadedSlpk= Boolean.parseBoolean(info.get("isExploadedSlpk"));

			String resource;
			
			// Cloud or managed caches with isExploadedSlpk false use the compact resource names.
			// For a non-managed cloud cache with sublayer "2" and i3sObjectStore format, the
			// resource is "/sublayers/2_". Every other case uses 3dSceneLayer.json.gz, for example
			// "/sublayers/2/3dSceneLayer.json.gz".
			if((isCloudStore || isManagedCache) && !isExploadedSlpk){
				if(StringUtils.isBlank(sublayerId)){
					resource = isManagedCache ? "/" + SCENESERVICEDESCRIPTIONFILE_GZ : "/" + SCENESERVICEDESCRIPTIONFILE_GZ; 
				} else{
					resource = isManagedCache ? "/" + SCENESERVICEDESCRIPTIONFILE_GZ : "/sublayers/"+sublayerId;
				}
				if(isI3sObjectStoreFormat){
					resource += I3S_OBJECT_FORMAT_SUFFIX;//_
				}
			}else{
				if(StringUtils.isBlank(sublayerId)) {
					resource = "/" + EXPLODED_SCENESERVICEDESCRIPTIONFILE_GZ;
				} else {
					resource = "/sublayers/" + sublayerId + "/" + EXPLODED_SCENESERVICEDESCRIPTIONFILE_GZ;
				}
			}
			
			// Copied into a final local so the anonymous Callable can capture it.
			final String resourceKey = resource;

			// The key looks like "Foo:SceneServerDescription::/sublayers/2_", so each resource of
			// each service gets its own entry.
			return ClientUtil.passThruCache(
					this.serviceName + ":" + SERVICE_TYPE + "Description" + "::" + resourceKey, new Callable<JSONObject>() {
				@Override
				public JSONObject call() throws Exception {
					JSONObject serviceDescriptionJson = null;

					// Reads from object storage at cacheURL + resource, with the access type from
					// CacheRandomAccessFileType.fromString on the provider string. If that yields
					// nothing, it retries cacheURL + "/layer"; both failures are only logged.
					if(isCloudStore || isManagedCache) {
						String connectionString = info.get("connectionString");
						String objectStore = info.get("objectStore");
						String mediaStorageType = info.get("mediaStorageType");
						CacheRandomAccessFile.CacheRandomAccessFileType cacheType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
						String cacheURI = info.get("cacheURL");

						String path = cacheURI + resourceKey;
						ClientUtil.logger().fine("Retrieving " + serviceName + " from " + objectStore + ":" + cacheURI);
	
						try {
							serviceDescriptionJson = getServiceDescription(path, objectStore, cacheType, connectionString, true);
						} catch (Exception e) {
							ClientUtil.logger().log(Level.WARNING, "Failed to retrieve service description from cloud/managed cache. Path: " 
									+ path + ", ObjectStore: " + objectStore + ". Error: " + e.getMessage(), e);
						}
	
						// fall back to the layer document
						if (serviceDescriptionJson == null) {
							path = cacheURI + "/layer";
							try {
								serviceDescriptionJson = getServiceDescription(path, objectStore, cacheType, connectionString, true);
							} catch (Exception e) {
								ClientUtil.logger().log(Level.WARNING, "Failed to retrieve service description from fallback path. Path: " 
										+ path + ", ObjectStore: " + objectStore + ". Error: " + e.getMessage(), e);
							}
						}
					} 
					else {
						// Reads the resource relative to dataStoreCacheDir, then falls back to
						// "/layer.json.gz" in the same directory.
						if (info.get("dataStoreCacheDir") !=null) {
							CacheRandomAccessFile.CacheRandomAccessFileType cacheType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(null);
							String dataStoreCacheDir = info.get("dataStoreCacheDir");
	
							ClientUtil.logger().fine("Retrieving " + serviceName + " from " + dataStoreCacheDir);
	
							try {
								serviceDescriptionJson = getServiceDescription(resourceKey, dataStoreCacheDir, cacheType, null, true);
							} catch (Exception e) {
								ClientUtil.logger().log(Level.WARNING, "Failed to retrieve service description from dataStoreCacheDir. Path: " 
										+ resourceKey + ", Dir: " + dataStoreCacheDir + ". Error: " + e.getMessage(), e);
							}
							
							if (serviceDescriptionJson == null) {
								String voxelLayerFile = "/layer.json.gz";
								try {
									serviceDescriptionJson = getServiceDescription(voxelLayerFile, dataStoreCacheDir, cacheType, null, true);
								} catch (Exception e) {
									ClientUtil.logger().log(Level.WARNING, "Failed to retrieve service description from dataStoreCacheDir. Path: " 
											+ resourceKey + ", Dir: " + dataStoreCacheDir + ". Error: " + e.getMessage(), e);
								}
							}
							
						}
					}
					
					if (serviceDescriptionJson != null) {
						JSONObject layerJsonObj = serviceDescriptionJson;

						// Wraps the layer document as the only entry of "layers" in a new object
						// with serviceName from ClientUtil.getTrueServiceName, serviceVersion,
						// supportedBindings ["REST"] and serviceItemId.
						String trueServiceName = ClientUtil.getTrueServiceName(serviceName);
						JSONObject serviceJsonObj = new JSONObject();
						serviceJsonObj.put("serviceName", trueServiceName);

						String version = "1.7";
						// serviceVersion comes from store.version of the first entry in the
						// document's "layers" array, or of the document itself when that array is
						// missing or empty; it defaults to "1.7".
						JSONArray layersArray = layerJsonObj.optJSONArray("layers");
						JSONObject layer = (layersArray != null && layersArray.length() > 0) ? layersArray.optJSONObject(0) : layerJsonObj;
						if (layer != null) {
							JSONObject store = layer.optJSONObject("store");
							if (store != null) {
								version = store.optString("version", "1.7");
							}
						}
						serviceJsonObj.put("serviceVersion", version);

						JSONArray layers = new JSONArray();
						layers.put(layerJsonObj);
						serviceJsonObj.put("layers", layers);

						JSONArray supportedBindings = new JSONArray();
						supportedBindings.put("REST");
						serviceJsonObj.put("supportedBindings", supportedBindings);

						// Prefers the layer document's own serviceItemId, then the portal item id;
						// the key is left out when both are blank.
						String serviceItemId = layerJsonObj.optString("serviceItemId", "");

						if(StringUtils.isBlank(serviceItemId)) {
							serviceItemId = getPortalItemId();
						}

						if(!StringUtils.isBlank(serviceItemId)) {
							serviceJsonObj.put("serviceItemId", serviceItemId);
						}

						return serviceJsonObj;
					}
					// Null when every read attempt failed or no read was attempted.
					return null;
				}
			});
		}
	
	  // Reached only when the cache is neither cloud-backed nor a data store directory; a blank
	  // sublayerId selects the service-level sceneserver.json.
	  return (StringUtils.isBlank(sublayerId)) ? 
	     	getServiceDescription() : getServiceDescriptionForSublayers(sublayerId);
	}
}
