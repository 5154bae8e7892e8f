/*
 * Builds a client-side view of one tiles-only vector tile service by merging its admin
 * configuration with its service description into a single JSON object. getAggregatedResource
 * builds that object once per instance through ClientUtil.passThruCache and keeps it in a field.
 * Almost every public getter reads one key from it or from its "config" part, and falls back to a
 * fixed default when a key is absent. Callers must pass a non-null service name, because the name
 * is part of each cache key and of the root.json path on disk.
 */
package com.esri.arcgis.rest.server.VectorTileServer;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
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

public class VectorTileServiceClient extends ServiceClient
{

	private static Logger logger = Logger.getLogger("arcgis.handlers.rest");
	private static String SERVICE_TYPE = "VectorTileServer";
	private String serviceName;
	/**
	 * Memoized result of getAggregatedResource, with the keys VectorTileService, etag, config,
	 * itemInfo, resourceInfo and cacheInfo; it is never cleared, so later config changes are not
	 * seen by this instance.
	 */
	private JSONObject _aggregatedResource;

	public VectorTileServiceClient(String serviceName)
	{
		// The name is used in cache keys and file paths, so a null name is rejected here rather
		// than failing later.
		if (serviceName == null)
		{
			throw new NullPointerException("serviceName");
		}
		this.serviceName = serviceName;
	}

	/**
	 * Returns the service capabilities.
	 * 
	 */
	@Override
	public String getCapabilities()
	{

		JSONObject config = getServiceConfig();
		return config.optString("capabilities", "");
	}

	@Override
	public String getServiceName()
	{
		return serviceName;
	}

	@Override
	public String getServiceType()
	{
		return SERVICE_TYPE;
	}

	/**
	 * Returns the vector tile service description JSON.
	 * 
	 */

	public JSONObject vectorTileServiceResource()
	{
		return getAggregatedResource().optJSONObject("VectorTileService");
	}

	@Override
	public JSONObject getServiceConfig()
	{
		return getAggregatedResource().optJSONObject("config");
	}

	public JSONObject getGeogFullExtent()
	{
		return getAggregatedResource().optJSONObject("geogFullExtent");
	}

	public JSONObject getSpatialReferenceDomain()
	{
		return getAggregatedResource().optJSONObject("spatialReferenceDomain");
	}

	public JSONObject getGeogInitialExtent()
	{
		return getAggregatedResource().optJSONObject("geogInitialExtent");
	}

	/**
	 * Returns true if the service is a Cached Map Service.
	 * 
	 */
	public boolean isMapCached()
	{

		// Both flags must hold: "isCached" in the admin config and "singleFusedMapCache" in the
		// service description; a missing description counts as not cached.
		return getServiceConfig().optBoolean("isCached", false) && vectorTileServiceResource() != null && vectorTileServiceResource()
				.optBoolean("singleFusedMapCache", false);
	}

	/**
	 * Returns true if cacheOnDemand is set to true for the service.
	 * 
	 */
	public boolean isCacheOnDemand()
	{
		return getServiceConfig().optBoolean("cacheOnDemand", false);
	}

	/**
	 * Returns true if client caching is allowed on the service.
	 * 
	 */
	public boolean isClientCachingAllowed()
	{
		return getServiceConfig().optBoolean("clientCachingAllowed", false);
	}

	/**
	 * returns the cacheDir from the service configuration, or an empty string
	 * if it isn't set
	 * 
	 */

	public String getPhysicalCacheDir()
	{
		// optString without a default returns an empty string when "cacheDir" is absent, not null.
		return getServiceConfig().optString("cacheDir");
	}

	public String getServiceETag()
	{
		return getAggregatedResource().optString("etag", null);
	}

	public boolean hasStaticData()
	{
		return getServiceConfig().optBoolean("hasStaticData", false);
	}

	public String getStaticServiceETag()
	{
		return getServiceConfig().optString("staticETag", null);
	}

	@Override
	public String getServiceMaxAge()
	{
		return getServiceConfig().optString("cacheControlMaxAge", null);
	}

