/*
 * Holds string keys for the pieces of a client request: names for folder, service, layer, tile
 * level, row and column, job and geodatabase values, and server type names. The class has no state
 * or behavior, and its private constructor and final modifier stop it from being instantiated or
 * extended. Each field is a compile-time constant, so the compiler copies its value into any class
 * that reads it. Changing a value here therefore only takes effect in those classes once they are
 * recompiled.
 */
package com.esri.arcgis.rest.handler;

/**
 * Keys for client request.
 */
public final class ClientTokens {

    /**
     * The only constructor is private, so no instance of this holder of static keys can be
     * created.
     */
    private ClientTokens(){}

    // general
    public static final String FOLDER_NAME = "folderName";
    public static final String SERVICE_NAME = "serviceName";
    public static final String EXTENSION_NAME = "extensionName";
    public static final String SERVICE_TYPE = "serviceType";
    public static final String LEVEL = "level";
    public static final String ROW = "row";
    public static final String COLUMN = "column";
    public static final String LAYER_ID = "layerId";
    public static final String LAYER_NAME = "layerName";
    public static final String IMAGE_KEY = "imageKey";
    public static final String FEATURE_ID = "featureId";
    public static final String ATTACHMENT_ID = "attachmentId";
    public static final String RASTER_ID = "rasterId";
    public static final String LAYER = "layer";

    // GPServer
    public static final String TASK_NAME = "taskName";

    // Job related
    public static final String JOB_ID = "jobId";
    public static final String GP_RESULT_PARAM_NAME = "gpResultParamName";
    public static final String GP_INPUT_PARAM_NAME = "gpInputParamName";

    // Geodatabase related
    public static final String VERSION_NAME = "versionName";
    /**
     * The key text is "gdbVersion", not "version" or "versionName", so callers must use this
     * constant rather than a literal derived from the field name.
     */
    public static final String VERSION = "gdbVersion";
    public static final String REPLICA_NAME = "replicaName";
    /**
     * Equal in text to UriTokens.DYNAMIC_LAYERS; either constant yields the same string, so
     * comparisons cannot tell which class it came from.
     */
    public static final String DYNAMIC_LAYERS = "dynamicLayers";
    public static final String RETURN_UPDATES = "returnUpdates";

    // generateRenderer related
    public static final String OPTION = "option";

    // footprint related
    public static final String FOOTPRINTS = "footprints";

    // Building Scene layer related
    public static final String VIEW_ID = "viewId";
    public static final String VIEW = "view";

    // Scene related
    public static final String ITEM_ID = "itemId";

    // MapServer related
    public static final String KML_REGION = "kmlRegion";
    public static final String RETURN_ADVANCED_SYMBOLS = "returnAdvancedSymbols";

    //server type
    public static final String BA_SERVER = "BAServer"; //for BusinessAnalyst
    public static final String GEOENRICHMENT_SERVER = "GeoenrichmentServer";
    /**
     * Server type names are capitalized, as in "MapServer", and String.equals is case-sensitive,
     * so a lowercase "mapserver" would not match.
     */
    public static final String MAP_SERVER = "MapServer";
    public static final String UTILITYNETWORK_SERVER = "UtilityNetworkServer";
    public static final String VERSIONMANAGEMENT_SERVER = "VersionManagementServer";
    public static final String NETWORKDIAGRAM_SERVER = "NetworkDiagramServer";
    public static final String PARCELFABRIC_SERVER = "ParcelFabricServer";
    public static final String VALIDATION_SERVER = "ValidationServer";
    public static final String TRACENETWORK_SERVER = "TraceNetworkServer";
    public static final String TOPOGRAPHIC_SERVER = "TopographicProductionServer";

    // SceneServer related
    public static final String SCENE_LAYERS = "all_layers";
    /**
     * Same text, "layer", as LAYER above. A lookup by either constant finds the same entry, and
     * the two cannot both be case labels in one switch, since duplicate case constants do not
     * compile.
     */
    public static final String SCENE_LAYER = "layer";
    public static final String NODES = "nodes";
    public static final String SCENE_NODE_SHARED = "shared";
    public static final String FEATURES = "features";
    public static final String GEOMETRIES = "geometries";
    public static final String TEXTURES = "textures";
    public static final String ATTRIBUTES = "attributes";
    public static final String DATASOURCES = "datasources";
    public static final String STATS = "statistics";
    public static final String NODEPAGES = "nodepages";
    public static final String RESOURCES = "resources";
    public static final String SUB_LAYERS = "sublayers";
    public static final String SUB_LAYER_ID = "subLayerId";
    public static final String VOXEL = "voxel";
    public static final String VARIABLES = "variables";
    /**
     * V_STATS is "stats" while STATS above is "statistics", so the two are distinct keys despite
     * their similar names.
     */
    public static final String V_STATS = "stats";
    public static final String V_INDEX = "index";

    // StreamServer related
    public static final String STREAM_SERVER = "StreamServer";

    // KnowledgeServer related
    public static final String ADMIN = "admin";
    /**
     * These two keys start with a capital letter, unlike most keys here, and must be matched with
     * that exact case.
     */
    public static final String NAMED_TYPE  = "NamedType";
    public static final String DOMAIN_NAME = "DomainName";
    /**
     * Holds "add", the same text as UriTokens.ADD and UriTokens.ADD_RASTERS.
     */
    public static final String KGS_ADD = "add";
    public static final String CURRENT_RESOURCE = "currentResource";

    // Used in Replica
    public static final String REPLICA_ID = "replicaId";

    // Used in ImageServer
    public static final String ASSET_HASH = "assetHash";

    //Used in GeoAnalytics Server
    public static final String INTERCEPTOR_FILE_NAME = "interceptorFileName";

    /**
     * Distinct from INTERCEPTOR_FILE_NAME above: "interceptorName" is not a prefix of
     * "interceptorFileName", so neither key matches the other.
     */
    public static final String INTERCEPTOR_NAME = "interceptorName";

}
