/*
 * Holds string constants used as keys for named path tokens and request parameters, and a few
 * parameter values. The catalog handler, for example, reads the folder name through FOLDER_NAME
 * and the option parameter through OPTION, and compares that option with FOOTPRINTS.
 */
package com.esri.client.app;

/**
 * Tokens that are used for Client-specific handling of REST resources. These
 * tokens mostly correspond to REST parameter names.
 */
public final class ClientTokens {

    /**
     * These keys name tokens taken from a resource path; the catalog handler looks up its folder
     * by FOLDER_NAME.
     */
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

    public static final String TASK_NAME = "taskName";
    public static final String JOB_ID = "jodId";
    public static final String GP_RESULT_PARAM_NAME = "gpResultParamName";
    public static final String GP_INPUT_PARAM_NAME = "gpInputParamName";

    public static final String VERSION_NAME = "versionName";
    public static final String VERSION = "gdbVersion";
    public static final String REPLICA_NAME = "replicaName";

    public static final String DYNAMIC_LAYERS = "dynamicLayers";
    public static final String RETURN_UPDATES = "returnUpdates";

    /**
     * OPTION is read as a request parameter. When its value equals FOOTPRINTS, ignoring case, the
     * catalog handler answers with a feature collection instead of a JSON folder listing.
     */
    public static final String OPTION = "option";

    public static final String FOOTPRINTS = "footprints";
    
    public static final String VIEW_ID = "viewId";
    
    public static final String ITEM_ID = "itemId";
    public static final String KML_REGION = "kmlRegion";
    public static final String RETURN_ADVANCED_SYMBOLS = "returnAdvancedSymbols";
    
    
    /**
     * The private constructor keeps the class from being instantiated, so it only holds constants.
     */
    private ClientTokens() {
    }
}
