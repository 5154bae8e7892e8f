/*
 * Lists the path segments of server-side REST URIs as string constants, grouped by kind of
 * service. They include resource names such as "layers" or "jobs" and operation names such as
 * "query", "applyEdits" or "submitJob". The class has no state or methods, and its private
 * constructor blocks instances; although it is not final, no other top-level class can extend it.
 * Every value is a constant expression, so compilers inline it into callers and a change takes
 * effect only after they are recompiled. Several constants share the same text, so an equal string
 * does not reveal which constant a caller meant.
 */
package com.esri.arcgis.rest.handler;

/**
 * Keys for server-side REST API URI.
 */
public class UriTokens {

    /**
     * Being private, this constructor lets nothing outside the class create an instance or
     * subclass it.
     */
    private UriTokens(){}

    // Common
    public static final String FOLDER = "folder";
    public static final String SERVICES = "services";
    public static final String SERVICE = "service";
    /**
     * The segment text is the short form "exts", not the constant's full name.
     */
    public static final String EXTENSIONS = "exts";
    public static final String EXPORT = "export";
    public static final String TILE = "tile";
    public static final String TILEMAP = "tilemap";

    // MapTileService(WMTS) related
    public static final String WMTS = "WMTS";

    //KML related
    public static final String KML = "kml";
    public static final String KML_REGIONS = "regions";
    /**
     * The ".kmz" extension is part of the segment, so it must match a whole last path element
     * including the dot.
     */
    public static final String MAP_IMAGE_KMZ = "mapImage.kmz";

    // MapServer and MapImageServer related
    public static final String IDENTIFY = "identify";
    public static final String CACHE_INFO = "cacheInfo";
    public static final String FIND = "find";
    /**
     * Plain "layers", unlike ClientTokens.SCENE_LAYERS whose text is "all_layers". It differs from
     * LAYER's "layer" by one letter, so only an exact comparison keeps them apart.
     */
    public static final String ALL_LAYERS = "layers";
    public static final String LAYER = "layer";
    public static final String LEGEND = "legend";
    public static final String DYNAMIC_LAYER = "dynamicLayer";
    /**
     * The singular and plural forms are separate segments, and this value equals
     * ClientTokens.DYNAMIC_LAYERS.
     */
    public static final String DYNAMIC_LAYERS = "dynamicLayers";
    public static final String GENERATE_KML = "generateKml";
    public static final String QUERY = "query";
    /**
     * Case matters here, since "query3D" differs from "query3d". A startsWith("query") check would
     * also accept this segment and each query* segment below, so only equals tells them apart.
     */
    public static final String QUERY3D = "query3D";
    public static final String QUERY_DATEBINS = "queryDateBins";
    public static final String QUERY_BINS = "queryBins";
    public static final String QUERY_DOMAINS = "queryDomains";
    public static final String EXTRACT_CHANGES = "extractChanges";
    public static final String QUERY_CONTINGENT_VALUES = "queryContingentValues";
    public static final String QUERY_LEGENDS = "queryLegends";
    public static final String QUERY_INFO = "queryInfo";
    public static final String QUERY_RELATED_RECORDS = "queryRelatedRecords";
    public static final String GENERATE_RENDERER = "generateRenderer";
    public static final String CREATE_REPLICA = "createReplica";
    public static final String UNREGISTER_REPLICA = "unregisterReplica";
    public static final String APPLY_EDITS = "applyEdits";
    public static final String ADD_FEATURES = "addFeatures";
    public static final String UPDATE_FEATURES = "updateFeatures";
    public static final String DELETE_FEATURES = "deleteFeatures";
    public static final String IMAGES = "images";
    public static final String IMAGE = "image";

    // FeatureServer related
    public static final String ATTACHMENTS = "attachments";
    public static final String ADD_ATTACHMENT = "addAttachment";
    public static final String UPDATE_ATTACHMENT = "updateAttachment";
    /**
     * This one is plural, "deleteAttachments", while the add and update operations above are
     * singular, so each string must be used exactly as written.
     */
    public static final String DELETE_ATTACHMENTS = "deleteAttachments";
    public static final String QUERY_ATTACHMENTS = "queryAttachments";

    public static final String HTML_POPUP = "htmlPopup";

