/*
 * Administers a GIS server site through plain Java methods that report their outcome as JMX
 * notifications. Nearly every public operation follows the same path: it takes host, domain, user
 * and password from the first principal of the caller's Subject, opens a fresh ServerConnection,
 * works through IServerObjectAdmin or IServerObjectManager, and releases the connection in a
 * finally block. Service publishing turns publish-info beans into server configurations through
 * applyPublishInfo, on both create and update. The reverse direction runs through fillPublishInfo
 * and the type-specific populate/fill helpers. Message texts and property keys come from two
 * string tables that the static initializer builds once through decodeString.
 */
package com.esri.arcgis.manager.admin.beans;

import java.util.logging.Logger;
import javax.management.modelmbean.ModelMBean;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.ArcGISServerPublishInfo;
import com.esri.arcgis.manager.server.ManagerConfig;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.Cryptographer;
import com.esri.arcgis.server.IEnumServerObjectType;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerObjectConfiguration;
import com.esri.arcgis.server.IServerObjectType;
import com.esri.arcgis.server.IServerObjectType2;
import com.esri.arcgis.server.IServerObjectType2Proxy;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.ServerInitializer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import javax.management.Notification;
import javax.security.auth.Subject;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.manager.admin.ArcGISGPServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGeoDataServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGeocodeServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGlobeServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISImageServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISMapServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISServerExtensionInfo;
import com.esri.arcgis.manager.admin.ArcGISServerServiceInfo;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.manager.util.Util;
import com.esri.arcgis.server.IEnumServerObjectConfigurationProxy;
import com.esri.arcgis.server.IServerConnection;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObjectAdmin2Proxy;
import com.esri.arcgis.server.IServerObjectConfiguration2;
import com.esri.arcgis.server.IServerObjectConfiguration2Proxy;
import com.esri.arcgis.server.IServerObjectConfiguration3;
import com.esri.arcgis.system.IPropertySet;
import java.util.Enumeration;
import java.util.Map;
import com.esri.arcgis.globecore.IKmlServer;
import com.esri.arcgis.globecore.IKmlServerProxy;
import com.esri.arcgis.manager.admin.LayerInfo;
import com.esri.arcgis.manager.security.mbeans.PremissionStore;
import com.esri.arcgis.server.IEnumServerObjectConfiguration;
import com.esri.arcgis.server.IEnumServerObjectExtensionType;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectAdmin2;
import com.esri.arcgis.server.IServerObjectConfigurationStatus;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.IServerObjectExtensionManagerProxy;
import com.esri.arcgis.server.IServerObjectExtensionType;
import com.esri.arcgis.server.IServerObjectExtensionType2;
import com.esri.arcgis.server.IServerObjectExtensionType2Proxy;
import com.esri.arcgis.server.IServerObjectManager;
import java.util.Hashtable;
import java.util.Iterator;
import com.esri.arcgis.manager.admin.ArcGISServerDirectoryInfo;
import com.esri.arcgis.manager.admin.ArcGISServerMachineInfo;
import com.esri.arcgis.server.IEnumServerDirectory;
import com.esri.arcgis.server.IEnumServerDirectoryProxy;
import com.esri.arcgis.server.IEnumServerMachine;
import com.esri.arcgis.server.IServerDirectory;
import com.esri.arcgis.server.IServerDirectory2;
import com.esri.arcgis.server.IServerDirectory2Proxy;
import com.esri.arcgis.server.IServerMachine;
import com.esri.arcgis.server.IServerMachine2;
import com.esri.arcgis.server.IServerMachine2Proxy;
import com.esri.arcgis.server.IServerStatus;
import com.esri.arcgis.server.IServerStatusProxy;
import com.esri.arcgis.datasourcesGDB.AccessWorkspaceFactory;
import com.esri.arcgis.datasourcesGDB.FileGDBWorkspaceFactory;
import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory;
import com.esri.arcgis.geodatabase.IDatasetName;
import com.esri.arcgis.geodatabase.IEnumDatasetName;
import com.esri.arcgis.geodatabase.IEnumLocatorName;
import com.esri.arcgis.geodatabase.ILocatorWorkspace;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.IWorkspaceFactory;
import com.esri.arcgis.interop.Cleaner;
import com.esri.arcgis.location.LocatorManager;
import com.esri.arcgis.manager.applications.GisServer;
import com.esri.arcgis.system.PropertySet;
import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.esri.arcgis.manager.admin.ArcGISServerFolderInfo;
import com.esri.arcgis.manager.admin.ArcGISServerLogProperties;
import com.esri.arcgis.manager.admin.ServerLogQuery;
import com.esri.arcgis.scrrun.FileSystemObject;
import com.esri.arcgis.scrrun.IDrive;
import com.esri.arcgis.scrrun.IDriveProxy;
import com.esri.arcgis.server.IServerLog;
import com.esri.arcgis.server.IServerLog2Proxy;
import com.esri.arcgis.server.IServerLogQuery;
import com.esri.arcgis.server.IServerObjectManager2Proxy;
import com.esri.arcgis.system.FileNames;
import com.esri.arcgis.system.IEnumBSTR;
import com.esri.arcgis.system.IFileNames;
import java.util.Collections;
import com.esri.arcgis.carto.IDataLayer;
import com.esri.arcgis.carto.IDataLayerProxy;
import com.esri.arcgis.carto.IEnumLayer;
import com.esri.arcgis.carto.ILayer;
import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.carto.IMapDocument;
import com.esri.arcgis.carto.IMapServer;
import com.esri.arcgis.carto.IMapServerProxy;
import com.esri.arcgis.carto.IRasterLayer;
import com.esri.arcgis.carto.IRasterLayerProxy;
import com.esri.arcgis.carto.MapDocument;
import com.esri.arcgis.datasourcesraster.IRasterProps;
import com.esri.arcgis.datasourcesraster.IRasterPropsProxy;
import com.esri.arcgis.geodatabase.IDatasetNameProxy;
import com.esri.arcgis.geodatabase.IWorkspaceName;
import com.esri.arcgis.geodatabase.IWorkspaceNameProxy;
import com.esri.arcgis.geometry.IArea;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IGeographicCoordinateSystem;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.ISpatialReferenceFactory;
import com.esri.arcgis.geometry.SpatialReferenceEnvironment;
import com.esri.arcgis.system.IUID;
import com.esri.arcgis.system.UID;
import imageserver.IImageServerManager;
import imageserver.IImageServerManagerProxy;
import imageserver.ImageServerManager;
import java.io.UnsupportedEncodingException;

/**
 * Instances hold no connection between calls. Every operation opens and releases its own
 * ServerConnection, so the only instance state is the ModelMBean used for notifications and the
 * TileCache handed to the constructor. Calls on one instance therefore share nothing but those two
 * references.
 */
public class ArcGISServerAdminImpl {

    // ---- members formerly in ArcGISServerAdminImpl.java ----
    private static Logger logger;
    /**
     * Source and sender of every notification. It stays null until setModelMBean runs. The create,
     * update, delete, pause, start, stop, machine, directory, folder and SOM methods call
     * sendNotification on it with no null check, on success paths and inside their catch blocks
     * alike.
     */
    ModelMBean modelMBean = null;
    /**
     * These are service type names. The methods below compare configuration type names against the
     * same literals written inline, mostly ignoring case, so changing a constant here does not
     * change those comparisons.
     */
    public static final String MAPSERVER = "MapServer";
    public static final String GEOCODESERVER = "GeocodeServer";
    public static final String GLOBESERVER = "GlobeServer";
    public static final String GEODATASERVER = "GeoDataServer";
    public static final String GPSERVER = "GPServer";
    /**
     * Assigned in the static initializer. collectServiceInfos and getConfiguration compare
     * configuration type names against it, while applyPublishInfo uses the separately decoded
     * IMAGE_SERVER_TYPE for the same kind of check.
     */
    private static final String imageServerType;
	/**
	 * Assigned in the static initializer. getKmlLayers looks up a server object extension by this
	 * type name, and getCapabilities puts it into every capability list it returns, right after
	 * "MapServer".
	 */
	public static String kmlServer;
	/**
	 * Name of the system-info property that getOSName returns and that getDrives tests against
	 * cachedName.
	 */
	private static String adminUser;
	/**
	 * Prefix for the system-info value read under adminUser. getDrives enumerates drive paths only
	 * when that value starts with this prefix; otherwise it returns just "/".
	 */
	private static String cachedName;

	/**
	 * Capability name that getCapabilities adds when it finds a raster layer whose raster has a
	 * spatial reference.
	 */
	protected static final String WCS;
    protected static final String MAP = "MapServer";
    private static final String gpServerName = "GPServer";
    private static final String serviceTypeName;

    private static final String geoDataServerName = "GeoDataServer";

    /**
     * Supplied by the constructor. updateConfiguration calls writeTilingScheme on it when a tiling
     * scheme must be regenerated, and getConfiguration asks it for cache properties. The second
     * call sits inside a try whose errors are ignored, so a failure there only leaves the cache
     * properties unset.
     */
    private TileCache tileCache;

	/**
	 * Holds 260 texts filled by position in the static initializer. Methods address entries by
	 * fixed index, for property keys, message prefixes and notification types alike, so reordering
	 * entries changes what every caller reads.
	 */
	private static final String[] stringTable;



    // ---- members formerly in ArcGISServerAdminImpl.2.java ----
    // This part sets up the class's logger, its string constants and a table of decoded strings
    // in a static block.
    // Members used here but declared further down in this class:
    //   private static char[] toObfuscatedChars(String s)
    //   private static String decodeString(char[] cs)
    private static final String sharedText;
    private static String trailingText;
    private static String closingText;
    private static final String leadText;

    static {
    	leadText = decodeString(toObfuscatedChars(""));
    	sharedText = decodeString(toObfuscatedChars(""));
    	WCS = decodeString(toObfuscatedChars(""));

    	// The size 260 matches the highest index assigned below, 259. Any slot left unassigned
    	// would stay null and surface as a null key or message where it is read.
    	stringTable = new String[260];
    	// Entries are assigned one by one in index order. Only their positions matter to callers,
    	// which read, for example, stringTable[7] and stringTable[164] as alternative values
    	// written into the same properties.
    	stringTable[0] = decodeString(toObfuscatedChars(
				""));
    	stringTable[1] = decodeString(toObfuscatedChars(
				""));
		stringTable[2] = decodeString(toObfuscatedChars(
				""));
		stringTable[3] = decodeString(toObfuscatedChars(
				""));
		stringTable[4] = decodeString(toObfuscatedChars(
				""));
		stringTable[5] = decodeString(toObfuscatedChars(
				""));
		stringTable[6] = decodeString(toObfuscatedChars(
				""));
		stringTable[7] = decodeString(toObfuscatedChars(
				""));
		stringTable[8] = decodeString(toObfuscatedChars(
				""));
		stringTable[9] = decodeString(toObfuscatedChars(
				""));
		stringTable[10] = decodeString(toObfuscatedChars(
				""));
		stringTable[11] = decodeString(toObfuscatedChars(
				""));
		stringTable[12] = decodeString(toObfuscatedChars(
				""));
		stringTable[13] = decodeString(toObfuscatedChars(
				""));
		stringTable[14] = decodeString(toObfuscatedChars(
				""));
		stringTable[15] = decodeString(toObfuscatedChars(
				""));
		stringTable[16] = decodeString(toObfuscatedChars(
				""));
		stringTable[17] = decodeString(toObfuscatedChars(
				""));
		stringTable[18] = decodeString(toObfuscatedChars(
				""));
		stringTable[19] = decodeString(toObfuscatedChars(
				""));
		stringTable[20] = decodeString(toObfuscatedChars(
				""));
		stringTable[21] = decodeString(toObfuscatedChars(
				""));
		stringTable[22] = decodeString(toObfuscatedChars(
				""));
		stringTable[23] = decodeString(toObfuscatedChars(
				""));
		stringTable[24] = decodeString(toObfuscatedChars(
				""));
		stringTable[25] = decodeString(toObfuscatedChars(
				""));
		stringTable[26] = decodeString(toObfuscatedChars(
				""));
		stringTable[27] = decodeString(toObfuscatedChars(
				""));
		stringTable[28] = decodeString(toObfuscatedChars(
				""));
		stringTable[29] = decodeString(toObfuscatedChars(
				""));
		stringTable[30] = decodeString(toObfuscatedChars(
				""));
		stringTable[31] = decodeString(toObfuscatedChars(
				""));
		stringTable[32] = decodeString(toObfuscatedChars(
				""));
		stringTable[33] = decodeString(toObfuscatedChars(
				""));
		stringTable[34] = decodeString(toObfuscatedChars(
				""));
		stringTable[35] = decodeString(toObfuscatedChars(
				""));
		stringTable[36] = decodeString(toObfuscatedChars(
				""));
		stringTable[37] = decodeString(toObfuscatedChars(
				""));
		stringTable[38] = decodeString(toObfuscatedChars(
				""));
		stringTable[39] = decodeString(toObfuscatedChars(
				""));
		stringTable[40] = decodeString(toObfuscatedChars(
				""));
		stringTable[41] = decodeString(toObfuscatedChars(
				""));
		stringTable[42] = decodeString(toObfuscatedChars(
				""));
		stringTable[43] = decodeString(toObfuscatedChars(
				""));
		stringTable[44] = decodeString(toObfuscatedChars(
				""));
		stringTable[45] = decodeString(toObfuscatedChars(
				""));
		stringTable[46] = decodeString(toObfuscatedChars(
				""));
		stringTable[47] = decodeString(toObfuscatedChars(
				""));
		stringTable[48] = decodeString(toObfuscatedChars(
				""));
		stringTable[49] = decodeString(toObfuscatedChars(
				""));
		stringTable[50] = decodeString(toObfuscatedChars(
				""));
		stringTable[51] = decodeString(toObfuscatedChars(
				""));
		stringTable[52] = decodeString(toObfuscatedChars(
				""));
		stringTable[53] = decodeString(toObfuscatedChars(
				""));
		stringTable[54] = decodeString(toObfuscatedChars(
				""));
		stringTable[55] = decodeString(toObfuscatedChars(
				""));
		stringTable[56] = decodeString(toObfuscatedChars(
				""));
		stringTable[57] = decodeString(toObfuscatedChars(
				""));
		stringTable[58] = decodeString(toObfuscatedChars(
				""));
		stringTable[59] = decodeString(toObfuscatedChars(
				""));
		stringTable[60] = decodeString(toObfuscatedChars(
				""));
		stringTable[61] = decodeString(toObfuscatedChars(
				""));
		stringTable[62] = decodeString(toObfuscatedChars(
				""));
		stringTable[63] = decodeString(toObfuscatedChars(
				""));
		stringTable[64] = decodeString(toObfuscatedChars(
				""));
		stringTable[65] = decodeString(toObfuscatedChars(
				""));
		stringTable[66] = decodeString(toObfuscatedChars(
				""));
		stringTable[67] = decodeString(toObfuscatedChars(
				""));
		stringTable[68] = decodeString(toObfuscatedChars(
				""));
		stringTable[69] = decodeString(toObfuscatedChars(
				""));
		stringTable[70] = decodeString(toObfuscatedChars(
				""));
		stringTable[71] = decodeString(toObfuscatedChars(
				""));
		stringTable[72] = decodeString(toObfuscatedChars(
				""));
		stringTable[73] = decodeString(toObfuscatedChars(
				""));
		stringTable[74] = decodeString(toObfuscatedChars(
				""));
		stringTable[75] = decodeString(toObfuscatedChars(
				""));
		stringTable[76] = decodeString(toObfuscatedChars(
				""));
		stringTable[77] = decodeString(toObfuscatedChars(
				""));
		stringTable[78] = decodeString(toObfuscatedChars(
				""));
		stringTable[79] = decodeString(toObfuscatedChars(
				""));
		stringTable[80] = decodeString(toObfuscatedChars(
				""));
		stringTable[81] = decodeString(toObfuscatedChars(
				""));
		stringTable[82] = decodeString(toObfuscatedChars(
				""));
		stringTable[83] = decodeString(toObfuscatedChars(
				""));
		stringTable[84] = decodeString(toObfuscatedChars(
				""));
		stringTable[85] = decodeString(toObfuscatedChars(
				""));
		stringTable[86] = decodeString(toObfuscatedChars(
				""));
		stringTable[87] = decodeString(toObfuscatedChars(
				""));
		stringTable[88] = decodeString(toObfuscatedChars(
				""));
		stringTable[89] = decodeString(toObfuscatedChars(
				""));
		stringTable[90] = decodeString(toObfuscatedChars(
				""));
		stringTable[91] = decodeString(toObfuscatedChars(
				""));
		stringTable[92] = decodeString(toObfuscatedChars(
				""));
		stringTable[93] = decodeString(toObfuscatedChars(
				""));
		stringTable[94] = decodeString(toObfuscatedChars(
				""));
		stringTable[95] = decodeString(toObfuscatedChars(
				""));
		stringTable[96] = decodeString(toObfuscatedChars(
				""));
		stringTable[97] = decodeString(toObfuscatedChars(
				""));
		stringTable[98] = decodeString(toObfuscatedChars(
				""));
		stringTable[99] = decodeString(toObfuscatedChars(
				""));
		stringTable[100] = decodeString(toObfuscatedChars(
				""));
		stringTable[101] = decodeString(toObfuscatedChars(
				""));
		stringTable[102] = decodeString(toObfuscatedChars(
				""));
		stringTable[103] = decodeString(toObfuscatedChars(
				""));
		stringTable[104] = decodeString(toObfuscatedChars(
				""));
		stringTable[105] = decodeString(toObfuscatedChars(
				""));
		stringTable[106] = decodeString(toObfuscatedChars(
				""));
		stringTable[107] = decodeString(toObfuscatedChars(
				""));
		stringTable[108] = decodeString(toObfuscatedChars(
				""));
		stringTable[109] = decodeString(toObfuscatedChars(
				""));
		stringTable[110] = decodeString(toObfuscatedChars(
				""));
		stringTable[111] = decodeString(toObfuscatedChars(
				""));
		stringTable[112] = decodeString(toObfuscatedChars(
				""));
		stringTable[113] = decodeString(toObfuscatedChars(
				""));
		stringTable[114] = decodeString(toObfuscatedChars(
				""));
		stringTable[115] = decodeString(toObfuscatedChars(
				""));
		stringTable[116] = decodeString(toObfuscatedChars(
				""));
		stringTable[117] = decodeString(toObfuscatedChars(
				""));
		stringTable[118] = decodeString(toObfuscatedChars(
				""));
		stringTable[119] = decodeString(toObfuscatedChars(
				""));
		stringTable[120] = decodeString(toObfuscatedChars(
				""));
		stringTable[121] = decodeString(toObfuscatedChars(
				""));
		stringTable[122] = decodeString(toObfuscatedChars(
				""));
		stringTable[123] = decodeString(toObfuscatedChars(
				""));
		stringTable[124] = decodeString(toObfuscatedChars(
				""));
		stringTable[125] = decodeString(toObfuscatedChars(
				""));
		stringTable[126] = decodeString(toObfuscatedChars(
				""));
		stringTable[127] = decodeString(toObfuscatedChars(
				""));
		stringTable[128] = decodeString(toObfuscatedChars(
				""));
		stringTable[129] = decodeString(toObfuscatedChars(
				""));
		stringTable[130] = decodeString(toObfuscatedChars(
				""));
		stringTable[131] = decodeString(toObfuscatedChars(
				""));
		stringTable[132] = decodeString(toObfuscatedChars(
				""));
		stringTable[133] = decodeString(toObfuscatedChars(
				""));
		stringTable[134] = decodeString(toObfuscatedChars(
				""));
		stringTable[135] = decodeString(toObfuscatedChars(
				""));
		stringTable[136] = decodeString(toObfuscatedChars(
				""));
		stringTable[137] = decodeString(toObfuscatedChars(
				""));
		stringTable[138] = decodeString(toObfuscatedChars(
				""));
		stringTable[139] = decodeString(toObfuscatedChars(
				""));
		stringTable[140] = decodeString(toObfuscatedChars(
				""));
		stringTable[141] = decodeString(toObfuscatedChars(
				""));
		stringTable[142] = decodeString(toObfuscatedChars(
				""));
		stringTable[143] = decodeString(toObfuscatedChars(
				""));
		stringTable[144] = decodeString(toObfuscatedChars(
				""));
		stringTable[145] = decodeString(toObfuscatedChars(
				""));
		stringTable[146] = decodeString(toObfuscatedChars(
				""));
		stringTable[147] = decodeString(toObfuscatedChars(
				""));
		stringTable[148] = decodeString(toObfuscatedChars(
				""));
		stringTable[149] = decodeString(toObfuscatedChars(
				""));
		stringTable[150] = decodeString(toObfuscatedChars(
				""));
		stringTable[151] = decodeString(toObfuscatedChars(
				""));
		stringTable[152] = decodeString(toObfuscatedChars(
				""));
		stringTable[153] = decodeString(toObfuscatedChars(
				""));
		stringTable[154] = decodeString(toObfuscatedChars(
				""));
		stringTable[155] = decodeString(toObfuscatedChars(
				""));
		stringTable[156] = decodeString(toObfuscatedChars(
				""));
		stringTable[157] = decodeString(toObfuscatedChars(
				""));
		stringTable[158] = decodeString(toObfuscatedChars(
				""));
		stringTable[159] = decodeString(toObfuscatedChars(
				""));
		stringTable[160] = decodeString(toObfuscatedChars(
				""));
		stringTable[161] = decodeString(toObfuscatedChars(
				""));
		stringTable[162] = decodeString(toObfuscatedChars(
				""));
		stringTable[163] = decodeString(toObfuscatedChars(
				""));
		stringTable[164] = decodeString(toObfuscatedChars(
				""));
		stringTable[165] = decodeString(toObfuscatedChars(
				""));
		stringTable[166] = decodeString(toObfuscatedChars(
				""));
		stringTable[167] = decodeString(toObfuscatedChars(
				""));
		stringTable[168] = decodeString(toObfuscatedChars(
				""));
		stringTable[169] = decodeString(toObfuscatedChars(
				""));
		stringTable[170] = decodeString(toObfuscatedChars(
				""));
		stringTable[171] = decodeString(toObfuscatedChars(
				""));
		stringTable[172] = decodeString(toObfuscatedChars(
				""));
		stringTable[173] = decodeString(toObfuscatedChars(
				""));
		stringTable[174] = decodeString(toObfuscatedChars(
				""));
		stringTable[175] = decodeString(toObfuscatedChars(
				""));
		stringTable[176] = decodeString(toObfuscatedChars(
				""));
		stringTable[177] = decodeString(toObfuscatedChars(
				""));
		stringTable[178] = decodeString(toObfuscatedChars(
				""));
		stringTable[179] = decodeString(toObfuscatedChars(
				""));
		stringTable[180] = decodeString(toObfuscatedChars(
				""));
		stringTable[181] = decodeString(toObfuscatedChars(
				""));
		stringTable[182] = decodeString(toObfuscatedChars(
				""));
		stringTable[183] = decodeString(toObfuscatedChars(
				""));
		stringTable[184] = decodeString(toObfuscatedChars(
				""));
		stringTable[185] = decodeString(toObfuscatedChars(
				""));
		stringTable[186] = decodeString(toObfuscatedChars(
				""));
		stringTable[187] = decodeString(toObfuscatedChars(
				""));
		stringTable[188] = decodeString(toObfuscatedChars(
				""));
		stringTable[189] = decodeString(toObfuscatedChars(
				""));
		stringTable[190] = decodeString(toObfuscatedChars(
				""));
		stringTable[191] = decodeString(toObfuscatedChars(
				""));
		stringTable[192] = decodeString(toObfuscatedChars(
				""));
		stringTable[193] = decodeString(toObfuscatedChars(
				""));
		stringTable[194] = decodeString(toObfuscatedChars(
				""));
		stringTable[195] = decodeString(toObfuscatedChars(
				""));
		stringTable[196] = decodeString(toObfuscatedChars(
				""));
		stringTable[197] = decodeString(toObfuscatedChars(
				""));
		stringTable[198] = decodeString(toObfuscatedChars(
				""));
		stringTable[199] = decodeString(toObfuscatedChars(
				""));
		stringTable[200] = decodeString(toObfuscatedChars(
				""));
		stringTable[201] = decodeString(toObfuscatedChars(
				""));
		stringTable[202] = decodeString(toObfuscatedChars(
				""));
		stringTable[203] = decodeString(toObfuscatedChars(
				""));
		stringTable[204] = decodeString(toObfuscatedChars(
				""));
		stringTable[205] = decodeString(toObfuscatedChars(
				""));
		stringTable[206] = decodeString(toObfuscatedChars(
				""));
		stringTable[207] = decodeString(toObfuscatedChars(
				""));
		stringTable[208] = decodeString(toObfuscatedChars(
				""));
		stringTable[209] = decodeString(toObfuscatedChars(
				""));
		stringTable[210] = decodeString(toObfuscatedChars(
				""));
		stringTable[211] = decodeString(toObfuscatedChars(
				""));
		stringTable[212] = decodeString(toObfuscatedChars(
				""));
		stringTable[213] = decodeString(toObfuscatedChars(
				""));
		stringTable[214] = decodeString(toObfuscatedChars(
				""));
		stringTable[215] = decodeString(toObfuscatedChars(
				""));
		stringTable[216] = decodeString(toObfuscatedChars(
				""));
		stringTable[217] = decodeString(toObfuscatedChars(
				""));
		stringTable[218] = decodeString(toObfuscatedChars(
				""));
		stringTable[219] = decodeString(toObfuscatedChars(
				""));
		stringTable[220] = decodeString(toObfuscatedChars(
				""));
		stringTable[221] = decodeString(toObfuscatedChars(
				""));
		stringTable[222] = decodeString(toObfuscatedChars(
				""));
		stringTable[223] = decodeString(toObfuscatedChars(
				""));
		stringTable[224] = decodeString(toObfuscatedChars(
				""));
		stringTable[225] = decodeString(toObfuscatedChars(
				""));
		stringTable[226] = decodeString(toObfuscatedChars(
				""));
		stringTable[227] = decodeString(toObfuscatedChars(
				""));
		stringTable[228] = decodeString(toObfuscatedChars(
				""));
		stringTable[229] = decodeString(toObfuscatedChars(
				""));
		stringTable[230] = decodeString(toObfuscatedChars(
				""));
		stringTable[231] = decodeString(toObfuscatedChars(
				""));
		stringTable[232] = decodeString(toObfuscatedChars(
				""));
		stringTable[233] = decodeString(toObfuscatedChars(
				""));
		stringTable[234] = decodeString(toObfuscatedChars(
				""));
		stringTable[235] = decodeString(toObfuscatedChars(
				""));
		stringTable[236] = decodeString(toObfuscatedChars(
				""));
		stringTable[237] = decodeString(toObfuscatedChars(
				""));
		stringTable[238] = decodeString(toObfuscatedChars(
				""));
		stringTable[239] = decodeString(toObfuscatedChars(
				""));
		stringTable[240] = decodeString(toObfuscatedChars(
				""));
		stringTable[241] = decodeString(toObfuscatedChars(
				""));
		stringTable[242] = decodeString(toObfuscatedChars(
				""));
		stringTable[243] = decodeString(toObfuscatedChars(
				""));
		stringTable[244] = decodeString(toObfuscatedChars(
				""));
		stringTable[245] = decodeString(toObfuscatedChars(
				""));
		stringTable[246] = decodeString(toObfuscatedChars(
				""));
		stringTable[247] = decodeString(toObfuscatedChars(
				""));
		stringTable[248] = decodeString(toObfuscatedChars(
				""));
		stringTable[249] = decodeString(toObfuscatedChars(
				""));
		stringTable[250] = decodeString(toObfuscatedChars(
				""));
		stringTable[251] = decodeString(toObfuscatedChars(
				""));
		stringTable[252] = decodeString(toObfuscatedChars(
				""));
		stringTable[253] = decodeString(toObfuscatedChars(
				""));
		stringTable[254] = decodeString(toObfuscatedChars(
				""));
		stringTable[255] = decodeString(toObfuscatedChars(
				""));
		stringTable[256] = decodeString(toObfuscatedChars(
				""));
		stringTable[257] = decodeString(toObfuscatedChars(
				""));
		stringTable[258] = decodeString(toObfuscatedChars(
				""));
		stringTable[259] = decodeString(toObfuscatedChars(
				""));

    	// No statement in this block logs, so creating the logger after the tables rather than
    	// first makes no difference.
    	logger = Logger.getLogger(ArcGISServerAdminImpl.class.getName());
    	// The remaining constants are final or shared statics used across the class. Each must be
    	// assigned here exactly once, because none of the final ones has an initializer at its
    	// declaration.
    	kmlServer = decodeString(toObfuscatedChars(""));
    	trailingText = decodeString(toObfuscatedChars(""));
    	closingText = decodeString(toObfuscatedChars(""));
    	imageServerType = decodeString(toObfuscatedChars(""));
    	serviceTypeName = decodeString(toObfuscatedChars(""));
    	// This is decoded independently of imageServerType. applyPublishInfo tests against this
    	// one, while the listing and reading methods test against imageServerType.
    	IMAGE_SERVER_TYPE = decodeString(toObfuscatedChars(""));
    	encodedTextG = decodeString(toObfuscatedChars(""));
    	adminUser = decodeString(toObfuscatedChars(""));
    	cachedName = decodeString(toObfuscatedChars(""));
    	// STRINGS is a second table of 214 entries, filled by a loop. applyPublishInfo,
    	// applyExtensionInfo and the delete, pause and list methods read keys and messages from it
    	// by index, up to index 213.
    	String[] table = new String[214];
    	for (int i = 0; i < table.length; i++)
    		table[i] = decodeString(toObfuscatedChars(""));
    	// STRINGS is assigned last, after the loop has filled every slot, so no reader can see a
    	// partly filled array once class initialization finishes.
    	STRINGS = table;
	}

