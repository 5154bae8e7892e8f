package com.esri.arcgis.rest.server.featureserver;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.rest.framework.util.JSONUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSService;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.ags.SymbolUtil;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for one feature service, published as a MapServer with the FeatureServer extension. Every
 * lookup reads one aggregated JSON object, loaded on first use and shared through a pass-through
 * cache.
 */
public class FeatureServiceClient extends ServiceClient {
	private String serviceName;
	private static String SERVICE_TYPE = "MapServer";
	private static String EXTENSION_NAME = "FeatureServer";

	/**
	 * Lazily loaded aggregated resource; read it through the method
	 * getAggregatedResource()
	 */
	private JSONObject _aggregatedResource;

	/**
	 * Creates an instance of a non-secure FeatureServiceClient object. The
	 * service must be of type FeatureServer
	 * 
	 * @param serviceName
	 *            The full path to the Feature service
	 */
	public FeatureServiceClient(String serviceName) {
		// A null name fails here rather than later, when the cache key and connector calls would
		// otherwise be built from it.
		if (serviceName == null)
			throw new NullPointerException("serviceName");
		this.serviceName = serviceName;
	}

	/**
	 * Gets a picture symbol image from layer renderer on FeatureService by
	 * layerId and imageHash.
	 * 
	 * @param layerId
	 * @param imageHash
	 * @return The picture symbol
	 */
	public JSONObject layerImage(long layerId, String imageHash) {
		ClientUtil.throwNPEIfNull(imageHash);
		if (layerId < 0)
			throw new IllegalArgumentException("layerId");

		JSONObject resource = getAggregatedResource();
		JSONArray layers = resource.optJSONArray("layers");
		int layersLen = layers == null ? 0 : layers.length();
		for (int i = 0; i < layersLen; i++) {
			JSONObject layer = layers.getJSONObject(i);
			// A missing id reads as -1, which can never match because negative ids are rejected
			// above. The method returns null at once if the matching layer has no drawingInfo. If
			// the renderer lacks the image, it keeps scanning later entries with the same id.
			if (layer.optLong("id", -1) == layerId) {
				JSONObject drawingInfo = layer.optJSONObject("drawingInfo");
				if (drawingInfo == null)
					return null;

				JSONObject renderer = drawingInfo.optJSONObject("renderer");
				JSONObject image = SymbolUtil.getPictureSymbolFromRenderer(renderer, imageHash);
				if (image != null)
					return image;
			}
		}

		return null;
	}

	/**
	 * Returns the service's current ETag.
	 * 
	 * @return The service's current ETag
	 */
	public String getServiceETag() {
		return getAggregatedResource().optString("etag", null);
	}

	/**
	 * Returns the max-age property that intermediate clients can use for
	 * caching the service.
	 * 
	 * @return The max-age property
	 */
	@Override
	public String getServiceMaxAge() {
		String cacheControlMaxAge = null;
		JSONObject serviceConfig = this.getServiceConfig();
		// The config value wins whenever it is present and not null. Only then is the
		// featureService document consulted.
		if (serviceConfig != null && serviceConfig.has("cacheControlMaxAge")) {
			cacheControlMaxAge = serviceConfig.optString("cacheControlMaxAge", null);
		}
		if (cacheControlMaxAge == null) {
			serviceConfig = getAggregatedResource().optJSONObject("featureService");
			if (serviceConfig != null && serviceConfig.has("cacheControlMaxAge")) {
				return serviceConfig.optString("cacheControlMaxAge", null);
			}
		}

		return cacheControlMaxAge;
	}

	/**
	 * Returns the s-maxage property that intermediate clients can use for
	 * caching the service.
	 * 
	 * @return The s-maxage property
	 */
	@Override
	public String getServiceSharedMaxAge() {
		String cacheControlSharedMaxAge = null;
		JSONObject serviceConfig = this.getServiceConfig();
		if (serviceConfig != null && serviceConfig.has("cacheControlSharedMaxAge")) {
			cacheControlSharedMaxAge = serviceConfig.optString("cacheControlSharedMaxAge", null);
		}
		if (cacheControlSharedMaxAge == null) {
			serviceConfig = getAggregatedResource().optJSONObject("featureService");
			if (serviceConfig != null && serviceConfig.has("cacheControlSharedMaxAge")) {
				return serviceConfig.optString("cacheControlSharedMaxAge", null);
			}
		}
		return cacheControlSharedMaxAge;
	}