    // ImageServer related
    public static final String EXPORT_IMAGE = "exportImage";
    public static final String DOWNLOAD = "download";
    /**
     * ADD_RASTERS and ADD hold the same text, "add", as do FIND_IMAGES and FIND, and
     * UPDATE_ADMIN_PROPERTIES and UPDATE. In a switch on the segment only one constant of each
     * pair can be a case label.
     */
    public static final String ADD_RASTERS = "add";
    public static final String ADD = "add";
    public static final String CREATE = "create";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";
    public static final String UPSERT = "upsert";
    public static final String FETCH = "fetch";
    public static final String FILE = "file";
    public static final String ICS = "ics";
    /**
     * Mixed-case "icsToPixel" sits next to lowercase "ics". An equality test separates them, but a
     * prefix test on "ics" accepts both.
     */
    public static final String ICSTOPIXEL = "icsToPixel";
    public static final String SENSOR = "sensor";
    public static final String HISTOGRAMS = "histograms";
    /**
     * Same text, "statistics", as ClientTokens.STATS.
     */
    public static final String STATISTICS = "statistics";
    public static final String SLICES = "slices";
    public static final String COLORMAP = "colormap";
    public static final String METADATA = "metadata";
    public static final String IMAGE_SUPPORT_DATA = "imageSupportData";
    public static final String KEY_PROPERTIES = "keyProperties";
    public static final String CALCULATE_VOLUME = "calculateVolume";
    /**
     * The constant name is short, but the full segment is "computePixelLocation".
     */
    public static final String COMPUTE_PIXEL_LOC = "computePixelLocation";
    public static final String COMPUTE_ANGLES= "computeAngles";
    public static final String COMPUTE_HISTOGRAMS = "computeHistograms";
    public static final String COMPUTE_STATISTICS_HISTOGRAMS = "computeStatisticsHistograms";
    public static final String QUERY_GPS_INFO = "queryGPSInfo";
    /**
     * Repeats FIND's text "find", so the segment string alone cannot tell these two constants
     * apart.
     */
    public static final String FIND_IMAGES = "find";
    public static final String GET_IMAGE_URL = "getImageUrl";
    public static final String IMAGE_TO_MAP = "imageToMap";
    public static final String MAP_TO_IMAGE = "mapToImage";
    public static final String MEASURE_FROM_IMAGE = "measureFromImage";
    public static final String IMAGE_TO_MAP_MULTIRAY = "imageToMapMultiray";
    /**
     * The text uses a lowercase d in "Multidimensional", while MULTI_DIMENSIONAL_INFO below is
     * "multiDimensionalInfo". The two values differ in case at that letter, not only in their
     * prefix.
     */
    public static final String COMPUTE_MULTI_DIMENSIONAL_INFO = "computeMultidimensionalInfo";
    public static final String COMPUTE_CACHE_INFO  = "computeCacheInfo";
    public static final String GET_SAMPLES = "getSamples";
    public static final String MEASURE = "measure";
    public static final String CREATE_VIEW = "createView";
    public static final String UPDATE_VIEW = "updateView";
    /**
     * "updateViewProperties" begins with UPDATE_VIEW's "updateView", so a prefix test on
     * "updateView" would match both segments.
     */
    public static final String UPDATE_VIEW_PROPERTIES = "updateViewProperties";
    public static final String DELETE_VIEW = "deleteView";
    public static final String RASTER_ATTRIBUTE_TABLE = "rasterAttributeTable";
    public static final String COMPUTE_CLASS_STATISTICS = "computeClassStatistics";
    public static final String COMPUTE_TIE_POINTS = "computeTiePoints";

    // GeoCoder related
    public static final String INFO = "info";
    public static final String THUMBNAIL = "thumbnail";
    public static final String FIND_ADDRESS_CANDIDATES = "findAddressCandidates";
    public static final String REVERSE_GEOCODE = "reverseGeocode";
    public static final String GEOCODE_ADDRESSES = "geocodeAddresses";
    public static final String SUGGEST = "suggest";

    // Geometry related
    public static final String PROJECT = "project";
    public static final String SIMPLIFY = "simplify";
    public static final String AREAS_AND_LENGTHS = "areasAndLengths";
    /**
     * The value has a capital C, "autoComplete", and a lowercase "autocomplete" would not match.
     */
    public static final String AUTOCOMPLETE = "autoComplete";
    public static final String BUFFER = "buffer";
    public static final String CONVEX_HULL = "convexHull";
    public static final String CUT = "cut";
    public static final String DENSIFY = "densify";
    public static final String DIFFERENCE = "difference";
    public static final String DISTANCE = "distance";
    public static final String GENERALIZE = "generalize";
    public static final String INTERSECT = "intersect";
    public static final String LABEL_POINTS = "labelPoints";
    public static final String LENGTHS = "lengths";
    public static final String OFFSET = "offset";
    public static final String RELATION = "relation";
    public static final String RESHAPE = "reshape";
    public static final String TRIM_EXTEND = "trimExtend";
    public static final String UNION = "union";
    /**
     * The constant names shorten the words, but the segments spell "GeoCoordinate" in full, and
     * both end in "String".
     */
    public static final String TOGEOCORDSTRING = "toGeoCoordinateString";
    public static final String FROMGEOCORDSTRING = "fromGeoCoordinateString";
    public static final String FINDTRANSFORMATIONS = "findTransformations";

