/*
 * Collects the literal path segments that name REST resources and operations, as distinct from the
 * parameter and token keys kept in ClientTokens. Each value is the exact text of one segment. Code
 * that uses these constants sees only the value, so a constant's name and the text it holds can
 * differ without effect. The values are loosely grouped by the kind of service they belong to.
 */
package com.esri.client.app;

/**
 * Tokens that are used for handling of REST URIs. These tokens generally
 * correspond to REST resources, and they are used frequently in handlers for
 * server operations.
 */
public class UriTokens {

    /**
     * In several places the name and the value differ, as with EXTENSIONS holding exts. Any code
     * that matches or builds segments depends on the value, not the name.
     */
    public static final String FOLDER = "folder";
    public static final String SERVICES = "services";
    public static final String SERVICE = "service";
    public static final String EXTENSIONS = "exts";

    public static final String EXPORT = "export";
    public static final String TILE = "tile";
    /**
     * WMTS is the only value here written all in upper case. Keep its exact text when changing it.
     */
    public static final String WMTS = "WMTS";
    public static final String KML = "kml";
    public static final String KML_REGIONS = "regions";
    /**
     * Unlike the other values, this segment carries a file extension as part of its own text.
     */
    public static final String MAP_IMAGE_KMZ = "mapImage.kmz";
    public static final String IDENTIFY = "identify";
    public static final String CACHE_INFO = "cacheInfo";
    public static final String FIND = "find";

    /**
     * ALL_LAYERS holds the plain segment layers, so its name and its value differ.
     */
    public static final String ALL_LAYERS = "layers";

    public static final String LEGEND = "legend";
    public static final String DYNAMIC_LAYER = "dynamicLayer";
    /**
     * The same text also appears as ClientTokens.DYNAMIC_LAYERS, where it serves as a key rather
     * than a segment. The two constants are separate, so changing one leaves the other as it is.
     */
    public static final String DYNAMIC_LAYERS = "dynamicLayers";
    public static final String GENERATE_KML = "generateKml";
    public static final String QUERY = "query";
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
    public static final String ATTACHMENTS = "attachments";
    public static final String ADD_ATTACHMENT = "addAttachment";
    public static final String UPDATE_ATTACHMENT = "updateAttachment";
    public static final String DELETE_ATTACHMENTS = "deleteAttachments";
    public static final String HTML_POPUP = "htmlPopup";

    public static final String EXPORT_IMAGE = "exportImage";

    public static final String DOWNLOAD = "download";

    /**
     * ADD_RASTERS holds only the short verb add, and UPDATE and DELETE likewise hold bare verbs. A
     * name that suggests more than the value must not be taken as the segment text.
     */
    public static final String ADD_RASTERS = "add";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";

    public static final String FILE = "file";

    public static final String HISTOGRAMS = "histograms";
    public static final String COLORMAP = "colormap";
    public static final String METADATA = "metadata";
    public static final String KEY_PROPERTIES = "keyProperties";
    public static final String COMPUTE_HISTOGRAMS = "computeHistograms";

    public static final String MEASURE = "measure";

    public static final String CREATE_VIEW = "createView";
    public static final String UPDATE_VIEW = "updateView";
    public static final String DELETE_VIEW = "deleteView";
    
    public static final String RASTER_ATTRIBUTE_TABLE = "rasterAttributeTable";

    public static final String INFO = "info";
    public static final String THUMBNAIL = "thumbnail";

    public static final String FIND_ADDRESS_CANDIDATES = "findAddressCandidates";
    public static final String REVERSE_GEOCODE = "reverseGeocode";
    public static final String GEOCODE_ADDRESSES = "geocodeAddresses";

    public static final String PROJECT = "project";
    public static final String SIMPLIFY = "simplify";
    public static final String AREAS_AND_LENGTHS = "areasAndLengths";
    /**
     * Values keep their own camel case, such as autoComplete, even where the constant name splits
     * the words differently.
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
    
    public static final String SOLVE = "solve";
    public static final String SOLVE_CLOSEST_FACILITY = "solveClosestFacility";
    public static final String SOLVE_SERVICE_AREA = "solveServiceArea";
    
    /**
     * EXECUTE and SUBMIT_JOB are separate segments with distinct values, so each must be matched
     * by its own constant.
     */
    public static final String EXECUTE = "execute";
    public static final String SUBMIT_JOB = "submitJob";
    
    public static final String JOBS = "jobs";
    public static final String RESULTS = "results";
    public static final String INPUTS = "inputs";
    
    public static final String VERSIONS = "versions";
    
    public static final String REPLICAS = "replicas";
    
    
    public static final String UPLOAD = "upload";
    
    /**
     * These replica constants run their words together in the name, unlike most constants above,
     * while their values still use camel case.
     */
    public static final String GENERATEREPLICA = "generateReplica";
    public static final String EXPORTCHANGES = "exportChanges";
    public static final String EXPORTATTACHMENTS = "exportAttachments";
   
    public static final String IMPORTCHANGES = "importChanges";
    public static final String IMPORTATTACHMENTS = "importAttachments";
    public static final String CANCEL = "cancel";
    public static final String SYNCHRONIZEREPLICA = "synchronizeReplica";
    public static final String REDEFINEEREPLICA = "redefineReplica";
    
    /**
     * The value iteminfo is all lower case, unlike the camel-case segments around it, so its exact
     * spelling must be kept.
     */
    public static final String ITEMINFO = "iteminfo";
	
	public static final String UPLOADS = "uploads";
	public static final String REGISTER = "register";
	
	public static final String PARTS = "parts";
	public static final String UPLOAD_PART = "uploadPart";
	
	
	public static final String COMMIT = "commit";
    
    
    
    /**
     * Because the only constructor is private, no instances can be made, and the class cannot be
     * extended from outside, even though it is not final.
     */
    private UriTokens() {
    }
}