	@Override
	public String getServiceSharedMaxAge()
	{
		String cacheControlSharedMaxAge = null;
		JSONObject serviceConfig = getServiceConfig();
		// Unlike the other config getters, this one checks for a null config and for a missing
		// key, so it returns null instead of throwing.
		if (serviceConfig != null && serviceConfig.has("cacheControlSharedMaxAge"))
		{
			cacheControlSharedMaxAge = serviceConfig.optString("cacheControlSharedMaxAge", null);
		}
		return cacheControlSharedMaxAge;
	}

	/**
	 * returns the tile image extension, pbf by default
	 * 
	 */
	public String getTileImageExtension()
	{
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null)
		{
			// When cacheInfo exists, this value is the tileInfo "format" that toAggregatedResource
			// copied into it.
			return cacheInfo.optString("tileImageExtension", "pbf");
		}
		else
		{
			return "pbf";
		}
	}

	/**
	 * returns style version
	 * 
	 */

	public int getStyleVersion()
	{
		JSONObject resourceInfo = getAggregatedResource().optJSONObject("resourceInfo");
		if (resourceInfo != null)
		{
			// The default of 8 applies only when resourceInfo is missing; if resourceInfo exists
			// but lacks "styleVersion", optInt returns 0.
			return resourceInfo.optInt("styleVersion");
		}
		else
		{
			return 8;
		}
	}

	/**
	 * returns the Tile Compression
	 * 
	 */
	public String getTileCompression()
	{
		JSONObject resourceInfo = getAggregatedResource().optJSONObject("resourceInfo");
		if (resourceInfo != null)
		{
			// Returns null when resourceInfo exists without "tileCompression"; "none" is returned
			// only when resourceInfo itself is absent.
			return resourceInfo.optString("tileCompression", null);
		}
		else
		{
			return "none";
		}
	}

	/**
	 * return JSON object that is an aggregation of the following: 1). service
	 * configuration JSON from the server admin API. 2). service description JSON
	 * from the service.
	 */
	private JSONObject getAggregatedResource()
	{

		// Later calls reuse the field and skip the shared cache lookup entirely.
		if (_aggregatedResource != null)
		{
			return _aggregatedResource;
		}

		// The key is "VectorTileServer:" plus the service name, for example
		// "VectorTileServer:Basemaps/Streets".
		String cacheKey = VectorTileServiceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>()
		{

			@Override
			public JSONObject call() throws Exception
			{
				JSONObject serviceConfig = null;
				try
				{
					// A failed config lookup is ignored on purpose, so the service falls back to
					// the default tiles-only config below.
					serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
				}
				catch (Exception e)
				{

				}

				if (serviceConfig == null)
				{
					// With no admin config, the service is assumed to be tiles-only, which lets
					// the description path below still run.
					serviceConfig = new JSONObject();
					serviceConfig.put("capabilities", "tilesonly");
				}

				AGSResponse agsResponse = null;
				if (isTilesOnlyService(serviceConfig))
				{
					JSONObject serviceDescription = getServiceDescription(serviceConfig);
					if (serviceDescription == null)
					{
						throw new Exception("Service Description is null, check 'root.json file");
					}
					try
					{
						if (serviceDescription != null)
						{
							// The description is stamped with a fixed currentVersion of 12.0
							// before it is wrapped as a response.
							double currentVersion = Double.parseDouble("12.00");
							serviceDescription.put("currentVersion", currentVersion);
						}
						agsResponse = AGSResponse.newInstance(serviceDescription.toString().getBytes("utf-8"), null);
					}
					catch (Exception e)
					{

					}
				}
				else
				{
					// Any config whose capabilities do not contain "tilesonly" is rejected, so
					// this client serves tiles-only services alone.
					throw new Exception(SERVICE_TYPE + " should be a TilesOnly Service");
				}
				return toAggregatedResource(agsResponse, serviceConfig, null);
			}
		});

		return _aggregatedResource;
	}

	/**
	 * Builds the aggregated resource from the service response and configuration.
	 * 
	 */
	private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig, JSONObject itemInfo)
	{
		// Builds the aggregate from the parsed response: the description goes under
		// "VectorTileService", the config under "config", and resourceInfo and cacheInfo are
		// copied up from the response.
		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();

		JSONObject jObj = response;
		// Update VectorTileService with additional info
		if (serviceConfig != null && jObj != null)
		{
			// The config's "allExtensions" array becomes a comma-separated "supportedExtensions"
			// string on the description.
			JSONArray jsonArray = serviceConfig.optJSONArray("allExtensions");
			jObj.put("supportedExtensions", ClientUtil.jsonArrayToCSV(jsonArray, ""));
		}
		resource.put("VectorTileService", jObj);
		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		resource.put("config", serviceConfig);

		resource.put("itemInfo", itemInfo);

		JSONObject resourceInfo = response.optJSONObject("resourceInfo");
		resource.put("resourceInfo", resourceInfo);

		if (resourceInfo != null)
		{
			JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
			// The tileInfo holding the tile format is read from the response's "contents" object.
			JSONObject VectorTileServiceResource = response.optJSONObject("contents");
			if (VectorTileServiceResource != null)
			{
				JSONObject tileInfo = VectorTileServiceResource.optJSONObject("tileInfo");
				if (tileInfo != null && cacheInfo != null)
				{
					// Copying the format into cacheInfo lets getTileImageExtension read it from
					// cacheInfo alone; both tileInfo and cacheInfo must exist for this to happen.
					String tileImageExtension = tileInfo.optString("format");
					// Hacking it as there is no tileInfo in cacheInfo to return
					// directly
					cacheInfo.put("tileImageExtension", tileImageExtension);
				}
			}
			// cacheInfo is stored only when resourceInfo exists, so getTileImageExtension and
			// getCacheStorageFormat fall back to their defaults otherwise.
			resource.put("cacheInfo", cacheInfo);

		}

		return resource;
	}

	public JSONObject getItemInfo()
	{
		return getAggregatedResource().optJSONObject("itemInfo");
	}

	private String VectorTileServiceCacheKey()
	{
		return "VectorTileServer" + ":" + serviceName;
	}

	public JSONObject getNonCachedVectorTileServerJSON(AGSResponse agsResponse)
	{
		// An error response is passed back unchanged; any other response is rebuilt with the
		// current config, and only its description part is returned.
		JSONObject response = agsResponse.toResponseJson();
		if (response == null)
		{
			return null;
		}

		if (response.has("error"))
		{
			return response;
		}

		response = toAggregatedResource(agsResponse, getServiceConfig(), null);
		return response.optJSONObject("VectorTileService");
	}

	public byte[] getVectorTileServerJSONFromCache(String cacheDir) throws Exception
	{

		byte rootJsonData[] = null;
		StringBuilder physicalCacheDirBuilder = null;
		String physicalCacheDir = cacheDir;

		if (physicalCacheDir != null)
		{
			// Builds the path as cacheDir/serviceName/VectorTileServer, for example
			// "/cache/Streets/VectorTileServer/root.json"; a null cacheDir skips this and returns
			// null.
			physicalCacheDirBuilder = new StringBuilder(physicalCacheDir).append("/").append(serviceName).append("/")
					.append(SERVICE_TYPE);
			physicalCacheDir = physicalCacheDirBuilder.toString();
			logger.log(Level.INFO, "'root.json' folder: " + physicalCacheDir);
			File VectorTileServerJson = new File(physicalCacheDir + "/root.json");
			if (VectorTileServerJson.exists())
			{
				rootJsonData = IOUtil.readFromFile(VectorTileServerJson);
			}
			else
			{
				logger.log(Level.INFO, "'root.json' file is not present in the cache folder '"
						+ physicalCacheDir + "/root.json' for tile only service");
				// A missing root.json is logged and then thrown, because a tiles-only service has
				// no description without it.
				throw new Exception("'root.json' file is not present in the cache folder '"
						+ physicalCacheDir + "/root.json' for tile only service");
			}
		}
		return rootJsonData;
	}

	/**
	 * isTilesOnlyService based upon service configuration.
	 * 
	 */

	private boolean isTilesOnlyService(JSONObject serviceConfig)
	{
		if (serviceConfig != null)
		{
			String capabilities = serviceConfig.optString("capabilities", "");
			if (!ClientUtil.isEmptyString(capabilities))
			{
				// The match is case-insensitive and looks for a substring, so "Query,TilesOnly"
				// counts as tiles-only.
				if (StringUtil.normalize(capabilities, StringUtil.LOWER).contains("tilesonly"))
				{
					return true;
				}
			}
		}
		return false;
	}

	/***
	 * 
	 * @return the VectorCache folder under the cache directory set on the
	 *         Server, or null if none is found.
	 */

	private String getCacheFolder()
	{
		ServerDirectory cacheDirectory = null;
		try
		{
			SiteManager siteManager = SiteManager.getInstance();
			ServerDirectory[] dirs = siteManager.getConfigStore().getAllServerDirs();
			if (dirs != null)
			{
				logger.log(Level.INFO, "ServerDirectories " + dirs.length);
			}
			// Takes the first directory of type CACHE and appends "/VectorCache"; any exception is
			// printed and results in null.
			for (ServerDirectory serverDirectory : dirs)
			{
				if (serverDirectory != null)
				{
					if (serverDirectory.getDirectoryType() == ServerDirectoryType.CACHE)
					{
						logger.log(Level.INFO, "Cache folder " + serverDirectory.getDirectoryPath());
						cacheDirectory = serverDirectory;
						break;
					}
				}
			}
			if (cacheDirectory == null)
			{
				return null;
			}

			return cacheDirectory.getDirectoryPath() + "/VectorCache";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String getCacheStorageFormat()
	{
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null)
		{
			JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
			if (storageInfo != null)
			{
				// If storageInfo exists without "storageFormat", this returns an empty string
				// rather than "compactv2".
				return storageInfo.optString("storageFormat");
			}
			else
			{
				return "compactv2";
			}
		}
		else
		{
			return "compactv2";
		}

	}

	private String[] splitServiceName(String serviceName)
	{
		// Splits at the last slash, so "a/b/c" gives ["a/b", "c"] and a name without a slash gives
		// [null, name].
		int index = serviceName.lastIndexOf("/");

		return index < 0 ? new String[]
		{ null, serviceName } : new String[]
		{ serviceName.substring(0, index), serviceName.substring(index + 1) };
	}

	public boolean reSampleTiles()
	{
		return this.getServiceConfig().optBoolean("reSampleTiles");
	}

	public HashMap<String, String> getProcessingInformation()
	{
		HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();

		// The key joins the name and type with no separator, for example
		// "StreetsVectorTileServer:VectorTileProcessingInformation"; it is separate from the
		// aggregate-resource key.
		serviceProcessingInformation = ClientUtil.passThruCache(serviceName + SERVICE_TYPE
				+ ":VectorTileProcessingInformation", new Callable<HashMap<String, String>>()
		{
			@Override
			public HashMap<String, String> call() throws Exception
			{
				HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();
				serviceProcessingInformation.put("tileImageExtension", getTileImageExtension());
				// Store details come from the current config; "dataStoreCacheDir" is filled with
				// the same value as "physicalCacheDir".
				HashMap<String, String> storeInfoMap = getCacheStoreInfo(getServiceConfig());

				serviceProcessingInformation.put("physicalCacheDir", storeInfoMap.get("physicalCacheDir"));
				serviceProcessingInformation.put("isDatastore", storeInfoMap.get("isDatastore"));
				serviceProcessingInformation.put("objectStore", storeInfoMap.get("objectStore"));
				serviceProcessingInformation.put("dataStoreCacheDir", storeInfoMap.get("physicalCacheDir"));
				serviceProcessingInformation.put("connectionString", storeInfoMap.get("connectionString"));
				serviceProcessingInformation.put("mediaStorageType", storeInfoMap.get("mediaStorageType"));
				serviceProcessingInformation.put("cacheFormat", getCacheStorageFormat());
				serviceProcessingInformation.put("serviceMaxAge", getServiceMaxAge());
				// Every value is stored as a string, so the booleans and the style version are
				// converted with String.valueOf.
				serviceProcessingInformation.put("isClientCachingAllowed", String.valueOf(isClientCachingAllowed()));
				serviceProcessingInformation.put("styleVersion", String.valueOf(getStyleVersion()));
				serviceProcessingInformation.put("tileCompression", getTileCompression());
				serviceProcessingInformation.put("reSampleTiles", String.valueOf(reSampleTiles()));

				return serviceProcessingInformation;
			}
		});

		return serviceProcessingInformation;
	}
}