    // Network analysis related
    public static final String SOLVE = "solve";
    /**
     * SOLVE's "solve" is a prefix of each of these three segments, so only exact equality keeps
     * them apart.
     */
    public static final String SOLVE_CLOSEST_FACILITY = "solveClosestFacility";
    public static final String SOLVE_SERVICE_AREA = "solveServiceArea";
    public static final String SOLVE_OD_COST_MATRIX = "solveODCostMatrix";
    public static final String RETRIEVE_TRAVEL_MODES = "retrieveTravelModes";

    public static final String LOCATE = "locate";

    // GeoprocessingServer related
    public static final String EXECUTE = "execute";
    public static final String SUBMIT_JOB = "submitJob";
    public static final String JOBS = "jobs";
    public static final String RESULTS = "results";
    public static final String INPUTS = "inputs";

    // VersionManagerServer related
    public static final String VERSIONS = "versions";
    public static final String REPLICAS = "replicas";
    public static final String REPLICA = "replica";
    public static final String UPLOAD = "upload";
    public static final String DELETE_ITEMS = "deleteItems";
    /**
     * Names in this group have no underscores, but their values are camelCase, as in
     * "generateReplica".
     */
    public static final String GENERATEREPLICA = "generateReplica";
    public static final String EXPORTCHANGES = "exportChanges";
    public static final String EXPORTATTACHMENTS = "exportAttachments";
    public static final String IMPORTCHANGES = "importChanges";
    public static final String IMPORTATTACHMENTS = "importAttachments";
    public static final String CANCEL = "cancel";
    public static final String SYNCHRONIZEREPLICA = "synchronizeReplica";
    public static final String REDEFINEEREPLICA = "redefineReplica";

    // AsyncTaskHelper2 related
    public static final String ITEMINFO = "iteminfo";
    /**
     * Both values are all lowercase, "iteminfo" and "uploads", so a camelCase "itemInfo" would not
     * match.
     */
    public static final String UPLOADS = "uploads";

    // StreamServer related
    public static final String REGISTER = "register";

    // Multipart
    public static final String PARTS = "parts";
    public static final String UPLOAD_PART = "uploadPart";
    public static final String COMMIT = "commit";

    // TileServer
    public static final String EXPORT_TILES = "exportTiles";
    public static final String STATUS = "status";
    public static final String PACKAGES = "packages";
    /**
     * The segment is "estimateExportTilesSize", which begins with "estimate" rather than "export",
     * so it does not share EXPORT_TILES's prefix.
     */
    public static final String ESTIMATE_EXPORT_TILES = "estimateExportTilesSize";

    // Mosaic

    public static final String MULTI_DIMENSIONAL_INFO = "multiDimensionalInfo";
    public static final String RASTER_FUNCTION_INFOS = "rasterFunctionInfos";

    //update feature server definition
    public static final String REFRESH = "refresh";
    public static final String ADD_TO_DEFINITION = "addToDefinition";
    public static final String DELETE_FROM_DEFINITION = "deleteFromDefinition";
    public static final String UPDATE_DEFINITION = "updateDefinition";
    public static final String TRUNCATE = "truncate";
    public static final String GENERATE_MS_DEFINITION = "generateMapServiceDefinition";
    /**
     * The text "update" equals UPDATE above, so the two constants are interchangeable as strings.
     */
    public static final String UPDATE_ADMIN_PROPERTIES = "update";
    /**
     * The singular "updateFeature" is separate from UPDATE_FEATURES's "updateFeatures". A prefix
     * test on the singular would also accept the plural.
     */
    public static final String UPDATE_FEATURE = "updateFeature";

    // Streaming service related
    public static final String BROADCAST = "broadcast";
    public static final String SUBSCRIBE = "subscribe";