	/**
	 * Gets the service's configuration. The configuration typically specifies
	 * the service's type, capabilities, etc.
	 * 
	 * @return The service's configuration
	 */
	@Override
	public JSONObject getServiceConfig() {
		return getAggregatedResource().optJSONObject("config");
	}

	/**
	 * Returns the featureService resource.
	 * 
	 * @return The Feature Service resource
	 */
	public JSONObject featureServiceResource() {
		// Resources built from admin service info may have no featureService key, so the whole
		// aggregated object stands in for it.
		JSONObject featureService = getAggregatedResource().optJSONObject("featureService");
		if (featureService == null)
			return getAggregatedResource();
		else
			return featureService;
	}

	/**
	 * Gets the name of a Feature layer, given the layer's id
	 * 
	 * @param layerId
	 *            The id of the Feature layer
	 * @return The name of a Feature layer
	 */
	public String getLayerName(long layerId) {
		JSONObject layerNames = getAggregatedResource().optJSONObject("layerNames");
		// An unknown id yields an empty string rather than null. Null comes back only when the
		// resource has no layerNames at all.
		return layerNames == null ? null : layerNames.optString(String.valueOf(layerId));
	}

	/**
	 * Returns all Feature layer names. The layer names are specified as key
	 * value pairs. Key is layer id and value is layer name
	 * 
	 * @return The all Feature layer names
	 */
	public JSONObject getLayerNames() {
		return getAggregatedResource().optJSONObject("layerNames");
	}

	/**
	 * Gets a Feature layer definition by layer id.
	 * 
	 * @param layerId
	 *            The id of the Feature layer
	 * @return The Feature layer definition
	 */
	public JSONObject getLayer(long layerId) {
		return getLayer(layerId, true);
	}

	/**
	 * Gets a Feature layer definition by layer id.
	 * 
	 * @param layerId
	 *            The id of the Feature layer
	 * @return The Feature layer definition
	 */
	public JSONObject getLayer(long layerId, boolean includePortalItemId) {
		JSONObject aggregatedResource = getAggregatedResource();

		JSONArray layers = aggregatedResource.optJSONArray("layers");
		if (!ClientUtil.isEmptyJSONArray(layers)) {
			// Layers are searched before tables, so a layer shadows a table with the same id. When
			// requested, serviceItemId is written into the returned object itself.
			JSONObject layer = JSONUtil.findObjectInJSONArray(layers, l -> l.optLong("id") == layerId);
			addPortalItemIdToLayer(layer, includePortalItemId);
			if (layer != null) {
				return layer;
			}
		}

		JSONArray tables = aggregatedResource.optJSONArray("tables");
		if (!ClientUtil.isEmptyJSONArray(tables)) {
			JSONObject table = JSONUtil.findObjectInJSONArray(tables, t -> t.optLong("id") == layerId);
			addPortalItemIdToLayer(table, includePortalItemId);

			// Null when the id is in neither collection.
			return table;
		} else {
			return null;
		}
	}

	private void addPortalItemIdToLayer(JSONObject layer, boolean includePortalItemId) {
		if (layer == null) {
			return;
		}
		if (includePortalItemId) {
			String portalItemId = getPortalItemId();
			if (portalItemId != null) {
				layer.put("serviceItemId", portalItemId);
			}
		}
	}

	/**
	 * Gets the name of this service
	 * 
	 * @return The name of this service
	 */
	@Override
	public String getServiceName() {
		return this.serviceName;
	}

	/**
	 * Gets the type of this service: FeatureServer if the aggregated resource
	 * holds admin service info, MapServer otherwise.
	 * 
	 * @return The type of this service
	 */
	@Override
	public String getServiceType() {
		// Admin service info is present only when the service config itself became the resource.
		if (getAggregatedResource().has("adminServiceInfo")) {
			return EXTENSION_NAME;
		}
		return SERVICE_TYPE;
	}