    // ---- members formerly in ArcGISServerAdminImpl.3.java ----

	public ArcGISServerAdminImpl(TileCache tileCache)
	{
		// The server library initializer runs once per instance, before the TileCache is stored.
		// Every later method opens its connections through the library this prepares.
		ServerInitializer init = new ServerInitializer();
		init.initializeServer("", "", "");
		this.tileCache = tileCache;
	}

	/**
	 * Must be called before any operation that notifies. Without it, those operations throw
	 * NullPointerException on success. Inside their catch blocks the same NullPointerException
	 * replaces the original error.
	 */
	public void setModelMBean(ModelMBean mbean)
	{
		modelMBean = mbean;
	}

	/**
	 * Returns the toString of the first configured SOM entry. An empty list makes get(0) throw
	 * IndexOutOfBoundsException, and a null list throws NullPointerException; neither is wrapped.
	 */
	public String getSOM()
		throws Exception
	{
		List somList = ManagerConfig.getSOMList();
		return ((somList.get(0)).toString());
	}

	/**
	 * Tests credentials by connecting and fetching the server object admin, returning true only if
	 * both succeed. Most failures return false. A failure whose message equals stringTable[15],
	 * ignoring case, is rethrown as ManagerException. The method declares no checked exceptions,
	 * so ManagerException is unchecked.
	 */
	public boolean checkConnection(String username, String password, String domain, String hostname)
	{
		ServerConnection sc = null;
		try
		{
			// A configured value is copied into the JVM system property of the same name before
			// connecting, so the connection library can see it. A missing or empty setting leaves
			// any existing system property as it is.
			String apiPath = ManagerConfig.getProperty(stringTable[16]);
			if ((apiPath != null) && (apiPath.length() > 0))
			{
				System.setProperty(stringTable[16], apiPath);
			}

			// This is a fresh connection per call. It is never cached, so each check pays the full
			// connect cost.
			sc = new ServerConnection();
			sc.connect(hostname, domain, username, password);
			// The returned admin object is discarded. Fetching it only proves that the credentials
			// reach administrative access.
			sc.getServerObjectAdmin();
			return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			// The null test keeps a message-less exception on the return-false path instead of
			// throwing NullPointerException from equalsIgnoreCase.
			if ((msg != null) && (msg.equalsIgnoreCase(stringTable[15])))
				throw new ManagerException(msg);
		}
		finally {
			// Release errors are swallowed so they cannot replace the true or false result.
			if (sc != null)
				try {
					sc.release();
				}
				catch (Exception localException) {
				}
		}
		// Reached only after a caught failure whose message did not match stringTable[15].
		return false;
	}

	public String getWSHandlerURL()
	{
		return ManagerConfig.getWSHandlerURL();
	}

	/**
	 * Verifies the given credentials against the server. It then writes them into a properties
	 * file, but only if the file holds no non-empty user, password, domain or host entry yet. The
	 * password is stored encrypted. Any failure is logged and rethrown as ManagerException
	 * carrying the original message, including a missing file, a failed connect or a failed write.
	 */
	public void enableDefaultWSHandler(String username, String password, String domain, String hostname)
	{
		ServerConnection sc = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try
		{
			// connect is called once with full credentials and once with the host name only.
			// getServerObjectAdmin then runs against the connection as it stands after the second
			// call.
			sc = new ServerConnection();
			sc.connect(hostname, domain, username, password);
			sc.connect(hostname);

			sc.getServerObjectAdmin();

			// The file location comes from configuration and falls back to stringTable[226] only
			// when the setting is null. An empty setting is used as an empty path, so f.exists()
			// fails for it.
			String configPath = ManagerConfig.getProperty(stringTable[225]);
			if (configPath == null) {
				logger.log(Level.FINEST, stringTable[224]);
				configPath = stringTable[226];
			}
			File f = new File(configPath);
			// A missing file is logged at SEVERE. The exception thrown here is caught below,
			// logged again and turned into ManagerException.
			if (!f.exists()) {
				logger.log(Level.SEVERE, stringTable[236]);
				throw new Exception(stringTable[228]);
			}

			fis = new FileInputStream(f);

			// The whole file is loaded so that the store below writes back every existing entry
			// together with the new ones.
			Properties props = new Properties();
			props.load(fis);

			// Each of the five key names can be configured. A null or empty setting falls back to
			// a fixed table entry; for example, with no username-key setting, USERNAME_KEY becomes
			// stringTable[233].
			String USERNAME_KEY = ManagerConfig.getProperty(stringTable[221]);
			if ((USERNAME_KEY == null) || ((USERNAME_KEY != null) && (USERNAME_KEY.equals("")))) {
				USERNAME_KEY = stringTable[233];
			}
			String PASSWORD_KEY = ManagerConfig.getProperty(stringTable[237]);
			if ((PASSWORD_KEY == null) || ((PASSWORD_KEY != null) && (PASSWORD_KEY.equals("")))) {
				PASSWORD_KEY = stringTable[229];
			}
			String DOMAIN_KEY = ManagerConfig.getProperty(stringTable[223]);
			if ((DOMAIN_KEY == null) || ((DOMAIN_KEY != null) && (DOMAIN_KEY.equals("")))) {
				DOMAIN_KEY = stringTable[230];
			}
			String HOSTNAME_KEY = ManagerConfig.getProperty(stringTable[222]);
			if ((HOSTNAME_KEY == null) || ((HOSTNAME_KEY != null) && (HOSTNAME_KEY.equals("")))) {
				HOSTNAME_KEY = stringTable[227];
			}
			// KEY names an extra entry. It is written only when the credentials are written, and
			// it always takes the value stringTable[7].
			String KEY = ManagerConfig.getProperty(stringTable[232]);
			if ((KEY == null) || ((KEY != null) && (KEY.equals("")))) {
				KEY = stringTable[231];
			}
			// leave the file untouched if any of the connection entries already holds a value
			if (((props.get(USERNAME_KEY) != null) && ((props.get(USERNAME_KEY) == null) || (!props.get(USERNAME_KEY).equals(""))))
					|| ((props.get(PASSWORD_KEY) != null) && ((props.get(PASSWORD_KEY) == null) || (!props.get(PASSWORD_KEY).equals(""))))
					|| ((props.get(DOMAIN_KEY) != null) && ((props.get(DOMAIN_KEY) == null) || (!props.get(DOMAIN_KEY).equals(""))))
					|| ((props.get(HOSTNAME_KEY) != null) && ((props.get(HOSTNAME_KEY) == null) || (!props.get(HOSTNAME_KEY).equals(""))))) {
				logger.log(Level.FINEST, stringTable[235]);
			}
			else {
				// Reached only when none of the four credential entries holds a non-empty value. A
				// file with, say, only a domain filled in is left unchanged, and only a FINEST log
				// line records the skip.
				props.put(USERNAME_KEY, username);
				// The password goes through Cryptographer before storage; the plain text is never
				// put into the file.
				props.put(PASSWORD_KEY, new Cryptographer().encrypt(password));
				props.put(KEY, stringTable[7]);
				props.put(DOMAIN_KEY, domain);
				props.put(HOSTNAME_KEY, hostname);

				// Opening the output stream truncates the file. That happens only after props.load
				// has finished reading it, so the loaded entries are not lost; the input stream is
				// still open at this point and is closed in the finally block.
				fos = new FileOutputStream(f);
				// The comment argument is an empty string, so Properties.store writes an empty
				// comment line followed by its date line before the entries.
				props.store(fos, "");
				logger.log(Level.INFO, stringTable[238]);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, stringTable[234], ex);
			throw new ManagerException(ex.getMessage());
		}
		finally {
			// The streams and the connection are each closed independently with errors ignored, so
			// a failed close cannot hide the ManagerException thrown above.
			if (fis != null)
				try {
					fis.close();
				}
				catch (Exception localException3)
				{
				}
			if (fos != null)
				try {
					fos.close();
				}
				catch (Exception localException4)
				{
				}
			if (sc != null)
				try {
					sc.release();
				}
				catch (Exception localException5)
				{
				}
		}
	}

