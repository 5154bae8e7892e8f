package com.esri.arcgis.manager.admin.beans;
import java.util.logging.Logger;
import javax.management.modelmbean.ModelMBean;

public class ArcGISServerAdminImpl {
    private static Logger logger;
    ModelMBean modelMBean = null;
    public static final String MAPSERVER = "MapServer";
    public static final String GEOCODESERVER = "GeocodeServer";
    public static final String GLOBESERVER = "GlobeServer";
    public static final String GEODATASERVER = "GeoDataServer";
    public static final String GPSERVER = "GPServer";
    /**
     * Blank final: Java requires this and each other blank static final to be assigned exactly
     * once during class initialization.
     */
    private static final String imageServerType;
	public static String kmlServer;
	private static String adminUser;
	private static String cachedName;

	protected static final String WCS;
    /**
     * Same text as MAPSERVER, so either constant matches the same service type.
     */
    protected static final String MAP = "MapServer";
    private static final String gpServerName = "GPServer";
    private static final String serviceTypeName;

    private static final String geoDataServerName = "GeoDataServer";

    private TileCache tileCache;

	private static final String[] stringTable;


}
