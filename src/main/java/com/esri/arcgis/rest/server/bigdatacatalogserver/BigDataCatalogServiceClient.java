/*
 * Builds the JSON description of one catalog service, or of one dataset inside it, from data
 * fetched through the connector and from a shared cache. On first use it fetches the service
 * config, item info, data store and data store manifest, and bundles them into one aggregated
 * object. While doing so it stores the manifest's tree of datasets in the cache under slash-joined
 * name paths. The constructor then looks up the path named by the request tokens and reshapes that
 * cached dataset into the object returned by resource(). The aggregated object must be loaded
 * before the lookup so that those path entries exist.
 */
package com.esri.arcgis.rest.server.bigdatacatalogserver;

import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.cache.Cache;
import com.esri.arcgis.rest.server.cache.CacheFactory;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BigDataCatalogServiceClient extends ServiceClient {

    public static final String SERVICE_TYPE = "BigDataCatalogServer";
    public static final String DATASET_RESOURCE = "datasetResource";
    public static final String DATA_STORE_CONFIG = "dataStoreConfig";
    public static final String MANIFEST = "manifest";
    public static final String SERVICE_CONFIG = "serviceConfig";
    public static final String ITEM_INFO = "itemInfo";
    public static final String DATA_STORE_ID = "dataStoreID";
    public static final String DATASETS = "datasets";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String OUTPUT_TEMP_TITLE = "title";
    public static final String OUTPUT_TEMP_NAME = "name";
    public static final String SCHEMA = "schema";
    public static final String FIELDS = "fields";
    public static final String CURRENT_VERSION = "currentVersion";
    public static final String GEOMETRY = "geometry";
    public static final String GEOMETRY_TYPE = "geometryType";
    public static final String DROP_SRC_FIELDS = "dropSourceFields";
    public static final String DESCRIPTION = "description";
    public static final String SPATIAL_REFERENCE = "spatialReference";
    public static final String TIME = "time";
    public static final String OUTPUT_TARGETS = "outputTemplates";
    public static final String TIME_TYPE = "timeType";
    public static final String TIME_REFERENCE = "timeReference";
    public static final String TIME_INFO = "timeInfo";

    /**
     * Full name as given, folder included, e.g. "a/b/Svc"; it is the base of every cache key built
     * here.
     */
    private String folderAndServiceName;
    private String folderName;
    private String serviceNameWithoutFolderName;
    private String capabilities;

    /**
     * Path segments below the service; when empty the service root is described, otherwise the
     * nested dataset they name.
     */
    private List<String> _requestUriAsTokens;
    /**
     * Loaded once by getAggregatedResource and reused by every later accessor call on this
     * instance.
     */
    private JSONObject _aggregatedResource;
    /**
     * Stays null when the cache has nothing under resourceCacheKey(), since the constructor
     * returns before building it.
     */
    private JSONObject _resource;

    @Override
    public String getServiceName() {
        return folderAndServiceName;
    }

    @Override
    public String getServiceType() {
        return SERVICE_TYPE;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    public BigDataCatalogServiceClient(String serviceName, List<String> requestUriAsTokens) {

        _requestUriAsTokens = requestUriAsTokens;
        folderAndServiceName = serviceName;
        // The split is at the last slash: "a/b/Svc" gives folder "a/b" and name "Svc", and a name
        // with no slash gets a null folder.
        int index = serviceName.lastIndexOf("/");
        if (index < 0) {
            folderName = null;
            serviceNameWithoutFolderName = serviceName;
        } else {
            folderName = serviceName.substring(0, index);
            serviceNameWithoutFolderName = serviceName.substring(index + 1);
        }
        // Called before the cache lookup because loading the aggregated object is what puts the
        // dataset entries under their path keys.
        getAggregatedResource();
        String resourceCacheKey = resourceCacheKey();

        Cache cache = CacheFactory.getCache();
        JSONObject dataset = (JSONObject) cache.get(resourceCacheKey);

        if (dataset == null) {
            return;
        }
        _resource = new JSONObject();
        //Populate DataStore id
        _resource.put(BigDataCatalogServiceClient.DATA_STORE_ID, getAggregatedResource().getString(BigDataCatalogServiceClient.DATA_STORE_ID));
        // Populate Fields
        if (_requestUriAsTokens.size() > 0) {
            if (dataset.has(SCHEMA)) {
                JSONArray fields = dataset.getJSONObject(SCHEMA).getJSONArray(FIELDS); //Fields for the Resource
                // Names of source fields to leave out because a geometry or time definition with
                // dropSourceFields set to true lists them as its inputs.
                List<String> dropFieldNames = new ArrayList<String>();
                //if there is geometry or time field and dropSourceFields is set, add its source fields to dropFieldNames
                //Then during populating the resource fields, skip fields which are in dropFieldNames
                if (dataset.has(GEOMETRY)) {
                    JSONObject geometryObj = dataset.getJSONObject(GEOMETRY); //Geometry object for the Resource
                    if (geometryObj.has(DROP_SRC_FIELDS)) {
                        boolean dropSrcFields = false;
                        dropSrcFields = geometryObj.getBoolean(DROP_SRC_FIELDS);
                        if (dropSrcFields) {
                            // add the list to dropFieldNames
                            if (geometryObj.has(FIELDS)) {
                                JSONArray dropFields = geometryObj.getJSONArray(FIELDS);
                                for (int field = 0; field < dropFields.length(); field++) {
                                    JSONObject dropField = dropFields.getJSONObject(field);
                                    dropFieldNames.add(dropField.get(NAME).toString());
                                }
                            }
                        }
                    }
                }
                if (dataset.has(TIME)) {
                    JSONObject timeObj = dataset.getJSONObject(TIME);
                    if (timeObj.has(DROP_SRC_FIELDS)) {
                        boolean dropSrcFields = false;
                        dropSrcFields = timeObj.getBoolean(DROP_SRC_FIELDS);
                        if (dropSrcFields) {
                            // add the list to dropFieldNames
                            if (timeObj.has(FIELDS)) {
                                JSONArray dropFields = timeObj.getJSONArray(FIELDS);
                                for (int field = 0; field < dropFields.length(); field++) {
                                    JSONObject dropField = dropFields.getJSONObject(field);
                                    dropFieldNames.add(dropField.get(NAME).toString());
                                }
                            }
                        }
                    }
                }
                JSONArray finalFields = new JSONArray();
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    // Big integer fields are reported as plain integers; the change is made on the
                    // field object held in the cached dataset, so the cached entry carries it too.
                    if (field.getString(TYPE).equalsIgnoreCase("esriFieldTypeBigInteger")) {
                        field.put(TYPE, "esriFieldTypeInteger");
                    }
                    String fieldName = field.getString(NAME);
                    // A field listed by both geometry and time is dropped just once, since
                    // contains only tests membership.
                    if (!dropFieldNames.contains(fieldName)) {
                        finalFields.put(field);
                    }
                }
                _resource.put(BigDataCatalogServiceClient.FIELDS, finalFields);
            }
        } else {
            // Only the service root reaches this branch; each template is cut down to its name and
            // title, and a key it lacks is left out of the copy.
            JSONObject DSCfg = getAggregatedResource().optJSONObject(BigDataCatalogServiceClient.DATA_STORE_CONFIG);
            if (DSCfg != null) {
                if (DSCfg.has("info")) {
                    JSONObject DSCfgInfo = DSCfg.getJSONObject("info");
                    if (DSCfgInfo.has("outputTemplates")) {
                        JSONArray outputTargets = DSCfgInfo.getJSONArray("outputTemplates");
                        JSONArray minimizedOutputTargets = new JSONArray();
                        for (int i = 0; i < outputTargets.length(); i++) {
                            JSONObject child = new JSONObject();
                            JSONObject outputTarget = outputTargets.getJSONObject(i);
                            if (outputTarget.has(NAME)) {
                                child.put(NAME, outputTarget.getString(NAME));
                            }
                            if (outputTarget.has(OUTPUT_TEMP_TITLE)) {
                                child.put(OUTPUT_TEMP_TITLE, outputTarget.getString(OUTPUT_TEMP_TITLE));
                            }
                            minimizedOutputTargets.put(child);
                        }
                        _resource.put(OUTPUT_TARGETS, minimizedOutputTargets);
                    }
                }
            }
        }
        if (dataset.has(NAME)) {
            _resource.put(NAME, dataset.get(NAME));
        }
        if (dataset.has(TYPE)) {
            _resource.put(TYPE, dataset.get(TYPE));
        }
        if (dataset.has(GEOMETRY)) {
            JSONObject geometryObj = dataset.getJSONObject(GEOMETRY);
            // optString gives an empty string when geometryType is absent, and putOpt still stores
            // that empty string.
            String geometryType = geometryObj.optString("geometryType");
            _resource.putOpt(GEOMETRY_TYPE, geometryType);
            // An explicit dataset type wins; otherwise a non-empty geometry type makes it
            // "featureClass" and anything else makes it "table".
            if (!dataset.has(TYPE)) {
                if (geometryType != null && !geometryType.isEmpty()) {
                    _resource.put(TYPE, "featureClass");
                } else {
                    _resource.put(TYPE, "table");
                }
            }
            if (geometryObj.has(SPATIAL_REFERENCE)) {
                _resource.put(SPATIAL_REFERENCE, geometryObj.getJSONObject(SPATIAL_REFERENCE));
            }
            // Copied through a string round trip so that removing keys here leaves the cached
            // geometry object unchanged.
            JSONObject geometryObjCopy = new JSONObject(geometryObj.toString());
            geometryObjCopy.remove(GEOMETRY_TYPE);
            geometryObjCopy.remove(SPATIAL_REFERENCE);
            _resource.put(GEOMETRY, geometryObjCopy);
        } else if (dataset.has(SCHEMA)) {
            _resource.put(TYPE, "table");
        }

        if (dataset.has(TIME)) {
            _resource.put(TIME, dataset.getJSONObject(TIME));
        }

        if (dataset.has(DESCRIPTION)) {
            _resource.put(DESCRIPTION, dataset.get(DESCRIPTION));
        }
        // The float 12.0f becomes the string "12.0" and is then parsed to the double 12.0, which
        // is stored as the current version.
        float version = 12.0f;
        String versionStr = String.valueOf(version);

        _resource.put(CURRENT_VERSION, Double.parseDouble(versionStr));
        JSONArray children = new JSONArray();
        if (dataset.has(DATASETS)) {
            JSONArray datasets = dataset.getJSONArray(DATASETS);
            // Each child entry needs a name, because getString throws when it is missing; its type
            // follows the same rule as the parent: explicit type, else "featureClass" if there is
            // a geometry type, else "table".
            for (int i = 0; i < datasets.length(); i++) {
                JSONObject child = new JSONObject();
                JSONObject childDataset = datasets.getJSONObject(i);
                child.put(NAME, childDataset.getString(NAME));
                if (childDataset.has(GEOMETRY)) {
                    JSONObject geometryObj = childDataset.getJSONObject(GEOMETRY);
                    child.putOpt(GEOMETRY_TYPE, geometryObj.optString(GEOMETRY_TYPE));
                }
                if (childDataset.has(TYPE)) {
                    child.put(TYPE, childDataset.getString(TYPE));
                } else {
                    JSONObject geometryObj = childDataset.optJSONObject(GEOMETRY);
                    String geometryType = (geometryObj == null) ? null : geometryObj.optString(GEOMETRY_TYPE);
                    if (geometryType != null && !geometryType.isEmpty()) {
                        child.put(TYPE, "featureClass");
                    } else {
                        child.put(TYPE, "table");
                    }
                }
                children.put(child);
            }
        }
        // The children array is always set, and is empty when the dataset has no nested datasets.
        _resource.put("children", children);
    }

    public JSONObject resource() {
        return _resource;
    }

    /**
     * These three accessors throw a JSONException when the part is absent, because putOpt skipped
     * null values when the aggregated object was built.
     */
    public JSONObject serviceConfig() {
        return getAggregatedResource().getJSONObject(BigDataCatalogServiceClient.SERVICE_CONFIG);
    }

    public JSONObject itemInfo() {
        return getAggregatedResource().getJSONObject(BigDataCatalogServiceClient.ITEM_INFO);
    }

    public JSONObject manifest() {
        return getAggregatedResource().getJSONObject(BigDataCatalogServiceClient.MANIFEST);
    }

    private String resourceCacheKey() {
        // Example: service "F/S" with tokens ["roads", "2020"] gives "F/S/roads/2020", the same
        // key populateCache builds for dataset "2020" nested under "roads".
        return (_requestUriAsTokens.size() == 0) ? folderAndServiceName : folderAndServiceName + "/" + String.join("/", _requestUriAsTokens);
    }

    private String serviceCacheKey() {
        // Prefixed with the service type so the aggregated object's key cannot match a plain
        // dataset path key.
        return SERVICE_TYPE + ":" + folderAndServiceName;
    }

    private JSONObject getAggregatedResource() {
        if (_aggregatedResource != null) {
            return _aggregatedResource;
        }

        String cacheKey = serviceCacheKey();
        // The loader passed to ClientUtil.passThruCache makes four connector calls: first the
        // service config and item info, then the data store and its manifest, which are looked up
        // by the data store ID read from the config.
        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                final JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(folderAndServiceName, SERVICE_TYPE, null);
                final JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(folderAndServiceName, SERVICE_TYPE);
                // optString yields an empty string when the config has no data store ID, and that
                // empty value is what the two later calls receive.
                String dataStoreID = serviceConfig.optString(DATA_STORE_ID);
                final JSONObject dataStore = AGSConnectorFactory.getConnector().getDataStore(dataStoreID);
                final JSONObject dataStoreManifest = AGSConnectorFactory.getConnector().getDataStoreManifest(dataStoreID);
                return toAggregatedResource(dataStore, dataStoreManifest, serviceConfig, itemInfo);
            }
        });
        return _aggregatedResource;
    }

    private JSONObject toAggregatedResource(JSONObject dataStore, JSONObject dataStoreManifest, JSONObject serviceConfig, JSONObject itemInfo) {
        final JSONObject aggregatedResource = new JSONObject();
        aggregatedResource.putOpt(DATA_STORE_CONFIG, dataStore);
        aggregatedResource.putOpt(MANIFEST, dataStoreManifest);
        aggregatedResource.putOpt(SERVICE_CONFIG, serviceConfig);
        aggregatedResource.putOpt(ITEM_INFO, itemInfo);
        // getString throws when the service config has no data store ID.
        aggregatedResource.putOpt(DATA_STORE_ID, serviceConfig.getString(DATA_STORE_ID));
        Cache cache = CacheFactory.getCache();
        // The whole manifest is stored under the bare service name, which is the key
        // resourceCacheKey() uses when there are no tokens.
        cache.put(folderAndServiceName, dataStoreManifest);
        populateCache(dataStoreManifest, folderAndServiceName, cache);
        return aggregatedResource;
    }

    private void populateCache(JSONObject dataset, String parentKey, Cache cache) {
        // A dataset without a name is stored under its parent's key, replacing the parent's entry
        // there; siblings with the same name overwrite each other, and the last one wins.
        if (dataset.has(NAME)) {
            parentKey = parentKey + "/" + dataset.getString(NAME);
        }
        // Example: parent "F/S" with dataset "roads" that holds "2020" stores "F/S/roads" and then
        // "F/S/roads/2020", depth first.
        cache.put(parentKey, dataset);
        if (dataset.has(DATASETS)) {
            JSONArray children = dataset.getJSONArray(DATASETS);
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                populateCache(child, parentKey, cache);
            }
        }
    }

    private JSONObject convertManifestTimeToTimeInfo(JSONObject manifestTime){
        return manifestTime;
    }
}