	@Override
	public String getCapabilities() {
		JSONObject config = getAggregatedResource().optJSONObject("config");
		if (config == null)
			config = getAggregatedResource();
		return config.optString("capabilities", "");
	}

	/**
	 * Gets the aggregated JSON resource for this service. The JSON resource
	 * comprises of featureService document, services metadata and the ETag.
	 * 
	 * @return The aggregated JSON resource for this service
	 */
	private JSONObject getAggregatedResource() {
		// The field is never cleared, so an instance keeps the first resource it loaded for its
		// whole lifetime.
		if (_aggregatedResource != null)
			return _aggregatedResource;

		String cacheKey = featureServiceCacheKey();

		// The cache key is "featureserver:" plus the service name, so instances for the same name
		// share one loaded value.
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE,
						getExtensionType());
				JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);

				JSONObject returnedService;
				// When the config carries admin service info, it is used directly with itemInfo
				// attached, and no service request is made.
				if (serviceConfig.has("adminServiceInfo")) {
					serviceConfig.put("itemInfo", itemInfo);
					returnedService = serviceConfig;
				} else {
					// Otherwise the FeatureServer extension of the MapServer is requested. On
					// failure, a standalone FeatureServer service is tried. If that lookup throws
					// or finds nothing, the original exception is rethrown.
					try {
						AGSRequest agsRequest = new AGSRequest.Builder().orginalRequestCfgName(serviceName)
								.orginalRequestCfgType(SERVICE_TYPE)
								.capabilities(serviceConfig.optString("capabilities", ""))
								.extensionName(getExtensionType()).build();
						AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
						returnedService = toAggregatedResource(agsResponse, serviceConfig, itemInfo);
					} catch (Exception e) {
						AGSService service = null;
						try {
							service = AGSConnectorFactory.getConnector().getService(serviceName,
									GISServiceTypes.FeatureServer.toString());
						} catch (Exception e1) {
							// ignore, throw the original exception
						}

						if (service == null) {
							throw e;
						} else {
							// The fallback request is built without the original request name and
							// type.
							AGSRequest agsRequest = new AGSRequest.Builder()
									.capabilities(serviceConfig.optString("capabilities", ""))
									.extensionName(getExtensionType()).build();
							AGSResponse agsResponse = agsRequest.handleRequest(serviceName,
									GISServiceTypes.FeatureServer.toString());
							returnedService = toAggregatedResource(agsResponse, serviceConfig, itemInfo);
						}
					}

				}

				// Set the current version from server location in the
				// FeatureService json
				if (returnedService != null && returnedService.isNull("featureService") == false) {
					JSONObject featureService = returnedService.getJSONObject("featureService");
					ClientUtil.updateCurrentVersion(featureService);
					ClientUtil.updateCurrentVersion(featureService.optJSONArray("layers"));
					ClientUtil.updateCurrentVersion(featureService.optJSONArray("tables"));
				}
				return returnedService;
			}
		});
		return _aggregatedResource;
	}

	/**
	 * Transforms the given AGSResponse object into a JSON object that
	 * aggregates the featureService document, service configuration and the
	 * item information.
	 * 
	 * @param agsResponse
	 *            A AGSResponse object
	 * @param serviceConfig
	 *            The service configuration document for a Feature service
	 * @param itemInfo
	 *            The item information document for a Feature service
	 * @return A JSON object that aggregates the featureService document,
	 *         service configuration and the item information
	 */
	private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig, JSONObject itemInfo) {

		JSONObject response = agsResponse.toResponseJson();

		JSONObject resource = new JSONObject();

		JSONObject contentsJSON = response.optJSONObject("contents");

		// Portal item id comes from the config first. The admin lookup is used when that is null
		// or empty. A null result leaves serviceItemId unset.
		String portalItemId = getPortalItemIdFromServiceConfig(serviceConfig);

		if (ClientUtil.isEmptyString(portalItemId)) {
			portalItemId = getPortalServiceItemIdFromAdmin();
		}

		if (portalItemId != null) {
			contentsJSON.put("serviceItemId", portalItemId);
		}

		resource.put("featureService", contentsJSON);

		JSONArray resources = response.getJSONArray("resources");
		int numResources = resources == null ? 0 : resources.length();

		JSONArray layersArray = new JSONArray();
		JSONArray tablesArray = new JSONArray();

		for (int i = 0; i < numResources; i++) {
			JSONObject subResource = resources.optJSONObject(i);
			if (subResource == null)
				continue;

			String subResourceName = subResource.optString("name");
			if (ClientUtil.isEmptyString(subResourceName))
				continue;

			// Resource names match case-insensitively. Entries of type "Table" inside "layers" are
			// moved to the tables array, and both arrays are stored even when empty.
			if (subResourceName.matches("(?i)layers")) {
				JSONArray layers = ClientUtil.toCollectionContentArray(subResource.optJSONArray("resources"));
				if (layers != null) {
					for (int j = 0; j < layers.length(); j++) {
						JSONObject layer = layers.optJSONObject(j);
						if (layer == null)
							continue;

						if (layer != null && layer.optString("type").equalsIgnoreCase("Table")) { // Extract
																									// Tables
																									// from
																									// Layers
							tablesArray.put(layer);
						} else {
							layersArray.put(layer);
						}
					}

					resource.put("layers", layersArray);
					resource.put("tables", tablesArray);
				}
			} else if (subResourceName.matches("(?i)tables")) {
				JSONArray tables = ClientUtil.toCollectionContentArray(subResource.optJSONArray("resources"));
				if (tables != null)
					resource.put("tables", tables);
			}
		}

		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		resource.put("config", serviceConfig);
		resource.put("itemInfo", itemInfo);

		// cache all layer names for quick lookup
		JSONObject layerNames = new JSONObject();
		JSONArray layers = resource.optJSONArray("layers");
		JSONArray tables = resource.optJSONArray("tables");

		if (!ClientUtil.isEmptyJSONArray(layers)) {
			for (int i = 0; i < layers.length(); i++) {
				JSONObject layer = layers.getJSONObject(i);
				if (layer.has("id")) {
					layerNames.put(String.valueOf(layer.optLong("id")),
							layer.optString("name", String.valueOf(layer.optLong("id"))));
				}
			}
		}
		if (!ClientUtil.isEmptyJSONArray(tables)) {
			for (int i = 0; i < tables.length(); i++) {
				JSONObject table = tables.getJSONObject(i);
				if (table.has("id")) {
					layerNames.put(String.valueOf(table.optLong("id")),
							table.optString("name", String.valueOf(table.optLong("id"))));
				}
			}
		}
		resource.put("layerNames", layerNames);

		JSONObject resourceInfo = response.optJSONObject("resourceInfo");
		if (resourceInfo != null) {
			// Source keys geoFullExtent and geoInitialExtent are stored as geogFullExtent and
			// geogInitialExtent.
			resource.put("geogFullExtent", resourceInfo.optJSONObject("geoFullExtent"));
			resource.put("geogInitialExtent", resourceInfo.optJSONObject("geoInitialExtent"));
		}

		return resource;
	}

	/**
	 * Gets the name of the extension type. The extension type for a feature
	 * service is FeatureServer.
	 * 
	 * @return The name of the extension type
	 */
	@Override
	public String getExtensionType() {
		return EXTENSION_NAME;
	}

	/**
	 * Gets the item information document for a feature service. The item
	 * information document stores metadata information for the service.
	 * 
	 * @return The item information document for a feature service
	 */
	public JSONObject getItemInfo() {
		return getAggregatedResource().optJSONObject("itemInfo");
	}

	/**
	 * Get FeatureServices geographic full extents as per the Cartesian
	 * coordinate system
	 * 
	 * @return FeatureServices geographic full extents as per the Cartesian
	 *         coordinate system
	 */
	public JSONObject getGeogFullExtent() {
		return getAggregatedResource().optJSONObject("geogFullExtent");
	}

	/**
	 * Get FeatureServices geographic initial extents as per the Cartesian
	 * coordinate system
	 * 
	 * @return FeatureServices geographic initial extents as per the Cartesian
	 *         coordinate system
	 */
	public JSONObject getGeogInitialExtent() {
		return getAggregatedResource().optJSONObject("geogInitialExtent");
	}

	/**
	 * Gets a usable and more specific cache key name from this service name
	 * 
	 * @return The usable and more specific cache key name from this service
	 *         name
	 */
	private String featureServiceCacheKey() {
		return "featureserver:" + this.serviceName;
	}

	/**
	 * Identifies advanced query support.
	 * 
	 * @param layerId
	 *            The layer Id
	 * @param capability
	 *            The capability. See feature service rest api documentation
	 *            'supportedQueryFormats' and 'advancedQueryCapabilities'
	 *            sections for valid property values.
	 * @return True or false
	 */
	public boolean layerSupportsAdvancedCapabilities(long layerId, String capability) {
		// SDS service endpoints always support advanced capabilities
		if (isSDSService()) {
			return true;
		}

		JSONObject layer = getLayer(layerId);
		if (layer == null)
			return false;

		// supportsCalculate and supportsValidateSQL are read from the layer only when the layer
		// has that key. Otherwise the check falls through to advancedQueryCapabilities.
		if (capability.matches("(?i)supportsCalculate") && layer.has("supportsCalculate")) {
			return layer.optBoolean("supportsCalculate");
		}

		if (capability.matches("(?i)supportsValidateSQL") && layer.has("supportsValidateSQL")) {
			return layer.optBoolean("supportsValidateSQL");
		}

		if (layer.has("advancedQueryCapabilities")) {
			JSONObject advancedQueryCapabilities = layer.getJSONObject("advancedQueryCapabilities");
			Iterator<String> iter = advancedQueryCapabilities.keys();

			// Keys are compared ignoring case.
			while (iter.hasNext()) {
				String key = iter.next();
				if (capability.equalsIgnoreCase(key)) {
					return advancedQueryCapabilities.optBoolean(key);
				}
			}
		}
		return false;
	}

	/**
	 * For 3D feature services, return the formats of 3D object file in the
	 * service.
	 * 
	 * @param layerId
	 *            The layer Id
	 * @return The map stored the format-file extension pairs. Returns null if
	 *         the layer has no infoFor3D or no editFormats.
	 */
	public Map<String, Object> formatsOf3DObjects(long layerId) {
		Map<String, Object> result = null;

		JSONObject layer = getLayer(layerId);
		JSONObject infoFor3D = layer == null ? null : layer.optJSONObject("infoFor3D");

		if (infoFor3D != null) {
			JSONArray editFormats = infoFor3D.optJSONArray("editFormats");
			JSONArray supportedFormats = infoFor3D.optJSONArray("supportedFormats");

			// Each supportedFormats entry is an array whose index 0 is the format and index 3 its
			// extension. Entries with an empty extension are dropped. Example: supported
			// [["fmtA",x,y,".ext"]] with editFormats ["fmtA","fmtB"] gives {fmtA=.ext}.
			Map<String, String> formatMap = new HashMap<>();
			for (int i = 0; supportedFormats != null && i < supportedFormats.length(); i++) {
				JSONArray format = supportedFormats.optJSONArray(i);
				if (format != null && format.getString(3).length() > 0) {
					formatMap.put(format.getString(0), format.getString(3));
				}
			}

			if (editFormats != null) {
				// Sorted by format name. Only edit formats with a known extension are kept. The
				// result is null when there is no infoFor3D or no editFormats.
				result = new TreeMap<>();
				for (int i = 0; i < editFormats.length(); i++) {
					String format = editFormats.optString(i);
					if (formatMap.get(format) != null) {
						result.put(format, formatMap.get(format));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Indicates if this service has static data.
	 * 
	 * @return true if service uses only static data
	 */
	public boolean hasStaticData() {
		return getAggregatedResource().optBoolean("hasStaticData", false);
	}

	/**
	 * Returns true if this service has caching disabled
	 * 
	 * @return true if this service has caching disabled
	 */

	public boolean isCachingDisabled() {
		JSONObject serviceConfig = getAggregatedResource().optJSONObject("config");

		if (serviceConfig != null && serviceConfig.has("disableCaching")) {
			// Accepts either a boolean or the text "true".
			boolean disableCaching = serviceConfig.optBoolean("disableCaching", false);
			if (disableCaching == false) {
				String str = serviceConfig.optString("disableCaching", "false");
				disableCaching = Boolean.parseBoolean(str);
			}
			return disableCaching;
		} else {
			return false;
		}
	}

	/**
	 * Returns the portal itemId of the service if present otherwise null.
	 * 
	 * @return the portal itemId of the service if present otherwise null
	 */
	@Override
	public String getPortalItemId() {
		// Lookup order is featureService.serviceItemId, then config
		// portalProperties.portalItems.itemID, then the admin API.
		JSONObject featureService = getAggregatedResource().optJSONObject("featureService");
		if (featureService != null && featureService.has("serviceItemId")) {
			return featureService.optString("serviceItemId");
		}

		JSONObject serviceConfig = getAggregatedResource().optJSONObject("config");
		String portalItemId = getPortalItemIdFromServiceConfig(serviceConfig);

		if (ClientUtil.isEmptyString(portalItemId)) {
			portalItemId = getPortalServiceItemIdFromAdmin();
		}
		return portalItemId;
	}

	private String getPortalItemIdFromServiceConfig(JSONObject serviceConfig) {
		if (serviceConfig != null && serviceConfig.has("portalProperties")) {
			JSONObject propJson = serviceConfig.optJSONObject("portalProperties");
			if (propJson != null && propJson.has("portalItems")) {
				JSONObject portalItemsJson = propJson.optJSONObject("portalItems");
				if (portalItemsJson != null && portalItemsJson.has("itemID")) {
					return portalItemsJson.optString("itemID");
				}
			}
		}
		return null;
	}

	/**
	 * Looks up the feature service item id through the admin API's portal
	 * properties of the service.
	 */
	private String getPortalServiceItemIdFromAdmin() {

		final String[] folderService = ClientUtil.splitServiceName(serviceName);
		// Cached per folder and service as "<folder>_<service>_FeatureServer".
		String cacheKey = folderService[0] + "_" + folderService[1] + "_" + GISServiceTypes.FeatureServer.name();

		return ClientUtil.passThruCache(cacheKey, new Callable<String>() {
			@Override
			public String call() throws Exception {
				String serviceItemId = null;
				try {

					String serviceCacheKey = ServiceNameBuilder.buildFQServiceNameKey(folderService[0],
							folderService[1], GISServiceTypes.FeatureServer.name());

					Service service = ClientUtil.passThruCache(serviceCacheKey, new Callable<Service>() {
						@Override
						public Service call() throws Exception {
							AdminClient adminClient = new AdminClient();
							return adminClient.getService(folderService[0], folderService[1],
									GISServiceTypes.MapServer.name());
						}
					});
					if (service != null) {
						PortalProperties prop = service.getPortalProperties();
						if (prop != null) {
							JSONArray jsonArray = RUtil
									.convertArcgisJSONArrayToOrgJSONArray(prop.optJSONArray("portalItems"));
							if (jsonArray != null && jsonArray.length() > 0) {
								// When several portal items have type FeatureServer, the last one
								// wins.
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObj = jsonArray.getJSONObject(i);
									if (jsonObj != null && jsonObj.has("type")) {
										String type = jsonObj.optString("type");
										if (type != null && type.equalsIgnoreCase(GISServiceTypes.FeatureServer.name())) {
											serviceItemId = jsonObj.optString("itemID");
										}
									}

								}
							}
						}
					}

				} catch (Exception e) {
					// Any failure is logged at FINEST and treated as no item id.
					ClientUtil.logger().log(Level.FINEST, "Unable to service portalServiceItemId");
				}
				return serviceItemId;
			}
		});
	}

	/**
	 * Returns the provider name
	 * 
	 * @return provider name is returned. Otherwise, return null
	 */
	public String getProvider() {
		String provider = null;

		JSONObject serviceConfig = getAggregatedResource().optJSONObject("config");

		if (serviceConfig != null && serviceConfig.has("provider")) {
			provider = serviceConfig.optString("provider");
		}

		return provider;
	}

	/**
	 * Returns true if provider name is SDS.
	 * 
	 * @return true if provider name is SDS
	 */
	public boolean isSDSService() {
		String provider = this.getProvider();
		return provider != null && provider.equalsIgnoreCase("SDS");
	}

	/**
	 * Returns true if provider is BDS type
	 * 
	 * @return true if provider is BDS type
	 */
	public boolean isBDSService() {
		String provider = this.getProvider();
		return provider != null && (provider.equalsIgnoreCase("MapServerBDS")
				|| provider.equalsIgnoreCase("FeatureServerBDS"));
	}

	/**
	 * Returns true if this service is backed by CUSTOMDATA provider
	 * 
	 * @return true if this service is backed by CUSTOMDATA provider
	 */
	public boolean isCustomdataService() {
		String provider = this.getProvider();
		return provider != null && provider.equalsIgnoreCase("CUSTOMDATA");
	}

	/**
	 * Returns true if location tracking is enabled for this service. Otherwise,
	 * return false
	 * 
	 * @return true if location tracking is enabled for this service
	 */
	public boolean isLocationTrackingService() {

		JSONObject serviceConfig = getAggregatedResource().optJSONObject("config");

		if (serviceConfig != null && serviceConfig.has("isLocationTrackingService")) {

			// A true config flag decides. Otherwise, including an explicit false, the
			// featureService value is used.
			if (serviceConfig.optBoolean("isLocationTrackingService")) {
				return true;
			}
		}

		JSONObject featureService = getAggregatedResource().optJSONObject("featureService");
		if (featureService != null) {
			return featureService.optBoolean("isLocationTrackingService");
		}

		return false;
	}

	/**
	 * Returns true if user is a location tracking user. Otherwise, return
	 * false.
	 * 
	 * @param privileges
	 *            json array represented as string contains user's privileges
	 * 
	 * @return true if user is a location tracking user
	 */
	public boolean isLocationTrackingAllowedForUser(String privileges) {
		// Services without location tracking allow every user. For tracking services, null
		// privileges are denied.
		if (isLocationTrackingService()) {

			if (privileges == null) {
				return false;
			}

			// Privileges must be JSON array text, or this throws. A match is any entry containing
			// the viewTracks privilege as a substring.
			JSONArray jsonArray = new JSONArray(privileges);
			for (int i = 0; i < jsonArray.length(); i++) {
				String privilege = jsonArray.getString(i);
				if (privilege != null && privilege.contains("portal:user:viewTracks")) {
					return true;
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * Returns true if service uses the ArcObjects11 or dmaps provider
	 * 
	 * @return true if service uses the ArcObjects11 or dmaps provider
	 */
	public boolean isArcObjects11Service() {

		JSONObject serviceConfig = getAggregatedResource().optJSONObject("config");

		if (serviceConfig != null && serviceConfig.has("provider")) {
			String provider = serviceConfig.optString("provider");

			if (provider != null && (provider.equalsIgnoreCase("ArcObjects11") || provider.equalsIgnoreCase("dmaps"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if layer contains multipatch geometry objects.
	 *
	 * @param layerId
	 *            - id of layer to check
	 * @return true if layer contains multipatch geometries
	 */
	public boolean hasMultiPatchGeometryLayer(long layerId) {
		JSONObject layer = getLayer(layerId);
		if (layer != null && layer.has("geometryType")) {
			String geometryType = layer.optString("geometryType");
			if (geometryType != null && geometryType.equalsIgnoreCase("esriGeometryMultiPatch")) {
				return true;
			}
		}
		return false;
	}

	public JSONObject getNonCachedFeatureServerJSON(AGSResponse agsResponse) {

		JSONObject response = agsResponse.toResponseJson();
		if (response == null) {
			return null;
		}

		if (response.has("error")) {
			return response;
		}

		// No config or item info is passed, so the portal item id can only come from the admin
		// lookup.
		response = toAggregatedResource(agsResponse, null, null);
		return response.optJSONObject("featureService");

	}

	/**
	 * Returns JSON object that contains 'layers' and 'tables' (if any)
	 * collections.
	 * 
	 * @param includeHiddenLayers
	 *            true if the result should include hidden layers.
	 * @return JSON object that contains 'layers' and 'tables' (if any)
	 *         collections.
	 */
	public JSONObject allLayersResource(boolean includeHiddenLayers) {
		JSONObject aggregatedResource = getAggregatedResource();
		JSONObject allLayers = new JSONObject();
		JSONArray layers = aggregatedResource.optJSONArray("layers");

		/*
		 * if "/tables" resource is missing from the services catalog resource
		 * then iteratively grab "/layers" object and check if it is a "Table"
		 * object type
		 */
		JSONArray tables = aggregatedResource.optJSONArray("tables");


		// With no tables collection, tables are split out of layers by type, as when the resource
		// was built. If layers are also missing, the result has neither key.
		if (tables == null) {
			JSONArray layersArray = new JSONArray();
			JSONArray tablesArray = new JSONArray();

			if (layers != null) {
				for (int j = 0; j < layers.length(); j++) {
					JSONObject layer = layers.optJSONObject(j);
					if (layer == null) {
						continue;
					}

					// Hidden entries are kept only when requested. A missing isHidden counts as
					// visible.
					if (layer != null && (includeHiddenLayers || !layer.optBoolean("isHidden"))) {
						if (layer != null && layer.optString("type").equalsIgnoreCase("Table")) { // Extract
																									// Tables
																									// from
																									// Layers
							tablesArray.put(layer);
						} else {
							layersArray.put(layer);
						}
					}
				}
				allLayers.put("layers", layersArray == null ? new JSONArray() : layersArray);
				allLayers.put("tables", tablesArray == null ? new JSONArray() : tablesArray);
			}
		} else {
			/*
			 * if "/tables" resource is not missing from the services catalog
			 * resource then "/layers" will not contain a "Table" object type
			 */
			JSONArray layersArray = new JSONArray();
			if (layers != null) {
				for (int j = 0; j < layers.length(); j++) {
					JSONObject layer = layers.optJSONObject(j);
					if (layer != null && (includeHiddenLayers || !layer.optBoolean("isHidden"))) {
						layersArray.put(layer);
					}
				}
			}
			JSONArray tablesArray = new JSONArray();
			if (tables != null) {
				for (int j = 0; j < tables.length(); j++) {
					JSONObject table = tables.optJSONObject(j);
					if (table != null && (includeHiddenLayers || !table.optBoolean("isHidden"))) {
						tablesArray.put(table);
					}
				}
			}
			allLayers.put("layers", layersArray == null ? new JSONArray() : layersArray);
			allLayers.put("tables", tablesArray == null ? new JSONArray() : tablesArray);
		}

		return allLayers;
	}

	/**
	 * Adds the key to the in-memory aggregated resource for this instance. The resource must
	 * already be loaded.
	 */
	@Override
	public void cacheToAggregatedResource(final String key, JSONObject jsonObject) {
		ClientUtil.logger().log(Level.FINE, "Adding '" + key + "' to the aggregated resource cache");
		_aggregatedResource.put(key, jsonObject);
	}

	/**
	 * Gets layer's advanced symbols properties.
	 * 
	 * @param layerId
	 *            the layer id
	 * @return layer's advanced symbols properties
	 */
	public JSONObject getAdvancedSymbolsLayers(long layerId) {
		if (layerId < 0) {
			return null;
		}

		// Reads a key of the form "advancedSymbolsLayers_<id>", e.g. layer 2 reads
		// "advancedSymbolsLayers_2".
		String advSymbolsKey = "advancedSymbolsLayers_" + String.valueOf(layerId);
		return getAggregatedResource().optJSONObject(advSymbolsKey);
	}
}