    // admin related
    public static final String ADMIN = "admin";
    public static final String CALCULATE = "calculate";
    public static final String VALIDATE_SQL = "validateSQL";
    public static final String QUERY_ANALYTIC = "queryAnalytic";
    /**
     * ESTIMATES maps to "getEstimates", a segment that includes the "get" prefix.
     */
    public static final String ESTIMATES = "getEstimates";

    // Building Scene Server related
    public static final String MANIFEST = "manifest";

    // Streaming service related
    public static final String RESERVEOBJECTIDS = "reserveObjectIds";
    public static final String RETURNOBJECTIDS = "returnObjectIds";

    //vector tiles
    public static final String LOD = "lod";

    //monitor service
    public static final String QUERY_DATA_ELEMENTS = "queryDataElements";

    //graph gdb server
    public static final String VIEWS = "views";
    public static final String SOURCES = "sources";
    public static final String RELATIONSHIPS = "relationships";
    /**
     * RELATIONSHIPS, "relationships", is a prefix of "relationshipsFor3D".
     */
    public static final String RELATIONSHIPSFOR3D = "relationshipsFor3D";

    // 2D and 3d
    public static final String QUERY_BOUNDRY  = "queryBoundary";

    // dataReviwer service
    public static final String VALIDATE  = "validate";
    public static final String APPEND = "append";
    public static final String QUERY_TOP_FEATURES = "queryTopFeatures";

    // Utility Network Server related
    public static final String GRAPH = "graph";
    public static final String DATAMODEL = "dataModel";
    public static final String QUERY_DATA_MODEL = "queryDataModel";
    public static final String SYNC_DATA_MODEL = "syncDataModel";
    /**
     * The segment is just "edit", and EDIT_NAMED_TYPES on the next line is only "namedTypes".
     * Neither carries the data-model wording of its constant name.
     */
    public static final String EDIT_DATA_MODEL = "edit";
    public static final String EDIT_NAMED_TYPES = "namedTypes";
    public static final String CONSTRAINT_RULES = "constraintRules";
    public static final String FIELDS = "fields";
    public static final String INDEXES = "indexes";
    public static final String DOMAINS = "domains";

    //search service(GeoEnrichment)
    public static final String SEARCH = "search";
    /**
     * SEARCH's "search" is a prefix of "searchIndex".
     */
    public static final String SEARCH_INDEX = "searchIndex";

    //oriented imagery
    public static final String CLIENT_DATA = "clientData";
    public static final String DATA_TRANSFER = "dataTransfer";

    // feature broadcast server
    public static final String UNREGISTER = "unregister";

    // REST API for replicas
    public static final String TRIM_CHANGE_LOG = "trimChangeLog";
    /**
     * "synchronize" is a prefix of SYNCHRONIZEREPLICA's "synchronizeReplica", so a startsWith test
     * on this value would accept both.
     */
    public static final String SYNCHRONIZE = "synchronize";

    // Design Scene Layer related.
    public static final String ASSETS = "assets";
    /**
     * "hasAssets" and "queryAssets" contain a capitalized "Assets", so a case-sensitive search for
     * ASSETS's lowercase "assets" inside them finds nothing.
     */
    public static final String HAS_ASSETS = "hasAssets";
    public static final String QUERY_ASSETS = "queryAssets";
    public static final String CONVERT_3D = "convert3D";
    public static final String UPLOAD_ASSETS = "uploadAssets";

    // image service 2.5
    public static final String CLEANUP_ASSETS = "cleanupAssets";
    public static final String GENERATE_IMAGE = "generateImage";
    public static final String GENERATE_SYMBOL = "generateSymbol";

    // geocoveragemanager
    public static final String SERVER_GEN = "serverGen";

    // common  used for geocoveragemanager and services
    public static final String FIELD_GROUPS = "fieldGroups";
    /**
     * "contingentValues" starts lowercase, while QUERY_CONTINGENT_VALUES ends in a capitalized
     * "ContingentValues", so a case-sensitive suffix test does not match.
     */
    public static final String CONTIGENT_VALUES = "contingentValues";

    // common for server
    public static final String WEBHOOKS = "webhooks";
    public static final String SHARED_TEMPLATES = "sharedTemplates";
    /**
     * Lowercase "templates" differs by case from the ending of "sharedTemplates", so a
     * case-sensitive endsWith check does not match it.
     */
    public static final String TEMPLATES = "templates";

    // image 
    public static final String CLEANUP_CHANGE_TRACKING = "cleanupChangeTracking";
}