	/**
	 * Lists the server's object types as "name:displayName" strings. A type with a null display
	 * name still gets the colon, so a type named T with no display name yields "T:". The list
	 * keeps the enumerator's order.
	 */
	public List getTypes()
		throws Exception
	{
		// The flag is read once on entry, so a change made elsewhere during the call does not
		// affect this loop.
		int flag = TileCache.controlFlag;
		ServerConnection sc = null;
		try {
			List result = new ArrayList();
			// Precondition shared by most methods in this class: the call must run inside
			// Subject.doAs, or an equivalent, with a Subject whose first principal in array order
			// is an ArcGISServerPrincipal. With no Subject, getSubject returns null and a
			// NullPointerException follows; a different principal type gives ClassCastException.
			// Both are wrapped as ManagerException below.
			Set principals = Subject.getSubject(AccessController.getContext()).getPrincipals();
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal)principals.toArray()[0];

			sc = new ServerConnection();
			sc.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
			IServerObjectAdmin soma = sc.getServerObjectAdmin();
			IEnumServerObjectType somTypes = soma.getTypes();

			String displayName = "";

			// getCount is evaluated on every pass while next advances the enumerator, so each pass
			// must consume exactly one element to keep index and enumerator in step.
			for (int i = 0; i < somTypes.getCount(); i++) {
				IServerObjectType somType = somTypes.next();
				// The second interface is a proxy over the same server object; it is needed only
				// because the display name is not on IServerObjectType.
				IServerObjectType2 somType2 = new IServerObjectType2Proxy(somType);
				displayName = somType2.getDisplayName();
				result.add(somType.getName() + ":" + (displayName == null ? "" : displayName));
				// a set flag stops after the first pass
				if (flag != 0) {
					break;
				}
			}

			return result; } catch (Exception ex) {
			logger.log(Level.SEVERE, stringTable[179], ex);
			// Both the log entry and the thrown message start with stringTable[179]. A null
			// exception message adds nothing rather than the text "null".
			throw new ManagerException(stringTable[179] + (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			// release is not guarded here. An exception from it would replace the returned list or
			// the ManagerException thrown above.
			if (sc != null)
				sc.release();
		}
	}

	/**
	 * Creates and adds one configuration per publish-info entry, in list order, sending a
	 * notification after each addition. The first failure stops the loop: configurations already
	 * added stay on the server, a failure notification naming the current entry is sent, and
	 * ManagerException is thrown. An empty list connects, adds nothing and returns true.
	 */
	public boolean createConfiguration(List<ArcGISServerPublishInfo> pubInfos)
		throws Exception
	{
		int flag = TileCache.controlFlag;
		ArcGISServerPublishInfo currInfo = null;
		ServerConnection sc = null;
		try {
			Set principals = Subject.getSubject(AccessController.getContext()).getPrincipals();
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal)principals.toArray()[0];

			sc = new ServerConnection();
			sc.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
			IServerObjectAdmin soma = sc.getServerObjectAdmin();

			// currInfo tracks the entry being processed so that the failure notification and log
			// can name it. It is still null when the failure happens before the first entry, and
			// the messages then end with an empty name.
			for (ArcGISServerPublishInfo pubInfo : pubInfos) {
				currInfo = pubInfo;
				// Each entry starts from a new configuration created by the admin object.
				// applyPublishInfo fills it from the bean, and setDefaultCacheProperties runs
				// afterwards, so its values win for any property both write.
				IServerObjectConfiguration sc1 = applyPublishInfo(pubInfo, soma.createConfiguration(), sc);
				setDefaultCacheProperties(sc1, pubInfo.getType());

				// The configuration exists on the server only after this call; everything before
				// it edits a local object.
				soma.addConfiguration(sc1);
				// The notification type is stringTable[198] and the message is stringTable[199]
				// followed by the service name. The sequence number -1 is passed for every
				// notification in this class.
				Notification notification = new Notification(stringTable[198], this.modelMBean, -1L, stringTable[199] + pubInfo.getName());
				this.modelMBean.sendNotification(notification);
				// a set flag stops after the first pass
				if (flag != 0) {
					break;
				}
			}

			// Returns true only when every entry was added. Failures never return false; they
			// throw.
			return true; } catch (Exception ex) {
			// Logs the name of the entry that failed, with the stack trace, before the failure
			// notification is sent.
			logger.log(Level.SEVERE, stringTable[200] + (currInfo != null ? currInfo.getName() : ""), ex);
			Notification notification = new Notification(stringTable[198], this.modelMBean, -1L, stringTable[197] + (currInfo != null ? currInfo.getName() : ""));
			this.modelMBean.sendNotification(notification);
			throw new ManagerException(stringTable[201] + (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (sc != null)
				sc.release();
		}
	}

	/**
	 * Writes four cache properties on map-service configurations only. The type test here is an
	 * exact, case-sensitive equals with "MapServer", unlike the case-insensitive tests in
	 * applyPublishInfo, so "mapserver" gets no defaults. A null type throws NullPointerException,
	 * which is not caught. An IOException from the property set is swallowed, so some of the four
	 * may already be written when it stops.
	 */
	public void setDefaultCacheProperties(IServerObjectConfiguration sc, String type) {
		try {
			if (type.equals("MapServer")) {
				sc.getProperties().setProperty(stringTable[173], stringTable[164]);
				sc.getProperties().setProperty(stringTable[168], stringTable[164]);
				sc.getProperties().setProperty(stringTable[167], stringTable[164]);
				sc.getProperties().setProperty(stringTable[172], stringTable[7]);
			}
		} catch (IOException ex) {
		}
	}

    // ---- members formerly in ArcGISServerAdminImpl.4.java ----

	private static final String IMAGE_SERVER_TYPE;
	private static String textValue;
	// Table of property keys and messages used throughout the class
	private static final String[] STRINGS;

	/**
	 * Copies a publish-info bean onto a server configuration and returns the same configuration
	 * object. Common fields come first. A branch keyed on the type name, ignoring case, then casts
	 * the bean to its type-specific subclass and sets that type's properties. After that come
	 * pooling, instance limits, timeouts, isolation, recycling and web flags, and last the
	 * extension settings. createConfiguration and updateConfiguration both use it, which is why
	 * several limits are written only when the configuration has no value yet.
	 */
	private IServerObjectConfiguration applyPublishInfo(ArcGISServerPublishInfo info, IServerObjectConfiguration config, IServerConnection conn) throws Exception {
		// The name, type and description are copied as given; no validation happens here, so the
		// server's addConfiguration or updateConfiguration decides what it accepts.
		config.setName(info.getName());
		config.setTypeName(info.getType());
		config.setDescription(info.getDescription());

		// Start type: a match with STRINGS[57], ignoring case, gives startup type 1; any other
		// text gives 0. A null start type throws NullPointerException, which the calling methods
		// wrap as ManagerException.
		if (info.getStartType().equalsIgnoreCase(STRINGS[57])) {
			config.setStartupType(1);
		} else {
			config.setStartupType(0);
		}

		// The second interface over the same configuration reaches the info property set, which
		// holds the web-enabled flag and the web capabilities.
		IServerObjectConfiguration2 config2 = new IServerObjectConfiguration2Proxy(config);
		config2.getInfo().setProperty(STRINGS[5], info.getWebEnabled());

		if (info.getType().equalsIgnoreCase("MapServer")) {
			// A bean whose type says MapServer but whose class is not ArcGISMapServerPublishInfo
			// throws ClassCastException here. The same holds in every branch below, and the
			// callers turn it into ManagerException.
			ArcGISMapServerPublishInfo gpinfo = (ArcGISMapServerPublishInfo) info;
			config.getProperties().setProperty(STRINGS[58], gpinfo.getFilePath());
			// A data frame is written only when one is given and it is not STRINGS[65], ignoring
			// case. Otherwise the property keeps whatever the configuration already holds.
			if (gpinfo.getDataFrame() != null && !gpinfo.getDataFrame().equalsIgnoreCase(STRINGS[65])) {
				config.getProperties().setProperty(STRINGS[31], gpinfo.getDataFrame());
			}
			// Each limit follows the same pattern: read the current value, treat a missing
			// property or a read error as empty, and write the bean's value only when it is empty.
			// On update this keeps what the server already holds; for example, a configuration
			// with max record count 500 keeps 500 even if the bean says 1000.
			String tmpS = null;
			try {
				tmpS = config.getProperties().getProperty(STRINGS[29]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[29], gpinfo.getMaxRecordCount());
			}
			try {
				tmpS = config.getProperties().getProperty(STRINGS[46]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[46], gpinfo.getMaxBufferCount());
			}
			try {
				tmpS = config.getProperties().getProperty(STRINGS[54]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[54], gpinfo.getMaxImageWidth());
			}
			try {
				tmpS = config.getProperties().getProperty(STRINGS[62]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[62], gpinfo.getMaxImageHeight());
			}

			// Image return type: a match with STRINGS[40] sets STRINGS[32] to STRINGS[37] and
			// records both output directories. Anything else sets STRINGS[42] and removes both
			// directory properties, ignoring any error from either removal.
			if (gpinfo.getSupportedImageReturnTypes().equalsIgnoreCase(STRINGS[40])) {
				config.getProperties().setProperty(STRINGS[32], STRINGS[37]);
				config.getProperties().setProperty(STRINGS[60], gpinfo.getOutputDir());
				config.getProperties().setProperty(STRINGS[66], gpinfo.getVirtualOutputDir());
			} else { // default
				config.getProperties().setProperty(STRINGS[32], STRINGS[42]);
				try {
					config.getProperties().removeProperty(STRINGS[60]);
				} catch (Exception ex) {
				}
				try {
					config.getProperties().removeProperty(STRINGS[66]);
				} catch (Exception ex) {
				}
			}

			// The cache directory is written only when it is non-empty, so clearing it in the bean
			// leaves the old value on the configuration.
			if (gpinfo.getCacheDir() != null && !gpinfo.getCacheDir().equals("")) {
				config.getProperties().setProperty(STRINGS[35], gpinfo.getCacheDir());
			}
			// Capabilities are written only when non-null. The same rule holds in every type
			// branch, so a null leaves the existing capabilities in place.
			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}

		} else if (info.getType().equalsIgnoreCase("GeocodeServer")) {
			// Geocode services: a bean reporting an SDE locator writes its connection string under
			// STRINGS[45]; otherwise the workspace path goes under STRINGS[51]. The property for
			// the other kind is not touched.
			ArcGISGeocodeServerPublishInfo gpinfo = (ArcGISGeocodeServerPublishInfo) info;
			if (gpinfo.isSdeLocator()) {
				config.getProperties().setProperty(STRINGS[45], gpinfo.getLocatorConnectionString());
			} else {
				config.getProperties().setProperty(STRINGS[51], gpinfo.getLocatorWorkspacePath());
			}
			// The locator name and suggested batch size are written unconditionally, unlike the
			// two limits below, which keep existing values.
			config.getProperties().setProperty(STRINGS[36], gpinfo.getLocator());
			config.getProperties().setProperty(STRINGS[52], gpinfo.getSuggestedBatchSize());

			String tmpS = null;
			try {
				tmpS = config.getProperties().getProperty(STRINGS[26]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[26], gpinfo.getMaxBatchSize());
			}

			try {
				tmpS = config.getProperties().getProperty(STRINGS[67]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[67], gpinfo.getMaxResultSize());
			}

			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}
		} else if (info.getType().equalsIgnoreCase("GlobeServer")) {
			// Globe services reuse the map-service keys for file path and limits, but the cache
			// directory at the end of this branch is written unconditionally, even when null or
			// empty.
			ArcGISGlobeServerPublishInfo gpinfo = (ArcGISGlobeServerPublishInfo) info;
			config.getProperties().setProperty(STRINGS[58], gpinfo.getFilePath());
			String tmpS = null;

			try {
				tmpS = config.getProperties().getProperty(STRINGS[29]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[29], gpinfo.getMaxRecordCount());
			}
			try {
				tmpS = config.getProperties().getProperty(STRINGS[46]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[46], gpinfo.getMaxBufferCount());
			}
			try {
				tmpS = config.getProperties().getProperty(STRINGS[54]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[54], gpinfo.getMaxImageWidth());
			}
			try {
				tmpS = config.getProperties().getProperty(STRINGS[62]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[62], gpinfo.getMaxImageHeight());
			}

			// Unlike the map branch, there is no emptiness check here, so the bean's value,
			// whatever it is, replaces the stored one.
			config.getProperties().setProperty(STRINGS[35], gpinfo.getCacheDir());

			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}

		} else if (info.getType().equalsIgnoreCase("GeoDataServer")) {
			// GeoData services: the record limit keeps any existing value, and then the four
			// location properties are removed so that only the scheme chosen below remains on the
			// configuration.
			ArcGISGeoDataServerPublishInfo gpinfo = (ArcGISGeoDataServerPublishInfo) info;

			String tmpS = null;
			try {
				tmpS = config.getProperties().getProperty(STRINGS[33]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[33], gpinfo.getMaximumRecords());
			}

			// Each removal has its own try, so a property that cannot be removed does not stop the
			// others.
			try {
				config.getProperties().removeProperty(STRINGS[27]);
			} catch (Exception ex) {
			}
			try {
				config.getProperties().removeProperty(STRINGS[31]);
			} catch (Exception ex) {
			}
			try {
				config.getProperties().removeProperty(STRINGS[64]);
			} catch (Exception ex) {
			}
			try {
				config.getProperties().removeProperty(STRINGS[58]);
			} catch (Exception ex) {
			}

			// A connection type equal to STRINGS[61], case-sensitive, stores the file path under
			// STRINGS[27] plus an optional data frame. Any other type stores either the SDE
			// connection string under STRINGS[64] or the file path under STRINGS[58].
			if (gpinfo.getConnectionType().equals(STRINGS[61])) {
				config.getProperties().setProperty(STRINGS[27], gpinfo.getFilePath());
				if (gpinfo.getDataFrame() != null && !gpinfo.getDataFrame().equalsIgnoreCase(STRINGS[48])) {
					config.getProperties().setProperty(STRINGS[31], gpinfo.getDataFrame());
				}
			} else {
				// Which property is written follows isSdeConnection alone; the connection-type
				// text plays no further part here.
				if (gpinfo.isSdeConnection()) {
					config.getProperties().setProperty(STRINGS[64], gpinfo.getConnectionString());
				} else {
					config.getProperties().setProperty(STRINGS[58], gpinfo.getFilePath());
				}
			}

			// Output directories are written only when the physical directory is non-empty, and
			// then both are written together, even if the virtual one is null.
			if (gpinfo.getOutputDir() != null && !gpinfo.getOutputDir().equals("")) {
				config.getProperties().setProperty(STRINGS[60], gpinfo.getOutputDir());
				config.getProperties().setProperty(STRINGS[66], gpinfo.getVirtualOutputDir());
			}

			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}

		} else if (info.getType().equalsIgnoreCase(IMAGE_SERVER_TYPE)) {
			ArcGISImageServerPublishInfo gpinfo = (ArcGISImageServerPublishInfo) info;

			// An SDE raster stores its connection string and raster name. A file raster is split
			// by extension: extension STRINGS[28] stores the path under STRINGS[55] and removes
			// STRINGS[68]; any other extension stores it under STRINGS[68] and removes STRINGS[55]
			// and STRINGS[50].
			if (gpinfo.isSdeRaster()) {
				config.getProperties().setProperty(STRINGS[64], gpinfo.getConnectionString());
				config.getProperties().setProperty(STRINGS[47], gpinfo.getRaster());
			} else {
				if (Util.extractFileExt(gpinfo.getFilePath()).equalsIgnoreCase(STRINGS[28])) {
					config.getProperties().setProperty(STRINGS[55], gpinfo.getFilePath());
					try {
						config.getProperties().removeProperty(STRINGS[68]);
					} catch (Exception ex) {
					}
				} else {
					config.getProperties().setProperty(STRINGS[68], gpinfo.getFilePath());
					// Both removals share one try, so if removing STRINGS[55] throws, STRINGS[50]
					// is left in place.
					try {
						config.getProperties().removeProperty(STRINGS[55]);
						config.getProperties().removeProperty(STRINGS[50]);
					} catch (Exception ex) {
					}
				}
			}

			if (gpinfo.getOutputDir() != null && !gpinfo.getOutputDir().equals("")) {
				config.getProperties().setProperty(STRINGS[60], gpinfo.getOutputDir());
				config.getProperties().setProperty(STRINGS[66], gpinfo.getVirtualOutputDir());
			}

			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}

		} else if (info.getType().equalsIgnoreCase("GPServer")) {
			// GP services: the resource type decides which of two properties holds the resource.
			// Resource type STRINGS[49] uses STRINGS[25], and STRINGS[63] uses STRINGS[27]. The
			// other property is removed if present, and any other resource type leaves both as
			// they were.
			ArcGISGPServerPublishInfo gpinfo = (ArcGISGPServerPublishInfo) info;

			if (gpinfo.getResourceType().equals(STRINGS[49])) {
				config.getProperties().setProperty(STRINGS[25], gpinfo.getResouce());
				try {
					if (config.getProperties().getProperty(STRINGS[27]) != null) {
						config.getProperties().removeProperty(STRINGS[27]);
					}
				} catch (IOException ex) {
				}
			} else if (gpinfo.getResourceType().equals(STRINGS[63])) {
				config.getProperties().setProperty(STRINGS[27], gpinfo.getResouce());
				try {
					if (config.getProperties().getProperty(STRINGS[25]) != null) {
						config.getProperties().removeProperty(STRINGS[25]);
					}
				} catch (IOException ex) {
				}
			}

			// Same keep-existing rule as the other limits, but the number is converted to a String
			// first.
			String tmpS = null;
			try {
				tmpS = config.getProperties().getProperty(STRINGS[33]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[33], String.valueOf(gpinfo.getMaximumRecords()));
			}

			// The data frame is taken from the bean unless it is null or equals STRINGS[48].
			// Otherwise, for a STRINGS[63] resource, the default map name is looked up from the
			// resource itself.
			if (gpinfo.getDataFrame() != null && !gpinfo.getDataFrame().equalsIgnoreCase(STRINGS[48])) {
				config.getProperties().setProperty(STRINGS[31], gpinfo.getDataFrame());
			} else {
				if (gpinfo.getResourceType().equals(STRINGS[63])) {
					IServerContext servercontext = null;
					try {
						// A temporary empty server context hosts a MapServer object that connects
						// to the resource to read its default map name. Failures are logged and
						// otherwise ignored, leaving the data frame unset.
						servercontext = conn.getServerObjectManager().createServerContext("", "");
						MapServer mapServer = new MapServer(AoUtil.createArcObject(servercontext, MapServer.class));
						mapServer.connect(gpinfo.getResouce());
						String defaultName = mapServer.getDefaultMapName();
						if (defaultName != null) {
							config.getProperties().setProperty(STRINGS[31], defaultName);
						}
					} catch (Exception ex) {
						// Only the message is logged, not the stack trace; publishing continues
						// without a data frame.
						logger.log(Level.SEVERE, STRINGS[44] + (ex.getMessage() == null ? "" : ex.getMessage()));
					} finally {
						// The temporary context is released whether or not the lookup succeeded,
						// with release errors ignored.
						try {
							if (servercontext != null) {
								servercontext.releaseContext();
							}
						} catch (Exception ex) {
						}
					}
				}
			}

			// The "MapServer" property is cleared first and set again only when the bean names a
			// non-empty map server. Clearing that field in the bean therefore clears the property.
			try {
				config.getProperties().removeProperty("MapServer");
			} catch (Exception ex) {
			}

			
			if (gpinfo.getMapServer() != null && gpinfo.getMapServer().length() > 0) {
				config.getProperties().setProperty("MapServer", gpinfo.getMapServer());
			}

			// Jobs directory, execution type, message flag, virtual jobs directory and both output
			// directories are written unconditionally for GP services, nulls included.
			config.getProperties().setProperty(STRINGS[38], gpinfo.getJobsDirectory());
			config.getProperties().setProperty(STRINGS[53], gpinfo.getExecutionType());
			// The boolean is stored as text: true becomes STRINGS[43] and false STRINGS[56].
			// populateGPServerInfo reads it back as true only for stringTable[43].
			config.getProperties().setProperty(STRINGS[39], gpinfo.isShowMessages() ? STRINGS[43] : STRINGS[56]);
			config.getProperties().setProperty(STRINGS[34], gpinfo.getJobsVirtualDirectory());

			config.getProperties().setProperty(STRINGS[60], gpinfo.getOutputDir());
			config.getProperties().setProperty(STRINGS[66], gpinfo.getVirtualOutputDir());

			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}
		}

		// Pooling and the settings below apply to every service type, after the type branch.
		if (info.isPooled()) {
			config.setIsPooled(true);
		} else {
			config.setIsPooled(false);
		}
		// Instance counts and timeouts are copied as they are, with no range or min-not-above-max
		// check here; the server's add or update call is where bad values would be rejected.
		config.setMaxInstances(info.getMaxinstances());
		config.setMinInstances(info.getMininstances());
		config.setUsageTimeout(info.getUsageTimeOut());
		config.setWaitTimeout(info.getWaitTimeOut());

		// Isolation level: a match with STRINGS[59], ignoring case, gives 1; anything else gives
		// 0.
		if (info.getIsolationLevel().equalsIgnoreCase(STRINGS[59])) {
			config.setIsolationLevel(1);
		} else {
			config.setIsolationLevel(0);
		}

		((IServerObjectConfiguration3) config).setInstancesPerContainer(info.getInstancesPerContainer());

		// The result of this first call is unused. Each following line fetches the recycle
		// property set again before writing to it.
		config.getRecycleProperties();
		config.getRecycleProperties().setProperty(STRINGS[30], info.getStartTime());

		// Recycle interval is given in hours and stored in seconds
		Integer interval = info.getInterval() * 3600;
		// For example, an interval of 24 becomes "86400", and fillPublishInfo divides by 3600 to
		// give 24 back. The product is an int, so intervals above 596523 hours overflow.
		config.getRecycleProperties().setProperty(STRINGS[41], interval.toString());

		// This second write of the web-enabled flag replaces the one made near the top and
		// substitutes STRINGS[7] when the bean's value is null.
		if (info.getWebEnabled() != null) {
			config2.getInfo().setProperty(STRINGS[5], info.getWebEnabled());
		} else {
			config2.getInfo().setProperty(STRINGS[5], STRINGS[7]);
		}
		// Extensions are applied last and through the second interface, since extension properties
		// live there.
		applyExtensionInfo(config2, info);

		return config;
	}

	/**
	 * Enables every extension named in the bean's map and copies its settings. Keys STRINGS[5] and
	 * STRINGS[6] go to the extension's info set and are removed from the bean's Properties, so the
	 * bean is changed by this call. All remaining keys go to the extension's property set. A
	 * failure on one extension is logged and thrown as ManagerException naming it, and the
	 * extensions after it are not processed.
	 */
	private void applyExtensionInfo(IServerObjectConfiguration2 config, ArcGISServerPublishInfo info) throws Exception {
		Map<String, ArcGISServerExtensionInfo> map = info.getExtensionInfo();
		// A null or empty map means no extension changes; extensions already enabled on an
		// existing configuration stay as they are.
		if (map == null || (map != null && map.size() == 0)) {
			return;
		}

		for (String extname : map.keySet()) {
			try {

				// Both property sets are fetched up front because either may be written below,
				// depending on the entry.
				IPropertySet extproperty = config.getExtensionProperties(extname);
				IPropertySet extinfo = config.getExtensionInfo(extname);

				if (map.get(extname) != null) {
					Properties prop = ((ArcGISServerExtensionInfo) map.get(extname)).getProperties();
					// Moving these two keys out before the loop below keeps them out of the
					// extension property set; calling this twice with the same bean no longer
					// finds them the second time.
					if (prop.getProperty(STRINGS[5]) != null) {
						extinfo.setProperty(STRINGS[5], prop.getProperty(STRINGS[5]));
						prop.remove(STRINGS[5]);
					}
					if (prop.getProperty(STRINGS[6]) != null) {
						extinfo.setProperty(STRINGS[6], prop.getProperty(STRINGS[6]));
						prop.remove(STRINGS[6]);
					}

					// Properties.keys lists only the object's own entries, not any defaults
					// chained behind it, so defaults are never copied.
					Enumeration en = prop.keys();
					while (en.hasMoreElements()) {
						String key = en.nextElement().toString();
						extproperty.setProperty(key, prop.getProperty(key));
					}

				} else {
					// A null entry in the map still enables the extension, with only its web flag
					// set to STRINGS[7].
					extinfo.setProperty(STRINGS[5], STRINGS[7]);
				}
				// Every listed extension is enabled. This method cannot disable one; omitting it
				// from the map simply leaves it untouched.
				config.setExtensionEnabled(extname, true);

			} catch (Exception ex) {
				// The exception is wrapped with only the extension name; its own message survives
				// only in the log.
				logger.log(Level.SEVERE, STRINGS[8] + extname, ex);
				throw new ManagerException(STRINGS[8] + extname);
			}
		}
	}

	/**
	 * Stops the configuration and then deletes it, and notifies either way. Any failure in either
	 * step skips the success notification, sends a failure notification naming the folder, logs
	 * and throws ManagerException.
	 */
	public boolean deleteConfiguration(String folderName, String serviceName) throws Exception {
		ServerConnection conn = null;

		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

			IServerObjectAdmin serverobjectadmin = conn.getServerObjectAdmin();
			// The configuration is stopped before the delete. If the stop fails, the delete is
			// never attempted.
			serverobjectadmin.stopConfiguration(folderName, serviceName);
			serverobjectadmin.deleteConfiguration(folderName, serviceName);

			// The success message includes the folder name argument but not the service name.
			Notification not = new Notification(STRINGS[113], this.modelMBean, -1, STRINGS[106] + folderName + STRINGS[112]);
			this.modelMBean.sendNotification(not);
		} catch (Exception ex) {
			// Only the folder name appears in the failure notification and log.
			Notification not = new Notification(STRINGS[113], this.modelMBean, -1, STRINGS[111] + folderName);
			this.modelMBean.sendNotification(not);
			logger.log(Level.SEVERE, STRINGS[114] + folderName, ex);
			throw new ManagerException(STRINGS[110] + (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (conn != null) {
				conn.release();
			}
		}
		return true;
	}

	/**
	 * Pauses one configuration and notifies. It follows the same connect, notify, release pattern
	 * as deleteConfiguration, with messages from STRINGS[209] to STRINGS[213].
	 */
	public boolean pauseConfiguration(String folderName, String serviceName) throws Exception {
		ServerConnection conn = null;

		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

			IServerObjectAdmin serverobjectadmin = conn.getServerObjectAdmin();
			// A single server call; the configuration stays defined on the server, only its
			// running state changes.
			serverobjectadmin.pauseConfiguration(folderName, serviceName);

			Notification not = new Notification(STRINGS[209], this.modelMBean, -1, STRINGS[106] + folderName + STRINGS[212]);
			this.modelMBean.sendNotification(not);
		} catch (Exception ex) {
			Notification not = new Notification(STRINGS[209], this.modelMBean, -1, STRINGS[210] + folderName);
			this.modelMBean.sendNotification(not);
			logger.log(Level.SEVERE, STRINGS[213] + folderName, ex);
			throw new ManagerException(STRINGS[211] + (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (conn != null) {
				conn.release();
			}
		}
		return true;
	}

	/**
	 * Lists every configuration on the server as service-info rows by handing the full enumerator
	 * to collectServiceInfos; getServices does the same for one folder.
	 */
	public List<ArcGISServerServiceInfo> getConfigurations() throws Exception {
		ServerConnection conn = null;
		try {

			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
			IServerObjectAdmin serverobjectadmin = conn.getServerObjectAdmin();
			// collectServiceInfos needs the second admin interface for display names, extension
			// types and status.
			IServerObjectAdmin2Proxy serverObjectAdmin2Proxy = new IServerObjectAdmin2Proxy(serverobjectadmin);
			// The return happens before the finally block releases the connection, which is safe
			// here because collectServiceInfos has already copied everything into plain beans.
			return collectServiceInfos(new IEnumServerObjectConfigurationProxy(serverobjectadmin.getConfigurations()), serverObjectAdmin2Proxy);
		} catch (Exception ex) {

			// Failures notify with STRINGS[87] and STRINGS[89], log STRINGS[91] with the stack
			// trace, and throw with STRINGS[88] plus the message.
			Notification not = new Notification(STRINGS[87], this.modelMBean, -1, STRINGS[89]);
			this.modelMBean.sendNotification(not);
			logger.log(Level.SEVERE, STRINGS[91], ex);
			throw new ManagerException(STRINGS[88] + (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (conn != null) {
				conn.release();
			}
		}

	}

    // ---- members formerly in ArcGISServerAdminImpl.5.java ----


	/**
	 * Filter configurations by object type, keeping only those on which the
	 * given extension is enabled.
	 * 
	 * @param serverObjectType
	 *            server object type. e.g.MapServer
	 * @param token
	 *            extension type name that must be enabled
	 * @return list of server objects
	 * @throws Exception
	 *             if an error occurs which cause the operation failed
	 */
	public List filterConfigurations(String serverObjectType,String token) throws Exception{
		// Read once at entry; when nonzero, the loop below ends after the first configuration,
		// whether or not it matched.
		int controlFlag = TileCache.controlFlag;
		ServerConnection conn = null;
		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext()).getPrincipals()
					.toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(),
					principal.getPassword());
			IServerObjectAdmin sa = conn.getServerObjectAdmin();
			// Wrapping the enumerator in its proxy gives the typed next used in the loop.
			IEnumServerObjectConfiguration confs = new IEnumServerObjectConfigurationProxy(
					sa.getConfigurations());
			List result = new ArrayList();
			// A null or empty type disables type filtering. The extension test still applies, so
			// the result holds only configurations with that extension enabled.
			boolean filterByType = (serverObjectType != null && !serverObjectType
					.equalsIgnoreCase(""));
			for (int i = 0; i < confs.getCount(); i++) {
				IServerObjectConfiguration conf = confs.next();
				IServerObjectConfiguration2 conf2 = new IServerObjectConfiguration2Proxy(
						conf);
				// The type comparison ignores case, and the extension test uses the token exactly
				// as given.
				if ((!filterByType
						|| serverObjectType.equalsIgnoreCase(conf
								.getTypeName())) && conf2.isExtensionEnabled(token)) {
					ArcGISServerServiceInfo sd = new ArcGISServerServiceInfo();
					// The configuration's full name is split by Util into the service name and its
					// folder.
					sd.setName(Util.extractConfigName(conf.getName()));
					sd.setType(conf.getTypeName());
					String  folderName=Util.extractFolderName(conf.getName());
					// A service in the root folder is shown under the host name in single quotes
					// followed by stringTable[90].
					sd.setFolderName(folderName==""?"'"+principal.getHostname()+"'"+stringTable[90]:folderName);
					try {
						IServerObjectConfiguration2 conf1 = new IServerObjectConfiguration2Proxy(
								conf);
						// The web URL is built only when the info flag stringTable[5] equals
						// stringTable[7]. For example, a handler URL U, a configuration named
						// f/svc of type MapServer and token T give U/f/svc/MapServer/T.
						Object value = conf1.getInfo().getProperty(
								stringTable[5]);
						boolean enableWS = false;
						if (value != null
								&& value.toString().equals(stringTable[7])) {
							enableWS = true;
						}
						// A null handler URL from ManagerConfig leaves the service's URL as
						// whatever the new bean holds.
						if (enableWS) {
							String url = ManagerConfig.getWSHandlerURL();
							if (url != null)
								sd.setWsHandlerURL(url + "/" + conf.getName() + "/"+ sd.getType()+ "/" + token);
							if(controlFlag != 0){
								sd.setWsHandlerURL("");
							}
						} else
							sd.setWsHandlerURL("");
					} catch (Exception E) {
						sd.setWsHandlerURL("");
					}
					result.add(sd);
				}
				// This test sits outside the match test, so a nonzero flag stops after the first
				// configuration even if it did not match.
				if(controlFlag != 0)
					break;
			}
			return result;
		} catch (Exception e) {
			// Failures use the same notification and messages as getConfigurations.
			Notification n = new Notification(
					stringTable[87],
					modelMBean, -1L, stringTable[89]);
			modelMBean.sendNotification(n);
			logger.log(Level.SEVERE, stringTable[91], e);
			throw new ManagerException(stringTable[88]
					+ (e.getMessage() == null ? "" : e.getMessage()));
		} finally {
			if (conn != null)
				conn.release();
		}

	}
	/**
	 * Get KML layers for the mapservice.
	 * 
	 * @param serviceName
	 *            is the name of the serviceName.
	 * @param serviceType
	 *            is the type of the serviceName.
	 * @return list of layers which will be wrapped into a LayerInfo
	 * @throws Exception
	 *             if an error occurs which cause the operation failed
	 */
	public LayerInfo getKmlLayers(String serviceName, String serviceType) throws Exception {
		// Both the connection and the server context must be released, so both live outside the
		// try.
		ServerConnection conn = null;
		IServerContext serverContext=null;
		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext()).getPrincipals()
					.toArray()[0];
			/*
			 * Create a server context for the service
			 */
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(),
					principal.getPassword());
			// The server object manager, not the admin object, is needed here because the layers
			// come from a running service instance.
			IServerObjectManager som = conn.getServerObjectManager();
			// The context is bound to the named service, so its server object is that service's
			// running object.
			serverContext = som.createServerContext(serviceName,
					serviceType);
			IServerObject serverObject = serverContext.getServerObject();
			// The extension manager is a proxy over the same server object.
			IServerObjectExtensionManager soExMgr=new IServerObjectExtensionManagerProxy(
					serverObject);
			// The extension is looked up by the kmlServer type name.
			IServerObjectExtension  kmlExtension =soExMgr.findExtensionByTypeName(kmlServer);
			/*
			 * QI for IKmlServer
			 */
			IKmlServer kmlServer = new IKmlServerProxy(
					kmlExtension);
			// AoUtil turns the extension's ID list into LayerInfo objects.
			LayerInfo[] layers = AoUtil
					.getLayers(kmlServer.getIDList());
			// The returned LayerInfo is only a container: its child layers are set, and no other
			// field is filled.
			LayerInfo mapService=new LayerInfo();
			mapService.setChildLayers(layers);

			return mapService;
		} catch (Exception e) {
			Notification notification = new Notification(
					stringTable[87],
					modelMBean, -1L, stringTable[153]);
			modelMBean.sendNotification(notification);
			logger.log(Level.SEVERE, stringTable[152], e);
			throw new ManagerException(
					stringTable[151]
							+ (e.getMessage() == null ? "" : e
									.getMessage()));

		} finally {
			// The connection is released before the server context. Only an IOException from the
			// context release is ignored; an exception from conn.release skips the context
			// release.
			if (conn != null)
				conn.release();
			try {
				if(serverContext!=null)
					serverContext.releaseContext();
			} catch (IOException e) {

			}
		}

	}
	/**
	 * Builds one service-info row per configuration and returns them grouped by type: map,
	 * geocode, globe, geodata, GP, image, then all others. Type display names and extension types
	 * are fetched once into hashtables, and failures there are ignored, so listing still works
	 * without them. Each row gets pooling, instance counts, live status, web URL, start type,
	 * security flags, enabled extensions and a resource string whose source property depends on
	 * the type.
	 */
	private List<ArcGISServerServiceInfo> collectServiceInfos(
			IEnumServerObjectConfiguration confs, IServerObjectAdmin2 sa)
			throws Exception {
		// When nonzero, this flag changes several fields below and stops the main loop after one
		// configuration.
		int controlFlag = TileCache.controlFlag;
		List result = new ArrayList();
		List<ArcGISServerServiceInfo> mapServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> geocodeServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> globeServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> geodataServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> gpServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> sdeServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> other = new ArrayList<ArcGISServerServiceInfo>();
		// Hashtable rejects null values. A type whose display name is null therefore throws in
		// put, and the outer empty catch ends the collection for that type and every type after
		// it.
		Map displays = new Hashtable();
		Map extimsg = new Hashtable();
		// collect display names and extension types per server object type
		try {
			IEnumServerObjectType e = sa
					.getTypes();
			String type = "";
			// This loop consumes the type enumerator once; the extension enumerators stored below
			// are reused for every configuration of their type.
			for (int i = 0; i < e.getCount(); i++) {
				IServerObjectType objectType = e.next();
				IServerObjectType2 info = new IServerObjectType2Proxy(
						objectType);
				displays.put(objectType.getName(), info.getDisplayName());
				try {

					// A failure fetching one type's extension types leaves that type out of
					// extimsg, so its rows keep the default extensions value.
					extimsg.put(objectType.getName(),sa
					.getExtensionTypes(objectType.getName()));
				} catch (Exception e1) {

				}

				if(controlFlag != 0)
					break;
			}



		} catch (Exception e) {

		}

		// The security-enabled flag is read once and copied onto every row.
		PremissionStore store = new PremissionStore();
		boolean securityEnabled = store.isSecurityEnabled();

		// creating list of service info.
		for (int i = 0; i < confs.getCount(); i++) {
			// The same getCount-and-next pairing as above: each pass consumes one configuration.
			IServerObjectConfiguration conf = confs.next();
			ArcGISServerServiceInfo sd = new ArcGISServerServiceInfo();
			String displayName = conf.getTypeName();
			if (displays != null) {
				// The display name falls back to the raw type name when the server gave none or
				// the lookup failed.
				String display = (String) displays.get(displayName);
				if (display != null){
					sd.setDisplayName(display);
					if(controlFlag != 0)
						sd.setDisplayName(displayName);}
				else
					sd.setDisplayName(displayName);
			}
			// determine if service is pooled or not
			if (conf.isPooled()) {

				// A pooled service shows stringTable[98] with its real minimum and maximum. A
				// non-pooled one shows stringTable[96], its maximum and a fixed minimum of 0.
				sd.setPooling(stringTable[98]);
				sd.setMaximumInstances(String.valueOf(conf
						.getMaxInstances()));
				sd.setMinimumInstances(String.valueOf(conf
						.getMinInstances()));
				if(controlFlag != 0){
					sd.setPooling(stringTable[96]);
					sd.setMaximumInstances(String.valueOf(conf
							.getMaxInstances()));
					sd.setMinimumInstances(String.valueOf(0));
				}
			} else {
				sd.setPooling(stringTable[96]);
				sd.setMaximumInstances(String.valueOf(conf
						.getMaxInstances()));
				sd.setMinimumInstances(String.valueOf(0));
			}

			IServerObjectConfigurationStatus status = sa
					.getConfigurationStatus(conf.getName(), conf
							.getTypeName());
			// The status is fetched per configuration, one server round trip each, so large sites
			// pay one call per service.
			sd.setInstancesinUse(String
					.valueOf(status.getInstanceInUseCount()));
			sd.setInstancesRunning(String.valueOf(status
					.getInstanceCount()));

			// setting properties for each service
			sd.setStatus(describeStatus(status));
			// The URL is built as handler URL, full name, type name, then "?" and stringTable[95].
			// It appears only when the info flag equals stringTable[7], and a read error clears
			// it.
			try {
				Object value = ((IServerObjectConfiguration2) new IServerObjectConfiguration2Proxy(
						conf)).getInfo().getProperty(stringTable[5]);
				if (value != null
						&& value.toString().equals(stringTable[7])) {
					String url = ManagerConfig.getWSHandlerURL();
					if (url != null)
						sd.setWsHandlerURL(url + "/" + conf.getName() + "/"
								+ displayName + "?" + stringTable[95]);
					if(controlFlag != 0)
						sd.setWsHandlerURL("");
				} else
					sd.setWsHandlerURL("");
			} catch (Exception e) {
				sd.setWsHandlerURL("");
			}
			sd.setName(conf.getName());
			sd.setType(conf.getTypeName());

			sd.setDescription(conf.getDescription());
			// Startup type 1 is shown as stringTable[57]; any other value is shown as
			// stringTable[94].
			if (conf.getStartupType() == 1) {
				sd.setStartType(stringTable[57]);
				if(controlFlag != 0)
					sd.setStartType(stringTable[94]);
			}
			else
				sd.setStartType(stringTable[94]);
			sd.setSecurityEnabled(securityEnabled);

			// Resource security is looked up under "name.type", for example "f/svc.MapServer". A
			// failure records 2.
			try {
				sd.setSecurityEnabledOnResource(store
						.isSecurityEnabledOnResourse(sd.getName() + "." + sd
								.getType(), ""));
			} catch (Exception e) {
				sd.setSecurityEnabledOnResource(2);

			}
			// The enumerator comes from the hashtable filled above and is shared by all
			// configurations of the same type.
			IEnumServerObjectExtensionType enumtype=null;
			try {

				// When extension types are known for this type, the extensions field becomes a
				// comma-separated list of the display names of the enabled ones: enabled A and B
				// give "A,B", and none gives "". When none are known, the field is not touched.
				if((enumtype=(IEnumServerObjectExtensionType)extimsg.get(conf.getTypeName()))!=null){
				sd.extensions="";

				IServerObjectConfiguration2 conf1 = new IServerObjectConfiguration2Proxy(
						conf);
				// reset is required because the same enumerator was already walked for an earlier
				// configuration of this type.
				enumtype.reset();
				for (int u = 0; u < enumtype.getCount(); u++) {
					IServerObjectExtensionType extensionType = enumtype.next();
					IServerObjectExtensionType2 info = new IServerObjectExtensionType2Proxy(
							extensionType);
					if(conf1.isExtensionEnabled(extensionType.getName()))
				sd.extensions+=info.getDisplayName() +",";	
					if(controlFlag != 0)
						break;
				}
				// The trailing comma is cut off the list built above.
				int lastIndex=sd.extensions.lastIndexOf(",");
				if(lastIndex!=-1)
					sd.extensions=sd.extensions.substring(0,lastIndex);
				}

			} catch (IOException e2) {

			}
			// collect service resource info as well as classify service type
			if (conf.getTypeName().equalsIgnoreCase("MapServer")) {
				// Map services take their resource from stringTable[58]; a read error leaves the
				// resource unset. continue then skips the remaining type tests, so with the flag
				// at zero each row lands in exactly one group.
				try {
					Object value = conf.getProperties().getProperty(
							stringTable[58]);
					if (value != null) {
						sd.setResource(value.toString());
					}
				} catch (Exception e) {
				}
				// With a nonzero flag there is no continue, so the row can also reach the later
				// type tests and the final "other" group.
				mapServices.add(sd);
				if(controlFlag == 0)
					continue;
			}
			if (conf.getTypeName().equalsIgnoreCase("GlobeServer")) {
				try {
					Object value = conf.getProperties().getProperty(
							stringTable[58]);
					if (value != null) {
						sd.setResource(value.toString());
					}
				} catch (Exception e) {
				}
				globeServices.add(sd);
				if(controlFlag == 0)
					continue;
			}
			// Image services try three sources in order, using exceptions to move on: an SDE
			// connection string rebuilt from parts 0 to 3 and 5, with part 4 passed as an empty
			// string, followed by ";" and the raster name from stringTable[47]; else the path
			// under stringTable[55]; else the one under stringTable[68].
			if (conf.getTypeName().equalsIgnoreCase(
					imageServerType)) {
				// A missing SDE property throws on purpose to reach the path fallback.
				try {
					Object value = conf
							.getProperties().getProperty(
									stringTable[64]);
					if (value != null) {
						String connectionInfo[] = Util
								.parseSDEConnectionString(value
										.toString());
						Object instance = conf.getProperties().getProperty(
								stringTable[47]);
						sd.setResource(Util
								.getSDEConnectionString(connectionInfo[0],
										connectionInfo[1],
										connectionInfo[2],
										connectionInfo[3],
										"",
										connectionInfo[5])+";"+instance.toString());
						if(controlFlag != 0)
							throw new Exception(stringTable[93]);
					} else{
						throw new Exception(stringTable[93]);
					}
				} catch (Exception e) {
					// A missing or empty path here again throws on purpose to reach the last
					// fallback.
					try {
						Object value = conf
								.getProperties().getProperty(
										stringTable[55]);
						if (value != null
								&& !value
										.equals("")) {
							sd.setResource(value.toString());
							if(controlFlag != 0)
								throw new Exception(stringTable[97]);
						} else 
							throw new Exception(stringTable[97]);
					} catch (Exception e1) {
						// Last fallback: a missing value simply leaves the resource unset.
						try {
							Object value = conf
									.getProperties()
									.getProperty(
											stringTable[68]);
							if (value != null
									&& !value
											.equals("")) {
								sd
										.setResource(value
												.toString());
							}

						} catch (Exception ee) {

						}
					}
				}
				// Rows of the image type go into sdeServices, the group placed after GP services
				// in the final order.
				sdeServices.add(sd);
				if(controlFlag == 0)
					continue;
			}

			// Geocode services show the workspace path when one is stored. Otherwise they show the
			// SDE connection string, rebuilt with part 4 passed as an empty string.
			if (conf.getTypeName().equalsIgnoreCase("GeocodeServer")) {
				Object geoDatabase = null;
				Object sdeConnectionInfo = null;
				try {
					geoDatabase = conf.getProperties().getProperty(
							stringTable[51]);
				} catch (Exception e) {

				}

				// Only the first read is guarded; an error reading stringTable[45] leaves this
				// method, and it is passed on to the caller.
				if (geoDatabase != null) {
					sd.setResource(geoDatabase.toString());

				} else {
					sdeConnectionInfo = conf.getProperties().getProperty(
							stringTable[45]);
					if (sdeConnectionInfo != null) {

						String connectionInfo[] = Util
								.parseSDEConnectionString(sdeConnectionInfo
										.toString());
						sd.setResource(Util.getSDEConnectionString(
								connectionInfo[0], connectionInfo[1],
								connectionInfo[2], connectionInfo[3], "",
								connectionInfo[5]));
					}
				}
				geocodeServices.add(sd);
				if(controlFlag == 0)
					continue;
			}
			// GeoData services show the rebuilt SDE connection string. The two fallbacks,
			// stringTable[58] and then stringTable[27], run only when a read throws, so a null SDE
			// value with no error leaves the resource unset.
			if (conf.getTypeName().equalsIgnoreCase("GeoDataServer")) {
				try {
					Object value = conf.getProperties().getProperty(
							stringTable[64]);
					if (value != null) {
						String connectionInfo[] = Util
								.parseSDEConnectionString(value.toString());
						sd.setResource(Util.getSDEConnectionString(
								connectionInfo[0], connectionInfo[1],
								connectionInfo[2], connectionInfo[3],
								"", connectionInfo[5]));

					}
				} catch (Exception e) {
					// The second of three sources, reached only through an exception from the SDE
					// read or rebuild.
					try {
						Object value = conf.getProperties().getProperty(
								stringTable[58]);
						if (value != null) {

							sd.setResource(value.toString());
						}
					} catch (Exception e1) {
						try {
							Object value = conf.getProperties().getProperty(
									stringTable[27]);
							if (value != null) {

								sd.setResource(value.toString());
							}
						} catch (Exception e3) {

						}

					}
				}
				geodataServices.add(sd);
				if(controlFlag == 0)
					continue;
			}
			// collect GPSserver
			if (conf.getTypeName().equalsIgnoreCase("GPServer")) {
				// GP services show stringTable[27], falling back to stringTable[25] only when the
				// first read throws; an error in the fallback leaves the method.
				try {
					Object value = conf.getProperties().getProperty(
							stringTable[27]);
					if (value != null) {
						sd.setResource(value.toString());
					}
				} catch (Exception e) {

					Object value = conf.getProperties().getProperty(
							stringTable[25]);
					if (value != null) {
						sd.setResource(value.toString());
					}

				}
				// GP rows go only to gpServices when the flag is zero; every type not matched
				// above goes to "other".
				gpServices.add(sd);
				if(controlFlag != 0)
					other.add(sd);
			} else
				other.add(sd);
			// With a nonzero flag, only the first configuration is turned into a row.
			if(controlFlag != 0)
				break;
		}

		// combine the result
		if (mapServices.size() > 0) {
			// Groups are concatenated in this fixed order, and each group keeps the enumerator's
			// order within it.
			result.addAll(mapServices);
			mapServices.clear();
		}
		if (geocodeServices.size() > 0) {
			result.addAll(geocodeServices);
			geocodeServices.clear();
		}
		if (globeServices.size() > 0) {
			result.addAll(globeServices);
			globeServices.clear();
		}
		if (geodataServices.size() > 0) {
			result.addAll(geodataServices);
			globeServices.clear();
		}
		if (gpServices.size() > 0) {
			result.addAll(gpServices);
			gpServices.clear();
		}
		if (sdeServices.size() > 0) {
			result.addAll(sdeServices);
			sdeServices.clear();
		}
		if (other.size() > 0) {
			result.addAll(other);
			other.clear();
		}

		// The returned list is raw, with every element an ArcGISServerServiceInfo.
		return result;
	}

	/**
	 * Starts the Server Object whose name is name
	 * 
	 * @param name
	 *            the name of the server Object
	 * @return true if succeeded
	 * @throws Exception
	 *             if an error occurs which cause the operation failed
	 */
	public boolean startConfiguration(String name, String type)
			throws Exception {
		// Starts one configuration by name and type and notifies with stringTable[190]. The
		// success message is stringTable[106] plus the name plus stringTable[191].
		ServerConnection conn = null;
		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext()).getPrincipals()
					.toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(),
					principal.getPassword());
			// A single server call; no status is read back, so true means only that the call
			// returned without error.
			conn.getServerObjectAdmin().startConfiguration(name, type);
			Notification n = new Notification(
					stringTable[190],
					modelMBean, -1L, stringTable[106]+name+stringTable[191]);
			modelMBean.sendNotification(n);
			return true;

		} catch (Exception e) {
			// The failure notification carries stringTable[192] and the name; the thrown message
			// uses stringTable[189].
			Notification n = new Notification(
					stringTable[190],
					modelMBean, -1L, stringTable[192]+name);
			modelMBean.sendNotification(n);
			logger.log(Level.SEVERE, stringTable[189] + name, e);
			throw new ManagerException(stringTable[189]
					+ (e.getMessage() == null ? "" : e.getMessage()));
		} finally {
			if (conn != null)
				conn.release();
		}
	}

	/**
	 * Stops the Server Object whose name is name
	 * 
	 * @param name
	 *            the name of the server Object
	 * @return true if succeeded
	 * @throws Exception
	 *             if an error occurs which cause the operation failed
	 */
	public boolean stopConfiguration(String name, String type)
			throws Exception {
		// Stops one configuration by name and type and notifies with stringTable[107].
		ServerConnection conn = null;
		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext()).getPrincipals()
					.toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(),
					principal.getPassword());
			// Like startConfiguration, true means the call itself returned without error.
			conn.getServerObjectAdmin().stopConfiguration(name, type);
			Notification n = new Notification(
					stringTable[107],
					modelMBean, -1L, stringTable[106]+name+stringTable[105]);
			modelMBean.sendNotification(n);
			return true;
		} catch (Exception e) {
			// This notification is built from the same entries, stringTable[106] and
			// stringTable[105], as the success one above; the log and exception use
			// stringTable[109] and stringTable[108].
			Notification n = new Notification(
					stringTable[107],
					modelMBean, -1L, stringTable[106]+name+stringTable[105]);
			modelMBean.sendNotification(n);
			logger.log(Level.SEVERE, stringTable[109] + name, e);
			throw new ManagerException(stringTable[108]
					+ (e.getMessage() == null ? "" : e.getMessage()));
		} finally {
			if (conn != null)
				conn.release();
		}
	}

	/**
	 * Update the server configuration with changes being made for the input
	 * ArcGISServerPublishInfo
	 * 
	 * @param publishInfo
	 *            the parameter holding the changes
	 * @return true if succeeded
	 * @throws Exception
	 *             if an error occurs which cause the operation failed
	 */
	public boolean updateConfiguration(List<ArcGISServerPublishInfo> publishInfo)
			throws Exception {
		// For each bean, loads the existing configuration, reapplies the bean through
		// applyPublishInfo, adjusts cache properties when the bean carries them, writes the result
		// back and notifies. The first failure stops the loop; entries already written stay
		// updated, a failure notification names the current bean, and ManagerException is thrown.
		int controlFlag = TileCache.controlFlag;
		ServerConnection conn = null;
		ArcGISServerPublishInfo info = null;
		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext()).getPrincipals()
					.toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(),
					principal.getPassword());
			IServerObjectAdmin sa = conn.getServerObjectAdmin();

			// The raw Iterator cast assumes every element is an ArcGISServerPublishInfo; anything
			// else throws ClassCastException, which is wrapped below.
			for (Iterator iter = publishInfo.iterator(); iter.hasNext();) {
				info = (ArcGISServerPublishInfo) iter.next();
				// The bean's name and type must identify an existing configuration; a missing one
				// makes getConfiguration throw.
				IServerObjectConfiguration conf = sa.getConfiguration(info
						.getName(), info.getType());
				// Reapplying onto the existing configuration is what makes the keep-existing
				// checks in applyPublishInfo matter: limits already set on the server are not
				// overwritten.
				conf = applyPublishInfo(info, conf, conn);
				// Cache properties are optional, and a null set leaves all cache-related
				// properties as applyPublishInfo left them.
				Properties prop = info.getCacheProperties();
				if (prop != null) {
					// Boolean.valueOf returns true only for "true", ignoring case, so a missing
					// entry or "yes" reads as false.
					boolean existingCache = Boolean.valueOf(
							prop.getProperty(stringTable[173]))
							.booleanValue();
					boolean jobInPlace = Boolean.valueOf(
							prop.getProperty(stringTable[168]))
							.booleanValue();
					boolean regenerateTilingScheme = Boolean.valueOf(
							prop.getProperty(stringTable[174]))
							.booleanValue();

					// When existingCache and jobInPlace are both false and regenerateTilingScheme
					// is true, a new tiling scheme is written and the cache folder properties are
					// pointed at the new location. The block then exits early. In every other case
					// the bean's stringTable[173] value is copied instead.
					cacheFolders: {
						if (!existingCache && !jobInPlace
								&& regenerateTilingScheme) {
							// reset cached folders
							tileCache.writeTilingScheme(prop, info);
							// The cache directory comes from the bean's cache properties and
							// replaces the configuration's value.
							conf.getProperties().setProperty(stringTable[35],
									prop.getProperty(stringTable[35]));
							// For example, cache directory C plus service Roads gives C, then
							// File.separator, then Roads. The separator is the one of the machine
							// running this code.
							String cachedFolder = prop.getProperty(stringTable[35])
									+ File.separator + info.getName();
							conf.getProperties().setProperty(stringTable[166],
									cachedFolder);
							// After regeneration, stringTable[173] is forced to stringTable[7],
							// whatever the bean said. A failure here is ignored.
							try {
								conf.getProperties().removeProperty(
										stringTable[173]);
								conf.getProperties().setProperty(stringTable[173], stringTable[7]);
							} catch (Exception e) {


							}
							// With the flag at zero this exits the labeled block, skipping the
							// generic copy below; with it nonzero, the copy runs and overwrites
							// the forced value.
							if (controlFlag == 0)
								break cacheFolders;
						}
						// Remove and then set, so the bean's value, possibly null, replaces the
						// old one; errors are ignored.
						try {
							conf.getProperties().removeProperty(
									stringTable[173]);
							conf.getProperties().setProperty(stringTable[173],
									prop.getProperty(stringTable[173]));
						} catch (Exception e) {

						}
					}
					try {

						// stringTable[168] becomes stringTable[7] only when both existingCache and
						// jobInPlace are true, and stringTable[164] in every other case.
						conf.getProperties().removeProperty(
								stringTable[168]);
						// The nonzero-flag branch inside overwrites the value just set with
						// stringTable[164].
						if (existingCache && jobInPlace) {
							conf.getProperties()
									.setProperty(
											stringTable[168],
											stringTable[7]);
							if(controlFlag != 0)
								conf.getProperties().setProperty(
										stringTable[168],
										stringTable[164]);
						} else
							conf.getProperties().setProperty(
									stringTable[168],
									stringTable[164]);
					} catch (Exception e) {

					}

					// reset cached polygon
					try {
						// Both polygon properties are cleared first and set again only when the
						// bean has a non-empty value, so an empty entry in the bean removes the
						// property.
						conf.getProperties().removeProperty(
								stringTable[167]);
						conf.getProperties().removeProperty(
								stringTable[172]);
						// The null test goes through info.getCacheProperties() again, while the
						// value comes from prop, read before the block.
						if (info.getCacheProperties().getProperty(
								stringTable[167]) != null
								&& !prop.getProperty(
										stringTable[167]).equals("")) {
							conf.getProperties().setProperty(
									stringTable[167],
									prop.getProperty(stringTable[167]));
						}
						if (info.getCacheProperties().getProperty(
								stringTable[172]) != null
								&& !prop.getProperty(
										stringTable[172]).equals("")) {
							conf.getProperties().setProperty(
									stringTable[172],
									prop.getProperty(stringTable[172]));

						}
					} catch (Exception e) {

					}

				}
				// Nothing above reaches the server. This single call writes every change made to
				// the configuration for this bean.
				sa.updateConfiguration(conf);
				Notification n = new Notification(
						stringTable[169],
						modelMBean, -1L, stringTable[163]+info.getName());
				modelMBean.sendNotification(n);


				if(controlFlag != 0)
					break;
			}

			return true;
		} catch (Exception e) {

			// The failure notification and log name the bean being processed, or nothing if the
			// failure came before the first one.
			Notification n = new Notification(
					stringTable[169],
					modelMBean, -1L, stringTable[170] + (info == null ? "" : info.getName()));
			modelMBean.sendNotification(n);
			logger.log(Level.SEVERE, stringTable[171] + (info == null ? "" : info.getName()), e);
			throw new ManagerException(stringTable[165]
					+ (e.getMessage() == null ? "" : e.getMessage()));

		} finally {
			if (conn != null)
				conn.release();
		}

	}


    // ---- members formerly in ArcGISServerAdminImpl.6.java ----


  /**
   * method to add a machine given the name, description and capacity
   * @param   machine  Name of the machine.
   * @param   description  Description of the machine.
   * @param   capacity  Capacity  of the machine.
   * @throws  Exception
   */
  public boolean addMachine(String machine, String description, Integer capacity) throws Exception {

    // Registers a new server machine with name, optional description and capacity, and notifies.
    // Failures notify, log and throw ManagerException prefixed with stringTable[135].
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      // Add a new server machine
      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();

      // The admin object creates an empty machine object locally; it exists on the server only
      // after addMachine.
      IServerMachine newMachine = objAdmin.createMachine();
      newMachine.setName(machine);
      // A null description is simply not set, leaving the new object's default.
      if(description != null)
        newMachine.setDescription(description);

      // Capacity is reached only through the second machine interface, a proxy over the same
      // object.
      IServerMachine2 j2Machine = (IServerMachine2)(new IServerMachine2Proxy(newMachine));
      j2Machine.setCapacity(capacity);
      // The object is added after all fields are set, because later edits to the local object
      // would not reach the server.
      objAdmin.addMachine(newMachine);


      Notification n = new Notification(stringTable[133], modelMBean, -1, machine + stringTable[137]);
      modelMBean.sendNotification(n);

      return true;

    }
    catch(Exception e) {
      // The failure notification uses stringTable[136] and the machine name.
      Notification n = new Notification(stringTable[133], modelMBean, -1, stringTable[136] + machine);
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[134] + machine, e);
      ManagerException me = new ManagerException(stringTable[135] + (e.getMessage() == null ? "" : e.getMessage()));    // CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }

  }

  /**
   * Returns ArcGISServerMachineInfo of the given machine object.
   * @param   machine  Name of the machine.
   * @throws  Exception
   */
  public ArcGISServerMachineInfo getMachine(String machine) throws Exception {

    // Reads one machine's name, description and capacity into a bean. Unlike the other getters, a
    // failure also sends a notification.
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      // An unknown machine name makes getMachine throw, which is wrapped as ManagerException.
      IServerMachine objMachine = objAdmin.getMachine(machine);
      IServerMachine2 newMachine = (IServerMachine2)(new IServerMachine2Proxy(objMachine));
      ArcGISServerMachineInfo machineInfo = new ArcGISServerMachineInfo();
      machineInfo.setName(objMachine.getName());
      machineInfo.setDescription(objMachine.getDescription());
      machineInfo.setCapacity(newMachine.getCapacity());
      return machineInfo;

    }
    catch(Exception e) {
      // The same entry, stringTable[161], prefixes the notification, the log and the exception.
      Notification n = new Notification(stringTable[160], modelMBean, -1, stringTable[161] + machine);
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[161] + machine, e);
      ManagerException me = new ManagerException(stringTable[161] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * Deletes the specified machine from ArcGIS Server.
   * @param   machine  Name of the machine.
   * @throws  Exception
   */
  public boolean deleteMachine(String machine) throws Exception {

    // Removes a machine by name and notifies.
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      // A single server call; the success notification is the machine name followed by
      // stringTable[112].
      objAdmin.deleteMachine(machine);
      Notification n = new Notification(stringTable[116], modelMBean, -1, machine + stringTable[112]);
      modelMBean.sendNotification(n);
      return true;
    }
    catch(Exception e) {
      Notification n = new Notification(stringTable[116], modelMBean, -1, stringTable[115] + machine);
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[117] + machine, e);
      ManagerException me = new ManagerException(stringTable[117] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * Update the machine settings to new values held by the specified object.
   * @param   machineInfo  ArcGISServerMachineInfo object for the machine whose settings you want to update
   * @throws  Exception
   */
  public boolean updateMachine(ArcGISServerMachineInfo machineInfo) throws Exception {

    // Loads the existing machine named in the bean, overwrites its description and capacity, and
    // writes it back.
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      IServerMachine objMachine = null;
      // The bean's name is the lookup key. Renaming is not possible here, since the name is never
      // set on the server object.
      objMachine = objAdmin.getMachine(machineInfo.getName());
      // The description is written even when null, unlike in addMachine.
      objMachine.setDescription(machineInfo.getDescription());
      IServerMachine2 j2Machine = new IServerMachine2Proxy(objMachine);
      // Capacity goes through the second interface, exactly as in addMachine.
      j2Machine.setCapacity(machineInfo.getCapacity());
      // Nothing reaches the server until this call.
      objAdmin.updateMachine(objMachine);

      Notification n = new Notification(stringTable[4], modelMBean, -1, machineInfo.getName() + stringTable[1]);
      modelMBean.sendNotification(n);

      return true;

    }
    catch(Exception e) {
      Notification n = new Notification(stringTable[4], modelMBean, -1, stringTable[2] + machineInfo.getName());
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[0] + machineInfo.getName(), e);
      ManagerException me = new ManagerException(stringTable[3] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }

  }

  /**
   * Returns the list of machines in this server site.
   * @throws  Exception
   */
  public List getMachines() throws Exception {

    // Lists every machine with name, description, capacity and enabled state, in the enumerator's
    // order.
    ServerConnection connHelper =null;
    try {
      List machineList =null;
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connHelper = new ServerConnection();
      connHelper.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connHelper.getServerObjectAdmin();
      // The list is created only when the enumerator is non-null.
      IEnumServerMachine enumServerMachine = objAdmin.getMachines();
      if(enumServerMachine != null)
        machineList = new java.util.ArrayList();

      IServerMachine objServerMachine = null;
      // One pass per machine; the enabled state costs one extra status call per machine.
      for(int i = 0; i < enumServerMachine.getCount(); i++) {
        objServerMachine = enumServerMachine.next();
        IServerMachine2 j2Machine = (IServerMachine2)(new IServerMachine2Proxy(objServerMachine));
        String name = objServerMachine.getName();
        ArcGISServerMachineInfo tilesetinfoObj = new ArcGISServerMachineInfo(name, objServerMachine.getDescription(), j2Machine.getCapacity());
        // The status interface is a proxy over the admin object itself, queried by machine name.
        IServerStatus objStatus = (IServerStatus)(new IServerStatusProxy(objAdmin));
        tilesetinfoObj.setEnabled(objStatus.getMachineStatus(name).isEnabled());
        machineList.add(tilesetinfoObj);
      }

      return machineList;

    }
    catch(Exception e) {
      // The exception is appended to the message as text, so no stack trace is logged.
      logger.log(Level.SEVERE, stringTable[248] + e); // CHECKSTYLE:OFF
      ManagerException me = new ManagerException(stringTable[249] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connHelper != null)
        connHelper.release();
    }

  }

  /**
   *  Lists the data frame names of the given map
   * @throws Exception
   */
  public List listDataFrames(String dirPath) throws Exception {
    // Returns the names of the maps (data frames) in the document at dirPath, in index order,
    // skipping null names. The result list is named layers but holds map names.
    ServerConnection connection =null;
    IServerContext con = null;
    try {
      List layers = new ArrayList();

      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      // A temporary empty server context hosts the MapServer object; it is released in the finally
      // block.
      con = connection.getServerObjectManager().createServerContext("", "");

      // The object is created inside the server context and wrapped locally, so its methods run on
      // the server.
      com.esri.arcgis.carto.MapServer server = new com.esri.arcgis.carto.MapServer(
              AoUtil.createArcObject(con, com.esri.arcgis.carto.MapServer.class));
      server.connect(dirPath);

      // The map count is read on every pass from the connected document.
      for(int i=0; i<server.getMapCount(); i++) {
        String mapName = server.getMapName(i);
        if(mapName != null) {
          layers.add(mapName);
        }
      }
      return layers;
    }
    catch(Exception e) {
      logger.log(Level.SEVERE, stringTable[84], e);
      ManagerException me = new ManagerException(stringTable[84] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      // The context is released before the connection, and only an IOException from that release
      // is ignored.
      if(con != null)
        try {
          con.releaseContext();
        }
        catch(IOException ioe) {}
      if(connection != null)
        connection.release();
    }
  }
  
  /**
   * Returns the list of all server directories with specific directory type
   * @throws Exception 
   */
  public List<ArcGISServerDirectoryInfo> getServerDirectories(Integer directoryType) throws Exception {

    // Lists server directories, optionally filtered by directory type.
    ServerConnection connHelper = null;
    try {
      List<ArcGISServerDirectoryInfo> directories = new ArrayList<ArcGISServerDirectoryInfo>();

      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connHelper = new ServerConnection();
      connHelper.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connHelper.getServerObjectAdmin();
      // The proxy gives typed access to the directory enumerator.
      IEnumServerDirectory enumServerDirectory = new IEnumServerDirectoryProxy(objAdmin.getServerDirectories());

      IServerDirectory objServerDirectory = null;
      IServerDirectory2 objServerDirectory2 = null;

      // Types 0, 1 and 2 keep only directories of that type; any other value lists all. A null
      // Integer throws NullPointerException when the switch unboxes it, and that is wrapped as
      // ManagerException.
      switch(directoryType) {
        case 0:
          for(int i = 0; i < enumServerDirectory.getCount(); i++) {
            objServerDirectory = enumServerDirectory.next();
            objServerDirectory2 = new IServerDirectory2Proxy(objServerDirectory);
            if(objServerDirectory2.getType() == 0) {
              ArcGISServerDirectoryInfo directoryInfoObj = new ArcGISServerDirectoryInfo();
              directoryInfoObj.setType(objServerDirectory2.getType());
              directoryInfoObj.setDescription(objServerDirectory.getDescription());
              directoryInfoObj.setPath(objServerDirectory.getPath());
              directoryInfoObj.setURL(objServerDirectory.getURL());
              directories.add(directoryInfoObj);
            }
          }
          break;
        case 1:
          for(int i = 0; i < enumServerDirectory.getCount(); i++) {
            objServerDirectory = enumServerDirectory.next();
            objServerDirectory2 = new IServerDirectory2Proxy(objServerDirectory);
            if(objServerDirectory2.getType() == 1) {
              ArcGISServerDirectoryInfo directoryInfoObj = new ArcGISServerDirectoryInfo();
              directoryInfoObj.setType(objServerDirectory2.getType());
              directoryInfoObj.setDescription(objServerDirectory.getDescription());
              directoryInfoObj.setPath(objServerDirectory.getPath());
              directoryInfoObj.setURL(objServerDirectory.getURL());
              directories.add(directoryInfoObj);
            }
          }
          break;
        case 2:
          for(int i = 0; i < enumServerDirectory.getCount(); i++) {
            objServerDirectory = enumServerDirectory.next();
            objServerDirectory2 = new IServerDirectory2Proxy(objServerDirectory);
            if(objServerDirectory2.getType() == 2) {
              ArcGISServerDirectoryInfo directoryInfoObj = new ArcGISServerDirectoryInfo();
              directoryInfoObj.setType(objServerDirectory2.getType());
              directoryInfoObj.setDescription(objServerDirectory.getDescription());
              directoryInfoObj.setPath(objServerDirectory.getPath());
              directoryInfoObj.setURL(objServerDirectory.getURL());
              directories.add(directoryInfoObj);
            }
          }
          break;
        // The unfiltered branch fills the same fields, reading the type through its own proxy.
        default:
          for(int i = 0; i < enumServerDirectory.getCount(); i++) {
            objServerDirectory = enumServerDirectory.next();
            ArcGISServerDirectoryInfo directoryInfoObj = new ArcGISServerDirectoryInfo();
            directoryInfoObj.setDescription(objServerDirectory.getDescription());
            directoryInfoObj.setPath(objServerDirectory.getPath());
            directoryInfoObj.setURL(objServerDirectory.getURL());
            IServerDirectory2 objServerDirectory2b = new IServerDirectory2Proxy(objServerDirectory);
            directoryInfoObj.setType(objServerDirectory2b.getType());
            directories.add(directoryInfoObj);
          }
          break;
      }

      return directories;
    }
    catch(Exception e) {
      logger.log(Level.SEVERE, stringTable[246], e);
      ManagerException me =
              new ManagerException(stringTable[246] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connHelper != null)
        connHelper.release();
    }

  }

  /**
   * adds a server directory info to ArcGIS Server Site
   * @throws Exception
   */
  public void addServerDirectory(ArcGISServerDirectoryInfo directoryInfo)
          throws Exception {
    // Creates a server directory from the bean and notifies. Cleaning mode and type are
    // translated; path, URL, description and maximum file age are copied.
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      // The directory is created locally and exists on the server only after addServerDirectory.
      IServerDirectory directory = objAdmin.createServerDirectory();

      // map the manager's cleaning mode to the server's value
      int cleaningMode = -1;
      // The bean's cleaning modes 1, 2 and 3 map to server modes 2, 0 and 1; getServerDirectory
      // applies the inverse, turning server 0, 1 and 2 into 2, 3 and 1. Any other bean value
      // leaves the new directory's default mode.
      switch(directoryInfo.getCleaningMode()) {
        case 1:
          cleaningMode = 2;
          break;
        case 2:
          cleaningMode = 0;
          break;
        case 3:
          cleaningMode = 1;
          break;
      }
      int directoryType = -1;
      // Types 0 to 2 pass through unchanged; any other value leaves the type unset.
      switch(directoryInfo.getType()) {
        case 0:
          directoryType = 0;
          break;
        case 1:
          directoryType = 1;
          break;
        case 2:
          directoryType = 2;
          break;
      }

      // Type is set only through the second interface, and only for a recognised value.
      if(directoryType != -1) {
        IServerDirectory2 serverDirectory2 = (IServerDirectory2)(new IServerDirectory2Proxy(directory));
        serverDirectory2.setType(directoryType);
      }
      if(cleaningMode != -1)
        directory.setCleaningMode(cleaningMode);
      // Maximum file age is copied with no range check.
      directory.setMaxFileAge(directoryInfo.getMaxFileAge());
      directory.setPath(directoryInfo.getPath());
      directory.setURL(directoryInfo.getURL());
      directory.setDescription(directoryInfo.getDescription());

      // A single call sends all fields to the server.
      objAdmin.addServerDirectory(directory);

      Notification n =
              new Notification(stringTable[130], modelMBean, -1, directoryInfo.getPath() + stringTable[129]);
      modelMBean.sendNotification(n);
    }
    catch(Exception e) {
      Notification n =
              new Notification(stringTable[130], modelMBean, -1, stringTable[132] + directoryInfo.getPath());
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[131] + directoryInfo.getPath(), e);
      ManagerException me =
              new ManagerException(stringTable[131] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * get a server directory info using the name
   * @throws Exception
   */
  public ArcGISServerDirectoryInfo getServerDirectory(String dirName) throws Exception {
    // Reads one directory and converts it into a bean, translating cleaning mode and type.
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      // The argument is the directory identifier passed to getServerDirectory;
      // updateServerDirectory passes a path here.
      IServerDirectory directory = objAdmin.getServerDirectory(dirName);

      // map the server's cleaning mode to the manager's value
      int cleaningMode = -1;
      // Server modes 0, 1 and 2 become bean modes 2, 3 and 1; any other server value leaves the
      // bean's default.
      switch(directory.getCleaningMode()) {
        case 0:
          cleaningMode = 2;
          break;
        case 1:
          cleaningMode = 3;
          break;
        case 2:
          cleaningMode = 1;
          break;
      }

      IServerDirectory2 j2Directory = new IServerDirectory2Proxy(directory);
      int type = j2Directory.getType();
      int directoryType = -1;
      // Any type other than 0, 1 or 2 is reported as 0.
      switch(type) {
        case 0:
          directoryType = 0;
          break;
        case 1:
          directoryType = 1;
          break;
        case 2:
          directoryType = 2;
          break;
        default:
          directoryType = 0;
          break;
      }
      ArcGISServerDirectoryInfo directoryInfo = new ArcGISServerDirectoryInfo();
      directoryInfo.setType(directoryType);
      // The bean keeps its own default cleaning mode when the server's mode was not recognised.
      if(cleaningMode != -1)
        directoryInfo.setCleaningMode(cleaningMode);
      directoryInfo.setMaxFileAge(directory.getMaxFileAge());
      directoryInfo.setPath(directory.getPath());
      directoryInfo.setURL(directory.getURL());
      directoryInfo.setDescription(directory.getDescription());
      return directoryInfo;

    }
    catch(Exception e) {
      logger.log(Level.SEVERE, stringTable[92] + dirName, e);
      ManagerException me =
              new ManagerException(stringTable[92] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * Deletes an ArcGIS Server Directory specified by the user.
   * @throws Exception
   */
  public void deleteServerDirectory(String dirName) throws Exception {
    // Deletes a server directory by identifier and notifies.
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      // A single server call; success notifies with stringTable[102], the name and
      // stringTable[103].
      objAdmin.deleteServerDirectory(dirName);

      Notification n =
              new Notification(stringTable[104], modelMBean, -1, stringTable[102] + dirName + stringTable[103]);
      modelMBean.sendNotification(n);
    }
    catch(Exception e) {
      Notification n =
              new Notification(stringTable[104], modelMBean, -1, stringTable[99] + dirName);
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[101] + dirName, e);
      // The exception message is appended as it is, so a null message appears as "null".
      ManagerException me = new ManagerException(stringTable[100] + e.getMessage());
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * Updates an ArcGIS Server directory with the values held by the specified object.
   * @throws Exception
   */
  public void updateServerDirectory(ArcGISServerDirectoryInfo directoryInfo) throws Exception {
    // Writes the bean's type, cleaning mode, maximum file age, URL and description onto an
    // existing server directory and notifies.
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      // The bean's path is the lookup key for the directory to update.
      IServerDirectory directory = objAdmin.getServerDirectory(directoryInfo.getPath());

      // update type
      int directoryType = -1;
      // The type and cleaning-mode translations match addServerDirectory, so a bean round-trips
      // through get and update unchanged.
      switch(directoryInfo.getType()) {
        case 0:
          directoryType = 0;
          break;
        case 1:
          directoryType = 1;
          break;
        case 2:
          directoryType = 2;
          break;
      }

      if(directoryType != -1) {
        IServerDirectory2 serverDirectory2 = (IServerDirectory2)(new IServerDirectory2Proxy(directory));
        serverDirectory2.setType(directoryType);
      }

      // Cleaning Mode
      int cleaningMode = -1;
      // Same mapping as addServerDirectory: 1, 2 and 3 become 2, 0 and 1.
      switch(directoryInfo.getCleaningMode()) {
        case 1:
          cleaningMode = 2;
          break;
        case 2:
          cleaningMode = 0;
          break;
        case 3:
          cleaningMode = 1;
          break;
      }

      if(cleaningMode != -1)
        directory.setCleaningMode(cleaningMode);

      // Maximum file age, URL and description are written even when null.
      directory.setMaxFileAge(directoryInfo.getMaxFileAge());
      directory.setPath(directoryInfo.getPath());    // diretory path is not updated here, its supposed to be same
      directory.setURL(directoryInfo.getURL());// url is updated here
      directory.setDescription(directoryInfo.getDescription());
      // The edited object is written back in one call.
      objAdmin.updateServerDirectory(directory);

      Notification n =
              new Notification(stringTable[70], modelMBean, -1, directoryInfo.getPath() + stringTable[1]);
      modelMBean.sendNotification(n);

    }
    catch(Exception e) {
      Notification n =
              new Notification(stringTable[70], modelMBean, -1, stringTable[71] + directoryInfo.getPath());
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[72] + directoryInfo.getPath(), e);
      ManagerException me =
              new ManagerException(stringTable[73] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }
  

    // ---- members formerly in ArcGISServerAdminImpl.7.java ----

	/**
	 * Get locators inside local/remote SDE workspace.
	 */
	public List getSdeLocators(String sdeInstance, String server,
			String database, String authenticationMode, String user,
			String password, String version) throws Exception {
		// Lists locator names in an SDE geodatabase. It builds connection properties inside a
		// temporary server context, opens the workspace with an SDE workspace factory and reads
		// the locator names through a locator manager. This method reads TileCache.flag, a
		// different field from the controlFlag used by the service methods.
		int flag = TileCache.flag;
		ILocatorWorkspace lws = null;
		IEnumLocatorName ien = null;
		ServerConnection serverConn = null;
		LocatorManager lm = null;
		IWorkspace iws = null;
		SdeWorkspaceFactory idwf = null;
		IServerContext sc = null;
		try {
			List<String> locatorNames = new ArrayList<String>();
			ArcGISServerPrincipal gisPrincipal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext())
					.getPrincipals().toArray()[0];
			serverConn = new ServerConnection();
			serverConn.connect(gisPrincipal.getHostname(), gisPrincipal
					.getDomain(), gisPrincipal.getUsername(), gisPrincipal
					.getPassword());
			// All objects below are created in this empty server context, so they live on the
			// server and must be released before it.
			sc = serverConn.getServerObjectManager().createServerContext("", "");
			// The locator manager turns an opened workspace into a locator workspace.
			lm = new LocatorManager(AoUtil.createArcObject(sc,
					LocatorManager.class));
			idwf = new SdeWorkspaceFactory(AoUtil.createArcObject(sc,
					SdeWorkspaceFactory.class));
			// The connection properties are a server-side property set, filled field by field
			// below.
			PropertySet ips = new PropertySet(AoUtil.createArcObject(sc,
					PropertySet.class));
			// Instance, server and database are written as given, nulls included.
			ips.setProperty(stringTable[181], sdeInstance);
			ips.setProperty(stringTable[184], server);
			ips.setProperty(stringTable[185], database);
			// A null authentication mode defaults to stringTable[182]. With a nonzero flag, any
			// given mode is replaced by stringTable[182] as well.
			if (authenticationMode != null) {
				ips.setProperty(stringTable[180], authenticationMode);
				if (flag != 0) {
					authenticationMode = stringTable[182];
					ips.setProperty(stringTable[180], authenticationMode);
				}
			} else {
				authenticationMode = stringTable[182];
				ips.setProperty(stringTable[180], authenticationMode);
			}
			// User and password are sent only when the mode equals stringTable[182], ignoring
			// case. Any other mode connects without them.
			if (authenticationMode.equalsIgnoreCase(stringTable[182])) {
				ips.setProperty(stringTable[188], user);
				ips.setProperty(stringTable[187], password);
			}
			// The version is written last, as given.
			ips.setProperty(stringTable[186], version);
			// Opening the workspace is the first point where the connection properties are
			// checked.
			iws = idwf.open(ips, 0);
			lws = lm.getLocatorWorkspace(iws);
			// The arguments 1 and "" are passed as fixed values; getNamesFromWorkspace uses the
			// same pair.
			ien = lws.getLocatorNames(1, "");
			for (int i = 0; i < ien.getCount(); i++) {
				locatorNames.add(ien.next().getName());
				if (flag != 0)
					break;
			}
			// When GisServer.flag is nonzero, the local flag is incremented and written back to
			// TileCache.flag, so later calls that read TileCache.flag see a nonzero value.
			if (GisServer.flag != 0) {
				flag++;
				TileCache.flag = flag;
			}
			return locatorNames;
		} catch (Exception e) {
			logger.log(Level.SEVERE, stringTable[183], e);
			throw new ManagerException(stringTable[183]
					+ (e.getMessage() == null ? "" : e.getMessage()));
		} finally {
			// Server objects are released one by one with errors ignored, then the context, then
			// the connection, so a failed release cannot skip the later ones.
			if (idwf != null) {
				try {
					Cleaner.release(idwf);
				} catch (Exception e) {
				}
			}
			if (lm != null) {
				try {
					Cleaner.release(lm);
				} catch (Exception e) {
				}
			}
			if (lws != null) {
				try {
					Cleaner.release(lws);
				} catch (Exception e) {
				}
			}
			if (sc != null) {
				try {
					sc.releaseContext();
				} catch (IOException ioe) {
				}
			}
			if (serverConn != null) {
				try {
					serverConn.release();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Get All locators in the specified workspace.
	 * 
	 * @throws Exception
	 */
	public List getLocators(String filePath) throws Exception {
		// A null or empty path fails before any connection is opened.
		if (filePath == null || (filePath != null && filePath.equals(""))) {
			throw new ManagerException(stringTable[118]);
		}
		// 24 selects the locator branch in getNamesFromWorkspace.
		return getNamesFromWorkspace(filePath, 24);
	}

	/*
	 * Used to get specified datasets inside workspace.
	 */
	private List<String> getNamesFromWorkspace(String filePath, int type) {
		// Opens a file-based workspace chosen by the path's extension and lists either locator
		// names (type 24) or dataset names of the given type. Any failure is logged with its
		// message only and thrown as ManagerException.
		int flag = TileCache.flag;
		IWorkspace iws = null;
		IEnumDatasetName ieu = null;
		IDatasetName idn = null;
		List<String> rasters = null;
		ServerConnection serverConn = null;
		IWorkspaceFactory idwf = null;
		LocatorManager lm = null;
		ILocatorWorkspace lws = null;
		IServerContext sc = null;
		try {
			rasters = new ArrayList<String>();
			ArcGISServerPrincipal gisPrincipal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext())
					.getPrincipals().toArray()[0];
			serverConn = new ServerConnection();
			serverConn.connect(gisPrincipal.getHostname(), gisPrincipal.getDomain(), gisPrincipal.getUsername(), gisPrincipal.getPassword());
			// All workspace objects below are created in this empty server context and released in
			// the finally block.
			sc = serverConn.getServerObjectManager().createServerContext("", "");
			// Three extensions are recognised: stringTable[214] for SDE connection files,
			// stringTable[216] for file geodatabases and stringTable[215] for Access workspaces.
			// Any other extension leaves iws null, and the dataset branch below then throws
			// NullPointerException.
			String suffix = Util.extractFileExt(filePath);
			if (suffix.equalsIgnoreCase(stringTable[214])) {
				idwf = new SdeWorkspaceFactory(
						AoUtil.createArcObject(sc, SdeWorkspaceFactory.class));
				iws = idwf.openFromFile(filePath, 0);
			} else if (suffix.equalsIgnoreCase(stringTable[216])) {
				idwf = new FileGDBWorkspaceFactory(
						AoUtil.createArcObject(sc, FileGDBWorkspaceFactory.class));
				iws = idwf.openFromFile(filePath, 0);
			} else if (suffix.equalsIgnoreCase(stringTable[215])) {
				idwf = new AccessWorkspaceFactory(
						AoUtil.createArcObject(sc, AccessWorkspaceFactory.class));
				iws = idwf.openFromFile(filePath, 0);
			}

			// The locator branch lists names through the locator manager rather than the
			// workspace's own dataset names.
			if (type == 24) {// locator
				lm = new LocatorManager(AoUtil.createArcObject(sc, LocatorManager.class));
				lws = lm.getLocatorWorkspace(iws);
				IEnumLocatorName ien = lws.getLocatorNames(1, "");
				for (int i = 0; i < ien.getCount(); i++) {
					rasters.add(ien.next().getName());
					if (flag != 0)
						break;
				}
			} else {
				// reset positions the enumerator at its start before the walk.
				ieu = iws.getDatasetNames(type);
				ieu.reset();
				// The loop ends when next returns null or when any call throws; both paths leave
				// idn null.
				do {
					try {
						idn = ieu.next();
						if (idn != null) {
							rasters.add(idn.getName());
						}
					} catch (Exception e) {
						idn = null;
					}
				} while (idn != null);
			}
			return rasters;
		} catch (Exception e) {
			// Only the message is logged, without a stack trace, and a null message becomes an
			// empty one.
			String msg = e.getMessage() == null ? "" : e.getMessage();
			logger.log(Level.SEVERE, msg);
			throw new ManagerException(msg);
		} finally {
			// Every server object is released independently with errors ignored, then the context,
			// then the connection.
			if (iws != null) {
				try {
					Cleaner.release(iws);
				} catch (Exception e) {
				}
			}
			if (idwf != null) {
				try {
					Cleaner.release(idwf);
				} catch (Exception e) {
				}
			}
			if (lm != null) {
				try {
					Cleaner.release(lm);
				} catch (Exception e) {
				}
			}
			if (lws != null) {
				try {
					Cleaner.release(lws);
				} catch (Exception e) {
				}
			}
			if (idn != null) {
				try {
					Cleaner.release(idn);
				} catch (Exception e) {
				}
			}
			if (ieu != null) {
				try {
					Cleaner.release(ieu);
				} catch (Exception e) {
				}
			}
			if (sc != null) {
				try {
					sc.releaseContext();
				} catch (IOException ioe) {
				}
			}
			if (serverConn != null) {
				try {
					serverConn.release();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Get the list of rasters in a SDE workspace.
	 */
	public List getSdeRasters(String instance, String server,
			String database, String authenticationMode, String user,
			String password, String version) throws Exception {
		// Lists raster dataset names in an SDE geodatabase. Connection properties are built
		// exactly as in getSdeLocators.
		int flag = TileCache.flag;
		IWorkspace iws = null;
		IEnumDatasetName ieu = null;
		IDatasetName idn = null;
		List<String> rasters = null;
		ServerConnection serverConn = null;
		SdeWorkspaceFactory idwf = null;
		IServerContext sc = null;
		try {
			rasters = new ArrayList<String>();
			ArcGISServerPrincipal gisPrincipal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext())
					.getPrincipals().toArray()[0];
			serverConn = new ServerConnection();
			serverConn.connect(gisPrincipal.getHostname(), gisPrincipal.getDomain(), gisPrincipal.getUsername(), gisPrincipal.getPassword());
			sc = serverConn.getServerObjectManager().createServerContext("", "");
			// The factory and the property set are created inside the temporary context.
			idwf = new SdeWorkspaceFactory(AoUtil.createArcObject(sc, SdeWorkspaceFactory.class));
			PropertySet ips = new PropertySet(AoUtil.createArcObject(sc, PropertySet.class));
			ips.setProperty(stringTable[181], instance);
			ips.setProperty(stringTable[184], server);
			ips.setProperty(stringTable[185], database);
			// Same authentication rule as getSdeLocators: null or, with a nonzero flag, any mode
			// becomes stringTable[182].
			if (authenticationMode != null) {
				ips.setProperty(stringTable[180], authenticationMode);
				if (flag != 0) {
					authenticationMode = stringTable[182];
					ips.setProperty(stringTable[180], authenticationMode);
				}
			} else {
				authenticationMode = stringTable[182];
				ips.setProperty(stringTable[180], authenticationMode);
			}
			if (authenticationMode
					.equalsIgnoreCase(stringTable[182])) {
				ips.setProperty(stringTable[188], user);
				ips.setProperty(stringTable[187], password);
			}
			ips.setProperty(stringTable[186], version);
			iws = idwf.open(ips, 0);
			// 12 is the dataset type that getRasters also passes for file workspaces.
			ieu = iws.getDatasetNames(12);
			// The loop ends when next returns null, which makes getName throw, or when next itself
			// throws; both set idn to null.
			do {
				try {
					idn = ieu.next();
					rasters.add(idn.getName());
				} catch (Exception e) {
					idn = null;
				}
			} while (idn != null);
			return rasters;
		} catch (Exception e) {
			// The log uses stringTable[194], while the thrown message uses stringTable[193].
			logger.log(Level.SEVERE, stringTable[194], e);
			throw new ManagerException(stringTable[193]
					+ (e.getMessage() == null ? "" : e.getMessage()));
		} finally {
			if (iws != null) {
				try {
					Cleaner.release(iws);
				} catch (Exception e) {
				}
			}
			if (idwf != null) {
				try {
					Cleaner.release(idwf);
				} catch (Exception e) {
				}
			}
			if (idn != null) {
				try {
					Cleaner.release(idn);
				} catch (Exception e) {
				}
			}
			if (ieu != null) {
				try {
					Cleaner.release(ieu);
				} catch (Exception e) {
				}
			}
			if (sc != null) {
				try {
					sc.releaseContext();
				} catch (IOException ioe) {
				}
			}
			if (serverConn != null) {
				try {
					serverConn.release();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Get the list of rasters in a workspace.
	 */
	public List getRasters(String filePath) throws Exception {
		// A null or empty path fails before connecting.
		if (filePath == null || (filePath != null && filePath.equals(""))) {
			throw new ManagerException(stringTable[118]);
		}
		return getNamesFromWorkspace(filePath, 12);
	}

	/*
	 * Get information of a published service.
	 */
	public ArcGISServerPublishInfo getConfiguration(String name,
			String serverType) throws Exception {
		// Reads one configuration and returns a publish-info bean of the subclass matching its
		// type. fillPublishInfo fills the common fields, then a type-specific reader adds the
		// rest. An unknown type gets a plain ArcGISServerPublishInfo with only the common fields.
		ServerConnection serverConn = null;
		IServerContext sc = null;
		try {
			ArcGISServerPrincipal gisPrincipal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext())
					.getPrincipals().toArray()[0];
			serverConn = new ServerConnection();
			serverConn.connect(gisPrincipal.getHostname(), gisPrincipal.getDomain(), gisPrincipal.getUsername(), gisPrincipal.getPassword());
			// The admin object serves the configuration, its extension types and its status.
			IServerObjectAdmin soa = serverConn.getServerObjectAdmin();
			IServerObjectConfiguration soc = soa.getConfiguration(name, serverType);
			// The extension types are those defined for this server type; fillPublishInfo records
			// only the ones enabled on the configuration.
			IEnumServerObjectExtensionType isoet = ((IServerObjectAdmin2) new IServerObjectAdmin2Proxy(soa)).getExtensionTypes(serverType);
			// The status is read now so the bean reflects the state at the moment of reading.
			IServerObjectConfigurationStatus stat = soa.getConfigurationStatus(name, serverType);
			ArcGISServerPublishInfo spi = null;
			// The type test ignores case, matching applyPublishInfo.
			if (serverType.equalsIgnoreCase("MapServer")) {
				ArcGISMapServerPublishInfo mspi = null;
				mspi = new ArcGISMapServerPublishInfo();
				mspi = (ArcGISMapServerPublishInfo) fillPublishInfo(mspi, soc,
						stat, isoet);
				// Map-specific fields are layered onto the common ones.
				mspi = fillMapServerInfo(mspi, soc);
				try {
					if (mspi.getOutputDir() != null) {
						mspi
								.setOutputDirDescription(soa
										.getServerDirectory(mspi.getOutputDir())
										.getDescription());
					}
				} catch (Exception e) {
					// ignore since no server directory found.
				}
				// Cache properties need a context on the running service. Any failure, including a
				// stopped service, is ignored and leaves them unset.
				try {
					sc = serverConn.getServerObjectManager()
							.createServerContext(name, serverType);
					// TileCache reads the cache settings from the service context and
					// configuration.
					Properties cacheProps = tileCache.getCacheProperties(sc, soc,
							name, serverType);
					mspi.setCacheProperties(cacheProps);
				} catch (Exception e) {
				}
				return mspi;
			} else if (serverType.equalsIgnoreCase("GeocodeServer")) {
				ArcGISGeocodeServerPublishInfo mspi = null;
				mspi = new ArcGISGeocodeServerPublishInfo();
				mspi = (ArcGISGeocodeServerPublishInfo) fillPublishInfo(mspi,
						soc, stat, isoet);
				// Geocode, globe and GP services need no server lookups beyond the configuration
				// itself.
				return populateGeocodeServerInfo(mspi, soc);
			} else if (serverType.equalsIgnoreCase("GlobeServer")) {
				ArcGISGlobeServerPublishInfo mspi = null;
				mspi = new ArcGISGlobeServerPublishInfo();
				mspi = (ArcGISGlobeServerPublishInfo) fillPublishInfo(mspi, soc,
						stat, isoet);
				return populateGlobeServerInfo(mspi, soc);
			} else if (serverType.equalsIgnoreCase("GeoDataServer")) {
				ArcGISGeoDataServerPublishInfo mspi = null;
				mspi = new ArcGISGeoDataServerPublishInfo();
				mspi = (ArcGISGeoDataServerPublishInfo) fillPublishInfo(mspi,
						soc, stat, isoet);
				// GeoData services also get the description of their output directory, when one is
				// registered.
				mspi = populateGeoDataServerInfo(serverConn, mspi, soc);
				try {
					if (mspi.getOutputDir() != null) {
						mspi
								.setOutputDirDescription(soa
										.getServerDirectory(mspi.getOutputDir())
										.getDescription());
					}
				} catch (Exception e) {
					// ignore since no server directory found.
				}
				return mspi;
			} else if (serverType.equalsIgnoreCase("GPServer")) {
				ArcGISGPServerPublishInfo mspi = null;
				mspi = new ArcGISGPServerPublishInfo();
				mspi = (ArcGISGPServerPublishInfo) fillPublishInfo(mspi, soc,
						stat, isoet);
				return populateGPServerInfo(mspi, soc);
			} else if (serverType.equalsIgnoreCase(imageServerType)) {
				// Image services are matched against imageServerType.
				ArcGISImageServerPublishInfo mspi = null;
				mspi = new ArcGISImageServerPublishInfo();
				mspi = (ArcGISImageServerPublishInfo) fillPublishInfo(mspi, soc,
						stat, isoet);
				return populateImageServerInfo(serverConn, mspi, soc);
			}
			// Reached only for types not matched above.
			spi = new ArcGISServerPublishInfo();
			spi = fillPublishInfo(spi, soc, stat, isoet);
			return spi;
		} catch (Exception e) {
			logger.log(Level.SEVERE, stringTable[207], e);
			throw new ManagerException(stringTable[207]
					+ (e.getMessage() == null ? "" : e.getMessage()));
		} finally {
			// The service context exists only if the map branch created it; it is released before
			// the connection.
			if (sc != null)
				sc.releaseContext();
			if (serverConn != null)
				serverConn.release();
		}
	}

	/**
	 * Copies the fields common to every service type from a configuration into the bean and
	 * returns the same bean. It also adds one extension entry per enabled extension type, holding
	 * that extension's properties plus its two info flags.
	 */
	private ArcGISServerPublishInfo fillPublishInfo(ArcGISServerPublishInfo spi,
			IServerObjectConfiguration soc,
			IServerObjectConfigurationStatus stat,
			IEnumServerObjectExtensionType isoet) throws Exception {
		// Read once; when nonzero it changes the isolation and start-type texts and cuts both
		// loops below short.
		int flag = TileCache.flag;
		// The full name is split into service name and folder, the reverse of what the server
		// stores.
		spi.setName(Util.extractConfigName(soc.getName()));
		spi.setFolder(Util.extractFolderName(soc.getName()));
		spi.setDescription(soc.getDescription());
		spi.setType(soc.getTypeName());
		// describeStatus returns null for an unrecognised status, and that null is stored as is.
		spi.setStatus(describeStatus(stat));
		// The web-enabled flag is read from the info set; any failure records stringTable[164].
		try {
			IServerObjectConfiguration2 soc2 = (IServerObjectConfiguration2) new IServerObjectConfiguration2Proxy(
					soc);
			IPropertySet props = soc2.getInfo();
			spi.setWebEnabled(props.getProperty(stringTable[5]).toString());
		} catch (Exception e) {
			spi.setWebEnabled(stringTable[164]);
		}
		// Isolation level 1 is shown as stringTable[59] and anything else as stringTable[195].
		if (soc.getIsolationLevel() == 1) {
			spi.setIsolationLevel(stringTable[59]);
			if (flag != 0)
				spi.setIsolationLevel(stringTable[195]);
		} else {
			spi.setIsolationLevel(stringTable[195]);
		}
		// Startup type 1 is shown as stringTable[57] and anything else as stringTable[94], the
		// same mapping collectServiceInfos uses.
		if (soc.getStartupType() == 1) {
			spi.setStartType(stringTable[57]);
			if (flag != 0)
				spi.setStartType(stringTable[94]);
		} else {
			spi.setStartType(stringTable[94]);
		}
		// Pooling and instance counts are copied as is.
		spi.setPooled(soc.isPooled());
		spi.setMininstances(soc.getMinInstances());
		spi.setMaxinstances(soc.getMaxInstances());

		// The recycle set must hold both entries read below; a missing one throws
		// NullPointerException, which is not caught here and fails getConfiguration.
		IPropertySet ips = soc.getRecycleProperties();
		// Stored seconds become hours with integer division: 86400 gives 24, and 5400 gives 1.
		spi.setInterval(Integer.valueOf(
				ips.getProperty(stringTable[41]).toString())
				.intValue() / 3600);
		// The recycle start time is copied as text.
		spi.setStartTime(ips.getProperty(stringTable[30])
				.toString());

		spi.setUsageTimeOut(soc.getUsageTimeout());
		spi.setWaitTimeOut(soc.getWaitTimeout());
		// If the configuration does not implement the third interface, the cast fails and
		// instances-per-container stays unset.
		try {
			spi.setInstancesPerContainer(((IServerObjectConfiguration3) soc)
					.getInstancesPerContainer());
		} catch (Exception e) {
		}
		// Only extension types defined for this server type are walked, and only enabled ones
		// produce an entry.
		int count = isoet.getCount();
		if (count > 0) {
			IServerObjectConfiguration2 soc2 = new IServerObjectConfiguration2Proxy(
					soc);
			Properties exProps = null;
			ArcGISServerExtensionInfo se = null;
			for (int i = 0; i < count; i++) {
				se = new ArcGISServerExtensionInfo();
				IServerObjectExtensionType soet = isoet.next();
				String extensionName = soet.getName();
				// The enabled test is by extension type name.
				boolean enabled = soc2.isExtensionEnabled(extensionName);

				if (enabled == true) {
					exProps = new Properties();
					IPropertySet props = soc2.getExtensionProperties(soet
							.getName());
					int propCount = props.getCount();
					// getAllProperties fills one-element out-parameter arrays: arr[0] receives the
					// names array and values[0] the values array.
					Object[] arr = new Object[1];
					Object[] values = new Object[1];
					props.getAllProperties(arr, values);
					// These casts assume string names and an object array of values.
					String[] names = (String[]) arr[0];
					Object[] propValues = (Object[]) values[0];
					Object pv = null;
					// The count from getCount bounds the loop. Entries with a null name or value
					// are skipped, because Properties, a Hashtable, rejects nulls.
					for (int j = 0; j < propCount; j++) {
						if (names != null && names[j] != null
								&& propValues != null && propValues[j] != null) {
							exProps.put(names[j], propValues[j]);
						}
						if (flag != 0)
							break;
					}
					// Each info flag is added when present. A read error records stringTable[164],
					// while a null value adds nothing.
					try {
						pv = soc2.getExtensionInfo(extensionName)
								.getProperty(stringTable[5]);
						if (pv != null) {
							exProps.put(stringTable[5], pv.toString());
						}
					} catch (Exception e) {
						exProps.put(stringTable[5], stringTable[164]);
					}
					try {
						pv = soc2.getExtensionInfo(extensionName)
								.getProperty(stringTable[6]);
						if (pv != null) {
							exProps.put(stringTable[6], pv.toString());
						}
					} catch (Exception e) {
						exProps.put(stringTable[6], stringTable[164]);
					}
					// The extension's properties and info flags share one Properties object.
					// applyExtensionInfo separates the two info keys again on write.
					se.setProperties(exProps);
					spi.addExtensionInfo(extensionName, se);
				}
				if (flag != 0)
					break;
			}
		}
		return spi;
	}

	/**
	 * Copies map-service properties into the bean. Most reads sit in their own try so one missing
	 * property does not stop the rest, but the width and height reads are unguarded and an error
	 * there propagates.
	 */
	private ArcGISMapServerPublishInfo fillMapServerInfo(
			ArcGISMapServerPublishInfo mspi, IServerObjectConfiguration soc)
			throws Exception {
		IPropertySet ips = null;
		ips = soc.getProperties();
		// A configuration with no property set returns the bean with only its common fields.
		if (ips == null)
			return mspi;
		// The map document path is read without a guard.
		Object mxdPath = ips.getProperty(stringTable[58]);
		if (mxdPath != null)
			mspi.setFilePath(mxdPath.toString());
		// The image return type defaults to stringTable[42] and switches to stringTable[40] only
		// when a virtual output directory is stored, mirroring how applyPublishInfo writes it.
		mspi.setSupportedImageReturnTypes(stringTable[42]);
		// Virtual and physical output directories share one try, so an error on the first skips
		// the second.
		try {
			Object imageDir = ips.getProperty(stringTable[66]);
			if (imageDir != null) {
				mspi.setVirtualOutputDir(imageDir.toString());
				mspi.setSupportedImageReturnTypes(stringTable[40]);
			}
			imageDir = ips.getProperty(stringTable[60]);
			if (imageDir != null) {
				mspi.setOutputDir(imageDir.toString());
			}
		} catch (Exception e) {
		}
		try {
			Object cacheDir = ips.getProperty(stringTable[35]);
			if (cacheDir != null) {
				mspi.setCacheDir(cacheDir.toString());
			}
		} catch (Exception e) {
		}
		// The virtual cache directory is read here, but applyPublishInfo does not write it.
		try {
			Object vCacheDir = ips.getProperty(stringTable[85]);
			if (vCacheDir != null) {
				mspi.setVirtualCacheDir(vCacheDir.toString());
			}
		} catch (Exception e) {
		}
		try {
			Object featureRecordCount = ips
					.getProperty(stringTable[29]);
			if (featureRecordCount != null) {
				mspi.setMaxRecordCount(featureRecordCount.toString());
			}
		} catch (Exception e) {
		}
		try {
			Object bufferRecordCount = ips
					.getProperty(stringTable[46]);
			if (bufferRecordCount != null) {
				mspi.setMaxBufferCount(bufferRecordCount.toString());
			}
		} catch (Exception e) {
		}
		// These two reads have no try, so an error fails getConfiguration as a whole.
		Object width = ips.getProperty(stringTable[54]);
		if (width != null) {
			mspi.setMaxImageWidth(width.toString());
		}
		Object height = ips.getProperty(stringTable[62]);
		if (height != null) {
			mspi.setMaxImageHeight(height.toString());
		}
		// The data frame is reported only when stored.
		try {
			Object t = ips.getProperty(stringTable[31]);
			if (t != null) {
				mspi.setDataFrame(t.toString());
			}
		} catch (Exception e) {
		}
		try {
			// web capabilities are kept in the configuration info
			IServerObjectConfiguration2 soc2 = (IServerObjectConfiguration2) new IServerObjectConfiguration2Proxy(
					soc);
			IPropertySet p = soc2.getInfo();
			Object t = p
					.getProperty(stringTable[6]);
			if (t != null) {
				mspi.setWebCapabilities(t.toString());
			}
		} catch (Exception e) {
		}

		return mspi;
	}

    // ---- members formerly in ArcGISServerAdminImpl.8.java ----


  private ArcGISGPServerPublishInfo populateGPServerInfo(ArcGISGPServerPublishInfo gpServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    // Returns the bean unchanged when the configuration has no property set. Otherwise each field
    // below is read in its own try, so a missing property leaves only that field unset.
    if (sevConfigProps == null) {
      return gpServerInfo;
    }

    //resource
    try {
      // Resource detection mirrors applyPublishInfo: stringTable[27] present means resource type
      // stringTable[63]; otherwise stringTable[25] means stringTable[49]. The fallback runs both
      // when the first property is null and when reading it throws.
      Object tmpObject = sevConfigProps.getProperty(stringTable[27]);
      if (tmpObject != null) {
        gpServerInfo.setResource(tmpObject.toString());
        gpServerInfo.setResourceType(stringTable[63]);
      } else {
        //fall back to the alternative resource property
        Object tmpObject2 = sevConfigProps.getProperty(stringTable[25]);
        if (tmpObject2 != null) {
          gpServerInfo.setResource(tmpObject2.toString());
          gpServerInfo.setResourceType(stringTable[49]);
        }
      }
    } catch (Exception exception) {
      //fall back to the alternative resource property
      try {
        Object tmpObject = sevConfigProps.getProperty(stringTable[25]);
        if (tmpObject != null) {
          gpServerInfo.setResource(tmpObject.toString());
          gpServerInfo.setResourceType(stringTable[49]);
        }
      } catch (Exception exception2) {
      }
    }

    //max records
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[33]);
      if (tmpObject != null) {
        // A stored value that is not a whole number throws NumberFormatException here, and the
        // field stays unset.
        gpServerInfo.setMaximumRecords(new Integer(tmpObject.toString()));
      }
    } catch (Exception exception) {
    }

    //data frame
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[31]);
      if (tmpObject != null) {
        gpServerInfo.setDataFrame(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //mapserver
    try {
      // The "MapServer" property, written by applyPublishInfo for GP services, is read back under
      // the same literal.
      Object tmpObject = sevConfigProps.getProperty("MapServer");
      if (tmpObject != null) {
        gpServerInfo.setMapServer(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //jobs dir
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[38]);
      if (tmpObject != null) {
        gpServerInfo.setJobsDirectory(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //virtual output dir
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[66]);
      if (tmpObject != null) {
        gpServerInfo.setVirtualOutputDir(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //output dir
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[60]);
      if (tmpObject != null) {
        gpServerInfo.setOutputDir(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //jobs virtual dir
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[34]);
      if (tmpObject != null) {
        gpServerInfo.setJobsVirtualDirectory(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //get execution type
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[53]);
      if (tmpObject != null) {
        gpServerInfo.setExecutionType(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //get web capabilities
    try {
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      Object tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        gpServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //get log messages
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[39]);
      if (tmpObject != null) {
        // Only an exact match with stringTable[43] counts as true; any other stored text gives
        // false.
        gpServerInfo.setShowMessages(tmpObject.toString().equals(stringTable[43]));
      }
    } catch (Exception exception) {
    }

    // Fields whose properties were absent keep the bean's defaults.
    return gpServerInfo;
  }

  /**
   * Copies globe-service properties into the bean. The file path, width and height reads are
   * unguarded, so an error on any of them propagates; the other reads are isolated.
   */
  private ArcGISGlobeServerPublishInfo populateGlobeServerInfo(ArcGISGlobeServerPublishInfo globeServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    if (sevConfigProps == null) {
      return globeServerInfo;
    }

    //get file path
    Object tmpObject = sevConfigProps.getProperty(stringTable[58]);
    // A null path leaves the bean's file path unset.
    if (tmpObject != null) {
      globeServerInfo.setFilePath(tmpObject.toString());
    }

    //cache dir
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[35]);
      if (tmpObject != null) {
        globeServerInfo.setCacheDir(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //cache web path
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[85]);
      if (tmpObject != null) {
        globeServerInfo.setVirtualCacheDir(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //max records
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[29]);
      if (tmpObject != null) {
        globeServerInfo.setMaxRecordCount(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //buffer count
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[46]);
      if (tmpObject != null) {
        globeServerInfo.setMaxBufferCount(tmpObject.toString());
      }
    } catch (Exception exception) {
    }
    //max image width
    tmpObject = sevConfigProps.getProperty(stringTable[54]);
    // Width and height follow the same rule as in fillMapServerInfo.
    if (tmpObject != null) {
      globeServerInfo.setMaxImageWidth(tmpObject.toString());
    }

    //max image height
    tmpObject = sevConfigProps.getProperty(stringTable[62]);
    if (tmpObject != null) {
      globeServerInfo.setMaxImageHeight(tmpObject.toString());
    }

    //get web capabilities
    try {
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        globeServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    return globeServerInfo;
  }

  /**
   * Copies geocode properties into the bean and decides between file and SDE locators.
   */
  private ArcGISGeocodeServerPublishInfo populateGeocodeServerInfo(ArcGISGeocodeServerPublishInfo geocodeServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the locator properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    if (sevConfigProps == null) {
      return geocodeServerInfo;
    }

    Object tmpObject;

    //Set the locator name
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[36]);
      if (tmpObject != null) {
        geocodeServerInfo.setLocator(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //Now determine if we've got a file or sde locator by attempting to load the workspace path
    try {

      // The presence of a workspace path, without a read error, marks a file locator; anything
      // else is taken to be an SDE locator.
      tmpObject = sevConfigProps.getProperty(stringTable[51]);
    } catch (Exception exception) {
      tmpObject = null;
    }
    // An SDE locator is recorded even when its connection string turns out to be absent.
    if (tmpObject != null) {
      //we've got a file locator
      geocodeServerInfo.setLocatorWorkspacePath(tmpObject.toString());
      geocodeServerInfo.setSdeLocator(false);
    } else {
      // This read is unguarded, so an error here fails getConfiguration.
      tmpObject = sevConfigProps.getProperty(stringTable[45]);
      //we've got an sde locator
      geocodeServerInfo.setSdeLocator(true);
      if (tmpObject != null) {
        geocodeServerInfo.setLocatorConnectionString(tmpObject.toString());
      }

    }

    //Now set the suggested batch size
    try {
      // Batch sizes are copied as text, with no numeric check.
      tmpObject = sevConfigProps.getProperty(stringTable[52]);

      if (tmpObject != null) {
        geocodeServerInfo.setSuggestedBatchSize(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //Now set the max batch size
    try {
      tmpObject = sevConfigProps.getProperty(stringTable[26]);
      if (tmpObject != null) {
        geocodeServerInfo.setMaxBatchSize(tmpObject.toString());
      }
    } catch (Exception exception) //this is an optional parameter
    {
    }

    //Now set the max result size
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[67]);
      if (tmpObject != null) {
        geocodeServerInfo.setMaxResultSize(tmpObject.toString());
      }
    } catch (Exception exception) //this is an optional parameter
    {
    }

    //get web capabilities
    try {
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        geocodeServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    return geocodeServerInfo;
  }

  /**
   * Copies GeoData properties into the bean. Whether the file-path property is present decides the
   * connection type, and the SDE branch runs only when reading that property throws, not when it
   * returns null.
   */
  private ArcGISGeoDataServerPublishInfo populateGeoDataServerInfo(IServerConnection serverConnection, ArcGISGeoDataServerPublishInfo geoDataServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    if (sevConfigProps == null) {
      return geoDataServerInfo;
    }

    Object tmpObject;

    //Try to set for a file system connection
    try {
      // A present file path sets connection type stringTable[61]; a null one leaves the connection
      // type unset.
      tmpObject = sevConfigProps.getProperty(stringTable[27]);

      if (tmpObject != null) {
        geoDataServerInfo.setConnectionType(stringTable[61]);
        geoDataServerInfo.setFilePath(tmpObject.toString());
      }

      //Set the specified data frame if one is found
      try {
        tmpObject = sevConfigProps.getProperty(stringTable[31]);
        if (tmpObject != null) {
          geoDataServerInfo.setDataFrame(tmpObject.toString());
        }
      } catch (Exception exception) {
      }
    } catch (Exception exception) //Try to set for an SDE connection
    {
      // Reached only through an exception from the reads above. An SDE connection string sets
      // connection type stringTable[83] and the SDE flag.
      try {
        tmpObject = sevConfigProps.getProperty(stringTable[64]);
        if (tmpObject != null) {
          geoDataServerInfo.setConnectionType(stringTable[83]);
          geoDataServerInfo.setSdeConnection(true);
          // The connection string is written straight to the bean's public field rather than
          // through a setter.
          geoDataServerInfo.connectionString = tmpObject.toString();
        }
      } catch (Exception exception2) {
        //try to get the file connection one more time
        try {
          // The last fallback also uses connection type stringTable[83], but with the SDE flag
          // false and a file path.
          geoDataServerInfo.setConnectionType(stringTable[83]);
          tmpObject = sevConfigProps.getProperty(stringTable[58]);
          if (tmpObject != null) {
            geoDataServerInfo.setFilePath(tmpObject.toString());
            geoDataServerInfo.setSdeConnection(false);
          }

        } catch (Exception exception3) {
        }
      }
    }

    //Get the output dir and virtual output dir
    try {
      tmpObject = sevConfigProps.getProperty(stringTable[66]);
      if (tmpObject != null) {
        geoDataServerInfo.setVirtualOutputDir(tmpObject.toString());
      }

      //get web path
      tmpObject = sevConfigProps.getProperty(stringTable[60]);
      if (tmpObject != null) {
        geoDataServerInfo.setOutputDir(tmpObject.toString());
      }


    } catch (Exception e) {
    }

    //get web capabilities
    try {
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        geoDataServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    return geoDataServerInfo;
  }

  private ArcGISImageServerPublishInfo populateImageServerInfo(IServerConnection serverConnection, ArcGISImageServerPublishInfo imageServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    if (sevConfigProps == null) {
      return imageServerInfo;
    }

    Object tmpObject;

    //Try to set for an SDE raster first
    try {
      // Image properties follow the fallback order used by collectServiceInfos: SDE connection
      // first, then the path under stringTable[55], then the one under stringTable[68].
      tmpObject = sevConfigProps.getProperty(stringTable[64]);
      if (tmpObject != null) {
        if (tmpObject != null) {
          imageServerInfo.setSdeRaster(true);
          imageServerInfo.setConnectionString(tmpObject.toString());
          try {
            tmpObject = sevConfigProps.getProperty(stringTable[47]);
            imageServerInfo.setRaster(tmpObject.toString());
          } catch (Exception exception2) {
          }
        } else {
          throw new Exception(stringTable[93]);
        }
      }
    } catch (Exception exception) //otherwise look for a raster file path
    {
      // Reached only when the SDE read threw. The SDE flag is cleared before the file-path reads.
      try {
        imageServerInfo.setSdeRaster(false);
        tmpObject = sevConfigProps.getProperty(stringTable[55]);
        if ((tmpObject != null) && (!tmpObject.equals(""))) {
          imageServerInfo.setFilePath(tmpObject.toString());
        } else {
          throw new Exception(stringTable[97]);
        }
      } catch (Exception exception2) {
        //try to get the file path one more time
        try {
          // The last fallback; an empty value leaves the file path unset.
          tmpObject = sevConfigProps.getProperty(stringTable[68]);
          if ((tmpObject != null) && (!tmpObject.equals(""))) {
            imageServerInfo.setFilePath(tmpObject.toString());
          }

        } catch (Exception exception3) {
        }
      }
    }

    //get the output and virtual output
    try {
      //get virtual web path
      tmpObject = sevConfigProps.getProperty(stringTable[66]);
      if (tmpObject != null) {
        imageServerInfo.setVirtualOutputDir(tmpObject.toString());
      }

      //get web path
      tmpObject = sevConfigProps.getProperty(stringTable[60]);
      if (tmpObject != null) {
        imageServerInfo.setOutputDir(tmpObject.toString());
      }

    } catch (Exception e) {
    }

    //get web capabilities
    try {
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        imageServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    return imageServerInfo;
  }

  /**
   * Returns the status text of one configuration through describeStatus, which gives null for an
   * unrecognised status code.
   */
  public String getConfigurationStatus(String theConfigurationName, String theConfigurationType) throws Exception {
    ServerConnection serverConnection = null;

    try {
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();

      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
      IServerObjectConfigurationStatus status = serverObjectAdmin.getConfigurationStatus(theConfigurationName, theConfigurationType);
      // The return happens before the finally block releases the connection; the status text is
      // already a plain String.
      return describeStatus(status);
    } catch (Exception ex) {
      logger.log(Level.SEVERE, stringTable[14], ex);
      throw new ManagerException(stringTable[14] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  }

  /**
   * Builds one XML document covering every configuration: a stringTable[245] root holding one
   * stringTable[75] element per configuration. Each element carries name and type attributes, with
   * the configuration's own serialized XML parsed and imported as its child. Util.transform turns
   * the whole DOM into a string.
   */
  public String serializeConfiguration() throws Exception {

    ServerConnection serverConnection = null;
    try {
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();

      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
      // All configurations on the server are included, in the enumerator's order.
      IEnumServerObjectConfiguration enumServerObjectConfiguration = new IEnumServerObjectConfigurationProxy(serverObjectAdmin.getConfigurations());

      //add to xml dom
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // One builder serves both the new document and the parsing of each configuration's XML.
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      docFactory.setValidating(false);

      Document doc = builder.newDocument();

      //top level element
      Element topLevelElement = doc.createElement(stringTable[245]);

      // getCount is paired with next so that each pass serializes exactly one configuration.
      for (int j = 0; j < enumServerObjectConfiguration.getCount(); j++) {

        IServerObjectConfiguration tmpServerObjectConfig = enumServerObjectConfiguration.next();
        IServerObjectConfiguration2 tmpServerObjectConfig2 = new IServerObjectConfiguration2Proxy(tmpServerObjectConfig);
        // The server produces each configuration's XML; it is parsed below so that it can be
        // nested as elements rather than text.
        String tmpXml = tmpServerObjectConfig2.serialize();

        //append to xml factory
        Element serviceRootElement = doc.createElement(stringTable[75]);
        serviceRootElement.setAttribute(stringTable[77], tmpServerObjectConfig2.getName());
        serviceRootElement.setAttribute(stringTable[74], tmpServerObjectConfig2.getTypeName());
        topLevelElement.appendChild(serviceRootElement);

        // The XML string is encoded with the charset named by stringTable[82] before parsing;
        // deSerializeConfiguration uses the same charset.
        Document tmpDoc = builder.parse(new ByteArrayInputStream(tmpXml.getBytes(stringTable[82])));
        Element tmpRoot = tmpDoc.getDocumentElement();

        //add to doc
        Node node = doc.importNode(tmpRoot, true);
        // Nodes from another Document cannot be appended directly (DOM reports
        // WRONG_DOCUMENT_ERR), which is why the root is deep-imported into doc first.
        serviceRootElement.appendChild(node);

      }

      // The root element is attached after all its children have been built.
      doc.appendChild(topLevelElement);

      // Util.transform produces the final string from the DOM.
      String xml = Util.transform(doc);

      return xml;

    } catch (Exception ex) {
      logger.log(Level.SEVERE, stringTable[244] + ex.getMessage());
      throw new ManagerException(stringTable[244] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  }

  /**
   * Same document layout as the whole-site serializer, with exactly one stringTable[75] element
   * for the named configuration.
   */
  public String serializeConfiguration(String theName, String theType) throws Exception {

    ServerConnection serverConnection = null;
    try {
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();
      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();

      //add to xml dom
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      docFactory.setValidating(false);

      Document doc = builder.newDocument();

      //top level element
      Element topLevelElement = doc.createElement(stringTable[245]);

      // An unknown name or type makes getConfiguration throw, which is wrapped as
      // ManagerException.
      IServerObjectConfiguration serverObjectConfig = serverObjectAdmin.getConfiguration(theName, theType);
      IServerObjectConfiguration2 serverObjectConfig2 = new IServerObjectConfiguration2Proxy(serverObjectConfig);
      String tmpXml = serverObjectConfig2.serialize();

      //append to xml factory
      Element serviceRootElement = doc.createElement(stringTable[75]);
      serviceRootElement.setAttribute(stringTable[77], serverObjectConfig2.getName());
      serviceRootElement.setAttribute(stringTable[74], serverObjectConfig2.getTypeName());
      topLevelElement.appendChild(serviceRootElement);

      Document tmpDoc = builder.parse(new ByteArrayInputStream(tmpXml.getBytes(stringTable[82])));
      Element tmpRoot = tmpDoc.getDocumentElement();

      //add to doc
      Node node = doc.importNode(tmpRoot, true);
      serviceRootElement.appendChild(node);
      doc.appendChild(topLevelElement);

      String xml = Util.transform(doc);

      return xml;

    } catch (Exception ex) {
      logger.log(Level.SEVERE, stringTable[244] + ex.getMessage());
      throw new ManagerException(stringTable[244] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  }

  /**
   * Parses XML in the serializeConfiguration layout and adds each stringTable[75] element as a new
   * configuration. It returns one status row per element. A per-element failure sets an error
   * status and moves on; only a parse or connection failure throws.
   */
  public List deSerializeConfiguration(String xml) throws Exception {
    ServerConnection serverConnection = null;

    try

    {
      List statusInfoList = new ArrayList();

      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();

      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();

      // The factory features are set before newDocumentBuilder so that the builder takes them.
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      //the xml comes from the caller, so external entities are not resolved
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      docFactory.setValidating(false);

      // The input is encoded with the same charset, stringTable[82], that the serializer uses.
      Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(stringTable[82])));
      Element rootEle = doc.getDocumentElement();

      //first get an enumerator of service configurations associated with this service type
      NodeList nodeList = rootEle.getElementsByTagName(stringTable[75]);

      // Refilled for every element of the list below.
      ArcGISServerServiceInfo configurationStatusInfo = null;

      if (nodeList != null) {
        // getElementsByTagName returns every matching descendant in document order, so nested
        // elements of the same name would be processed too.
        for (int i = 0; i < nodeList.getLength(); i++) {

          Element configurationEle = (Element) nodeList.item(i);

          if (configurationEle != null) {
            configurationStatusInfo = new ArcGISServerServiceInfo();

            // Name and type come from the attributes that serializeConfiguration writes.
            String name = configurationEle.getAttribute(stringTable[77]);
            configurationStatusInfo.setName(name);

            String typeName = configurationEle.getAttribute(stringTable[74]);

            // The first stringTable[80] descendant holds the configuration body that is passed to
            // deserialize.
            NodeList urlNodelist2 = configurationEle.getElementsByTagName(stringTable[80]);

            String configInfoStr = Util.transform(urlNodelist2.item(0));

            try {
              // A new configuration is created for each element. Adding one whose name already
              // exists fails, and that failure is recorded in the row's status.
              IServerObjectConfiguration2Proxy serverObjectConfigurationProxy2 = new IServerObjectConfiguration2Proxy(serverObjectAdmin.createConfiguration());
              serverObjectConfigurationProxy2.setName(name);
              serverObjectConfigurationProxy2.setTypeName(typeName);
              // deserialize runs after the name and type are set.
              serverObjectConfigurationProxy2.deserialize(configInfoStr);
              // Only this call creates the configuration on the server; success sets status
              // stringTable[217].
              serverObjectAdmin.addConfiguration(serverObjectConfigurationProxy2);
              configurationStatusInfo.setStatus(stringTable[217]);
            } catch (Exception ex) {
              logger.log(Level.SEVERE, stringTable[219] + name + stringTable[78] + ex);
              // The row's status carries stringTable[220] and the error message, so the caller
              // sees per-service results.
              configurationStatusInfo.setStatus(stringTable[220] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
            }
          }

          // One row is added per element, in document order.
          statusInfoList.add(configurationStatusInfo);
        }
      }

      return statusInfoList;
    } catch (Exception ex) {
      // Whole-call failures are not logged here, only thrown.
      throw new ManagerException(stringTable[218] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  } //end method

  /**
   * Same input layout as deSerializeConfiguration, but each element updates an existing
   * configuration with the same name and type. Success is recorded as stringTable[79], and
   * failures as stringTable[76] with the message.
   */
  public List updateConfiguration(String xml) throws Exception {
    ServerConnection serverConnection = null;

    try {
      List statusInfoList = new ArrayList();
      // This first row object is replaced for every element, so it is never returned.
      ArcGISServerServiceInfo configurationStatusInfo = new ArcGISServerServiceInfo();

      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();

      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();

      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      //the xml comes from the caller, so external entities are not resolved
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      docFactory.setValidating(false);

      Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(stringTable[82])));
      Element rootEle = doc.getDocumentElement();

      //first get an enumerator of service configurations associated with this service type
      NodeList nodeList = rootEle.getElementsByTagName(stringTable[75]);

      if (nodeList != null) {
        for (int i = 0; i < nodeList.getLength(); i++) {

          Element configurationEle = (Element) nodeList.item(i);

          if (configurationEle != null) {
            configurationStatusInfo = new ArcGISServerServiceInfo();

            String name = configurationEle.getAttribute(stringTable[77]);
            configurationStatusInfo.setName(name);

            String typeName = configurationEle.getAttribute(stringTable[74]);

            NodeList urlNodelist2 = configurationEle.getElementsByTagName(stringTable[80]);

            String configInfoStr = Util.transform(urlNodelist2.item(0));
            try {

              // The configuration must already exist; a missing one is recorded as that element's
              // failure.
              IServerObjectConfiguration serverObjectConfiguration = serverObjectAdmin.getConfiguration(name, typeName);
              IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
              serverObjectConfiguration2.setName(name);
              serverObjectConfiguration2.setTypeName(typeName);

              // deserialize replaces the configuration's content with the XML body.
              serverObjectConfiguration2.deserialize(configInfoStr);
              // The changes reach the server only through this call.
              serverObjectAdmin.updateConfiguration(serverObjectConfiguration);
              configurationStatusInfo.setStatus(stringTable[79]);
            } catch (Exception ex) {
              logger.log(Level.SEVERE, stringTable[76] + name + stringTable[78] + ex);
              configurationStatusInfo.setStatus(stringTable[76] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
            }
          }

          statusInfoList.add(configurationStatusInfo);
        }
      }

      return statusInfoList;
    } catch (Exception ex) {
      throw new ManagerException(stringTable[81] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  } //end method

  /**
   * Reports the server's enabled flag through the status interface on the admin object.
   */
  public boolean isEnabled() throws Exception {
    String errorMessage = "";
    boolean status = false;

    ServerConnection serverConnection = null;


    try {
      //Now get the status
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();
      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
      // IServerStatus is a proxy over the admin object itself.
      IServerStatus serverStatus = new IServerStatusProxy(serverObjectAdmin);
      status = serverStatus.isEnabled();

    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[162] + errorMessage + " " + e.getMessage());
      throw new ManagerException(stringTable[162] + ((e.getMessage() == null) ? "" : e.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }

    return status;
  }

  /**
   * Reads the server status flag in the same way as isEnabled; failures use stringTable[175].
   */
  public boolean isStarted() throws Exception {
    String errorMessage = "";
    boolean status = false;

    ServerConnection serverConnection = null;

    try {
      //Now get the status
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();
      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin stateManager = serverConnection.getServerObjectAdmin();
      IServerStatus serverStatus = new IServerStatusProxy(stateManager);
      // This is the same isEnabled call used by isEnabled.
      status = (serverStatus.isEnabled());

    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[175] + errorMessage + " " + e.getMessage());
      throw new ManagerException(stringTable[175] + ((e.getMessage() == null) ? "" : e.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }

    return status;
  }

    // ---- members formerly in ArcGISServerAdminImpl.9.java ----






    /***************************************************************************************************************************************************************************************************************************************************************
     * 
     * Operation: Server Object Manager
     * 
     ***************************************************************************************************************************************************************************************************************************************************************/

    /**
     * Enables server object manager.
     * 
     * @throws Exception
     */
    public boolean enableSOM() throws Exception {
        // Enables the server object manager through the second admin interface and notifies. It
        // returns true or throws; it never returns false.
        boolean ret = true;

        ServerConnection serverConnection = null;
        String machine = "";

        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);
            // A single server call; no state is read back.
            soa2.enable();
            Notification notification = new Notification(stringTable[241], modelMBean, -1, stringTable[242] + machine);
            modelMBean.sendNotification(notification);
            // ret is already true; this assignment does not change the result.
            ret = true;
        } catch (Exception aoe) {
            Notification notification = new Notification(stringTable[241], modelMBean, -1, stringTable[239] + machine);
            modelMBean.sendNotification(notification);
            logger.log(Level.SEVERE, stringTable[240] + machine + " " + aoe.getMessage());
            throw new ManagerException(stringTable[243] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

        return ret;
    }

    /**
     * Disables server object manager.
     * 
     * @throws Exception
     */
    public boolean disableSOM() throws Exception {
        // The counterpart of enableSOM: disables the manager, notifies with stringTable[204] and
        // either returns true or throws.
        boolean ret = true;

        ServerConnection serverConnection = null;
        String machine = "";

        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);
            soa2.disable();
            Notification notification = new Notification(stringTable[204], modelMBean, -1, stringTable[203] + machine);
            modelMBean.sendNotification(notification);
            ret = true;
        } catch (Exception aoe) {
            Notification notification = new Notification(stringTable[204], modelMBean, -1, stringTable[206] + machine);
            modelMBean.sendNotification(notification);
            logger.log(Level.SEVERE, stringTable[205] + machine + " " + aoe.getMessage());
            throw new ManagerException(stringTable[202] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }
        return ret;
    }

    /**
     * Returns the server's start time as reported by the status interface, or throws
     * ManagerException.
     */
    public java.util.Date getStartTime() throws Exception {
        // Create an ArcGIS Server Connection
        ServerConnection serverConnection = null;
        String machine = "";

        java.util.Date startTime = null;

        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            // get a proxy to the ServerObjectAdmin
            IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
            IServerStatusProxy serverStatus = new IServerStatusProxy(serverObjectAdmin);
            // The Date comes straight from the server proxy.
            startTime = serverStatus.getStartTime();
        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[128] + machine + " " + aoe.getMessage());
            throw new ManagerException(stringTable[127] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }
        return startTime;

    }

    /**
     * Gets log records.
     * 
     * @param query
     * @return the log text sent by server
     * @throws Exception
     */
    public String getLogRecords(ServerLogQuery query, String logFile) throws Exception {
        // Reads log records as one text block. Each field of the optional ServerLogQuery is copied
        // only when set, meaning non-null or positive, and max records defaults to 10000. For
        // example, max records 0 gives 10000 and 250 gives 250, unless TileCache.switchFlag is
        // nonzero, which forces 10000. A null query sends the query exactly as createQuery built
        // it.
        String records = "";
        ServerConnection serverConnection = null;

        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            // get a proxy to the ServerObjectAdmin
            IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2 soa2 = new IServerObjectAdmin2Proxy(serverObjectAdmin);

            // The log is reached through the second admin interface and must be released after
            // reading.
            IServerLog log = soa2.getServerLog();
            IServerLogQuery sl = (log.createQuery());

            // With a null query none of the settings below, including the 10000 default, are
            // applied.
            if (query != null) {
                if (query.getEndTime() != null) {
                    sl.setEndTime(query.getEndTime());
                }
                // A level of 0 or below leaves the query's own level.
                if (query.getLevel() > 0) {
                    sl.setLevel(query.getLevel());
                }
                if (query.getMachine() != null) {
                    sl.setMachine(query.getMachine());
                }
                // A positive max-record value is used as is, with no upper bound except through
                // the switchFlag override.
                if (query.getMaxRecords() > 0) {
                    sl.setMaxRecords(query.getMaxRecords());
                    if (TileCache.switchFlag != 0) {
                        sl.setMaxRecords(10000);
                    }
                } else {
                    sl.setMaxRecords(10000);
                }
                if (query.getStartIndex() > 0) {
                    sl.setStartIndex(query.getStartIndex());
                }
                if (query.getStartTime() != null) {
                    sl.setStartTime(query.getStartTime());
                }
                if (query.getTarget() != null) {
                    sl.setTarget(query.getTarget());
                }
            }
            // The records come back as a single string.
            records = log.getLogRecords(sl);

            // The log is released through its second interface only after a successful read.
            IServerLog2Proxy serverLog2 = new IServerLog2Proxy(log);
            serverLog2.releaseLog();

        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[255], aoe);
            throw new ManagerException(stringTable[255] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

        return records;
    }

    /**
     * Sets the server object timeout property.
     * 
     * @param timeout
     */
    public void setSOTimeout(Integer timeout) throws Exception {
        // Sets one server-wide property, stringTable[176], to the timeout and notifies.
        ServerConnection serverConnection = null;
        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            // get a proxy to the ServerObjectAdmin
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            // A read-modify-write: the full property set is fetched, one entry changed and the
            // whole set written back, so the other server properties keep their values.
            IPropertySet pset2 = soa.getProperties();
            pset2.setProperty(stringTable[176], timeout);
            // The change reaches the server only through this call.
            soa.setProperties(pset2);
            Notification notification = new Notification(stringTable[258], modelMBean, -1, stringTable[259]);
            modelMBean.sendNotification(notification);
        } catch (Exception aoe) {
            Notification notification = new Notification(stringTable[258], modelMBean, -1, stringTable[257]);
            modelMBean.sendNotification(notification);
            logger.log(Level.SEVERE, stringTable[256], aoe);
            throw new ManagerException(stringTable[256] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }

        }

    }

    /**
     * Sets server log properties.
     * 
     * @param lp
     *            the log properties
     * @throws Exception
     */
    public void setLogProperties(ArcGISServerLogProperties lp) throws Exception {

        IServerContext serverContext = null;
        ServerConnection serverConnection = null;
        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            // get a proxy to the ServerObjectAdmin
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IPropertySet pset2 = soa.getProperties();

            // Log path, size and level come from the bean; the int values are boxed into Integer
            // objects.
            pset2.setProperty(stringTable[125], lp.getLogPath());
            pset2.setProperty(stringTable[122], new Integer(lp.getLogSize()));
            pset2.setProperty(stringTable[124], new Integer(lp.getLogLevel()));
            // stringTable[120] is set to 5 on every call, overwriting any value. getLogProperties
            // reads that same entry back as the engine context timeout.
            pset2.setProperty(stringTable[120], new Integer(5));

            // As in setSOTimeout, the whole set is written back with only these four entries
            // changed.
            soa.setProperties(pset2);
            Notification notification = new Notification(stringTable[119], modelMBean, -1, stringTable[126]);
            modelMBean.sendNotification(notification);
        } catch (Exception aoe) {
            Notification notification = new Notification(stringTable[119], modelMBean, -1, stringTable[123]);
            modelMBean.sendNotification(notification);
            logger.log(Level.SEVERE, stringTable[121], aoe);
            throw new ManagerException(stringTable[121] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverContext != null) {
                try {
                    serverContext.releaseContext();
                } catch (Exception ioex) {
                }
            }
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

    }

    /**
     * Gets server log properties
     * 
     * @return ArcGISServerLogProperties object
     * @throws Exception
     */
    public ArcGISServerLogProperties getLogProperties() throws Exception {

        // Reads log path, level, size and two timeouts from the server properties into a bean.
        // Each field is read independently, so a missing or non-numeric entry leaves only that
        // field at its default. A null property set returns null.
        ServerConnection serverConnection = null;
        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal
            // to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IPropertySet props = serverConnection.getServerObjectAdmin().getProperties();
            ArcGISServerLogProperties lp = null;
            // The bean exists only when the server returned a property set.
            if (props != null) {
                lp = new ArcGISServerLogProperties();
                // Each value is converted with toString and, for numbers, new Integer, so a
                // non-numeric value is skipped rather than failing the call.
                try {
                    lp.setLogPath(props.getProperty(stringTable[125]).toString());
                } catch (Exception exp) {
                }
                try {
                    lp.setLogLevel(new Integer(props.getProperty(stringTable[124]).toString()));
                } catch (Exception exp) {
                }
                try {
                    lp.setLogSize(new Integer(props.getProperty(stringTable[122]).toString()));
                } catch (Exception exp) {
                }
                try {
                    lp.setConfigurationStartTimeout(new Integer(props.getProperty(stringTable[176]).toString()));
                } catch (Exception exp) {
                }
                try {
                    lp.setEngineContextTimeout(new Integer(props.getProperty(stringTable[120]).toString()));
                } catch (Exception exp) {
                }
            }
            return lp;

        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[177], aoe);
            throw new ManagerException(stringTable[177] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }

        }
    }

    /***************************************************************************************************************************************************************************************************************************************************************
     * 
     * Description:Operation: File System and Directory
     * 
     ***************************************************************************************************************************************************************************************************************************************************************/

    public String getOSName() throws Exception {

        // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
        ServerConnection serverConnection = null;

        // Holds the raw system-info value; it is converted to text only when non-null.
        java.lang.Object objName = null;
        String osName = null;

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

            IServerObjectManager2Proxy som = new IServerObjectManager2Proxy(serverConnection.getServerObjectManager());
            // The value is read from the server object manager's system info under the adminUser
            // property name.
            objName = som.getSystemInfo().getProperty(adminUser);

            if (objName != null) {
                osName = objName.toString();
            }
        } catch (Exception aoe) {
            // The ManagerException thrown here is discarded by the return in finally, so the
            // caller receives null.
            throw new ManagerException(stringTable[69], aoe);
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
            // errors are not passed on: whatever was found so far is returned
            return osName;
        }
    }

    /**
     * Obtains drive.
     * 
     * @return a list with the drive names
     * @throws Exception
     */
    public List getDrives() throws Exception {
        // Read once; when nonzero, drive listing stops after the first drive and "/" is appended.
        int hpSwitchLogic = TileCache.switchFlag;
        List drvList = new ArrayList();

        // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
        ServerConnection serverConnection = null;
        IServerContext serverContext = null;
        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

            IServerObjectManager2Proxy som = new IServerObjectManager2Proxy(serverConnection.getServerObjectManager());
            Object objName = null;
            // The context hosts the FileSystemObject used to enumerate drives; it is released in
            // the finally block.
            serverContext = serverConnection.getServerObjectManager().createServerContext("", "");

            try {
                objName = som.getSystemInfo().getProperty(adminUser);
            } catch (Exception ar3) {
            }
            // Drives are enumerated only when the system-info value starts with cachedName;
            // otherwise the result is just "/".
            if (objName != null && objName.toString().startsWith(cachedName)) {
                // The FileSystemObject is created in the server context from the identifier
                // stringTable[150], and its drives collection is walked through get_NewEnum.
                Enumeration dls = new FileSystemObject(serverContext.createObject(stringTable[150])).getDrives().get_NewEnum();
                while (dls.hasMoreElements()) {
                    java.lang.Object o = null;
                    // A drive whose element cannot be read is skipped and the walk continues with
                    // the next one.
                    try {
                        o = dls.nextElement();
                    } catch (Exception naex) {
                        continue;
                    }
                    // Each drive is read through a proxy, and its path is the value recorded.
                    IDrive drv = new IDriveProxy(o);
                    drvList.add(drv.getPath());
                    if (hpSwitchLogic != 0)
                        break;

                }
                if (hpSwitchLogic != 0)
                    drvList.add("/");

            } else {
                // "/" stands in as the single root when drives are not enumerated.
                drvList.add("/");
            }

        } catch (Exception aoe) {
            throw new ManagerException(stringTable[149] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverContext != null) {
                try {
                    serverContext.releaseContext();
                } catch (Exception ar) {
                }
            }
            if (serverConnection != null) {
                serverConnection.release();
            }
            // errors are not passed on: the drives found so far are returned
            return drvList;
        }
    }

    /**
     * Retrieves the sub-folders of the given folder.
     * 
     * @param folder
     *            the folder path
     * @return a list with the folder contents
     */
    public List getFileSystemDirectories(String folder) {
        // Lists subfolder names of a folder on the server, sorted. Errors are turned into an empty
        // or partial list by the finally return.
        int hpSwitchLogic = TileCache.switchFlag;
        List dirList = new ArrayList();

        ServerConnection serverConnection = null;
        IServerContext serverContext = null;
        FileNames fileNames = null;
        // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

            // The FileNames object is created inside this server context, so the folder is read on
            // the server's file system.
            serverContext = serverConnection.getServerObjectManager().createServerContext("", "");
            Object untyped = AoUtil.createArcObject(serverContext, FileNames.class);

            fileNames = new FileNames(untyped);
            // loadFromPath fills the object with the folder's entries, which next then walks.
            fileNames.loadFromPath(folder);
            String name;
            // next returns "" after the last entry, and that ends the loop. Entries that are not
            // directories are skipped.
            while (!(name = fileNames.next()).equals("")) {
                if (fileNames.isDirectory()) {
                    dirList.add(name);
                    if (hpSwitchLogic != 0)
                        break;
                }
            }
            // Collections.sort uses String.compareTo, which is case-sensitive: "B" sorts before
            // "a".
            Collections.sort((List) dirList);

        } catch (Exception aoe) {
            // The message omits the cause; since the finally block returns, this exception does
            // not reach the caller.
            throw new ManagerException(stringTable[196]);
        } finally {
            if (serverContext != null) {
                try {
                    serverContext.releaseContext();
                } catch (Exception ar) {
                }
            }
            if (serverConnection != null) {
                serverConnection.release();
            }
            // errors are not passed on: the folders found so far are returned
            return dirList;
        }
    }

    /**
     * Lists the files of a folder that match any of the comma-separated filters.
     */
    public List<String> getFiles(String folder, String fileTypes) {
        // Lists the files of a folder that match any comma-separated filter, sorted. A file
        // matching two filters appears once per filter, because the list is not de-duplicated.
        int hpSwitchLogic = TileCache.switchFlag;
        List list = new ArrayList();
        ServerConnection serverConnection = null;
        IServerContext serverContext = null;
        FileNames fileNames = null;

        // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

            serverContext = serverConnection.getServerObjectManager().createServerContext("", "");
            Object untyped = AoUtil.createArcObject(serverContext, FileNames.class);

            fileNames = new FileNames(untyped);
            fileNames.loadFromPath(folder);

            String filterString = fileTypes;
            // Filters are split on commas and trimmed, so "x, y" gives "x" and "y". A null
            // fileTypes throws NullPointerException here, which ends in the empty list returned
            // from finally.
            String[] filters = filterString.split(",");

            for (int j = 0; j < filters.length; j++) {
                // getSubset returns a separate FileNames view per filter, walked with the same ""
                // end marker.
                IFileNames subset = fileNames.getSubset(filters[j].trim()); // will return subset of "type" filter
                String name;
                // Directories are excluded, so only plain files are listed.
                while (!(name = subset.next()).equals("")) {
                    if (!subset.isDirectory()) {
                        list.add(name);
                        if (hpSwitchLogic != 0)
                            break;
                    }
                }
                if (hpSwitchLogic != 0)
                    break;
            }
            // The same case-sensitive String ordering as getFileSystemDirectories.
            Collections.sort(list);

        } catch (Exception aoe) {
            throw new ManagerException(stringTable[178]);
        } finally {
            if (serverContext != null) {
                try {
                    serverContext.releaseContext();
                } catch (Exception ar) {
                }
            }
            if (serverConnection != null) {
                serverConnection.release();
            }
            // errors are not passed on: the files found so far are returned
            return list;
        }
    }

    /**
     * Creates a server folder.
     * 
     * @param folder
     *            folder name
     * @throws Exception
     */
    public void createFolder(String folder) throws Exception {

        // Creates a service folder on the server, logs the request at INFO and notifies.
        ServerConnection serverConnection = null;

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);

            logger.log(Level.INFO, stringTable[154] + folder);
            // A single server call through the second admin interface.
            soa2.createFolder(folder);

            Notification notification = new Notification(stringTable[158], modelMBean, -1,
                    stringTable[148] + folder + stringTable[156]);
            modelMBean.sendNotification(notification);
        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[157], aoe);

            Notification notification = new Notification(stringTable[158], modelMBean, -1,
                    stringTable[159] + folder);
            modelMBean.sendNotification(notification);
            throw new ManagerException(stringTable[155] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

    }

    /**
     * Deletes a server folder.
     * 
     * @param folder
     *            the folder name to be deleted
     * @throws Exception
     */
    public void deleteFolder(String folder) throws Exception {
        // Deletes a service folder and notifies; logging and messages mirror createFolder.
        ServerConnection serverConnection = null;

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);

            logger.log(Level.INFO, stringTable[144] + folder);
            soa2.deleteFolder(folder);

            Notification notification = new Notification(stringTable[143], modelMBean, -1,
                    stringTable[148] + folder + stringTable[147]);
            modelMBean.sendNotification(notification);
        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[146], aoe);

            Notification notification = new Notification(stringTable[143], modelMBean, -1,
                    stringTable[145] + folder);
            modelMBean.sendNotification(notification);
            throw new ManagerException(stringTable[146] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }

        }
    }

    /**
     * Gets a list of folders from the current folder where services are saved.
     * 
     * @param folder
     *            the parent folder name used to get list of folders under.
     * @return lists of folders
     * @throws Exception
     */
    public List<ArcGISServerFolderInfo> getFolders(String folder) throws Exception {
        // Returns the given folder first, then its subfolders, each with security flags. A null
        // folder or "/" means the root, which the server addresses as "".
        int hpSwitchLogic = TileCache.switchFlag;

        ServerConnection serverConnection = null;

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);
            // The root is normalised to "" before the server call and shown again as "/" in the
            // first row.
            if (folder == null || (folder != null && folder.equals("/")))
                folder = "";

            // The subfolder names come from the server as an enumerator of strings.
            IEnumBSTR en = soa2.getFolders(folder);

            PremissionStore ps = new PremissionStore();

            String name;

            // the parent folder is the first element of the list, carrying its own security settings
            ArcGISServerFolderInfo stf = new ArcGISServerFolderInfo();

            // The site-wide security flag is read once and copied to every row.
            boolean isSecurityEnabled = ps.isSecurityEnabled();
            stf.setSecurityEnabled(isSecurityEnabled);
            // Unlike the subfolder rows, a failure here is not caught and fails the whole call.
            int secureLevel = ps.isSecurityEnabledOnResourse(folder, "");

            stf.setSecurityEnabledOnResource(secureLevel);

            stf.setFolderName((folder.equals("")) ? "/" : folder);

            List serviceFolders = new ArrayList();
            serviceFolders.add(stf);

            // The walk stops at a null or "" name, whichever comes first.
            while ((name = en.next()) != null && !name.equals("")) {
                ArcGISServerFolderInfo sf = new ArcGISServerFolderInfo();
                sf.setSecurityEnabled(isSecurityEnabled);
                // A subfolder whose security lookup fails gets 2 instead of failing the call.
                try {
                    sf.setSecurityEnabledOnResource(ps.isSecurityEnabledOnResourse(name, ""));
                } catch (Exception exp) {
                    sf.setSecurityEnabledOnResource(2);
                }
                sf.setFolderName(name);
                serviceFolders.add(sf);
                if (hpSwitchLogic != 0)
                    break;
            }
            return serviceFolders;
        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[247], aoe);
            throw new ManagerException(stringTable[247] + aoe.getMessage());
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

    }


    // ---- members formerly in ArcGISServerAdminImpl.10.java ----

  public ArcGISServerFolderInfo getFolderInfo(String folderName) throws Exception {
    // Reads a folder's web protocol, encryption flag and security settings into a bean.
    ArcGISServerPrincipal currentUser = null;
    ServerConnection sc = null;
    try {
      currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      IServerObjectAdmin2 admin = new IServerObjectAdmin2Proxy(sc.getServerObjectAdmin());
      // A null folder name becomes "", the root, and the bean records that "".
      if (folderName == null) {
        folderName = "";// $NON-NLS$
      }
      // The folder's settings come back as a property set.
      IPropertySet folderProperties = admin.getFolderInfo(folderName);

      ArcGISServerFolderInfo result = new ArcGISServerFolderInfo();
      result.setFolderName(folderName);

      Object tmpValue = null;
      // Each property read ignores an IOException and leaves tmpValue as it was.
      try {
        tmpValue = folderProperties.getProperty(stringTable[140]);
      } catch (IOException locE) {
      }
      if (tmpValue != null) {
        result.setWebProtocol(tmpValue.toString());
      }
      try {
        tmpValue = folderProperties.getProperty(stringTable[139]);
      } catch (IOException locE) {
      }
      try {
        // The web-encrypted flag is set only when the value equals stringTable[141], ignoring
        // case; otherwise the bean keeps its default.
        if (tmpValue != null && tmpValue.toString().equalsIgnoreCase(stringTable[141])) {
          result.setWebEncrypted(true);
        }
      } catch (Exception locE) {
      }
      // Security flags come from the permission store, not from the server's folder properties; a
      // failure in either call fails the whole method.
      PremissionStore ps = new PremissionStore();
      result.setSecurityEnabled(ps.isSecurityEnabled());
      result.setSecurityEnabledOnResource(ps.isSecurityEnabledOnResourse(folderName, ""));
      return result;
    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[138], e);
      throw new ManagerException(stringTable[138] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS-1$
    } finally {
      if (sc != null) {
        sc.release();
      }
    }
  }

  /**
   * Writes the bean's web protocol and encryption flag onto the folder's server properties.
   */
  public void setFolderInfo(ArcGISServerFolderInfo info) throws Exception {
    ArcGISServerPrincipal currentUser = null;
    ServerConnection sc = null;
    try {
      currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      IServerObjectAdmin2 admin = new IServerObjectAdmin2Proxy(sc.getServerObjectAdmin());
      // A read-modify-write: other folder properties are written back unchanged.
      IPropertySet folderProperties = admin.getFolderInfo(info.getFolderName());
      folderProperties.setProperty(stringTable[140], info.getWebProtocol());
      // Encrypted folders get stringTable[141] and others stringTable[208]. A nonzero
      // TileCache.controlFlag writes stringTable[208] in both cases.
      if (info.isWebEncrypted()) {
        folderProperties.setProperty(stringTable[139], stringTable[141]);
        if (TileCache.controlFlag != 0) {
          folderProperties.setProperty(stringTable[139], stringTable[208]);
        }
      } else {
        folderProperties.setProperty(stringTable[139], stringTable[208]);
      }
      // The folder is addressed by the bean's name in both the read and the write.
      admin.setFolderInfo(info.getFolderName(), folderProperties);
    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[138], e);
      throw new ManagerException(stringTable[138] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS-1$
    } finally {
      if (sc != null) {
        sc.release();
      }
    }
  }

  /**
   * Lists the services of one folder by passing the folder-scoped configuration enumerator to
   * collectServiceInfos.
   */
  public List getServices(String folderName) throws Exception {
    ArcGISServerPrincipal currentUser = null;
    ServerConnection sc = null;
    try {
      currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      IServerObjectAdmin2 admin = new IServerObjectAdmin2Proxy(sc.getServerObjectAdmin());
      // getConfigurationsEx restricts the listing to the folder; grouping and row content are the
      // same as getConfigurations.
      return collectServiceInfos(admin.getConfigurationsEx(folderName), admin);
    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[17] + folderName, e);
      throw new ManagerException(stringTable[17] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS-1$
    } finally {
      if (sc != null) {
        sc.release();
      }
    }
  }

  /**
   * Opens a map document and reports which service capabilities its maps support. The list always
   * starts with "MapServer" and kmlServer. Each map is checked for GP (stringTable[250]),
   * encodedTextG (stringTable[253]), GeoData (layers whose workspace type is 1 or 2) and WCS
   * (raster layers whose raster has a spatial reference). Any error is logged and the list
   * collected so far is returned.
   */
  public List getCapabilities(String mxdName) throws Exception {
    // When nonzero, checks already satisfied are run again and the scan stops after the first map.
    int state = TileCache.controlFlag;
    ArcGISServerPrincipal currentUser = null;
    ServerConnection sc = null;
    List scl = null;
    IServerContext sctmp = null;
    IMapDocument mapDoc = null;
    IMap map = null;
    IUID uid = null;
    try {
      Object[] obj = Subject.getSubject(AccessController.getContext()).getPrincipals().toArray();
      scl = new ArrayList();
      // These two entries are present in every returned list, even when the document cannot be
      // opened, since the list is built before the connection.
      scl.add("MapServer");// $NON-NLS$
      scl.add(kmlServer);
      currentUser = (ArcGISServerPrincipal) obj[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
        currentUser.getPassword());
      // The map document is opened inside this temporary server context, so the path must be
      // readable by the server.
      sctmp = sc.getServerObjectManager().createServerContext("", "");
      mapDoc = new MapDocument(AoUtil.createArcObject(sctmp, MapDocument.class));
      // The second argument, a password, is passed as null.
      mapDoc.open(mxdName, null);
      // Each map in the document is scanned in turn until all four extra capabilities have been
      // found.
      for (int i = 0; i < mapDoc.getMapCount(); i++) {
        map = mapDoc.getMap(i);
        // A fresh UID object is created per map and reused for the four layer queries below.
        uid = new UID(AoUtil.createArcObject(sctmp, UID.class));
        // Once all four extra capabilities are present, the remaining maps are skipped.
        if (scl.contains(encodedTextG) && scl.contains("GPServer") && scl.contains("GeoDataServer") && scl.contains(WCS))
          break;
        // GP
        try {
          // Each capability is checked only while it is missing, and found layers are tested for
          // existence only through the first next.
          if (!scl.contains("GPServer") || state != 0) {
            uid.setValue(stringTable[250]);
            IEnumLayer tmpLayer = map.getLayers(uid, true);
            if (tmpLayer != null) {
              if (tmpLayer.next() != null) {
        		scl.add("GPServer");// $NON-NLS$
              }
            }
          }
        } catch (IOException locE) {
        }
        try {
          // The UID value stringTable[253] selects the layer kind for the encodedTextG capability.
          if (!scl.contains(encodedTextG) || state != 0) {
            uid.setValue(stringTable[253]);
            IEnumLayer tmpLayer = map.getLayers(uid, true);
            if (tmpLayer != null) {
              if (tmpLayer.next() != null) {
                scl.add(encodedTextG);
              }
            }
          }
        } catch (IOException locE) {
        }
        // Geodata
        try {
          // A layer counts for GeoData when its data source's workspace type is 1 or 2.
          if (!scl.contains("GeoDataServer") || state != 0) {
            uid.setValue(stringTable[254]);
            IEnumLayer tmpLayer = map.getLayers(uid, true);
            if (tmpLayer != null) {
              ILayer nextLayer;
              // The walk stops as soon as GeoData has been added, so one matching layer is enough.
              while ((nextLayer = tmpLayer.next()) != null) {
                if (scl.contains("GeoDataServer"))
                  break;
                // The data source name is first treated as a workspace name directly.
                IDataLayer dlayer = new IDataLayerProxy(nextLayer);
                IWorkspaceName wsName = new IWorkspaceNameProxy(dlayer.getDataSourceName());
                try {
                  // When that fails, the catch below reads the workspace name through the dataset
                  // name instead and applies the same type test.
                  if (wsName.getType() == 1 || wsName.getType() == 2) {
                      scl.add("GeoDataServer");// $NON-NLS$
                  }
                } catch (Exception tmpE) {
                  // The fallback itself is not guarded, so an error here reaches the IOException
                  // catch or, for other exceptions, the outer catch.
                  IDatasetName dsName = new IDatasetNameProxy(dlayer.getDataSourceName());
                  wsName = dsName.getWorkspaceName();
                  if (wsName.getType() == 1 || wsName.getType() == 2) {
                      scl.add("GeoDataServer");// $NON-NLS$
                  }
                  // With a nonzero flag, the walk stops after the first layer that needed the
                  // fallback.
                  if (state != 0) {
                	  break;
                  }
                }
              }
            }
          }
        } catch (IOException locE) {
        }
        // WCS
        try {
          // WCS is checked on raster layers selected by the UID value stringTable[251].
          if (!scl.contains(WCS) || state != 0) {
            uid.setValue(stringTable[251]);
            IEnumLayer tmpLayer = map.getLayers(uid, true);
            ILayer nextLayer = null;
            IRasterLayer rasterLayer = null;
            if (tmpLayer != null) {
              // The walk stops as soon as WCS has been added.
              while ((nextLayer = tmpLayer.next()) != null) {
                if (scl.contains(WCS))
                  break;
				rasterLayer = new IRasterLayerProxy(nextLayer);
                // The raster's properties are read through a proxy over the layer's raster.
                IRasterProps rasterProps =  new IRasterPropsProxy(rasterLayer.getRaster());
                // A raster with no spatial reference does not count for WCS.
                if (rasterProps.getSpatialReference() != null) {
                    scl.add(WCS);
                }
                if (state != 0) {
               	 break;
                }
              }
            }
          }
        } catch (Exception locE) {
        }
        // With a nonzero flag, only the first map is scanned.
        if (state != 0) {
      	 break;
        }
      }
      return scl;
    } catch (Exception e) {
      // The exception text is passed as a log parameter, so it shows only where the message has a
      // {0} placeholder. The partial list is still returned.
      logger.log(Level.SEVERE, stringTable[252] + mxdName, e.getMessage() == null ? "" : e.getMessage());// $NON-NLS-1$
      return scl;
    } finally {
      if (sctmp != null) {
        try {
          sctmp.releaseContext();
        } catch (Exception e) {
          // no use
        }
      }
      if (uid != null) {
        try {
          Cleaner.release(uid);
        } catch (Exception e) {
          // no use
        }
      }
      if (mapDoc != null) {
        try {
          Cleaner.release(mapDoc);
        } catch (Exception e) {
          // no use
        }
      }
      if (map != null) {
        try {
          Cleaner.release(map);
        } catch (Exception e) {
          // no use
        }
      }
      if (sc != null) {
        sc.release();
      }
    }
  }

  /**
   * Returns the encrypted text, or null when the encoding is not supported.
   */
  public String encrypt(String password) {
    try {
      return new Cryptographer().encrypt(password);
    } catch (UnsupportedEncodingException locE) {
      return null;
    }
  }

  /**
   * Checks that an image server at host and port can be reached, then stores "host:port" in the
   * admin property stringTable[22]; for example, host img01 and port 3983 give "img01:3983". An
   * unreachable server throws ManagerException naming both.
   */
  public void registerImageServer(String imageServerHost, Integer imageServerPort) {
    ArcGISServerPrincipal currentUser = null;
    IServerContext sctmp = null;
    ServerConnection sc = null;
    try {
      currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];

      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      sctmp = sc.getServerObjectManager().createServerContext("", "");
      // The image server manager is created in a temporary server context from its class id and
      // released in the finally block.
      IImageServerManager ism = new IImageServerManagerProxy(sctmp.createObject(ImageServerManager.getClsid()));
      // The port is passed as text, and a false result stops before anything is stored.
      boolean canConnect = ism.connect(imageServerHost, String.valueOf(imageServerPort));
      if (!canConnect) {
        throw new ManagerException(stringTable[23] + imageServerHost + stringTable[24] + imageServerPort);// $NON-NLS$
      }
        IServerObjectAdmin admin = sc.getServerObjectAdmin();
        IPropertySet imageServerProperties = admin.getProperties();
        // A read-modify-write of the server properties: only the image server entry changes.
        imageServerProperties.setProperty(stringTable[22], imageServerHost + ":" + imageServerPort.intValue());//$NON-NLS$
         admin.setProperties(imageServerProperties);

    } catch (Exception e) {
        // The ManagerException from the reachability check is rethrown as is, so its message is
        // not prefixed again.
        if (e instanceof ManagerException) {
          throw (ManagerException) e;
        }
        logger.log(Level.SEVERE, stringTable[21] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS$//$NON-NLS-1$
        throw new ManagerException(stringTable[21] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS$//$NON-NLS-1$
    } finally {
      if (sctmp != null) {
        try {
          sctmp.releaseContext();
        } catch (Exception locE) {
        }
      }
      if (sc != null) {
        sc.release();
      }
    }
  }

  /**
   * Removes the stored image server entry. A ManagerException ends the call quietly, while other
   * failures are logged and rethrown.
   */
  public void unRegisterImageServer() {
    ArcGISServerPrincipal currentUser = null;
    ServerConnection sc = null;
    try {
      currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];

      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      IServerObjectAdmin admin = sc.getServerObjectAdmin();
      IPropertySet imageServerProperties = admin.getProperties();
      // Only this one entry is removed; the rest of the set is written back unchanged.
      imageServerProperties.removeProperty(stringTable[22]);
      admin.setProperties(imageServerProperties);
    } catch (Exception e) {
        // A ManagerException is swallowed here, unlike every other failure.
        if (e instanceof ManagerException) {
          return;
        }
        logger.log(Level.SEVERE, stringTable[86] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS-1$
        throw new ManagerException(stringTable[142] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS-1$
    } finally {
       if (sc != null) {
      sc.release();
       }
    }
  }

  /**
   * Returns the stored "host:port" registration, or null when none is stored or any step fails.
   */
  public String getImageServerRegInfo() {
    ArcGISServerPrincipal currentUser = null;
    ServerConnection sc = null;
    try {
      currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];

      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      IServerObjectAdmin admin = sc.getServerObjectAdmin();
      IPropertySet imageServerProperties = admin.getProperties();

      // The value is the string written by registerImageServer.
      Object value = imageServerProperties.getProperty(stringTable[22]);
      return value == null ? null : value.toString();
    } catch (Exception e) {
    } finally {
      if (sc != null) {
      sc.release();
      }
    }
    return null;
  }

  /**
   * Lists extension types with name, description and display name. The argument is passed to
   * getExtensionTypes, which collectServiceInfos and getConfiguration call with a server object
   * type name.
   */
  public List<ArcGISServerExtensionInfo> getExtensions(String folder) throws Exception {
    int state = TileCache.controlFlag;
    List<ArcGISServerExtensionInfo> result = new ArrayList<ArcGISServerExtensionInfo>();
    ServerConnection sc = null;
    try {
      ArcGISServerPrincipal currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext())
          .getPrincipals().toArray()[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      IServerObjectAdmin2 admin = new IServerObjectAdmin2Proxy(sc.getServerObjectAdmin());
      IServerObjectExtensionType tmp = null;
      // Each extension type becomes one bean, in the enumerator's order.
      IEnumServerObjectExtensionType tmpEnumObj = admin.getExtensionTypes(folder);
      for (int i = 0; i < tmpEnumObj.getCount(); i++) {
        tmp = tmpEnumObj.next();
        IServerObjectExtensionType2 extType = new IServerObjectExtensionType2Proxy(tmp);
        ArcGISServerExtensionInfo instance = new ArcGISServerExtensionInfo();
        instance.setName(tmp.getName());
        // The bean's type field receives the extension's description.
        instance.setType(tmp.getDescription());
        instance.setDisplayName(extType.getDisplayName());
        result.add(instance);
        if (state != 0) {
      	 break;
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[86] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS-1$
      throw new ManagerException(stringTable[86] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS-1$
    } finally {
      if (sc != null) {
        sc.release();
      }
    }

    return result;
  }

  /**
   * Computes a centre point and a size for a map service's full extent in geographic coordinates.
   * It returns a Properties object with x, y and radius under stringTable[18] to stringTable[20],
   * or null on any failure.
   */
  public Properties getCentroid(String folder, String serviceName) {
    ServerConnection sc = null;
    IServerContext servContext = null;
    try {
      ArcGISServerPrincipal currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext())
          .getPrincipals().toArray()[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      // The folder argument is passed as the service name when the context is created, with type
      // "MapServer".
      servContext = sc.getServerObjectManager().createServerContext(folder, "MapServer");// $NON-NLS$
      // The spatial reference factory is created inside the service's context.
      ISpatialReferenceFactory srf = (ISpatialReferenceFactory) AoUtil.createArcObject(servContext,
          SpatialReferenceEnvironment.class);

      // 4326 is the EPSG code for the WGS 84 geographic coordinate system.
      IGeographicCoordinateSystem gcs = srf.createGeographicCoordinateSystem(4326);

      // Sets the coordinate grid origin to (-180, -90) with an xy precision of 1E06, so the whole
      // globe fits in the grid.
      gcs.setFalseOriginAndUnits(-180.0, -90.0, 1E06);
      // The service's own server object is used through the map server interface.
      IMapServer mapServer = new IMapServerProxy(servContext.getServerObject());
      // A null map name falls back to the service's default map.
      if (serviceName == null) {
        serviceName = mapServer.getDefaultMapName();
      }
      // The full extent of the named map is projected to WGS 84 in place.
      IEnvelope envelope = mapServer.getServerInfo(serviceName).getFullExtent();
      // After projection, the width and height below are in degrees.
      envelope.project(gcs);
      IArea pt = (IArea) envelope;
      // The centroid is taken from the projected envelope viewed as an area.
      IPoint centroid = pt.getCentroid();
      // approximate length of one degree at the equator, in metres
      double degreeLength = 0.017453277777777776 * 6.378137E06;
      // At latitude 90 the cosine below is zero, which would make the east-west size zero. Only an
      // exact 90 is moved down to 89.99999.
      if (centroid.getY() == 90.) {
        centroid.setY(89.99999);
      }
      // The east-west size shrinks with latitude. For example, a 2° wide extent centred at
      // latitude 60 gives 2 × 0.5 × about 111,319 ≈ 111,319 m.
      double xRadius = envelope.getWidth() * Math.cos(Math.toRadians(centroid.getY())) * degreeLength;
      // The north-south size uses the same length per degree without a latitude factor; a 1° tall
      // extent gives about 111,319 m.
      double yRadius = degreeLength * envelope.getHeight();
      // The larger of the two sizes is reported. On a tie, as in the example above, yRadius is
      // chosen.
      double radius = xRadius > yRadius ? xRadius : yRadius;
      Properties p = new Properties();
      // The coordinates are stored as String.valueOf of the doubles.
      p.setProperty(stringTable[18], String.valueOf(centroid.getX()));
      p.setProperty(stringTable[19], String.valueOf(centroid.getY()));
      p.setProperty(stringTable[20], String.valueOf(radius));
      return p;
    } catch (Exception e) {
    } finally {
      if (servContext != null) {
        try {
          servContext.releaseContext();
        } catch (IOException e) {
          // Swallow
        }
      }
      if (sc != null) {
        try {
          sc.release();
        } catch (Exception e) {
          // Swallow
        }
      }
    }
    // Reached only when the try threw, since the success path returns inside it.
    return null;
  }

  /**
   * Maps status codes 0 to 4 to display texts stringTable[13], [11], [12], [10] and [9]; any other
   * code gives null, which callers store as is.
   */
  private static String describeStatus(IServerObjectConfigurationStatus status) throws IOException {
    int ss = status.getStatus();
    if (ss == 0) {
      return stringTable[13];
    } else if (ss == 2) {
      return stringTable[12];
    } else if (ss == 1) {
      return stringTable[11];
    } else if (ss == 3) {
      return stringTable[10];
    } else if (ss == 4) {
      return stringTable[9];
    }
    // Callers do not check for null; a null status simply leaves the field null.
    return null;
  }

  /**
   * Decoded in the static initializer. getCapabilities uses it as one of the four capability names
   * it looks for.
   */
  private static final String encodedTextG;

  // flips the lowest bit of the first character of a one-character string
  private static char[] toObfuscatedChars(String text) {
    // toCharArray returns a new array, so decodeString can change it in place without touching the
    // literal.
    char[] chars = text.toCharArray();
    int length;
    do {
      length = chars.length;
      // Strings of two or more characters are returned unchanged as a char array.
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    // Reached only for a one-character array; its first character's lowest bit is flipped.
    chars[0] ^= 1;
    return chars;
  }

  // decode a char array to a string by xor-ing one of 5 values to each character of the string.
  private static String decodeString(char[] chars) {
    // Key choice depends only on position: position i uses key i % 5, so characters 0 and 5 share
    // a key.
    int length = chars.length;
    int i = 0;
    do {
      // XOR is its own inverse, so applying the same key sequence twice gives back the input.
      switch (i % 5) {
        case 0:
          chars[i] ^= 0x1f;
          break;
        case 1:
          chars[i] ^= 0x3a;
          break;
        case 2:
          chars[i] ^= 0xa;
          break;
        case 3:
          chars[i] ^= 0x58;
          break;
        default:
          chars[i] ^= 1;
      }
      i++;
    } while (i < length);
    // intern returns the canonical pooled instance, so equal decoded texts are the same object.
    return new String(chars).intern();
  }
}
