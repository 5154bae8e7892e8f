/*
 * Builds and serves metadata for a tiles-only 3D tiles service from a single aggregated JSON
 * resource that nearly every getter reads. On first use, getAggregatedResource fetches the service
 * config through the connector and falls back to a config whose capabilities are "tilesonly". It
 * then requires a tiles-only service, stamps currentVersion on the service description and wraps
 * it in an AGSResponse. toAggregatedResource then combines that response with the config, etag,
 * item info, resourceInfo and cacheInfo. The result is held in the shared pass-through cache and
 * in an instance field, and getProcessingInformation caches a flat string map derived from it.
 */
package com.esri.arcgis.rest.server.tileserver3d;

import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.server.util.IOUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TileService3dClient extends ServiceClient {

	private static Logger logger = Logger.getLogger("arcgis.handlers.rest");

	/**
	 * Used as the connector's service type, as a folder segment of the cache path and inside the
	 * processing-information cache key.
	 */
	private static String SERVICE_TYPE = "3DTilesServer";

	private String serviceName;

	// aggregated TileService3d resource, used for all sub
	// resources
	private JSONObject _aggregatedResource;

	/**
	 * The name is required because it feeds the cache keys, the connector lookup and the on-disk
	 * cache path.
	 */
	public TileService3dClient(String serviceName) {

		if (serviceName == null) {
			throw new NullPointerException("serviceName");
		}
		this.serviceName = serviceName;
	}

	@Override
	public String getCapabilities() {
		JSONObject config = getServiceConfig();
		// Yields an empty string when the config has no capabilities key.
		return config.optString("capabilities", "");
	}

	// required abstract overrides
	@Override
	public String getServiceName() {
		return this.serviceName;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	public JSONObject TileService3dResource() {
		// Returns the service description, which toAggregatedResource has extended with
		// supportedExtensions, or null when the key is absent.
		return getAggregatedResource().optJSONObject("TileService3d");
	}

	@Override
	public JSONObject getServiceConfig() {
		return getAggregatedResource().optJSONObject("config");
	}

	public JSONObject getGeogFullExtent() {
		return getAggregatedResource().optJSONObject("geogFullExtent");
	}

	public JSONObject getSpatialReferenceDomain() {
		return getAggregatedResource().optJSONObject("spatialReferenceDomain");
	}

	public JSONObject getGeogInitialExtent() {
		return getAggregatedResource().optJSONObject("geogInitialExtent");
	}

	public boolean isMapCached() {
		// All three conditions must hold, so a config with isCached true still gives false when
		// the description lacks singleFusedMapCache or sets it to false.
		return (getServiceConfig().optBoolean("isCached", false) && TileService3dResource() != null
				&& TileService3dResource().optBoolean("singleFusedMapCache", false));
	}

	public boolean isCacheOnDemand() {
		return getServiceConfig().optBoolean("cacheOnDemand", false);
	}

	public boolean isClientCachingAllowed() {
		return getServiceConfig().optBoolean("clientCachingAllowed", false);
	}

	public String getPhysicalCacheDir() {
		return getServiceConfig().optString("cacheDir");
	}

	public String getServiceETag() {
		// The null default lets callers tell a missing etag apart from an empty one.
		return getAggregatedResource().optString("etag", null);
	}

	public boolean hasStaticData() {
		return getServiceConfig().optBoolean("hasStaticData", false);
	}

	public String getStaticServiceETag() {
		return getServiceConfig().optString("staticETag", null);
	}

	@Override
	public String getServiceMaxAge() {
		return getServiceConfig().optString("cacheControlMaxAge", null);
	}

	@Override
	public String getServiceSharedMaxAge() {
		String cacheControlSharedMaxAge = null;
		JSONObject serviceConfig = getServiceConfig();
		// Unlike the sibling getters, this one tolerates a null config and returns null when the
		// key is absent.
		if (serviceConfig != null && serviceConfig.has("cacheControlSharedMaxAge"))
			cacheControlSharedMaxAge = serviceConfig.optString("cacheControlSharedMaxAge", null);
		return cacheControlSharedMaxAge;
	}

	/**
	 * Gets the style version from the resource info. Default style version is 8
	 * if the resource info is not present.
	 */
	public int getStyleVersion() {

		JSONObject resourceInfo = getAggregatedResource().optJSONObject("resourceInfo");
		if (resourceInfo != null) {
			// The default of 8 applies only when resourceInfo itself is missing; a resourceInfo
			// without styleVersion yields 0 from optInt.
			return resourceInfo.optInt("styleVersion");
		}
		return 8;
	}

	/**
	 * Gets the tile compression from the resource info. Default tile compression
	 * is none if the resource info is not present.
	 */
	public String getTileCompression() {
		JSONObject resourceInfo = getAggregatedResource().optJSONObject("resourceInfo");
		if (resourceInfo != null) {
			// As with the style version, a resourceInfo lacking tileCompression yields null, not
			// "none".
			return resourceInfo.optString("tileCompression", null);
		}
		return "none";
	}

	/*
	 * ResourceInfo is wrapped inside top level resource
	 */
	private JSONObject getAggregatedResource() {

		// Memoizes per instance, so later calls skip the shared cache entirely, even if that entry
		// is cleared.
		if (_aggregatedResource != null)
			return _aggregatedResource;

		final String cacheKey = TileService3dCacheKey();
		// A null result is not stored by passThruCache, and a checked exception thrown by the
		// callable reaches the caller wrapped in ClientException.
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				// get the service configuration and fill out other data
				JSONObject serviceConfig = null;
				// Any connector failure is swallowed and handled the same way as a missing config.
				try {
					serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE,
							null);
				} catch (Exception e) {
				}
				// The fallback config marks the service tiles-only, so the description path below
				// still runs.
				if (serviceConfig == null) {
					serviceConfig = new JSONObject();
					serviceConfig.put("capabilities", "tilesonly");
				}
				AGSResponse agsResponse = null;
				// A config whose capabilities lack "tilesonly" makes the whole load fail, and with
				// it every getter that depends on the aggregated resource.
				if (isTilesOnlyService(serviceConfig)) {
					JSONObject serviceDescription = getServiceDescription(serviceConfig);
					if (serviceDescription == null)
						throw new Exception("Service Description is null, check 'root.json file");
					else {
						try {
							if (serviceDescription != null) {
								// Stored as the double 12.0 in the description before it is
								// serialized.
								double currentVersion = Double.parseDouble("12.00");
								serviceDescription.put("currentVersion", currentVersion);
							}
							// The description is re-encoded as UTF-8 bytes so it passes through
							// the same AGSResponse path as a live response.
							agsResponse = AGSResponse.newInstance(serviceDescription.toString().getBytes("utf-8"),
									null);
						} catch (Exception e) {
						}
						// convert it to aggregated resource representation
						return toAggregatedResource(agsResponse, serviceConfig, null);
					}
				} else
					throw new Exception(SERVICE_TYPE + " should be a TilesOnly Service");
			}
		});
		return _aggregatedResource;
	}

	/**
	 * Convert this native REST service representation to an aggregated
	 * representation that also holds the service config and item info.
	 */
	private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig,
			JSONObject itemInfo) {

		// convert to basic REST service json
		JSONObject response = agsResponse.toResponseJson();

		// build the aggregated resource and stash responses there
		JSONObject resource = new JSONObject();

		// jObj is the response object itself, so adding supportedExtensions also changes the JSON
		// that resourceInfo and contents are read from below.
		JSONObject jObj = response;

		if (serviceConfig != null && jObj != null) {
			JSONArray jsonArray = serviceConfig.optJSONArray("allExtensions");
			// The allExtensions array ["KmlServer","WFSServer"] becomes "KmlServer, WFSServer"; a
			// missing or empty array becomes "".
			jObj.put("supportedExtensions", ClientUtil.jsonArrayToCSV(jsonArray, ""));
		}
		resource.put("TileService3d", jObj);

		// entity tag
		String etag = agsResponse.getETag();
		// The etag comes from the response wrapper, not from the JSON body.
		resource.put("etag", etag);

		// service configuration
		resource.put("config", serviceConfig);

		// complete item information if service is a published item
		resource.put("itemInfo", itemInfo);

		// resourceInfo
		JSONObject resourceInfo = response.optJSONObject("resourceInfo");
		// The resourceInfo key is written even when null, while cacheInfo below is added only if
		// resourceInfo exists.
		resource.put("resourceInfo", resourceInfo);
		// cacheInfo
		if (resourceInfo != null) {

			// get cache info
			JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
			// The "contents" object is read from the top level of the response, not from
			// resourceInfo.
			JSONObject TileService3dResource = response.optJSONObject("contents");
			if (TileService3dResource != null) {
				JSONObject tileInfo = TileService3dResource.optJSONObject("tileInfo");

				if (tileInfo != null && cacheInfo != null) {
					String tileImageExtension = tileInfo.optString("format");
					// cacheInfo is the same object held inside resourceInfo, so the copied tile
					// format shows up under both keys.
					cacheInfo.put("tileImageExtension", tileImageExtension);
				}
			}
			resource.put("cacheInfo", cacheInfo);
		}

		return resource;
	}

	/**
	 * Service item information if the service is a published service
	 */
	public JSONObject getItemInfo() {
		return getAggregatedResource().optJSONObject("itemInfo");
	}

	/**
	 * For the service "folder/svc" the key is "TileServer3D:folder/svc".
	 */
	private String TileService3dCacheKey() {
		return "TileServer3D:" + this.serviceName;
	}

	/**
	 * Converts the 3D tiles service response to its service JSON
	 * 
	 * @param agsResponse
	 * @return the 3D tiles service JSON, the error response, or null
	 */
	public JSONObject getNonCachedTileServer3DJSON(AGSResponse agsResponse) {
		JSONObject response = agsResponse.toResponseJson();

		if (response == null)
			return null;

		if (response.has("error"))
			return response;

		// getServiceConfig loads the aggregated resource first if needed; only the TileService3d
		// part of the freshly built resource is returned.
		JSONObject resource = toAggregatedResource(agsResponse, getServiceConfig(), null);
		return resource.optJSONObject("TileService3d");
	}

	public byte[] getTileServer3dJSONFromCache(String cacheDir) throws Exception {

		// read info from cache
		String physicalCacheDir = cacheDir;
		// A null cacheDir returns null without touching the file system.
		if (physicalCacheDir != null) {
			StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
			// With cacheDir "/data/cache" and service "svc", the file read is
			// "/data/cache/svc/3DTilesServer/root.json".
			physicalCacheDirBuilder.append("/").append(this.serviceName).append("/").append(SERVICE_TYPE);
			// create a new string from builder
			physicalCacheDir = physicalCacheDirBuilder.toString();
			logger.log(Level.INFO, "'root.json' folder: " + physicalCacheDir);
			File TileServer3dJson = new File(physicalCacheDir + "/root.json");
			// A missing root.json is logged and then raised as an exception rather than returned
			// as null.
			if (!TileServer3dJson.exists()) {
				logger.log(Level.INFO, "'root.json' file is not present in the cache folder '" + physicalCacheDir
						+ "/root.json' for tile only service");
				throw new Exception("'root.json' file is not present in the cache folder '" + physicalCacheDir
						+ "/root.json' for tile only service");
			} else
				return IOUtil.readFromFile(TileServer3dJson);
		}
		return null;
	}

	private boolean isTilesOnlyService(JSONObject serviceConfig) {
		if (serviceConfig != null) {
			String capabilities = serviceConfig.optString("capabilities", "");
			// Capabilities such as "Query,TilesOnly" are normalized with StringUtil.LOWER and then
			// matched by substring, so "tilesonly" anywhere in the list counts.
			if (ClientUtil.isEmptyString(capabilities) != true) {
				capabilities = StringUtil.normalize(capabilities, StringUtil.LOWER);
				if (capabilities.contains("tilesonly"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Gets the tile cache storage format for the Tile3D service
	 */
	public String getCacheStorageFormat() {
		// "compactv2" is returned when either cacheInfo or storageInfo is missing; a storageInfo
		// without storageFormat yields "".
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null) {
			JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
			if (storageInfo != null)
				return storageInfo.optString("storageFormat");
			else
				return "compactv2";
		} else
			return "compactv2";

	}

	/**
	 * this function only splits a service name into its folder name and name
	 * parts
	 */
	private String[] splitServiceName(String serviceName) {
		// Splits at the last slash: "a/b/c" gives ["a/b", "c"], and a name with no slash gives
		// [null, name].
		int index = serviceName.lastIndexOf("/");
		return (index < 0) ? new String[] { null, serviceName }
				: new String[] { serviceName.substring(0, index), serviceName.substring(index + 1) };
	}

	/**
	 * Gets if re-sampling of tiles are enabled
	 */
	public boolean reSampleTiles() {

		// Defaults to false when the key is absent.
		return getServiceConfig().optBoolean("reSampleTiles");
	}

	/**
	 * Gets the processing information corresponding to TileService3dClient
	 * 
	 * @return HashMap
	 */
	public HashMap<String, String> getProcessingInformation() {

		HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();

		// The key joins the name and type without a separator, for example
		// "svc3DTilesServer:Tile3DProcessingInformation", and the freshly built map above is
		// discarded in favour of the cached or computed one.
		serviceProcessingInformation = ClientUtil
				.passThruCache(this.serviceName + SERVICE_TYPE + ":Tile3DProcessingInformation",
						new Callable<HashMap<String, String>>() {
							@Override
							public HashMap<String, String> call() throws Exception {
								HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();
								// getCacheStoreInfo receives the config from the aggregated
								// resource, so that resource is loaded before any store
								// information is read.
								HashMap<String, String> storeInfoMap = getCacheStoreInfo(getServiceConfig());
								serviceProcessingInformation.put("physicalCacheDir",
										storeInfoMap.get("physicalCacheDir"));
								serviceProcessingInformation.put("isDatastore", storeInfoMap.get("isDatastore"));
								serviceProcessingInformation.put("objectStore", storeInfoMap.get("objectStore"));
								// dataStoreCacheDir carries the same physicalCacheDir value from
								// the store info.
								serviceProcessingInformation.put("dataStoreCacheDir",
										storeInfoMap.get("physicalCacheDir"));
								serviceProcessingInformation.put("connectionString",
										storeInfoMap.get("connectionString"));
								serviceProcessingInformation.put("mediaStorageType",
										storeInfoMap.get("mediaStorageType"));
								serviceProcessingInformation.put("cacheFormat", getCacheStorageFormat());
								serviceProcessingInformation.put("serviceMaxAge", getServiceMaxAge());
								serviceProcessingInformation.put("isClientCachingAllowed",
										String.valueOf(isClientCachingAllowed()));
								serviceProcessingInformation.put("styleVersion", String.valueOf(getStyleVersion()));
								serviceProcessingInformation.put("tileCompression", getTileCompression());

								return serviceProcessingInformation;
							}
						});

		return serviceProcessingInformation;
	}
}
