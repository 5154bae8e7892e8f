/*
 * Models a data store component, created through Builder or fromJSONString, written out by toJSON,
 * and changed only through updateAdminUrl and updateBackupLocation, which return modified copies.
 * An attached server supplies the admin user and password when the object is built, its token when
 * one is requested, and its mapping URL in the JSON. Store types are kept as enums and converted
 * from and to their admin API titles.
 */
package com.esri.arcgis.webgis.component;

import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.WebGISConstants;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A data store registered with a server; its admin URL is that of its primary machine.
 */
public class DataStore extends BaseComponent {

    /** The kinds of store a data store holds, by their names in the admin API. */
    public enum StoreType {
        RELATIONAL(WebGISConstants.DATASTORE_RELATIONAL), TILECACHE(WebGISConstants.DATASTORE_TILECACHE),
        SPATIOTEMPORAL(WebGISConstants.DATASTORE_SPATIOTEMPORAL), OBJECTSTORE(WebGISConstants.DATASTORE_OBJECTSTORE),
        GRAPHSTORE(WebGISConstants.DATASTORE_GRAPHSTORE);

        private final String title;

        StoreType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Case-insensitive; an unknown or null title gives null, which fromJSONStoreTypes skips.
         */
        public static StoreType fromTitle(String title) {
            for (StoreType type : values()) {
                if (type.title.equalsIgnoreCase(title)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Store types whose incremental backups do not chain on earlier (ancestor) backups. */
    public static final Set<StoreType> NO_ANCESTORES_STORE_TYPES = Collections.unmodifiableSet(
            EnumSet.of(StoreType.TILECACHE, StoreType.SPATIOTEMPORAL, StoreType.OBJECTSTORE));

    /**
     * Null when fromJSONString gets no server text or the Builder gets no server.
     */
    private Server server;
    private String id;
    /**
     * The Builder stores the caller's set as it is, without copying it.
     */
    private Set<StoreType> storeTypes = new HashSet<StoreType>();
    /**
     * Starts as an empty array so that toJSON always writes an ancestors array.
     */
    private JSONArray ancestors = new JSONArray();
    private boolean includeNoSQLData;
    private boolean includeSpatioTempData;

    public static class Builder {
        private final DataStore dataStore = new DataStore();

        /**
         * The public URL starts equal to the admin URL; with a null server the admin user and
         * password stay unset.
         */
        public Builder(String adminUrl, Server server) {
            dataStore.adminUrl = adminUrl;
            dataStore.publicUrl = adminUrl;
            dataStore.server = server;
            if (server != null) {
                dataStore.adminUser = server.getAdminUser();
                dataStore.password = server.getPassword();
            }
        }

        public Builder id(String id) {
            dataStore.id = id;
            return this;
        }

        public Builder storeTypes(Set<StoreType> storeTypes) {
            dataStore.storeTypes = storeTypes;
            return this;
        }

        public Builder includeNoSQLData(boolean value) {
            dataStore.includeNoSQLData = value;
            return this;
        }

        public Builder includeSpatioTempData(boolean value) {
            dataStore.includeSpatioTempData = value;
            return this;
        }

        public DataStore build() {
            return dataStore;
        }
    }

    /**
     * Private, so instances come only from Builder, fromJSONString or the copy helper.
     */
    private DataStore() {
    }

    public static String getJSONName() {
        return ComponentType.DATASTORE.getJSONName();
    }

    /** The known store types named in the array; unknown names are skipped. */
    public static Set<StoreType> fromJSONStoreTypes(JSONArray array) {
        // Repeated names collapse in the set and a null array gives an empty set, e.g. the
        // TILECACHE title twice plus one unknown name gives {TILECACHE}.
        Set<StoreType> types = new HashSet<StoreType>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                StoreType type = StoreType.fromTitle(array.optString(i));
                if (type != null) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    public static DataStore fromJSONString(String jsonText, String serverJsonText, String portalJsonText) {
        JSONObject json = new JSONObject(jsonText);
        // A server is parsed only from non-empty server text, and the portal text is passed along
        // to it.
        Server server = serverJsonText == null || serverJsonText.isEmpty() ? null
                : Server.fromJSONString(serverJsonText, portalJsonText);
        DataStore dataStore = new Builder(json.optString(WebGISConstants.DATASTORE_ADMIN_URL_NAME), server).build();
        // Runs after the Builder, so any base field it sets from the JSON overrides the value the
        // Builder put there.
        dataStore.readBaseJSON(json);
        // A missing id stays null, and toJSON's putOpt then omits it.
        dataStore.id = json.optString(WebGISConstants.DATASTORE_ID, null);
        dataStore.storeTypes = fromJSONStoreTypes(json.optJSONArray(WebGISConstants.DATASTORE_STORE_TYPES));
        JSONArray ancestors = json.optJSONArray(WebGISConstants.DATASTORE_ANCESTORS);
        // A missing or non-array ancestors entry becomes an empty array.
        dataStore.ancestors = ancestors == null ? new JSONArray() : ancestors;
        // Missing flags read as false.
        dataStore.includeNoSQLData = json.optBoolean(WebGISConstants.DATASTORE_INCLUDE_NOSQLDATA_NAME);
        dataStore.includeSpatioTempData = json.optBoolean(WebGISConstants.DATASTORE_SPATIOTEMPORAL_DATA_NAME);
        return dataStore;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = baseJSON();
        json.putOpt(WebGISConstants.DATASTORE_ID, id);
        JSONArray types = new JSONArray();
        // The titles come out in the HashSet's iteration order, not in the order they were read.
        for (StoreType type : storeTypes) {
            types.put(type.getTitle());
        }
        json.put(WebGISConstants.DATASTORE_STORE_TYPES, types);
        json.put(WebGISConstants.DATASTORE_ANCESTORS, ancestors);
        json.put(WebGISConstants.DATASTORE_INCLUDE_NOSQLDATA_NAME, includeNoSQLData);
        json.put(WebGISConstants.DATASTORE_SPATIOTEMPORAL_DATA_NAME, includeSpatioTempData);
        // Written only when a server is attached; fromJSONString does not read this key and takes
        // its server from separate text.
        if (server != null) {
            json.put(WebGISConstants.DATASTORE_REGISTERED_SERVER_URL_NAME, server.getMappingUrl());
        }
        return json;
    }

    public Set<StoreType> getStoreTypes() {
        return storeTypes;
    }

    public Server getServer() {
        return server;
    }

    public String getId() {
        return id;
    }

    public JSONArray getAncestors() {
        return ancestors;
    }

    public boolean isIncludeNoSQLData() {
        return includeNoSQLData;
    }

    public boolean isIncludeSpatioTempData() {
        return includeSpatioTempData;
    }

    @Override
    public ComponentType getComponentType() {
        return ComponentType.DATASTORE;
    }

    @Override
    public String getProductName() {
        return "DataStore";
    }

    @Override
    public boolean isCloudBasedBackupSupported() {
        return false;
    }

    /** The data store's token comes from its server. */
    @Override
    public String generateToken(String referer) throws Exception {
        // Without a server, the token request falls back to the inherited BaseComponent logic.
        return server == null ? super.generateToken(referer) : server.generateToken(referer);
    }

    @Override
    public DataStore updateAdminUrl(String adminUrl) {
        // This object keeps its own admin URL; only the returned copy has the new one.
        DataStore copy = copyDataStore();
        copy.adminUrl = adminUrl;
        return copy;
    }

    @Override
    public DataStore updateBackupLocation(String backupLocation) {
        // As with the admin URL, only the returned copy gets the new backup location.
        DataStore copy = copyDataStore();
        copy.backupLocation = backupLocation;
        return copy;
    }

    private DataStore copyDataStore() {
        // The copy shares the same storeTypes set and ancestors array with the original, so
        // changing either in place shows through both objects.
        DataStore copy = copyTo(new DataStore());
        copy.server = server;
        copy.id = id;
        copy.storeTypes = storeTypes;
        copy.ancestors = ancestors;
        copy.includeNoSQLData = includeNoSQLData;
        copy.includeSpatioTempData = includeSpatioTempData;
        return copy;
    }
}
