package com.esri.arcgis.rest.server.imageserver;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.datastores.DataStoreProviders;
import com.esri.arcgis.discovery.stores.DataStoreProvider;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.server.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImageServiceClient extends ServiceClient{	
	
	private static String SERVICE_TYPE = "ImageServer";

	private String serviceName;
	
	private String viewId;
	
	private JSONObject _aggregatedResource;
	
	public ImageServiceClient(String serviceName) {
		// A null serviceName is rejected here. viewId may be null or empty, which means a plain,
		// non-view service.
		if (serviceName == null)
			throw new NullPointerException("serviceName");
		this.serviceName=serviceName;
	}

	/**
	 * Represents a caller of an image service.
	 * 
	 * @param serviceName
	 *            cannot be null.
	 * @param viewId
	 */
	public ImageServiceClient(String serviceName, String viewId) {
		if (serviceName == null)
			throw new NullPointerException("serviceName");
		this.serviceName = serviceName;
		this.viewId = viewId;
	}

	/**
	 * Returns capabilities configured for this image service.
	 * 
	 * @return the service capabilities
	 */
	public String getCapabilities() {
		// The capabilities come from the config, so they include any Tilemap added during
		// aggregation.
		JSONObject config = getAggregatedResource().optJSONObject("config");
		return config.optString("capabilities", "");
	}

	/**
	 * Returns name of this image service.
	 * 
	 * @return the image service name
	 */
	public String getServiceName() {
		return this.serviceName;
	}

	/**
	 * Returns type of this image service.
	 * 
	 * @return SERVICE_TYPE
	 */
	public String getServiceType() {
		return ImageServiceClient.SERVICE_TYPE;
	}

	/**
	 * Get the image REST endpoint.
	 * 
	 * @return
	 */
	public JSONObject imageServiceResource() {
		return getAggregatedResource().optJSONObject("imageService");
	}

	/**
	 * Get the rasterAttributeTable REST endpoint. 
	 */
	public JSONObject rasterAttributeTable() {
		return getAggregatedResource().optJSONObject("rasterAttributeTable");
	}
	
	/**
	 * Returns eTag property for this image service.
	 * 
	 * @return the eTag property for image service
	 */
	public String getServiceETag() {
		return getAggregatedResource().optString("etag", null);
	}
	
	/**
	 * @return the serviceMaxAge
	 */
	public String getServiceMaxAge() {
		return getServiceConfig().optString("cacheControlMaxAge", null);
	}

	/**
	 * @return the serviceSharedMaxAge
	 */
	public String getServiceSharedMaxAge() {
		String cacheControlSharedMaxAge = null;
		JSONObject serviceConfig = getServiceConfig();
		// Returns null unless the config exists and has the slot.
		if (serviceConfig != null && serviceConfig.has("cacheControlSharedMaxAge"))
			cacheControlSharedMaxAge = serviceConfig.optString("cacheControlSharedMaxAge", null);
		return cacheControlSharedMaxAge;
	}
	
	/**
	 * Returns the storage format for the given tiled image service. 
	 * @return the storageFormat slot of storageInfo, or null
	 */
	public String getCacheStorageFormat() {
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null) {
			JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
			if (storageInfo != null)
				return storageInfo.optString("storageFormat");
			return null;
		}
		return null;
	}
	
	/**
	 * Returns storageInfo JSON object from cacheInfo resource.
	 */
	public JSONObject getCacheStorageInfo() {
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null) {
			return cacheInfo.optJSONObject("storageInfo");
		}
		return null;
	}
	
	/**
	 * Returns true if its cache is compact version 2
	 */
	public boolean isCompactV2(){
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null)
			return cacheInfo.optBoolean("compactV2");
		return false;
	}	

	public boolean isCRFTile() {
		JSONObject serviceInfo = getAggregatedResource().optJSONObject("imageService");
		if (serviceInfo == null)
			return false;
		else {
			// A missing cacheType counts as "Map". Only "Raster", in any case, marks a CRF tile.
			String cacheType = serviceInfo.optString("cacheType", "Map");
			return cacheType.equalsIgnoreCase("Raster");
		}
	}
	
	/**
	 * @return the isMultidimensional
	 */
	public boolean isMultidimensional() {
		JSONObject serviceInfo = getAggregatedResource().optJSONObject("imageService");
		if (serviceInfo == null) {
			return false;
		} else {
			return serviceInfo.optBoolean("hasMultidimensions");
		}
	}

	/**
	 * Returns WMTS Scale Factor slot for the given tiled image service.
	 * 
	 * @return the scale factor, -1 if the slot is missing, 0 if there is no cacheInfo
	 */
	public double getWMTSScaleFactor() {
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null) {
			return cacheInfo.optDouble("wmtsScaleFactor", -1);
		}
		return 0;
	}

	/**
	 * Returns the image extension for the given tiled image service.
	 * 
	 * @return the tile image extension, or null if there is no cacheInfo
	 */
	public String getTileImageExtension() {
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null) {
			String tileExt = cacheInfo.optString("tileImageExtension");
			if (ClientUtil.isEmptyString(tileExt)) {
				JSONObject jsonObj = cacheInfo.optJSONObject("tileImageInfo");
				if (jsonObj != null)
					tileExt = jsonObj.optString("format");
			}
			return tileExt;
		}
		return null;
	}
	
	/**
	 * Returns config property for this image service.
	 */
	public JSONObject getServiceConfig(){
		return getAggregatedResource().optJSONObject("config");
	}
	

	public JSONObject getGeogFullExtent() {
		return getAggregatedResource().optJSONObject("geogFullExtent");
	}

	public JSONObject getGeogInitialExtent() {
		return getAggregatedResource().optJSONObject("geogInitialExtent");
	}

	public JSONObject getSpatialReferenceDomain() {
		return getAggregatedResource().optJSONObject("spatialReferenceDomain");
	}
	/**
	 * Determines whether or not the image service is single fused and cached.
	 * 
	 * @return true if cached; false otherwise
	 */
	public boolean isCached() {
		JSONObject jObj = imageServiceResource();
		return jObj != null? jObj.optBoolean("singleFusedMapCache", false):false;
	}

	/**
	 * Determines whether or not the single fused map image service has cache on demand enabled.
	 * 
	 * @return true if cache on demand; false otherwise
	 */
	public boolean isCacheOnDemand() {
		return getServiceConfig().optBoolean("cacheOnDemand", false);
	}

	/**
	 * Gets whether or not client caching is allowed.
	 */
	public boolean isClientCachingAllowed() {
		return getServiceConfig().optBoolean("clientCachingAllowed", false);
	}
	
	/**
	 * Returns the physical cache directory of the service, taken from the
	 * raster cache directory, the cacheDir or path config slots, or the
	 * cacheDirectory slot of a view.
	 * 
	 * @return
	 */
	public String getPhysicalCacheDir() {
		// The precedence is cacheDir, then a non-empty raster cache directory, then the path slot
		// when still empty, and finally a view's cacheDirectory, which overrides all of them.
		String cacheDir = getServiceConfig().optString("cacheDir");
		
		// a raster cache directory takes precedence over cacheDir
		String rasterCacheDirectory = getRasterCacheDirectory();
		if(!ClientUtil.isEmptyString(rasterCacheDirectory)){
			cacheDir = rasterCacheDirectory;
		}

		// if no slot "cacheDir" exists get slot "path" instead
		if (ClientUtil.isEmptyString(cacheDir))
			cacheDir = getServiceConfig().optString("path");

		// a view uses the cacheDirectory of its aggregated resource
		if(!ClientUtil.isEmptyString(viewId) && !ClientUtil.isEmptyString(getAggregatedResource().optString("cacheDirectory"))){
			cacheDir = getAggregatedResource().optString("cacheDirectory");
		}
		return cacheDir;		
	}
	
	/**
	 * Returns true if the service config has a non-empty cacheDir.
	 * 
	 * @return
	 */
	public boolean isCacheDirPresent() {
		String cacheDir = getServiceConfig().optString("cacheDir");
		if(ClientUtil.isEmptyString(cacheDir)){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Builds the slice map of a multidimensional CRF service from its slices
	 * resource and keeps it in the aggregated resource.
	 * @return
	 */
	public JSONObject getSliceMap() {
		// Only services that are both CRF-tiled and multidimensional have a slice map. All others
		// get null.
		boolean isMDCRF = isCRFTile() && isMultidimensional();
		if (isMDCRF) {			
			JSONObject resources = getAggregatedResource();
			JSONObject sliceMap = resources.optJSONObject("sliceMap");
			if (sliceMap != null)
				return sliceMap;
			
			JSONObject jObj = new JSONObject();
			jObj.put("f", "json");
			AGSRequest agsRequest = new AGSRequest.Builder()
					.orginalRequestCfgName(serviceName)
					.orginalRequestCfgType(SERVICE_TYPE)
					.resourceName("slices")
					.operationInput(jObj)
					.outputFormat("json").build();
			AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
			JSONObject response = agsResponse.toResponseJson();
			JSONArray slices = response.optJSONArray("slices");
			// An empty or missing slices array gives null, and nothing is cached.
			if (slices == null || slices.length() == 0 )
				return null;
			
			sliceMap = new JSONObject();
			String previousVariableName = "";		
			JSONArray variables = new JSONArray();
			JSONArray accumulatedCounts = new JSONArray();
			int len = slices.length();
			// Each slice's first multidimensional definition names its variable, and slices of one
			// variable are assumed to be contiguous. accumulatedCounts stores the index where each
			// new variable starts, after the first one, and then the total count. For example,
			// variables A,A,B,B,B,C give variables [A,B,C], accumulatedCounts [2,5,6] and maxSlice
			// 5.
			for (int i = 0; i < len; i++) {
				JSONArray element = slices.getJSONObject(i).optJSONArray("multidimensionalDefinition");
				// Slices without a definition are skipped. They still count toward the indices and
				// toward len.
				if (element == null || element.length() == 0) {
					if (i == len-1)
						accumulatedCounts.put(len);
					continue;
				}
				
				JSONObject sliceDefinition = element.getJSONObject(0);
				String variableName = sliceDefinition.optString("variableName");
				if (!variableName.equals(previousVariableName)) {
					previousVariableName = variableName;
					variables.put(variableName);
					if (i > 0)
						accumulatedCounts.put(i);
				}
				
				if (i == len-1)
					accumulatedCounts.put(len);			
			}
			
			sliceMap.put("variables", variables);
			sliceMap.put("accumulatedCounts", accumulatedCounts);
			sliceMap.put("maxSlice", len-1);		
			sliceMap.put("hasTranspose", getTransposePacketSize()>0);
			// Storing the map in the shared aggregated resource makes later calls return it early,
			// so the slices request runs only once per cached resource.
			resources.put("sliceMap", sliceMap);
			return sliceMap;
		}
		
		return null;
	}
	
	private JSONObject getAggregatedResource(){
		// The field is reused only for a plain service. With a viewId, every call goes through
		// passThruCache under the view-specific key from imageServiceCacheKey.
		if (_aggregatedResource != null && ClientUtil.isEmptyString(viewId))
			return _aggregatedResource;
		
		final String cacheKey = imageServiceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
					@Override
					public JSONObject call() throws Exception {
						JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
						JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);
				
						// add the Tilemap capability to services with tiles
						String capabilities = serviceConfig.optString("capabilities", "");
						// Any capability string containing "tiles", including TilesOnly, also gets
						// Tilemap. For example, "Image,Tiles" becomes "Image,Tiles,Tilemap". The
						// check on "tilemap" prevents adding it twice.
						if(capabilities != null && capabilities.toLowerCase().contains("tiles")
								&& !capabilities.toLowerCase().contains("tilemap")){
							String updatedCapabilities = capabilities + "," + "Tilemap";
							serviceConfig.put("capabilities", updatedCapabilities);
							// Re-read so the request below and the aggregated resource both carry
							// the Tilemap capability.
							capabilities = serviceConfig.optString("capabilities","");
						}
						AGSRequest agsRequest = null;
						// A view request carries only the viewId and capabilities. A plain request
						// names the service config instead.
						if(!ClientUtil.isEmptyString(viewId)){
							JSONObject jObj = new JSONObject();
							jObj.put("viewId", viewId) ;
							jObj.put("f", "json");
							agsRequest = new AGSRequest.Builder()
									.operationInput(jObj)
									.outputFormat("json")
									.capabilities(capabilities)
									.build();
						}else{
							agsRequest = new AGSRequest.Builder()
								.capabilities(capabilities)
								.orginalRequestCfgName(serviceName)
								.orginalRequestCfgType(SERVICE_TYPE)
								.build();
						}
						AGSResponse agsResponse = null;
						// a service with TilesOnly capability answers with its service description
						// instead of handling the request
						if (isTilesOnlyService(serviceConfig)) {
							JSONObject serviceDescription = getServiceDescription(serviceConfig);
							if (serviceDescription == null)
								throw new Exception("Service Description is null, check 'root.json or imageserver.json' file");
							if (serviceDescription != null)
							{
								// The description built for a tiles-only service always reports
								// currentVersion 12.0 as a number.
								double currentVersion = Double.parseDouble("12.00");
								serviceDescription.put("currentVersion", currentVersion);
							}
							
							// overwrite the response as if it returns a service description json
							try{
								agsResponse = AGSResponse.newInstance(serviceDescription.toString().getBytes("utf-8"), null); 
							}catch (Exception ex){}
						}else{
							agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);	
						}
						return toAggregatedResource(agsResponse,serviceConfig,itemInfo);
					}
				});
		return _aggregatedResource;
	}

	/**
	 * Returns the aggregate of image server JSON and related service configs and
	 * itemInfo from agsResponse, service config and iteminfo;
	 * 
	 * @param agsResponse
	 * @return
	 */
	private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig, JSONObject itemInfo) {
		JSONObject response = agsResponse.toResponseJson();
		JSONObject resource = new JSONObject();
		JSONObject serviceInfo = response.optJSONObject("contents");
		
		// A missing "contents" object means the response is the v2 imageserver.json itself, so the
		// whole response becomes the service info.
		if (serviceInfo == null) {
			// add v2 image server imageserver.json support.
			serviceInfo = getV2JSONResponse(agsResponse);
		}
		
		if (serviceInfo != null) {
			JSONObject extent = (JSONObject) serviceInfo.opt("extent");
			if(extent != null){
				JSONObject spatialReference = (JSONObject) extent.opt("spatialReference");
				// The spatial reference is copied up from the extent, so callers find it at the
				// top level of the service info.
				serviceInfo.put("spatialReference", spatialReference); // always expose spatial reference
			}
			if (serviceConfig != null) {
				// The config's capabilities, including any added Tilemap, replace whatever the
				// response reported.
				serviceInfo.put("capabilities", serviceConfig.optString("capabilities", ""));
				// Elevation slots are derived only for tiles-only services. Their tileInfo format
				// has already been filled in by updateV2TileInfo.
				if (isTilesOnlyService(serviceConfig)) {
					updateElevationProperties(serviceInfo);
				}
				// resampling is written only when the config has the key, so a missing key is
				// never turned into false.
				if (serviceConfig.has("resampling"))
					serviceInfo.put("resampling", serviceConfig.optBoolean("resampling", false));
			}			
		}

		resource.put("imageService", serviceInfo);
		resource.put("rasterCacheDirectory", response.optString("rasterCacheDirectory"));

		JSONArray resources = response.optJSONArray("resources");
		int numResources = resources == null ? 0 : resources.length();
		for (int i = 0; i < numResources; i++) {
			JSONObject subResource = resources.optJSONObject(i);
			if(subResource != null){
				String subResourceName = subResource.optString("name");
				if (ClientUtil.isEmptyString(subResourceName))
					continue;
				
				// This is a case-insensitive match against the whole name, so
				// "RasterAttributeTable" matches but "rasterAttributeTable2" does not.
				if (subResourceName.matches("(?i)rasterAttributeTable"))
					resource.put("rasterAttributeTable", subResource.optJSONObject("contents"));
			}
		}		
		
		String etag = agsResponse.getETag();
		resource.put("etag", etag); 
		resource.put("config", serviceConfig);
		resource.put("itemInfo", itemInfo);

		JSONObject resourceInfo = response.optJSONObject("resourceInfo");
		// processCacheInfo will populate resource with cacheInfo in its own logic
		processCacheInfo(resourceInfo, response, resource);

		// extract geographic extent from resourceInfo object
		if (resourceInfo != null) {
			resource.put("geogFullExtent", resourceInfo.optJSONObject("geoFullExtent"));
			resource.put("geogInitialExtent", resourceInfo.optJSONObject("geoInitialExtent"));
			resource.put("spatialReferenceDomain", resourceInfo.optJSONObject("spatialReferenceDomain"));
		}
		return resource;
	}

	/**
	 * Puts the cacheInfo into the given resource.
	 * 
	 * @param resourceInfo
	 * @param response
	 * @param resource
	 */
	private static void processCacheInfo(JSONObject resourceInfo, JSONObject response, JSONObject resource){
		if (resourceInfo != null && resourceInfo.optJSONObject("cacheInfo") != null) {
			JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
			JSONObject serviceResource = response.optJSONObject("contents");
			if (serviceResource != null) {
				JSONObject tileInfo = serviceResource.optJSONObject("tileInfo");
				if (tileInfo != null) {					
					String tileImageExtension = tileInfo.optString("format");
					if (tileImageExtension != null) {
						// JPEG maps to jpg, Mixed to mixed, LERC or LERC2D to lerc. Every other
						// format, including PNG8 and an empty string, maps to png.
						tileImageExtension = (tileImageExtension.matches("(?i)jpeg")) ? "jpg" : (tileImageExtension.matches("(?i)mixed")) ? "mixed" : (tileImageExtension.matches("(?i)(lerc|lerc2d)")) ? "lerc" : "png";
					}
					cacheInfo.put("tileImageExtension", tileImageExtension);
				}
			}
			resource.put("cacheInfo", cacheInfo);
		} else {
			JSONObject imageJsonObj = resource.optJSONObject("imageService");
			if (imageJsonObj != null) {
				JSONObject cacheInfo = getV2CacheInfo(imageJsonObj);
				resource.put("cacheInfo", cacheInfo);
			}
		}
	}
	
	/**
	 * returns a json object from AGSResponse
	 * @param agsResponse
	 * @return JSONObject
	 */
	private static JSONObject getV2JSONResponse(AGSResponse agsResponse) {
		JSONObject jObj = null;
		if (agsResponse != null) {
			jObj = agsResponse.toResponseJson();
			if (jObj != null) {
				// older layer response has "name" field
				if (jObj.has("name"))
					jObj.put("mapName", jObj.optString("name"));
		
				// A v2 response is always treated as a single fused cache, so isCached returns
				// true for it.
				jObj.put("singleFusedMapCache", true);
				jObj.put("type", ImageServiceClient.SERVICE_TYPE);
				
				// remove exportTileCapabilities from JSON object
				jObj.remove("exportTileCapabilities");
				// Copying tileImageInfo and storageInfo into tileInfo lets the elevation and cache
				// logic read the format and packet size from one place.
				updateV2TileInfo(jObj);
			}
		}
		
		return jObj;
	}
	
	/**
	 * returns scale from given JSONObject with tileInfo slot
	 * @param jsonObj - 
	 * @param lod - 
	 * @return the scale of the level, or 0
	 */
	private static double getScaleFromLod(JSONObject jsonObj, int lod)
	{
		if (jsonObj != null && lod >= 0) {
			JSONObject tileInfoObj = jsonObj.optJSONObject("tileInfo");
			if (tileInfoObj != null) {
				JSONArray lodArray = tileInfoObj.optJSONArray("lods");
				if (lodArray != null && lodArray.length() > 0) {
					// A level outside the array yields a null object and a result of 0. A level
					// without a scale yields NaN from optDouble.
					JSONObject lodObj = lodArray.optJSONObject(lod);
					if (lodObj != null) {
						return lodObj.optDouble("scale");
					}
				}
			}
			return 0;
		}
		return 0;
	}
	
	private static JSONObject getV2CacheInfo(JSONObject jsonObj) {
		JSONObject cacheInfo = new JSONObject();

		if (jsonObj != null) {
			// With org.json, putting a null value removes the key, so a missing storageInfo leaves
			// no slot.
			cacheInfo.put("storageInfo", jsonObj.optJSONObject("storageInfo"));
			
			JSONObject obj = jsonObj.optJSONObject("tileImageInfo");
			if (obj != null) {
				cacheInfo.put("tileImageExtension", obj.optString("format"));
			}

			// Every cacheInfo built this way claims compactV2, so isCompactV2 is true for v2
			// caches.
			cacheInfo.put("compactV2", true);
		}
		return cacheInfo;
	}
	
	private static void updateV2TileInfo(JSONObject jsonObj) {
		if (jsonObj == null) {
			return;
		}

		JSONObject tileInfoObj = jsonObj.optJSONObject("tileInfo");
		if (tileInfoObj != null) {
			JSONObject tileImageInfoObj = jsonObj.optJSONObject("tileImageInfo");
			if (tileImageInfoObj != null) {
				tileInfoObj.put("format", tileImageInfoObj.optString("format"));
				tileInfoObj.put("compressionQuality", tileImageInfoObj.optInt("compressionQuality"));
				tileInfoObj.put("bandCount", tileImageInfoObj.optInt("bandCount"));
				tileInfoObj.put("lercError", tileImageInfoObj.optInt("lercError"));
			}

			JSONObject storageInfoObj = jsonObj.optJSONObject("storageInfo");
			if (storageInfoObj != null) {
				tileInfoObj.put("storageFormat", storageInfoObj.optString("storageFormat"));

				tileInfoObj.put("packetSize", storageInfoObj.optInt("packetSize"));
			}
		}
	}
	
	
	// Adds elevation slots to the service info of a tiles-only LERC cache
	private static void updateElevationProperties(JSONObject jsonObj) {
		if (jsonObj == null)
			return;
		
		JSONObject tileInfoObj = jsonObj.optJSONObject("tileInfo");
		if (tileInfoObj != null) {
			String format = tileInfoObj.optString("format");
			JSONArray lodArray = tileInfoObj.optJSONArray("lods");
			// if not lerc format, no more update
			if (!format.equalsIgnoreCase("lerc") || lodArray == null || lodArray.length() == 0)
				return;
			
			// set datasetFormat and compressionType
			jsonObj.put("datasetFormat", "Cache/LERC");
			jsonObj.put("compressionType", "LERC");
			
			// set serviceDataType
			jsonObj.put("serviceDataType", "esriImageServiceDataTypeElevation");
			
			// set cacheType
			jsonObj.put("cacheType", "Elevation");
			
			// set blockWidth and blockHeight
			jsonObj.put("blockWidth", tileInfoObj.optInt("cols"));
			jsonObj.put("blockHeight", tileInfoObj.optInt("rows"));
			
			// bandCount
			if (!jsonObj.has("bandCount")) {
				int bandCount = tileInfoObj.optInt("bandCount");
				// A missing or non-positive bandCount defaults to 1.
				jsonObj.put("bandCount", bandCount > 0 ? bandCount : 1);
			}
			
			// pixelSize
			if (!jsonObj.has("pixelSizeX")) {
				// The last level of detail supplies pixelSizeX and pixelSizeY. Both are set to the
				// same value.
				JSONObject sourceLODObj = lodArray.getJSONObject(lodArray.length() - 1);
				double pixelSize = sourceLODObj.optDouble("resolution");
				
				jsonObj.put("pixelSizeX", pixelSize);
				jsonObj.put("pixelSizeY", pixelSize);
			}
			
			// minPixelSize and maxPixelSize
			if (!jsonObj.has("minPixelSize")) {
				double minPixelSize = -1;
				double maxPixelSize = -1;
				
				// optDouble returns NaN for a missing scale. NaN never equals any level's scale,
				// so both pixel sizes end up 0.
				double minScale = jsonObj.optDouble("minScale");
				double maxScale = jsonObj.optDouble("maxScale");
				// Scales are compared by exact equality. For example, lods with scale/resolution
				// 1000/10, 500/5 and 250/2.5, with minScale 1000 and maxScale 250, give
				// maxPixelSize 10 and minPixelSize 2.5. The loop stops at the maxScale level.
				for (int i = 0; i < lodArray.length(); i++) {
					JSONObject lod = lodArray.getJSONObject(i);
					double scale = lod.optDouble("scale");
					if (scale == minScale)
						maxPixelSize = lod.optDouble("resolution");
					else if (scale == maxScale) {
						minPixelSize = lod.optDouble("resolution");
						break;
					}
				}
				
				// If either bound was not found or is not positive, both are reported as 0 rather
				// than as one-sided values.
				if (minPixelSize <= 0 || maxPixelSize <= 0) {
					minPixelSize = 0;
					maxPixelSize = 0;
				}
					
				jsonObj.put("minPixelSize", minPixelSize);
				jsonObj.put("maxPixelSize", maxPixelSize);
			}
		}
	}
	
	private static boolean isTilesOnlyService(JSONObject serviceConfig)	{
		if (serviceConfig != null) {
			String capabilities = serviceConfig.optString("capabilities", "");
			// Capabilities are lower-cased before a substring test, so "TilesOnly" anywhere in the
			// list counts.
			if (!ClientUtil.isEmptyString(capabilities) && StringUtil.normalize(capabilities, StringUtil.LOWER).contains("tilesonly"))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true if image service supports a command extension.
	 * 
	 * @param extensionType
	 * @return
	 */
	public boolean supportsExtension(final String extensionType) {
		if (ClientUtil.isEmptyString(extensionType))
			return false;
		
		JSONArray allExtensions = getServiceConfig().optJSONArray("allExtensions");
		if (!ClientUtil.isEmptyJSONArray(allExtensions)) {
			for (int i = 0; i < allExtensions.length(); i++) {
				String type = allExtensions.getString(i);
				// extensionType is used as a case-insensitive regular expression that must match
				// the whole extension name, so regex characters in it are interpreted.
				if (type.matches("(?i)" + extensionType))
					return true;
			}
		}
		return false;
	}
	
	public JSONObject getItemInfo(){
		return getAggregatedResource().optJSONObject("itemInfo");
	}
	
	private String imageServiceCacheKey(){
		// For example, service "Folder/Elev" with view "v1" gives "imageserver:Folder/Elev/v1".
		String key = "imageserver:" + serviceName;
		if(!ClientUtil.isEmptyString(viewId)){
			key = key + "/" + viewId;
		}
		return key;
	}
	
	/**
	 * 
	 * @return the supportedExtensions slot of the service config
	 */
	public JSONArray getSupportedExtensionNames(){
		return getServiceConfig().optJSONArray("supportedExtensions");
	}

	/**
	 * Returns the imageserver.json file for non tiled image service
	 * @param agsResponse
	 * @return
	 */
	public JSONObject getNonCachedImageServerJSON(AGSResponse agsResponse) {
		JSONObject response = agsResponse.toResponseJson();
		if (response == null)
			return null;

		// An error response is returned unchanged, without aggregation.
		if (response.has("error")) {
			return response;
		}
		
		// The current service config is merged in without itemInfo.
		response = toAggregatedResource(agsResponse, getServiceConfig(), null);
		return response.optJSONObject("imageService");
	}
	
	/**
	 * Returns CRF spatialReferenceType slot for the given tiled image
	 * service.
	 * 
	 * @return
	 */
	public String getCacheSpatialReferenceType() {
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null)
			return cacheInfo.optString("spatialReferenceType");
		return null;
	}
	
	/**
	 * 
	 * @param cacheDir 
	 * @return
	 * @throws Exception
	 */
	public byte[] getImageServerJSONFromCache(String cacheDir) throws Exception {
		String physicalCacheDir = cacheDir;
		if (physicalCacheDir != null) {
			StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
			// The name is split at its last slash. For example, "Folder/Elev" with cacheDir "/c"
			// gives "/c/Folder/Elev_ImageServer", while "Elev" gives "/c/Elev_ImageServer".
			String[] folderService = splitServiceName(serviceName);
			// This will handle root service only
			if (folderService[0] == null || folderService[0].isEmpty()) {
				physicalCacheDirBuilder.append("/").append(serviceName.replaceAll("/", "_")).append("_" + SERVICE_TYPE);
			} else {
				physicalCacheDirBuilder.append("/" + folderService[0]).append("/" + folderService[1].replaceAll("/", "_")).append("_" + SERVICE_TYPE);
			}
			physicalCacheDir = physicalCacheDirBuilder.toString();
			
			//check if imageserver.json file is present otherwise fallback to root.json
			File imageServerJson = new File(physicalCacheDir + "/imageserver.json");
			
			// imageserver.json is preferred and root.json is the fallback. When neither exists, an
			// exception is thrown instead of returning null.
			if(!imageServerJson.exists()){
				imageServerJson = new File(physicalCacheDir + "/root.json");
				if(!imageServerJson.exists()){
					throw new Exception("'imageserver.json' or 'root.json' file is not present in the cache folder for tile only service");
				}
			}
			
			return IOUtil.readFromFile(imageServerJson);
		}

		// A null cacheDir returns null without touching the file system.
		return null;
	}
	
	/**
	 * Returns transposePacketSize slot for the given tiled image service.
	 * 
	 * @return the transpose packet size, or 0
	 */
	private int getTransposePacketSize() {
		JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
		if (cacheInfo != null)
			return cacheInfo.optInt("transposePacketSize");
		return 0;
	}
	
	private String[] splitServiceName(String serviceName){
		// With no slash the folder part is null, which callers treat as a root service.
		int index = serviceName.lastIndexOf("/");
		if(index < 0){
			return new String[] {null, serviceName};
		}
		return new String[] { serviceName.substring(0, index),serviceName.substring(index+1) };
	}
	
	/**
	 * Determines if the current service has the tilesonly capability
	 *  
	 * @return true if tilesonly; false by default
	 */
	public boolean isTilesOnlyService(){
		JSONObject serviceConfig = getServiceConfig();
		if (serviceConfig != null) {
			String capabilities = serviceConfig.optString("capabilities", "");
			if (!ClientUtil.isEmptyString(capabilities) && StringUtil.normalize(capabilities, StringUtil.LOWER).contains("tilesonly"))
				return true;
		}
		return false;
	}

	/**
	 * 
	 * @return true if the service is arcobjects11 service, otherwise returns false
	 */
	public boolean isArcObjects11Service() {
		JSONObject serviceConfig = getAggregatedResource().optJSONObject("config");
		if (serviceConfig != null && serviceConfig.has("provider")) {
			String provider = serviceConfig.optString("provider");
			// Either provider name qualifies, compared without case.
			if(provider != null && (provider.equalsIgnoreCase("ArcObjects11") || provider.equalsIgnoreCase("ArcObjectsRasterRendering")))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns rasterCachedirectory for the given service.
	 * 
	 * @return String
	 */
	public String getRasterCacheDirectory()	{
		// The top-level rasterCacheDirectory of the aggregated resource is preferred. The service
		// info's slot is the fallback.
		String rasterCacheDirectory = getAggregatedResource().optString("rasterCacheDirectory");
		if (ClientUtil.isEmptyString(rasterCacheDirectory))
			rasterCacheDirectory = imageServiceResource().optString("rasterCacheDirectory");
		return rasterCacheDirectory;
	}
	
	/**
	 * Returns true if the cache format is BSQ.
	 * @return true if the cache format is BSQ. 
	 */
	public boolean isBSQTile() {
		return imageServiceResource().optBoolean("bsq");
	}
	
	private boolean isS3CompatibleProvider(String provider) {
		// Amazon, MinIO, Ozone and HUAWEI stores are all reached through /vsis3.
		return provider.equalsIgnoreCase(DataStoreProviders.DataStoreProvider.Amazon.getName()) ||
			   provider.equalsIgnoreCase(DataStoreProviders.DataStoreProvider.MinIO.getName())  ||
			   provider.equalsIgnoreCase(DataStoreProviders.DataStoreProvider.Ozone.getName())  ||
			   provider.equalsIgnoreCase(DataStoreProvider.HUAWEI.getProviderName());
	}
	
	private String getCloudStorePathFromVSIPath(String vsiPath) throws Exception {
		List<DataItemType> dataItemTypes = new ArrayList<DataItemType>();
		dataItemTypes.add(DataItemType.CLOUD_STORE);
		Collection<DataItem> dataItems = SiteManager.getInstance().getDataspaceManager().findItems(DataItemFilter.newTypesOnlyFilter(dataItemTypes));			
		for (DataItem cloudStoreItem : dataItems) {
			com.esri.arcgis.discovery.json.JSONObject info = cloudStoreItem.getInfo();
			// Just like /vsiaz/compressed_tarball_tiles/morphology/tiles.tpk
			// So far, we support the following cloud file systems for cache on cloudStore
			//
			// a) /vsiaz/{objectStore}/{cachefilepath}
			// b) /vsis3/{objectStore}/{cachefilepath}
			// c) /vsigs/{objectStore}{cachefilepath}
			// d) /vsioss/{objectStore}{cachefilepath}
			//
			// Besides, we have to make sure that both dataitem and vsi path has the same cloud filesystem prefix
			//
			
			if (info.has("objectStore") && vsiPath.startsWith("/vsi")) {
				// The provider prefix is the text between "/vsi" and the next slash. For example,
				// "/vsis3/bucket/a/b" gives "s3". A cloud store with objectStore "bucket" and an
				// S3-compatible provider then maps the path to its store path plus "/a/b".
				String providerPrefix = StringUtils.substringBetween(vsiPath, "/vsi", "/");
				String vsiPrefix = "";
				
				if (providerPrefix.equalsIgnoreCase("az") && cloudStoreItem.getProvider().equalsIgnoreCase(DataStoreProviders.DataStoreProvider.Azure.getName()))
					vsiPrefix = "/vsiaz/" + info.getString("objectStore");
				
				if (providerPrefix.equalsIgnoreCase("s3") && isS3CompatibleProvider(cloudStoreItem.getProvider()))
					vsiPrefix = "/vsis3/" + info.getString("objectStore");
				
				if (providerPrefix.equalsIgnoreCase("gs") && cloudStoreItem.getProvider().equalsIgnoreCase(DataStoreProviders.DataStoreProvider.Google.getName()))
					vsiPrefix = "/vsigs/" + info.getString("objectStore");
				
				if (providerPrefix.equalsIgnoreCase("oss") && cloudStoreItem.getProvider().equalsIgnoreCase(DataStoreProviders.DataStoreProvider.Alibaba.getName()))
					vsiPrefix = "/vsioss/" + info.getString("objectStore");
							
				if (!vsiPrefix.isEmpty() && vsiPath.startsWith(vsiPrefix)) 
					return cloudStoreItem.getPath() + StringUtils.substringAfter(vsiPath, vsiPrefix);
			}
		}
		
		// An empty string means no cloud store matched, and callers keep the vsi path.
		return "";
	}
	
	/**
	 * Some common service configs properties for image service to perform tiling
	 */
	public HashMap<String, String> getProcessingInformation() {		
		HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();
		// The cache key holds the service name and type, plus the viewId when one is set, so each
		// view of a service has its own entry.
		serviceProcessingInformation = ClientUtil.passThruCache(serviceName + SERVICE_TYPE + ":" + "ImageServiceTileProcessingInformation" + (ClientUtil.isEmptyString(viewId) ? "" : "/" + viewId), new Callable<HashMap<String, String>>() {
			public HashMap<String, String> call() throws Exception {
				HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();
				// map name
				serviceProcessingInformation.put("mapName", imageServiceResource().optString("mapName"));
						
				// compact v2
				serviceProcessingInformation.put("compactV2", String.valueOf(isCompactV2()));
				
				// tile image extension
				serviceProcessingInformation.put("tileImageExtension", getTileImageExtension());
				
				JSONObject serviceConfig = getServiceConfig();
				JSONObject cacheConfig = new JSONObject();

				cacheConfig.put("cacheDir", serviceConfig.optString("cacheDir"));
				cacheConfig.put("cacheStoreId", serviceConfig.optString("cacheStoreId"));
				cacheConfig.put("pathInCachedStore", serviceConfig.optString("pathInCachedStore"));
				cacheConfig.put("cacheDir", serviceConfig.optString("cacheDir"));
				
				// map a vsi raster cache directory to its cloud store path
				String rasterCacheDirectory = getRasterCacheDirectory();
				// A /vsi raster cache directory is replaced by its cloud store path when a
				// matching cloud store exists. Otherwise it stays unchanged.
				if (rasterCacheDirectory.startsWith("/vsi"))
				{
					final String cloudStorePath = getCloudStorePathFromVSIPath(rasterCacheDirectory);
					if (!cloudStorePath.isEmpty()) 
						rasterCacheDirectory = cloudStorePath;
				}
				
				if(!ClientUtil.isEmptyString(rasterCacheDirectory) && rasterCacheDirectory.startsWith("/cloudStores")){
					// The search starts after "/cloudStores/" to find the end of the store name.
					// For example, "/cloudStores/s1/a/b" gives cacheDir "/cloudStores/s1" and
					// pathInCachedStore "a/b" with platform separators. A path without a slash
					// after the store name throws.
					int containerIndex = rasterCacheDirectory.indexOf("/", "/cloudStores".length()+1);
					if (containerIndex == -1)
						throw new Exception();
					
					String cacheDir = rasterCacheDirectory.substring(0, containerIndex);
					String pathInCachedStore = rasterCacheDirectory.substring(containerIndex+1).replace("/", File.separator);
					cacheConfig.put("cacheDir", cacheDir);
					cacheConfig.put("pathInCachedStore", pathInCachedStore);
				}
				
				HashMap<String, String> storeInfoMap = getCacheStoreInfo(cacheConfig);
				serviceProcessingInformation.put("physicalCacheDir", storeInfoMap.get("physicalCacheDir"));
				serviceProcessingInformation.put("isDatastore", storeInfoMap.get("isDatastore"));
				serviceProcessingInformation.put("objectStore", storeInfoMap.get("objectStore"));
				serviceProcessingInformation.put("dataStoreCacheDir", storeInfoMap.get("physicalCacheDir"));
				serviceProcessingInformation.put("connectionString", storeInfoMap.get("connectionString"));
				serviceProcessingInformation.put("mediaStorageType", storeInfoMap.get("mediaStorageType"));
				
				// A raster cache directory outside /cloudStores overrides physicalCacheDir.
				// dataStoreCacheDir keeps the store's value.
				if (!ClientUtil.isEmptyString(rasterCacheDirectory) && !rasterCacheDirectory.startsWith("/cloudStores")) {
					serviceProcessingInformation.put("physicalCacheDir", rasterCacheDirectory);
					serviceProcessingInformation.put("rasterCacheDirectory", rasterCacheDirectory);
				}
					
				// is cacheDir present
				boolean isCacheDirPresent = isCacheDirPresent();
				serviceProcessingInformation.put("isCacheDirPresent", String.valueOf(isCacheDirPresent));
				
				// tile rows and tile cols
				JSONObject cacheStorageInfo = getCacheStorageInfo();
				if (cacheStorageInfo != null) {
					// Rows and cols both come from packetSize, so tiles are always square, with
					// 128 when the slot is missing.
					long tileRows = cacheStorageInfo.optLong("packetSize", 128);
					long tileCols = cacheStorageInfo.optLong("packetSize", 128);
					serviceProcessingInformation.put("tileRows", String.valueOf(tileRows));
					serviceProcessingInformation.put("tileCols", String.valueOf(tileCols));
					
					int transposePacketSize = getTransposePacketSize();
					// Transpose sizes are added only when positive.
					if (transposePacketSize > 0) {
						serviceProcessingInformation.put("transposeTileRows", String.valueOf(transposePacketSize));
						serviceProcessingInformation.put("transposeTileCols", String.valueOf(transposePacketSize));
					}
				}
								
				// cache format
				serviceProcessingInformation.put("cacheFormat", getCacheStorageFormat());
				
				// service max age
				serviceProcessingInformation.put("serviceMaxAge", getServiceMaxAge());
				
				// is Mixed cache     
				serviceProcessingInformation.put("isMixedCache", String.valueOf(getTileImageExtension().matches("(?i)mixed")));
				
				// is client caching allowed
				serviceProcessingInformation.put("isClientCachingAllowed", String.valueOf(isClientCachingAllowed()));
				
				return serviceProcessingInformation;
			}
		});
				
		return serviceProcessingInformation;
	}
}
