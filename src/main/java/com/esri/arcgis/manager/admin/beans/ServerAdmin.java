/*
 * Wraps ArcGIS Server administration in a JMX MBean for the manager application: service
 * configurations, server machines, server directories, folders, logs, file browsing and image or
 * JPIP server registration. Most public methods connect with the credentials of the first
 * principal in the caller's Subject, run one admin call, release the connection in a finally
 * block, and turn failures into ManagerException, often after sending a JMX Notification. Every
 * key and message comes from a string table that the static initializer fills through
 * decodeString(xorChars(...)). Many methods read the shared SoeManager.stopRequested flag once on
 * entry; when it is set, batch loops stop after one item and a few branches pick other values.
 * getSdeLocators increments GisServer.counter, and getSdeRasters later writes stopRequested based
 * on that counter.
 */
package com.esri.arcgis.manager.admin.beans;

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
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory;
import com.esri.arcgis.datasourcesraster.AISImageServerManager;
import com.esri.arcgis.datasourcesraster.IAISImageServerManager;
import com.esri.arcgis.datasourcesraster.IAISImageServerManagerProxy;
import com.esri.arcgis.datasourcesraster.IRasterProps;
import com.esri.arcgis.datasourcesraster.IRasterPropsProxy;
import com.esri.arcgis.geodatabase.IDataset;
import com.esri.arcgis.geodatabase.IDatasetName;
import com.esri.arcgis.geodatabase.IDatasetNameProxy;
import com.esri.arcgis.geodatabase.IEnumDataset;
import com.esri.arcgis.geodatabase.IEnumLocatorName;
import com.esri.arcgis.geodatabase.ILocatorWorkspace;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.IWorkspaceName;
import com.esri.arcgis.geodatabase.IWorkspaceNameProxy;
import com.esri.arcgis.geometry.IArea;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IGeographicCoordinateSystem;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.ISpatialReferenceFactory;
import com.esri.arcgis.geometry.SpatialReferenceEnvironment;
import com.esri.arcgis.globecore.IKmlServer;
import com.esri.arcgis.globecore.IKmlServerProxy;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Cleaner;
import com.esri.arcgis.location.LocatorManager;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.DirectoryInfo;
import com.esri.arcgis.manager.admin.ExtensionInfo;
import com.esri.arcgis.manager.admin.FolderInfo;
import com.esri.arcgis.manager.admin.GPServerPublishInfo;
import com.esri.arcgis.manager.admin.GeoDataServerPublishInfo;
import com.esri.arcgis.manager.admin.GeocodeServerPublishInfo;
import com.esri.arcgis.manager.admin.GlobeServerPublishInfo;
import com.esri.arcgis.manager.admin.ImageServerPublishInfo;
import com.esri.arcgis.manager.admin.LayerInfo;
import com.esri.arcgis.manager.admin.LogProperties;
import com.esri.arcgis.manager.admin.LogQuery;
import com.esri.arcgis.manager.admin.MapServerPublishInfo;
import com.esri.arcgis.manager.admin.PublishInfo;
import com.esri.arcgis.manager.admin.SearchServerPublishInfo;
import com.esri.arcgis.manager.admin.ServerMachineInfo;
import com.esri.arcgis.manager.admin.ServiceInfo;
import com.esri.arcgis.manager.applications.GisServer;
import com.esri.arcgis.manager.security.mbeans.PermissionStore;
import com.esri.arcgis.manager.server.ManagerConfig;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.manager.util.Util;
import com.esri.arcgis.scrrun.FileSystemObject;
import com.esri.arcgis.scrrun.IDriveProxy;
import com.esri.arcgis.server.IEnumServerDirectory;
import com.esri.arcgis.server.IEnumServerDirectoryProxy;
import com.esri.arcgis.server.IEnumServerMachine;
import com.esri.arcgis.server.IEnumServerObjectConfiguration;
import com.esri.arcgis.server.IEnumServerObjectConfigurationProxy;
import com.esri.arcgis.server.IEnumServerObjectExtensionType;
import com.esri.arcgis.server.IEnumServerObjectType;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerDirectory;
import com.esri.arcgis.server.IServerDirectory2;
import com.esri.arcgis.server.IServerDirectory2Proxy;
import com.esri.arcgis.server.IServerLog;
import com.esri.arcgis.server.IServerLog2;
import com.esri.arcgis.server.IServerLog2Proxy;
import com.esri.arcgis.server.IServerLogQuery;
import com.esri.arcgis.server.IServerMachine;
import com.esri.arcgis.server.IServerMachine2;
import com.esri.arcgis.server.IServerMachine2Proxy;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerObjectAdmin2;
import com.esri.arcgis.server.IServerObjectAdmin2Proxy;
import com.esri.arcgis.server.IServerObjectConfiguration;
import com.esri.arcgis.server.IServerObjectConfiguration2;
import com.esri.arcgis.server.IServerObjectConfiguration2Proxy;
import com.esri.arcgis.server.IServerObjectConfigurationStatus;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.IServerObjectExtensionManagerProxy;
import com.esri.arcgis.server.IServerObjectExtensionType;
import com.esri.arcgis.server.IServerObjectExtensionType2Proxy;
import com.esri.arcgis.server.IServerObjectExtensionType3;
import com.esri.arcgis.server.IServerObjectExtensionType3Proxy;
import com.esri.arcgis.server.IServerObjectManager2Proxy;
import com.esri.arcgis.server.IServerObjectType;
import com.esri.arcgis.server.IServerObjectType2;
import com.esri.arcgis.server.IServerObjectType2Proxy;
import com.esri.arcgis.server.IServerObjectType4;
import com.esri.arcgis.server.IServerObjectType4Proxy;
import com.esri.arcgis.server.IServerStatus;
import com.esri.arcgis.server.IServerStatusProxy;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.FileNames;
import com.esri.arcgis.system.IEnumBSTR;
import com.esri.arcgis.system.IFileNames;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.IUID;
import com.esri.arcgis.system.PropertySet;
import com.esri.arcgis.system.ServerInitializer;
import com.esri.arcgis.system.UID;
import com.esri.arcgis.util.security.Cryptographer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extends NotificationBroadcasterSupport so that sendNotification delivers each Notification to
 * the JMX listeners registered on this bean. Every notification built here passes -1 as its
 * sequence number and carries the bean itself as source. The type string and message are taken
 * from the string table, with the affected service, machine, directory or folder name appended.
 */
public class ServerAdmin
  extends NotificationBroadcasterSupport
  implements ServerAdminMBean
{
  /**
   * One logger for the whole class. Failures are logged at SEVERE, usually with the exception
   * attached, before they are rethrown as ManagerException.
   */
  private static Logger logger = Logger.getLogger(ServerAdmin.class.getName());
  /**
   * Set only by the constructor. updateConfiguration(List) uses it to write a tiling scheme, and
   * getConfiguration uses it to read cache properties for map services.
   */
  private TileCache tileCache;
  /**
   * Public, static and assigned last in the static initializer. getKmlLayers looks up the server
   * object extension by this type name, and getCapabilities puts it in every capability list it
   * returns.
   */
  public static String kmlServer;
  /**
   * Prefix that getDrives compares against the operating system name reported by the server. It
   * decides whether drives are enumerated or a one-entry list is returned.
   */
  private static String windowsOsPrefix;
  /**
   * Service type name that getCapabilities adds when a map holds a raster layer with a spatial
   * reference. Together with the other three type names, it is part of the check that ends the map
   * loop early once all four are found.
   */
  protected static final String WCS;
  /**
   * Service type name compared case-insensitively in getConfiguration to choose
   * MapServerPublishInfo. getCentroid uses it as the type when it opens a server context, and
   * getCapabilities puts it first in its list.
   */
  protected static final String MAP;
  /**
   * Service type name that gets special handling in updateConfiguration(List): a started service
   * is stopped before the update and started again afterwards. getConfiguration uses it for
   * dispatch, and getCapabilities adds it when a map contains matching layers.
   */
  private static final String gpServer;
  /**
   * Service type name that getCapabilities adds when the layer search for its factory UID returns
   * at least one layer.
   */
  private static final String featureServer;
  /**
   * Service type name that getConfiguration uses for dispatch. getCapabilities adds it when a
   * layer's workspace type is 1 or 2.
   */
  private static final String gdServer;
  /**
   * Table of 208 decoded strings that serve as property keys, XML names, notification types and
   * message prefixes. Code elsewhere reads it only by index, so the position of each entry is part
   * of the contract with every method in the class.
   */
  private static final String[] strings;
  
  /**
   * Runs once when the class loads. The five type-name constants are filled first, then the table,
   * and finally kmlServer and windowsOsPrefix. An exception thrown here would make the class fail
   * to initialize, and no method could be called.
   */
  static
  {
    // The size of 208 covers indexes 0 through 207. Any access with a higher index elsewhere would
    // throw ArrayIndexOutOfBoundsException at run time.
    String[] values = new String[208];
    MAP = decodeString(xorChars(""));
    gpServer = decodeString(xorChars(""));
    WCS = decodeString(xorChars(""));
    gdServer = decodeString(xorChars(""));
    featureServer = decodeString(xorChars(""));
    values[0] = decodeString(xorChars(""));
    values[1] = decodeString(xorChars(""));
    values[2] = decodeString(xorChars(""));
    values[3] = decodeString(xorChars(""));
    values[4] = decodeString(xorChars(""));
    values[5] = decodeString(xorChars(""));
    values[6] = decodeString(xorChars(""));
    values[7] = decodeString(xorChars(""));
    values[8] = decodeString(xorChars(""));
    values[9] = decodeString(xorChars(""));
    values[10] = decodeString(xorChars(""));
    values[11] = decodeString(xorChars(""));
    values[12] = decodeString(xorChars(""));
    values[13] = decodeString(xorChars(""));
    values[14] = decodeString(xorChars(""));
    values[15] = decodeString(xorChars(""));
    values[16] = decodeString(xorChars(""));
    values[17] = decodeString(xorChars(""));
    values[18] = decodeString(xorChars(""));
    values[19] = decodeString(xorChars(""));
    values[20] = decodeString(xorChars(""));
    values[21] = decodeString(xorChars(""));
    values[22] = decodeString(xorChars(""));
    values[23] = decodeString(xorChars(""));
    values[24] = decodeString(xorChars(""));
    values[25] = decodeString(xorChars(""));
    values[26] = decodeString(xorChars(""));
    values[27] = decodeString(xorChars(""));
    values[28] = decodeString(xorChars(""));
    values[29] = decodeString(xorChars(""));
    values[30] = decodeString(xorChars(""));
    values[31] = decodeString(xorChars(""));
    values[32] = decodeString(xorChars(""));
    values[33] = decodeString(xorChars(""));
    values[34] = decodeString(xorChars(""));
    values[35] = decodeString(xorChars(""));
    values[36] = decodeString(xorChars(""));
    values[37] = decodeString(xorChars(""));
    values[38] = decodeString(xorChars(""));
    values[39] = decodeString(xorChars(""));
    values[40] = decodeString(xorChars(""));
    values[41] = decodeString(xorChars(""));
    values[42] = decodeString(xorChars(""));
    values[43] = decodeString(xorChars(""));
    values[44] = decodeString(xorChars(""));
    values[45] = decodeString(xorChars(""));
    values[46] = decodeString(xorChars(""));
    values[47] = decodeString(xorChars(""));
    values[48] = decodeString(xorChars(""));
    values[49] = decodeString(xorChars(""));
    values[50] = decodeString(xorChars(""));
    values[51] = decodeString(xorChars(""));
    values[52] = decodeString(xorChars(""));
    values[53] = decodeString(xorChars(""));
    values[54] = decodeString(xorChars(""));
    values[55] = decodeString(xorChars(""));
    values[56] = decodeString(xorChars(""));
    values[57] = decodeString(xorChars(""));
    values[58] = decodeString(xorChars(""));
    values[59] = decodeString(xorChars(""));
    values[60] = decodeString(xorChars(""));
    values[61] = decodeString(xorChars(""));
    values[62] = decodeString(xorChars(""));
    values[63] = decodeString(xorChars(""));
    values[64] = decodeString(xorChars(""));
    values[65] = decodeString(xorChars(""));
    values[66] = decodeString(xorChars(""));
    values[67] = decodeString(xorChars(""));
    values[68] = decodeString(xorChars(""));
    values[69] = decodeString(xorChars(""));
    values[70] = decodeString(xorChars(""));
    values[71] = decodeString(xorChars(""));
    values[72] = decodeString(xorChars(""));
    values[73] = decodeString(xorChars(""));
    values[74] = decodeString(xorChars(""));
    values[75] = decodeString(xorChars(""));
    values[76] = decodeString(xorChars(""));
    values[77] = decodeString(xorChars(""));
    values[78] = decodeString(xorChars(""));
    values[79] = decodeString(xorChars(""));
    values[80] = decodeString(xorChars(""));
    values[81] = decodeString(xorChars(""));
    values[82] = decodeString(xorChars(""));
    values[83] = decodeString(xorChars(""));
    values[84] = decodeString(xorChars(""));
    values[85] = decodeString(xorChars(""));
    values[86] = decodeString(xorChars(""));
    values[87] = decodeString(xorChars(""));
    values[88] = decodeString(xorChars(""));
    values[89] = decodeString(xorChars(""));
    values[90] = decodeString(xorChars(""));
    values[91] = decodeString(xorChars(""));
    values[92] = decodeString(xorChars(""));
    values[93] = decodeString(xorChars(""));
    values[94] = decodeString(xorChars(""));
    values[95] = decodeString(xorChars(""));
    values[96] = decodeString(xorChars(""));
    values[97] = decodeString(xorChars(""));
    values[98] = decodeString(xorChars(""));
    values[99] = decodeString(xorChars(""));
    values[100] = decodeString(xorChars(""));
    values[101] = decodeString(xorChars(""));
    values[102] = decodeString(xorChars(""));
    values[103] = decodeString(xorChars(""));
    values[104] = decodeString(xorChars(""));
    values[105] = decodeString(xorChars(""));
    values[106] = decodeString(xorChars(""));
    values[107] = decodeString(xorChars(""));
    values[108] = decodeString(xorChars(""));
    values[109] = decodeString(xorChars(""));
    values[110] = decodeString(xorChars(""));
    values[111] = decodeString(xorChars(""));
    values[112] = decodeString(xorChars(""));
    values[113] = decodeString(xorChars(""));
    values[114] = decodeString(xorChars(""));
    values[115] = decodeString(xorChars(""));
    values[116] = decodeString(xorChars(""));
    values[117] = decodeString(xorChars(""));
    values[118] = decodeString(xorChars(""));
    values[119] = decodeString(xorChars(""));
    values[120] = decodeString(xorChars(""));
    values[121] = decodeString(xorChars(""));
    values[122] = decodeString(xorChars(""));
    values[123] = decodeString(xorChars(""));
    values[124] = decodeString(xorChars(""));
    values[125] = decodeString(xorChars(""));
    values[126] = decodeString(xorChars(""));
    values[127] = decodeString(xorChars(""));
    values[128] = decodeString(xorChars(""));
    values[129] = decodeString(xorChars(""));
    values[130] = decodeString(xorChars(""));
    values[131] = decodeString(xorChars(""));
    values[132] = decodeString(xorChars(""));
    values[133] = decodeString(xorChars(""));
    values[134] = decodeString(xorChars(""));
    values[135] = decodeString(xorChars(""));
    values[136] = decodeString(xorChars(""));
    values[137] = decodeString(xorChars(""));
    values[138] = decodeString(xorChars(""));
    values[139] = decodeString(xorChars(""));
    values[140] = decodeString(xorChars(""));
    values[141] = decodeString(xorChars(""));
    values[142] = decodeString(xorChars(""));
    values[143] = decodeString(xorChars(""));
    values[144] = decodeString(xorChars(""));
    values[145] = decodeString(xorChars(""));
    values[146] = decodeString(xorChars(""));
    values[147] = decodeString(xorChars(""));
    values[148] = decodeString(xorChars(""));
    values[149] = decodeString(xorChars(""));
    values[150] = decodeString(xorChars(""));
    values[151] = decodeString(xorChars(""));
    values[152] = decodeString(xorChars(""));
    values[153] = decodeString(xorChars(""));
    values[154] = decodeString(xorChars(""));
    values[155] = decodeString(xorChars(""));
    values[156] = decodeString(xorChars(""));
    values[157] = decodeString(xorChars(""));
    values[158] = decodeString(xorChars(""));
    values[159] = decodeString(xorChars(""));
    values[160] = decodeString(xorChars(""));
    values[161] = decodeString(xorChars(""));
    values[162] = decodeString(xorChars(""));
    values[163] = decodeString(xorChars(""));
    values[164] = decodeString(xorChars(""));
    values[165] = decodeString(xorChars(""));
    values[166] = decodeString(xorChars(""));
    values[167] = decodeString(xorChars(""));
    values[168] = decodeString(xorChars(""));
    values[169] = decodeString(xorChars(""));
    values[170] = decodeString(xorChars(""));
    values[171] = decodeString(xorChars(""));
    values[172] = decodeString(xorChars(""));
    values[173] = decodeString(xorChars(""));
    values[174] = decodeString(xorChars(""));
    values[175] = decodeString(xorChars(""));
    values[176] = decodeString(xorChars(""));
    values[177] = decodeString(xorChars(""));
    values[178] = decodeString(xorChars(""));
    values[179] = decodeString(xorChars(""));
    values[180] = decodeString(xorChars(""));
    values[181] = decodeString(xorChars(""));
    values[182] = decodeString(xorChars(""));
    values[183] = decodeString(xorChars(""));
    values[184] = decodeString(xorChars(""));
    values[185] = decodeString(xorChars(""));
    values[186] = decodeString(xorChars(""));
    values[187] = decodeString(xorChars(""));
    values[188] = decodeString(xorChars(""));
    values[189] = decodeString(xorChars(""));
    values[190] = decodeString(xorChars(""));
    values[191] = decodeString(xorChars(""));
    values[192] = decodeString(xorChars(""));
    values[193] = decodeString(xorChars(""));
    values[194] = decodeString(xorChars(""));
    values[195] = decodeString(xorChars(""));
    values[196] = decodeString(xorChars(""));
    values[197] = decodeString(xorChars(""));
    values[198] = decodeString(xorChars(""));
    values[199] = decodeString(xorChars(""));
    values[200] = decodeString(xorChars(""));
    values[201] = decodeString(xorChars(""));
    values[202] = decodeString(xorChars(""));
    values[203] = decodeString(xorChars(""));
    values[204] = decodeString(xorChars(""));
    values[205] = decodeString(xorChars(""));
    values[206] = decodeString(xorChars(""));
    values[207] = decodeString(xorChars(""));
    // The static field is assigned only after every slot has been written, so no method ever sees
    // a partly filled table through it.
    strings = values;
    kmlServer = decodeString(xorChars(""));
    windowsOsPrefix = decodeString(xorChars(""));
  }
  
  /**
   * Builds the bean around a TileCache that it keeps for cache work during configuration updates
   * and reads.
   */
  public ServerAdmin(TileCache tc)
  {
    // The ArcObjects server runtime is initialized before the bean does anything else, because
    // later calls create ArcObjects through server contexts.
    new ServerInitializer().initializeServer("", 
      "", "");
    // The reference is stored as given, with no null check. Passing null would fail only later,
    // when updateConfiguration(List) or getConfiguration reaches the cache code.
    tileCache = tc;
  }
  
  // First pass of the string decoding: a single character is xor-ed with 6
  private static char[] xorChars(String str)
  {
    char[] strChars = str.toCharArray();
    // Only a one-character input is changed here. Longer arrays pass through untouched, so
    // decodeString does all of their work.
    if (strChars.length < 2) {
      strChars[0] = ((char)(strChars[0] ^ 0x6));
    }
    // Returns the same array it received, changed in place. decodeString then XORs that array
    // again.
    return strChars;
  }
  
  // Second pass of the string decoding: every character is xor-ed with a key repeating every five positions
  private static String decodeString(char[] chars)
  {
    // Length is read once. The do-while runs the body before it tests the length.
    int length = chars.length;
    int i = 0;
    do
    {
      int k;
      // The key depends on the position taken modulo 5, so the key sequence repeats every five
      // characters. For example, index 7 gives 7 % 5 = 2, which selects the third key, the same
      // one used at index 2.
      switch (i % 5)
      {
      case 0: 
        k = '\f';
        break;
      case 1: 
        k = 'O';
        break;
      case 2: 
        k = '\001';
        break;
      case 3: 
        k = '-';
        break;
      default: 
        k = '\006';
      }
      // XOR with a fixed key undoes itself, so running this same key sequence over the output
      // would give back the input.
      chars[i] = ((char)(chars[i] ^ k));
      i++;
    } while (i < length);
    // The result is interned. Equal strings therefore share one instance with other interned
    // strings, including string literals.
    return new String(chars).intern();
  }
  
  /**
   * Returns the first entry of the SOM list as a string. An UnknownHostException is logged and
   * wrapped. An empty list would throw IndexOutOfBoundsException, which is not wrapped.
   */
  public String getSOM()
  {
    try
    {
      return ManagerConfig.getSOMList().get(0).toString();
    }
    catch (UnknownHostException e)
    {
      logger.log(Level.SEVERE, "", e);
      throw new ManagerException(e);
    }
  }
  
  /**
   * Tries the given credentials against the host by connecting and fetching the admin object. Most
   * failures make it return false rather than throw.
   */
  public boolean checkConnection(String username, String password, String domain, String hostname)
  {
    ServerConnection serverCon = null;
    try
    {
      // The manager setting under strings[90] is copied into the JVM system properties before
      // connecting, and only when it is non-null and non-empty. The property then stays set for
      // the rest of the process.
      String concurrent = ManagerConfig.getProperty(strings[90]);
      if ((concurrent != null) && (concurrent.length() > 0)) {
        System.setProperty(strings[90], concurrent);
      }
      serverCon = new ServerConnection();
      serverCon.connect(hostname, domain, username, password);
      // The admin object is fetched only to prove that the connection works. The returned value is
      // thrown away, and any exception from this call leads to the catch block.
      serverCon.getServerObjectAdmin();
      return true;
    }
    catch (Exception e)
    {
      String msg = e.getMessage();
      // A failure whose message equals strings[89], ignoring case, is rethrown as ManagerException
      // carrying that message. Every other failure, including one with a null message, produces
      // false.
      if ((msg == null) || (!msg.equalsIgnoreCase(strings[89]))) {
        return false;
      }
      throw new ManagerException(msg);
    }
    finally
    {
      // Release runs whether the call succeeded or failed, and any error from the release is
      // swallowed. The method's result is therefore decided by the connect and admin steps alone.
      if (serverCon != null) {
        try
        {
          serverCon.release();
        }
        catch (Exception ex) {}
      }
    }
  }
  
  /**
   * Returns the manager's web service handler URL unchanged. filterConfigurations builds
   * per-service handler URLs from the same value.
   */
  public String getWSHandlerURL()
  {
    return ManagerConfig.getWSHandlerURL();
  }
  
  /**
   * Lists the server object types the server knows, each as a ServiceInfo with its web
   * capabilities and default capabilities when the server reports them.
   */
  public List<ServiceInfo> getTypes()
  {
    // The shared stop flag is read only once, at entry. When it is set, the loop below stops after
    // the first type.
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    try
    {
      List<ServiceInfo> types = new ArrayList();
      ServiceInfo serviceInfo = null;
      // The caller must run inside a Subject whose first principal is an ArcGISServerPrincipal.
      // With no Subject, an empty principal set or another principal type, the resulting exception
      // is caught below and turned into ManagerException. Every connecting method in this class
      // follows the same pattern.
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IEnumServerObjectType enumType = admin.getTypes();
      // getCount() is called again on every pass, and next() moves the enumeration forward once
      // per pass.
      for (int i = 0; i < enumType.getCount(); i++)
      {
        IServerObjectType type = enumType.next();
        // The type object is viewed through its second interface, which supplies the display name
        // used in the type string. A null display name is replaced before use.
        IServerObjectType2 type2 = new IServerObjectType2Proxy(type);
        String version = type2.getDisplayName();
        if (version == null) {
          version = "";
        }
        serviceInfo = new ServiceInfo();
        serviceInfo.setType(type.getName() + "" + version);
        IServerObjectType4 type4 = new IServerObjectType4Proxy(type2);
        // Capability lookup is optional. If either info property is missing or fails to convert,
        // the exception is swallowed and the type is still added, just without capabilities.
        try
        {
          IPropertySet capprop = type4.getInfo();
          // The strings[149] info value fills the list of all web capabilities, and the
          // strings[148] value fills the defaults. getExtensions reads the same two keys from
          // extension info.
          String supportedWebCapabilities = capprop.getProperty(strings[149]).toString();
          serviceInfo.setAllWebCapabilities(supportedWebCapabilities.split(""));
          String supportedExtensions = capprop.getProperty(strings[148]).toString();
          serviceInfo.setDefaultCapabilities(supportedExtensions.split(""));
        }
        catch (Exception ex) {}
        types.add(serviceInfo);
        if (isThreadInterrupted) {
          break;
        }
      }
      return types;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[147], e);
      // A null exception message adds nothing after the prefix, so the ManagerException text never
      // ends in the word "null".
      throw new ManagerException(strings[147] + (e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      // The connection is released after the list is built or after the failure is converted.
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Adds a new server configuration for each PublishInfo, starting it when bStart is set. It sends
   * a notification per service and returns true once the loop ends.
   */
  public boolean createConfiguration(List<PublishInfo> publishInfoList, boolean bStart)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    PublishInfo publishInfo = null;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      Iterator<PublishInfo> iterator = publishInfoList.iterator();
      while (iterator.hasNext())
      {
        publishInfo = iterator.next();
        // Each service begins as an empty configuration from the admin object. ServerAdminUtil
        // copies in the publish settings and default cache settings, and only then is it added to
        // the server. Adding before filling would register an incomplete configuration.
        IServerObjectConfiguration configuration = admin.createConfiguration();
        configuration = ServerAdminUtil.fromArcGISServerConfigProperties(publishInfo, configuration, connection, 
          serverPrincipal.getHostname());
        ServerAdminUtil.setDefaultCacheProperties(configuration, publishInfo.getType());
        admin.addConfiguration(configuration);
        // Services of type strings[47] are always started once so that their search folders can be
        // registered while they run. They are stopped again afterwards if the caller did not ask
        // for them to be started.
        if (publishInfo.getType().equals(strings[47]))
        {
          admin.startConfiguration(publishInfo.getName(), publishInfo.getType());
          ServerAdminUtil.registerSearchFldrs(publishInfo.getServiceProp(), publishInfo.getName(), connection);
          if (!bStart) {
            admin.stopConfiguration(publishInfo.getName(), publishInfo.getType());
          }
        }
        else if (bStart)
        {
          admin.startConfiguration(publishInfo.getName(), publishInfo.getType());
        }
        // Sent only after the add, and after any start or stop, has worked for this service. The
        // message names the service.
        sendNotification(new Notification(
          strings[44], 
          this, -1L, strings[46] + 
          publishInfo.getName()));
        // With the shared stop flag set, only the first service in the list is processed.
        if (isThreadInterrupted) {
          break;
        }
      }
      return true;
    }
    catch (Exception e)
    {
      // The first failure ends the whole batch. Services added earlier in the loop stay on the
      // server. The log and the failure notification name the failing service when one had been
      // reached.
      logger.log(Level.SEVERE, strings[45] + (publishInfo != null ? publishInfo.getName() : ""), e);
      sendNotification(new Notification(
        strings[44], 
        this, -1L, strings[49] + 
        (publishInfo != null ? publishInfo.getName() : "")));
      throw new ManagerException(strings[48] + (e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Stops and deletes each listed configuration, writing a success or failure status into each
   * ServiceInfo. It returns the same list object, changed in place.
   */
  public List<ServiceInfo> deleteConfigurations(List<ServiceInfo> serviceInfoList)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    String cfgName = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      // A null or empty list is returned as received, but only after a connection has been opened.
      // The connection is still released in the finally block.
      if ((serviceInfoList == null) || (serviceInfoList.size() == 0)) {
        return serviceInfoList;
      }
      for (ServiceInfo serInfo : serviceInfoList)
      {
        String cfg = serInfo.getName();
        String ams = serInfo.getType();
        cfgName = cfg;
        try
        {
          // The configuration is stopped before it is deleted. If the stop throws, the delete is
          // skipped and the item takes the failure path.
          serverAdmin.stopConfiguration(cfg, ams);
          
          serverAdmin.deleteConfiguration(cfg, ams);
          sendNotification(new Notification(
            strings[115], 
            this, -1L, strings[118] + 
            cfg + strings[21]));
          // A success status is set only after both calls return. Each item's failure is recorded
          // in its own ServiceInfo, and the loop moves on to the next item.
          serInfo.setStatus(strings[114]);
        }
        catch (Exception e)
        {
          sendNotification(new Notification(
            strings[115], 
            this, -1L, strings[117] + cfg));
          logger.log(Level.SEVERE, strings[116] + cfg, e);
          // The failure status joins the prefix, the configuration name and the exception message,
          // with a null message treated as empty.
          serInfo.setStatus(strings[113] + 
            cfg + " " + (
            e.getMessage() == null ? "" : e.getMessage()));
        }
        // The stop flag is checked after each item, whether that item succeeded or failed.
        if (isThreadInterrupted) {
          break;
        }
      }
      return serviceInfoList;
    }
    catch (Exception e)
    {
      // Reached only when connecting fails or the loop itself fails. The notification names the
      // last configuration attempted, which is null if none was reached.
      sendNotification(new Notification(
        strings[115], 
        this, -1L, strings[117] + cfgName));
      logger.log(Level.SEVERE, strings[116], e);
      throw new ManagerException(strings[113] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Pauses each listed configuration and records a status on each ServiceInfo. A notification is
   * sent only for successful pauses.
   */
  public List<ServiceInfo> pauseConfigurations(List<ServiceInfo> serviceInfoList)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    String cfgName = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      if ((serviceInfoList == null) || (serviceInfoList.size() == 0)) {
        return serviceInfoList;
      }
      for (ServiceInfo serInfo : serviceInfoList)
      {
        String cfg = serInfo.getName();
        String ams = serInfo.getType();
        cfgName = cfg;
        try
        {
          // Unlike deleteConfigurations, there is no stop first. The pause call alone decides
          // whether this item succeeds.
          serverAdmin.pauseConfiguration(cfg, ams);
          
          sendNotification(new Notification(
            strings[159], 
            this, -1L, strings[118] + 
            cfg + strings[156]));
          // The success status comes from strings[161]. A per-item failure is logged and recorded
          // without a notification.
          serInfo.setStatus(strings[161]);
        }
        catch (Exception e)
        {
          logger.log(Level.SEVERE, strings[158] + cfg, e);
          serInfo.setStatus(strings[157] + 
            cfg + " " + (
            e.getMessage() == null ? "" : e.getMessage()));
        }
        if (isThreadInterrupted) {
          break;
        }
      }
      return serviceInfoList;
    }
    catch (Exception e)
    {
      // Only failures outside the per-item handling reach this block. It sends a notification
      // naming the last configuration attempted and throws.
      sendNotification(new Notification(
        strings[159], 
        this, -1L, strings[155] + cfgName));
      logger.log(Level.SEVERE, strings[160], e);
      throw new ManagerException(strings[157] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Returns every configuration on the server. ServerAdminUtil.enumerateConfigurations does the
   * conversion, using the second admin interface for detail lookups.
   */
  public List<ServiceInfo> getConfigurations()
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      
      IServerObjectAdmin2 admin = new IServerObjectAdmin2Proxy(serverAdmin);
      return ServerAdminUtil.enumerateConfigurations(
        new IEnumServerObjectConfigurationProxy(serverAdmin.getConfigurations()), 
        admin);
    }
    catch (Exception e)
    {
      // A failed listing sends a fixed notification message, then logs and throws with the same
      // message prefixes that filterConfigurations uses.
      sendNotification(new Notification(
        strings[184], 
        this, -1L, strings[185]));
      
      logger.log(Level.SEVERE, strings[87], e);
      throw new ManagerException(strings[86] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Returns the configurations of one type, or of every type, that have the named extension
   * enabled and report status 0. Each entry carries a web service handler URL when one applies.
   */
  public List<ServiceInfo> filterConfigurations(String ams, String extension)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      
      IEnumServerObjectConfiguration cfgEnum = new IEnumServerObjectConfigurationProxy(
        serverAdmin.getConfigurations());
      List<ServiceInfo> list = new ArrayList();
      
      // A null ams, or one equal to the empty literal ignoring case, lets every type through.
      // Otherwise the type name must match ams, ignoring case.
      boolean isAmsEmpty = (ams == null) || (ams.equalsIgnoreCase(""));
      for (int i = 0; i < cfgEnum.getCount(); i++)
      {
        IServerObjectConfiguration cfg = cfgEnum.next();
        IServerObjectConfiguration2 cfg2 = 
          new IServerObjectConfiguration2Proxy(cfg);
        // The status is fetched for every configuration before the type test, so each
        // configuration costs one extra server call even when its type is filtered out.
        IServerObjectConfigurationStatus status = serverAdmin.getConfigurationStatus(
          cfg.getName(), cfg.getTypeName());
        // Only configurations whose status code is 0 go on to the extension check.
        if (((isAmsEmpty) || (ams.equalsIgnoreCase(cfg.getTypeName()))) && (status.getStatus() == 0)) {
          try
          {
            // An IOException from the extension check skips this configuration and continues the
            // loop.
            if (cfg2.isExtensionEnabled(extension))
            {
              ServiceInfo serInfo = new ServiceInfo();
              serInfo.setName(Util.extractConfigName(cfg.getName()));
              serInfo.setType(cfg.getTypeName());
              // The folder is taken from the full configuration name. Util.extractConfigName
              // supplies the short name shown as the service name.
              String fn = Util.extractFolderName(cfg.getName());
              serInfo.setFolderName(fn == "" ? "" + serverPrincipal.getHostname() + "" + 
                strings[85] : fn);
              try
              {
                // A handler URL is set only when the info property strings[88] equals strings[61]
                // and the manager has a handler URL. Any failure while reading info leaves the URL
                // cleared, not absent.
                IPropertySet props = cfg2.getInfo();
                Object inherint = props.getProperty(strings[88]);
                if ((inherint != null) && (inherint.toString().equals(strings[61])))
                {
                  String wsURL = ManagerConfig.getWSHandlerURL();
                  if (wsURL != null) {
                    serInfo.setWsHandlerURL(
                      wsURL + "" + cfg.getName() + "" + 
                      serInfo.getType() + "" + extension);
                  }
                  // When the shared stop flag is set, a URL just built is cleared again.
                  if (isThreadInterrupted) {
                    serInfo.setWsHandlerURL("");
                  }
                }
                else
                {
                  serInfo.setWsHandlerURL("");
                }
              }
              catch (Exception e)
              {
                serInfo.setWsHandlerURL("");
              }
              list.add(serInfo);
            }
          }
          catch (IOException ex) {}
        }
        // The flag is checked for every configuration, whether or not it matched, so with the flag
        // set only the first configuration is examined.
        if (isThreadInterrupted) {
          break;
        }
      }
      return list;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[87], e);
      throw new ManagerException(strings[86] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Lists the layers that the KML extension of a running service reports. They are returned as the
   * children of one unnamed parent LayerInfo.
   */
  public LayerInfo getKmlLayers(String svcName, String svcType)
  {
    ServerConnection connection = null;
    IServerContext serverContext = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      // A server context is created for the named service. Its server object is the one searched
      // for the KML extension, and the context is released in the finally block.
      serverContext = connection.getServerObjectManager().createServerContext(svcName, svcType);
      IServerObjectExtensionManager extMgr = 
        new IServerObjectExtensionManagerProxy(
        serverContext.getServerObject());
      // The extension is looked up by the kmlServer type name. Its ID list is returned as a string
      // and parsed by AoUtil.getLayers.
      IServerObjectExtension kmlExt = extMgr.findExtensionByTypeName(kmlServer);
      
      IKmlServer kmlService = new IKmlServerProxy(kmlExt);
      String serverJson = kmlService.getIDList();
      LayerInfo[] layers = AoUtil.getLayers(serverJson);
      
      LayerInfo layer = new LayerInfo();
      layer.setChildLayers(layers);
      return layer;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[75], e);
      throw new ManagerException(strings[74] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      // The connection is released before the context. An IOException while releasing the context
      // is swallowed, so cleanup never hides the result.
      if (connection != null) {
        connection.release();
      }
      try
      {
        if (serverContext != null) {
          serverContext.releaseContext();
        }
      }
      catch (IOException ex) {}
    }
  }
  
  /**
   * Starts each listed configuration and records a status per ServiceInfo. A notification is sent
   * for each success and each failure.
   */
  public List<ServiceInfo> startConfigurations(List<ServiceInfo> serviceInfoList)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    String cfgName = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      if ((serviceInfoList == null) || (serviceInfoList.size() == 0)) {
        return serviceInfoList;
      }
      for (ServiceInfo serInfo : serviceInfoList)
      {
        String cfg = serInfo.getName();
        String ams = serInfo.getType();
        cfgName = cfg;
        try
        {
          serverAdmin.startConfiguration(cfg, ams);
          
          sendNotification(new Notification(
            strings[131], 
            this, -1L, strings[118] + 
            cfg + strings[128]));
          // strings[68] marks a started service. updateConfiguration(List) compares a PublishInfo
          // status against the same entry to decide whether to restart after an update.
          serInfo.setStatus(strings[68]);
        }
        catch (Exception e)
        {
          sendNotification(new Notification(
            strings[131], 
            this, -1L, strings[130] + cfg));
          
          logger.log(Level.SEVERE, strings[127] + cfg, e);
          serInfo.setStatus(strings[127] + 
            cfg + " " + (
            e.getMessage() == null ? "" : e.getMessage()));
        }
        if (isThreadInterrupted) {
          break;
        }
      }
      return serviceInfoList;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[129] + cfgName, e);
      return serviceInfoList;
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Restarts each listed configuration with a stop followed by a start, recording a status per
   * item. No notifications are sent.
   */
  public List<ServiceInfo> restartConfigurations(List<ServiceInfo> serviceInfoList)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    String cfgName = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      if ((serviceInfoList == null) || (serviceInfoList.size() == 0)) {
        return serviceInfoList;
      }
      for (ServiceInfo serInfo : serviceInfoList)
      {
        String cfg = serInfo.getName();
        String ams = serInfo.getType();
        cfgName = cfg;
        try
        {
          // If the stop throws, the start is skipped and the item is marked as failed. A service
          // that was already stopped therefore fails here if the stop call rejects it.
          serverAdmin.stopConfiguration(cfg, ams);
          serverAdmin.startConfiguration(cfg, ams);
          
          serInfo.setStatus(strings[69]);
        }
        catch (Exception e)
        {
          logger.log(Level.SEVERE, strings[71] + cfg, e);
          serInfo.setStatus(strings[70] + 
            cfg + " " + (
            e.getMessage() == null ? "" : e.getMessage()));
        }
        if (isThreadInterrupted) {
          break;
        }
      }
      return serviceInfoList;
    }
    catch (Exception e)
    {
      // A failure before or around the loop is logged with the last name attempted and rethrown.
      // Statuses already written into the list are lost to the caller.
      logger.log(Level.SEVERE, strings[71] + cfgName, e);
      throw new ManagerException(strings[72] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Stops each listed configuration, records a status per ServiceInfo and sends a notification for
   * every item.
   */
  public List<ServiceInfo> stopConfigurations(List<ServiceInfo> serviceInfoList)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    String cfgName = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      if ((serviceInfoList == null) || (serviceInfoList.size() == 0)) {
        return serviceInfoList;
      }
      for (ServiceInfo serInfo : serviceInfoList)
      {
        String cfg = serInfo.getName();
        String ams = serInfo.getType();
        cfgName = cfg;
        try
        {
          // The stop is the only server call per item. Whether it throws decides which status the
          // item receives.
          serverAdmin.stopConfiguration(cfg, ams);
          
          sendNotification(new Notification(
            strings[199], 
            this, -1L, strings[118] + 
            cfg + strings[202]));
          serInfo.setStatus(strings[201]);
        }
        catch (Exception e)
        {
          sendNotification(new Notification(
            strings[199], 
            this, -1L, strings[118] + 
            cfg + strings[202]));
          
          logger.log(Level.SEVERE, strings[198] + cfg, e);
          serInfo.setStatus(strings[197] + 
            cfg + " " + (
            e.getMessage() == null ? "" : e.getMessage()));
        }
        if (isThreadInterrupted) {
          break;
        }
      }
      return serviceInfoList;
    }
    catch (Exception e)
    {
      // A connection or loop failure is logged with the last configuration name attempted and
      // rethrown with the strings[200] prefix.
      logger.log(Level.SEVERE, strings[198] + cfgName, e);
      throw new ManagerException(strings[200] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Applies edited settings to existing configurations, reconciling cache-related properties and
   * restarting services where the type and prior status require it. It returns true only if every
   * processed service succeeds.
   */
  public boolean updateConfiguration(List<PublishInfo> publishInfoList)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    PublishInfo publishInfo = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      Iterator<PublishInfo> iterator = publishInfoList.iterator();
      while (iterator.hasNext())
      {
        publishInfo = iterator.next();
        // The existing configuration is loaded first and then overwritten from the PublishInfo. A
        // configuration that does not exist makes this throw, which ends the whole batch.
        IServerObjectConfiguration configuration = 
          admin.getConfiguration(publishInfo.getName(), 
          publishInfo.getType());
        configuration = ServerAdminUtil.fromArcGISServerConfigProperties(publishInfo, configuration, connection, 
          serverPrincipal.getHostname());
        boolean bContinuePumpApplied = false;
        boolean bContinuePumpDowngraded = false;
        boolean bEnabledProgressive = false;
        // Cache properties are optional. When they are null, the cache flags keep their defaults
        // and every cache-property step below is skipped.
        Properties cacheProperties = publishInfo.getCacheProperties();
        if (cacheProperties != null)
        {
          // Boolean.valueOf reads a missing key as false. A cache without strings[60], strings[64]
          // or strings[67] is therefore treated as not applied, not downgraded and not
          // progressive.
          bContinuePumpApplied = Boolean.valueOf(cacheProperties.getProperty(strings[60])).booleanValue();
          bContinuePumpDowngraded = Boolean.valueOf(cacheProperties.getProperty(strings[64])).booleanValue();
          bEnabledProgressive = Boolean.valueOf(cacheProperties.getProperty(strings[67])).booleanValue();
          // First case: not applied, not downgraded and progressive. The tiling scheme is written
          // through tileCache, the cache directory is copied, and strings[60] is forced to
          // strings[61]. For example, applied false, downgraded false and progressive true takes
          // this branch.
          if ((!bContinuePumpApplied) && (!bContinuePumpDowngraded) && (bEnabledProgressive))
          {
            tileCache.writeTilingScheme(cacheProperties, publishInfo);
            configuration.getProperties().setProperty(strings[56], 
              cacheProperties.getProperty(strings[56]));
            // The service's cache folder is the cache directory plus the platform separator plus
            // the service name. With a directory value of /cache and a service named Roads on a
            // system using "/", the folder is /cache/Roads.
            String folder = cacheProperties.getProperty(strings[56]) + 
              File.separator + publishInfo.getName();
            configuration.getProperties().setProperty(strings[59], folder);
            try
            {
              // The key is removed before it is set. Failures in this pair are swallowed, so the
              // tiling scheme and folder settings stay in place even if this step fails.
              configuration.getProperties().removeProperty(
                strings[60]);
              configuration.getProperties().setProperty(
                strings[60], 
                strings[61]);
            }
            catch (Exception ex) {}
          }
          else if ((!bContinuePumpDowngraded) && 
            (cacheProperties.containsKey(strings[66])) && 
            (Boolean.parseBoolean(cacheProperties.getProperty(strings[66]))))
          {
            configuration.getProperties().removeProperty(
              strings[60]);
            configuration.getProperties().setProperty(
              strings[60], 
              strings[53]);
          }
          else
          {
            // In every other case, the strings[60] value is copied from the cache properties. A
            // missing value makes setProperty get null, and any error that causes is swallowed.
            try
            {
              configuration.getProperties().removeProperty(strings[60]);
              configuration.getProperties().setProperty(strings[60], 
                cacheProperties.getProperty(strings[60]));
            }
            catch (Exception ex) {}
          }
          try
          {
            // strings[64] is rewritten on every update. It becomes strings[61] only when both the
            // applied and downgraded flags are true, and strings[53] otherwise. For example,
            // applied true with downgraded false gives strings[53].
            configuration.getProperties().removeProperty(strings[64]);
            if ((bContinuePumpApplied) && (bContinuePumpDowngraded))
            {
              configuration.getProperties().setProperty(
                strings[64], 
                strings[61]);
              // With the shared stop flag set, the value just written is overwritten with
              // strings[53], so the strings[61] outcome does not last.
              if (isThreadInterrupted) {
                configuration.getProperties().setProperty(
                  strings[64], 
                  strings[53]);
              }
            }
            else
            {
              configuration.getProperties().setProperty(
                strings[64], 
                strings[53]);
            }
          }
          catch (Exception ex) {}
          try
          {
            // The three optional keys are cleared first and then set again only from non-null,
            // non-empty cache values. A blank value in the request therefore removes the key from
            // the configuration.
            configuration.getProperties().removeProperty(strings[55]);
            configuration.getProperties().removeProperty(strings[54]);
            configuration.getProperties().removeProperty(
              strings[52]);
            if ((publishInfo.getCacheProperties().getProperty(
              strings[55]) != null) && 
              (!cacheProperties.getProperty(strings[55]).equals("")))
            {
              configuration.getProperties().setProperty(
                strings[55], 
                cacheProperties.getProperty(strings[55]));
            }
            if ((publishInfo.getCacheProperties().getProperty(
              strings[54]) != null) && 
              (!cacheProperties.getProperty(strings[54]).equals("")))
            {
              configuration.getProperties().setProperty(
                strings[54], 
                cacheProperties.getProperty(strings[54]));
            }
            if ((publishInfo.getCacheProperties().getProperty(
              strings[52]) != null) && 
              (!cacheProperties.getProperty(strings[52]).equals("")))
            {
              configuration.getProperties().setProperty(
                strings[52], 
                cacheProperties.getProperty(strings[52]));
            }
          }
          catch (Exception ex) {}
        }
        // A service counts as started only if its PublishInfo status equals strings[68], the same
        // value that startConfigurations writes on success. A null status means not started.
        boolean isStarted = 
          (publishInfo.getStatus() != null) && 
          (publishInfo.getStatus().equals(strings[68]));
        // A started service of the gpServer type is stopped before the update is applied. The
        // isStarted check further down then starts it again.
        if ((isStarted) && (publishInfo.getType().equalsIgnoreCase(gpServer))) {
          admin.stopConfiguration(publishInfo.getName(), publishInfo.getType());
        }
        // Services of type strings[47] are updated and started so that their search folders can be
        // registered. isStarted is cleared first, so the generic restart below never runs for
        // them.
        if (publishInfo.getType().equalsIgnoreCase(strings[47]))
        {
          isStarted = false;
          IServerObjectConfigurationStatus status = admin.getConfigurationStatus(publishInfo.getName(), 
            publishInfo.getType());
          // When the status code is non-zero, the service is stopped again after registration.
          // When it is 0, it is left running after registration.
          if (status.getStatus() != 0)
          {
            admin.updateConfiguration(configuration);
            admin.startConfiguration(publishInfo.getName(), publishInfo.getType());
            
            ServerAdminUtil.registerSearchFldrs(publishInfo.getServiceProp(), publishInfo.getName(), connection);
            
            admin.stopConfiguration(publishInfo.getName(), publishInfo.getType());
            if (isThreadInterrupted)
            {
              admin.updateConfiguration(configuration);
              admin.startConfiguration(publishInfo.getName(), publishInfo.getType());
              ServerAdminUtil.registerSearchFldrs(publishInfo.getServiceProp(), 
                publishInfo.getName(), connection);
            }
          }
          else
          {
            admin.updateConfiguration(configuration);
            admin.startConfiguration(publishInfo.getName(), publishInfo.getType());
            ServerAdminUtil.registerSearchFldrs(publishInfo.getServiceProp(), publishInfo.getName(), connection);
          }
          // With the shared stop flag set, the configuration is written to the server a second
          // time after registration.
          if (isThreadInterrupted) {
            admin.updateConfiguration(configuration);
          }
        }
        else
        {
          // Other types get only the update call here. The configuration is written whether or not
          // the service is running.
          admin.updateConfiguration(configuration);
        }
        // Every started service other than a strings[47] one gets a start call after the update.
        // For gpServer types this undoes the stop above; for other types it is called on a service
        // that was not stopped.
        if (isStarted) {
          admin.startConfiguration(publishInfo.getName(), publishInfo.getType());
        }
        sendNotification(new Notification(
          strings[63], 
          this, -1L, strings[62] + 
          publishInfo.getName()));
        if (isThreadInterrupted) {
          break;
        }
      }
      return true;
    }
    catch (Exception e)
    {
      // The failure notification and log use publishInfo.getName(). This requires the loop to have
      // taken at least one item before the failure.
      sendNotification(new Notification(
        strings[63], 
        this, -1L, strings[58] + 
        publishInfo.getName()));
      
      logger.log(Level.SEVERE, strings[57] + publishInfo.getName(), e);
      throw new ManagerException(strings[65] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Updates an existing machine's capacity and description, or registers a new machine if that
   * fails. It returns true in both cases and throws only when creation fails too.
   */
  public boolean addMachine(String machineName, String description, Integer capacity)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      boolean bneedUpdate = false;
      // Any failure, whether looking up the machine or updating it, sets the flag that sends the
      // method down the create path. It is not limited to "machine not found".
      try
      {
        IServerMachine machine = admin.getMachine(machineName);
        try
        {
          IServerMachine2Proxy machine2 = new IServerMachine2Proxy(machine);
          machine2.setCapacity(capacity);
          // A null description leaves the stored description as it is. The capacity is always
          // overwritten, even with null.
          if (description != null) {
            machine2.setDescription(description);
          }
          admin.updateMachine(machine2);
          // A successful update returns at once. No notification is sent for an update, only for a
          // newly added machine.
          return true;
        }
        catch (Exception e)
        {
          bneedUpdate = true;
        }
      }
      catch (Exception ex)
      {
        bneedUpdate = true;
      }
      if (bneedUpdate)
      {
        // A new machine object is filled with name, optional description and capacity before it is
        // added. If the machine already exists but could not be updated, this add may also fail,
        // and the outer catch reports the failure.
        IServerMachine machine = admin.createMachine();
        machine.setName(machineName);
        if (description != null) {
          machine.setDescription(description);
        }
        IServerMachine2Proxy machine2 = new IServerMachine2Proxy(machine);
        machine2.setCapacity(capacity);
        admin.addMachine(machine);
        
        sendNotification(new Notification(
          strings[150], 
          this, -1L, 
          machineName + strings[154]));
      }
      return true;
    }
    catch (Exception e)
    {
      sendNotification(new Notification(
        strings[150], 
        this, -1L, 
        strings[151] + machineName));
      
      logger.log(Level.SEVERE, strings[153] + machineName, e);
      throw new ManagerException(strings[152] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Reads one machine's name, description and capacity into a ServerMachineInfo. Capacity comes
   * from the machine's second interface.
   */
  public ServerMachineInfo getMachine(String machineName)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IServerMachine machine = admin.getMachine(machineName);
      IServerMachine2 machine2 = new IServerMachine2Proxy(machine);
      ServerMachineInfo serverMachine = new ServerMachineInfo();
      serverMachine.setName(machine.getName());
      serverMachine.setDescription(machine.getDescription());
      serverMachine.setCapacity(machine2.getCapacity());
      return serverMachine;
    }
    catch (Exception e)
    {
      // A failed lookup sends a notification and throws. The notification, log and exception all
      // start with strings[172].
      sendNotification(new Notification(
        strings[173], 
        this, -1L, strings[172] + machineName));
      
      logger.log(Level.SEVERE, strings[172] + machineName, e);
      throw new ManagerException(strings[172] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Deletes a machine by name and sends a notification whose message ends with strings[21].
   * deleteConfigurations uses the same suffix.
   */
  public boolean deleteMachine(String machineName)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      admin.deleteMachine(machineName);
      
      sendNotification(new Notification(
        strings[20], 
        this, -1L, machineName + 
        strings[21]));
      return true;
    }
    catch (Exception e)
    {
      sendNotification(new Notification(
        strings[20], 
        this, -1L, strings[23] + machineName));
      
      logger.log(Level.SEVERE, strings[22] + machineName, e);
      throw new ManagerException(strings[22] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Loads the named machine, copies the new description and capacity onto it, and writes it back.
   * The name is only used for the lookup and is not changed.
   */
  public boolean updateMachine(ServerMachineInfo serverMachine)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IServerMachine machine = admin.getMachine(serverMachine.getName());
      machine.setDescription(serverMachine.getDescription());
      IServerMachine2Proxy machine2 = new IServerMachine2Proxy(machine);
      // Capacity is set through the second-interface proxy, but the original machine object is the
      // one passed to updateMachine. Both refer to the same underlying server object.
      machine2.setCapacity(serverMachine.getCapacity());
      
      admin.updateMachine(machine);
      
      sendNotification(new Notification(
        strings[142], 
        this, -1L, serverMachine.getName() + 
        strings[124]));
      return true;
    }
    catch (Exception e)
    {
      sendNotification(new Notification(
        strings[142], 
        this, -1L, strings[144] + serverMachine.getName()));
      
      logger.log(Level.SEVERE, strings[141] + serverMachine.getName(), e);
      throw new ManagerException(strings[143] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Lists every server machine with its description, capacity and enabled state. The enabled state
   * comes from the admin object's status interface, asked once per machine name.
   */
  public List<ServerMachineInfo> getMachines()
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    try
    {
      List<ServerMachineInfo> machinelist = null;
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IEnumServerMachine enumMachine = admin.getMachines();
      // The list is created only when the server returns an enumeration.
      if (enumMachine != null) {
        machinelist = new ArrayList();
      }
      ServerMachineInfo serverMachine = null;
      for (int i = 0; i < enumMachine.getCount(); i++)
      {
        IServerMachine machine = enumMachine.next();
        IServerMachine2Proxy machine2 = new IServerMachine2Proxy(machine);
        
        String instance = machine.getName();
        serverMachine = new ServerMachineInfo(instance, machine.getDescription(), machine2.getCapacity());
        
        // The admin object is viewed as IServerStatus to read each machine's status. A new proxy
        // is built on every pass, but it always wraps the same admin.
        IServerStatus status = new IServerStatusProxy(admin);
        serverMachine.setEnabled(status.getMachineStatus(instance).isEnabled());
        machinelist.add(serverMachine);
        if (isThreadInterrupted) {
          break;
        }
      }
      return machinelist;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[166] + e);
      throw new ManagerException(strings[165] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Returns the names of the maps (data frames) in a map service. It connects a MapServer created
   * inside an empty server context and reads each map name.
   */
  public List<String> listDataFrames(String mapServiceName)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    IServerContext context = null;
    try
    {
      List<String> list = new ArrayList();
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      // An empty context is enough here because the MapServer is created inside it and then
      // connected to the named service.
      context = connection.getServerObjectManager().createServerContext("", "");
      
      MapServer mapServer = null;
      // Creation by class is tried first. If it fails, the object is created by the strings[183]
      // identifier and connected again. A failure of the second attempt ends the method.
      try
      {
        Object arcObj = 
          AoUtil.createArcObject(context, MapServer.class);
        mapServer = new MapServer(arcObj);
        mapServer.connect(mapServiceName);
      }
      catch (Exception ex)
      {
        Object arcObj = 
          AoUtil.createArcObject(context, strings[183]);
        mapServer = new MapServer(arcObj);
        mapServer.connect(mapServiceName);
      }
      for (int i = 0; i < mapServer.getMapCount(); i++)
      {
        String mapName = mapServer.getMapName(i);
        // Null map names are skipped, so the list can be shorter than getMapCount().
        if (mapName != null) {
          list.add(mapName);
        }
        if (isThreadInterrupted) {
          break;
        }
      }
      return list;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[182], e);
      throw new ManagerException(strings[182] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      // The context is released before the connection, and an IOException during its release is
      // swallowed.
      if (context != null) {
        try
        {
          context.releaseContext();
        }
        catch (IOException ex) {}
      }
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Returns the server directories of one type. The input type is handled separately: it is a
   * single synthetic entry built from an admin property, not from the server's directory list.
   */
  public List<DirectoryInfo> getServerDirectories(Integer directoryType)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    try
    {
      List<DirectoryInfo> directories = new ArrayList();
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      // The input type is answered from admin property strings[126] with the fixed URL
      // strings[139]. If the property is missing or cannot be read, the path is left as
      // initialized and the failure is logged.
      if (directoryType.intValue() == DirectoryInfo.esriSDTypeinput)
      {
        String path = "";
        try
        {
          if (admin.getProperties().getProperty(strings[126]) != null) {
            path = admin.getProperties().getProperty(
              strings[126]).toString();
          }
        }
        catch (Exception ex)
        {
          logger.log(Level.SEVERE, strings[140], ex);
        }
        DirectoryInfo directoryBean = new DirectoryInfo();
        directoryBean.setType(DirectoryInfo.esriSDTypeinput);
        directoryBean.setPath(path);
        directoryBean.setURL(strings[139]);
        directories.add(directoryBean);
        
        return directories;
      }
      IEnumServerDirectory enumDirectory = new IEnumServerDirectoryProxy(admin.getServerDirectories());
      
      IServerDirectory serverDirectory = null;
      // Each bean type is mapped to a server directory type code. Output is 0, cache is 1, jobs is
      // 2 and index is 3; addServerDirectory and getServerDirectory use the same codes. For
      // example, esriSDTypeCache keeps only directories whose type is 1.
      switch (directoryType.intValue())
      {
      case DirectoryInfo.esriSDTypeOutput: 
        for (int i = 0; i < enumDirectory.getCount(); i++)
        {
          serverDirectory = enumDirectory.next();
          
          IServerDirectory2 serverDirectory2 = 
            new IServerDirectory2Proxy(serverDirectory);
          // Only directories whose type code is 0 are copied. Every directory is still read from
          // the enumeration to reach the ones after it.
          if (serverDirectory2.getType() == 0)
          {
            DirectoryInfo directory = new DirectoryInfo();
            directory.setType(serverDirectory2.getType());
            directory.setDescription(serverDirectory.getDescription());
            directory.setPath(serverDirectory.getPath());
            directory.setURL(serverDirectory.getURL());
            directories.add(directory);
          }
          if (isThreadInterrupted) {
            break;
          }
        }
        break;
      case DirectoryInfo.esriSDTypeCache: 
        for (int i = 0; i < enumDirectory.getCount(); i++)
        {
          serverDirectory = enumDirectory.next();
          
          IServerDirectory2 serverDirectory2 = 
            new IServerDirectory2Proxy(serverDirectory);
          // Keeps directories whose type code is 1, using the same copy of description, path and
          // URL as the output case.
          if (serverDirectory2.getType() == 1)
          {
            DirectoryInfo directory = new DirectoryInfo();
            directory.setType(serverDirectory2.getType());
            directory.setDescription(serverDirectory.getDescription());
            directory.setPath(serverDirectory.getPath());
            directory.setURL(serverDirectory.getURL());
            directories.add(directory);
          }
          if (isThreadInterrupted) {
            break;
          }
        }
        break;
      case DirectoryInfo.esriSDTypeJobs: 
        for (int i = 0; i < enumDirectory.getCount(); i++)
        {
          serverDirectory = enumDirectory.next();
          
          IServerDirectory2 serverDirectory2 = 
            new IServerDirectory2Proxy(serverDirectory);
          // Keeps directories whose type code is 2.
          if (serverDirectory2.getType() == 2)
          {
            DirectoryInfo directory = new DirectoryInfo();
            directory.setType(serverDirectory2.getType());
            directory.setDescription(serverDirectory.getDescription());
            directory.setPath(serverDirectory.getPath());
            directory.setURL(serverDirectory.getURL());
            directories.add(directory);
          }
          if (isThreadInterrupted) {
            break;
          }
        }
        break;
      case DirectoryInfo.esriSDTypeIndex: 
        for (int i = 0; i < enumDirectory.getCount(); i++)
        {
          serverDirectory = enumDirectory.next();
          
          IServerDirectory2 serverDirectory2 = 
            new IServerDirectory2Proxy(serverDirectory);
          // Keeps directories whose type code is 3.
          if (serverDirectory2.getType() == 3)
          {
            DirectoryInfo directory = new DirectoryInfo();
            directory.setType(serverDirectory2.getType());
            directory.setDescription(serverDirectory.getDescription());
            directory.setPath(serverDirectory.getPath());
            directory.setURL(serverDirectory.getURL());
            directories.add(directory);
          }
          if (isThreadInterrupted) {
            break;
          }
        }
        break;
      // Any other requested type returns every directory, each tagged with its own server type
      // code.
      default: 
        for (int i = 0; i < enumDirectory.getCount(); i++)
        {
          serverDirectory = enumDirectory.next();
          DirectoryInfo directory = new DirectoryInfo();
          directory.setDescription(serverDirectory.getDescription());
          directory.setPath(serverDirectory.getPath());
          directory.setURL(serverDirectory.getURL());
          IServerDirectory2 serverDirectory2 = 
            new IServerDirectory2Proxy(serverDirectory);
          directory.setType(serverDirectory2.getType());
          directories.add(directory);
          if (isThreadInterrupted) {
            break;
          }
        }
      }
      return directories;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[138], e);
      throw new ManagerException(strings[138] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Creates a server directory from a bean, translating the bean's cleaning mode and type into
   * server codes. It sends a notification naming the path.
   */
  public void addServerDirectory(DirectoryInfo directoryBean)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      // Input directories are not added as server directories, so the method returns without any
      // change or notification. updateServerDirectory stores their path as an admin property
      // instead.
      if (directoryBean.getType() == DirectoryInfo.esriSDTypeinput) {
        return;
      }
      IServerDirectory serverDirectory = serverAdmin.createServerDirectory();
      // -1 means "not mapped". The server object keeps its own default for a field whose bean
      // value matches no case below.
      int cleaningMode = -1;
      int type = -1;
      // Cleaning modes of the bean map to the server's cleaning modes
      switch (directoryBean.getCleaningMode())
      {
      case DirectoryInfo.esriSDCAbsolute: 
        cleaningMode = 2;
        break;
      case DirectoryInfo.esriSDCNone: 
        cleaningMode = 0;
        break;
      case DirectoryInfo.esriSDCSliding: 
        cleaningMode = 1;
      }
      // For example, a bean of type esriSDTypeJobs becomes code 2. An unmatched type leaves -1,
      // and the type is not set.
      switch (directoryBean.getType())
      {
      case DirectoryInfo.esriSDTypeOutput: 
        type = 0;
        break;
      case DirectoryInfo.esriSDTypeCache: 
        type = 1;
        break;
      case DirectoryInfo.esriSDTypeJobs: 
        type = 2;
        break;
      case DirectoryInfo.esriSDTypeIndex: 
        type = 3;
      }
      if (type != -1)
      {
        IServerDirectory2 serverDirectory2 = 
          new IServerDirectory2Proxy(serverDirectory);
        serverDirectory2.setType(type);
      }
      if (cleaningMode != -1) {
        serverDirectory.setCleaningMode(cleaningMode);
      }
      // A maximum file age of -1 means "not given". getServerDirectory and updateServerDirectory
      // use 0 for the same purpose.
      if (directoryBean.getMaxFileAge() != -1) {
        serverDirectory.setMaxFileAge(directoryBean.getMaxFileAge());
      }
      serverDirectory.setPath(directoryBean.getPath());
      serverDirectory.setURL(directoryBean.getURL());
      serverDirectory.setDescription(directoryBean.getDescription());
      
      // The directory is added only after path, URL and description are set, so the server sees a
      // complete object.
      serverAdmin.addServerDirectory(serverDirectory);
      
      sendNotification(new Notification(
        strings[196], 
        this, -1L, directoryBean.getPath() + 
        strings[194]));
    }
    catch (Exception e)
    {
      sendNotification(new Notification(
        strings[196], 
        this, -1L, strings[193] + 
        directoryBean.getPath()));
      
      logger.log(Level.SEVERE, strings[195] + directoryBean.getPath(), e);
      throw new ManagerException(strings[195] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Loads a named server directory and translates its server codes back into bean constants, the
   * reverse of addServerDirectory.
   */
  public DirectoryInfo getServerDirectory(String directoryName)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IServerDirectory serverDirectory = 
        admin.getServerDirectory(directoryName);
      
      // Server cleaning modes map back to the bean's cleaning modes
      int cleaningMode = -1;
      switch (serverDirectory.getCleaningMode())
      {
      case 0: 
        cleaningMode = DirectoryInfo.esriSDCNone;
        break;
      case 1: 
        cleaningMode = DirectoryInfo.esriSDCSliding;
        break;
      case 2: 
        cleaningMode = DirectoryInfo.esriSDCAbsolute;
      }
      IServerDirectory2 serverDirectory2 = 
        new IServerDirectory2Proxy(serverDirectory);
      // An unknown server type code becomes esriSDTypeOutput. A directory with code 7, for
      // instance, would be reported as an output directory.
      int type = serverDirectory2.getType();
      DirectoryInfo directoryBean = new DirectoryInfo();
      int beanType;
      switch (type)
      {
      case 0: 
        beanType = DirectoryInfo.esriSDTypeOutput;
        break;
      case 1: 
        beanType = DirectoryInfo.esriSDTypeCache;
        break;
      case 2: 
        beanType = DirectoryInfo.esriSDTypeJobs;
        break;
      case 3: 
        beanType = DirectoryInfo.esriSDTypeIndex;
        break;
      default: 
        beanType = DirectoryInfo.esriSDTypeOutput;
      }
      directoryBean.setType(beanType);
      // An unknown cleaning mode leaves the bean's default in place, and so does a maximum file
      // age of 0.
      if (cleaningMode != -1) {
        directoryBean.setCleaningMode(cleaningMode);
      }
      if (serverDirectory.getMaxFileAge() != 0) {
        directoryBean.setMaxFileAge(serverDirectory.getMaxFileAge());
      }
      directoryBean.setPath(serverDirectory.getPath());
      directoryBean.setURL(serverDirectory.getURL());
      directoryBean.setDescription(serverDirectory.getDescription());
      
      return directoryBean;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[132] + directoryName, e);
      throw new ManagerException(strings[132] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Deletes a server directory by name and sends a notification before returning.
   */
  public void deleteServerDirectory(String directoryName)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      admin.deleteServerDirectory(directoryName);
      
      sendNotification(new Notification(
        strings[112], 
        this, -1L, strings[109] + 
        directoryName + strings[108]));
    }
    catch (Exception e)
    {
      sendNotification(new Notification(
        strings[112], 
        this, -1L, strings[107] + directoryName));
      
      logger.log(Level.SEVERE, strings[111] + directoryName, e);
      // Unlike its neighbours, this message appends e.getMessage() directly, so a null message
      // appears as "null" in the text.
      throw new ManagerException(strings[110] + e.getMessage());
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Updates a server directory from a bean. The input type is stored as an admin property, and
   * every other type is matched to a server directory whose name is the bean's path.
   */
  public void updateServerDirectory(DirectoryInfo serverDirectoryMBean)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      if (serverDirectoryMBean.getType() == DirectoryInfo.esriSDTypeinput)
      {
        if ((serverDirectoryMBean.getPath() == null) && 
          (serverDirectoryMBean.getPath().length() <= 0)) {
          throw new ManagerException(strings[125]);
        }
        // For the input type, the path is written to admin property strings[126], the same key
        // that getServerDirectories reads. The method then returns without sending a notification.
        IPropertySet ps = admin.getProperties();
        ps.setProperty(strings[126], 
          serverDirectoryMBean.getPath());
        admin.setProperties(ps);
        return;
      }
      // The bean's path doubles as the lookup name. If the path changes, the old directory can no
      // longer be found by its old name through this method.
      IServerDirectory serverDirectory = 
        admin.getServerDirectory(serverDirectoryMBean.getPath());
      int cleaningMode = -1;
      int type = -1;
      // Type and cleaning-mode translation follow the same code tables as addServerDirectory.
      // Unmatched values leave the server's current setting unchanged.
      switch (serverDirectoryMBean.getType())
      {
      case DirectoryInfo.esriSDTypeOutput: 
        type = 0;
        break;
      case DirectoryInfo.esriSDTypeCache: 
        type = 1;
        break;
      case DirectoryInfo.esriSDTypeJobs: 
        type = 2;
        break;
      case DirectoryInfo.esriSDTypeIndex: 
        type = 3;
      }
      if (type != -1)
      {
        IServerDirectory2 serverDirectory2 = 
          new IServerDirectory2Proxy(serverDirectory);
        serverDirectory2.setType(type);
      }
      switch (serverDirectoryMBean.getCleaningMode())
      {
      case DirectoryInfo.esriSDCAbsolute: 
        cleaningMode = 2;
        break;
      case DirectoryInfo.esriSDCNone: 
        cleaningMode = 0;
        break;
      case DirectoryInfo.esriSDCSliding: 
        cleaningMode = 1;
      }
      if (cleaningMode != -1) {
        serverDirectory.setCleaningMode(cleaningMode);
      }
      // A maximum file age of 0 leaves the current value in place. Any other value, including -1,
      // is written.
      if (serverDirectoryMBean.getMaxFileAge() != 0) {
        serverDirectory.setMaxFileAge(serverDirectoryMBean.getMaxFileAge());
      }
      serverDirectory.setPath(serverDirectoryMBean.getPath());
      serverDirectory.setURL(serverDirectoryMBean.getURL());
      serverDirectory.setDescription(serverDirectoryMBean.getDescription());
      
      admin.updateServerDirectory(serverDirectory);
      
      sendNotification(new Notification(
        strings[121], 
        this, -1L, serverDirectoryMBean.getPath() + 
        strings[124]));
    }
    catch (Exception e)
    {
      sendNotification(new Notification(
        strings[121], 
        this, -1L, strings[123] + 
        serverDirectoryMBean.getPath()));
      logger.log(Level.SEVERE, strings[120] + serverDirectoryMBean.getPath(), e);
      throw new ManagerException(strings[122] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Opens an SDE workspace from the given connection settings and returns the names of the
   * locators it holds. Every ArcObject it created is released in the finally block.
   */
  public List<String> getSdeLocators(String server, String instance, String database, String osAuthentication, String username, String password, String version)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    IServerContext context = null;
    LocatorManager locatorMgr = null;
    SdeWorkspaceFactory sdeWorkspaceFactory = null;
    ILocatorWorkspace locatorWorkspace = null;
    ServerConnection connection = null;
    try
    {
      List<String> sdeLocators = new ArrayList();
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      // An empty server context hosts the LocatorManager, the workspace factory and the property
      // set, so all of them live on the server side.
      context = connection.getServerObjectManager().createServerContext("", "");
      
      locatorMgr = 
        new LocatorManager(
        AoUtil.createArcObject(context, 
        LocatorManager.class));
      sdeWorkspaceFactory = 
        new SdeWorkspaceFactory(
        AoUtil.createArcObject(context, 
        SdeWorkspaceFactory.class));
      
      IPropertySet props = 
        new PropertySet(AoUtil.createArcObject(context, 
        PropertySet.class));
      // Server, instance and database are set under strings[101], strings[106] and strings[97].
      // Those are the same keys that getSdeRasters sets.
      props.setProperty(strings[101], server);
      props.setProperty(strings[106], instance);
      props.setProperty(strings[97], database);
      // A null authentication value is replaced by strings[103]. The comparison further down then
      // treats it the same as an explicit strings[103].
      if (osAuthentication != null)
      {
        props.setProperty(strings[99], osAuthentication);
        if (isThreadInterrupted)
        {
          // With the shared stop flag set, the shared GisServer.counter is incremented and
          // authentication is forced to strings[103]. getSdeRasters reads this counter after its
          // own work.
          GisServer.counter++;
          osAuthentication = strings[103];
          props.setProperty(strings[99], 
            osAuthentication);
        }
      }
      else
      {
        osAuthentication = strings[103];
        props.setProperty(strings[99], osAuthentication);
      }
      // The user name and password are sent only when authentication equals strings[103], ignoring
      // case. Any other value connects without them.
      if (osAuthentication.equalsIgnoreCase(strings[103]))
      {
        props.setProperty(strings[105], username);
        props.setProperty(strings[102], password);
      }
      props.setProperty(strings[104], version);
      // The workspace is opened with window handle 0 and wrapped as a locator workspace.
      locatorWorkspace = locatorMgr.getLocatorWorkspace(
        sdeWorkspaceFactory.open(props, 0));
      
      // Locator names are read through the enumeration's count. The stop flag cuts the list after
      // the first name.
      IEnumLocatorName locatorNames = locatorWorkspace.getLocatorNames(1, "");
      for (int i = 0; i < locatorNames.getCount(); i++)
      {
        sdeLocators.add(locatorNames.next().getName());
        if (isThreadInterrupted) {
          break;
        }
      }
      return sdeLocators;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[181], e);
      throw new ManagerException(strings[181] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      // Release order runs from the factory and manager through the locator workspace to the
      // context and connection. Each step swallows its own error so that every later release still
      // runs.
      if (sdeWorkspaceFactory != null) {
        try
        {
          Cleaner.release(sdeWorkspaceFactory);
        }
        catch (Exception ex) {}
      }
      if (locatorMgr != null) {
        try
        {
          Cleaner.release(locatorMgr);
        }
        catch (Exception ex) {}
      }
      if (locatorWorkspace != null) {
        try
        {
          Cleaner.release(locatorWorkspace);
        }
        catch (Exception ex) {}
      }
      if (context != null) {
        try
        {
          context.releaseContext();
        }
        catch (IOException ex) {}
      }
      if (connection != null) {
        try
        {
          connection.release();
        }
        catch (Exception ex) {}
      }
    }
  }
  
  /**
   * Lists locators in a local geodatabase path through ServerAdminUtil.getDataSets. A null or
   * empty path is rejected with ManagerException before any work is done.
   */
  public List<String> getLocators(String geodatabase)
  {
    List<String> locators = null;
    if ((geodatabase == null) || ((geodatabase != null) && (geodatabase.equals("")))) {
      throw new ManagerException(strings[26]);
    }
    locators = ServerAdminUtil.getDataSets(geodatabase, 24);
    
    return locators;
  }
  
  /**
   * Opens an SDE workspace as getSdeLocators does and collects the names of every dataset that
   * ServerAdminUtil.getDatasets returns for dataset types 12 and 29.
   */
  public List<String> getSdeRasters(String server, String instance, String database, String osAuthentication, String username, String password, String version)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    IServerContext context = null;
    IWorkspace workspace = null;
    SdeWorkspaceFactory sdeWorkspaceFactory = null;
    ServerConnection connection = null;
    IDataset dataset = null;
    List<String> result;
    try
    {
      List<String> sdeRasters = new ArrayList();
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      context = connection.getServerObjectManager().createServerContext("", "");
      sdeWorkspaceFactory = 
        new SdeWorkspaceFactory(
        AoUtil.createArcObject(context, 
        SdeWorkspaceFactory.class));
      
      IPropertySet props = 
        new PropertySet(AoUtil.createArcObject(context, 
        PropertySet.class));
      props.setProperty(strings[101], server);
      props.setProperty(strings[106], instance);
      props.setProperty(strings[97], database);
      // Authentication handling matches getSdeLocators, except that the shared counter is not
      // incremented here.
      if (osAuthentication != null)
      {
        props.setProperty(strings[99], osAuthentication);
        if (isThreadInterrupted)
        {
          osAuthentication = strings[103];
          props.setProperty(strings[99], 
            osAuthentication);
        }
      }
      else
      {
        osAuthentication = strings[103];
        props.setProperty(strings[99], osAuthentication);
      }
      if (osAuthentication.equalsIgnoreCase(strings[103]))
      {
        props.setProperty(strings[105], username);
        props.setProperty(strings[102], password);
      }
      props.setProperty(strings[104], version);
      workspace = sdeWorkspaceFactory.open(props, 0);
      // Each enumeration is read until next() returns null or throws. Either case sets dataset to
      // null and moves on to the next enumeration.
      for (IEnumDataset enumDataset : ServerAdminUtil.getDatasets(workspace, 12, 29)) {
        while (true)
        {
          try
          {
            dataset = enumDataset.next();
            // A null dataset makes getName() throw, and the catch treats that exception as the end
            // of the enumeration.
            sdeRasters.add(dataset.getName());
          }
          catch (Exception ex)
          {
            dataset = null;
          }
          if (dataset == null) {
            break;
          }
        }
      }
      // The result is held in a local so that the shared-flag step after the finally block can run
      // before the method returns.
      result = sdeRasters;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[98], e);
      throw new ManagerException(strings[100] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (workspace != null) {
        try
        {
          Cleaner.release(workspace);
        }
        catch (Exception ex) {}
      }
      if (sdeWorkspaceFactory != null) {
        try
        {
          Cleaner.release(sdeWorkspaceFactory);
        }
        catch (Exception ex) {}
      }
      // dataset holds only the last value read, which is normally null once an enumeration ends.
      // This release therefore acts only if the loop stopped early.
      if (dataset != null) {
        try
        {
          Cleaner.release(dataset);
        }
        catch (Exception ex) {}
      }
      if (context != null) {
        try
        {
          context.releaseContext();
        }
        catch (IOException ex) {}
      }
      if (connection != null) {
        try
        {
          connection.release();
        }
        catch (Exception ex) {}
      }
    }
    // Once getSdeLocators has bumped GisServer.counter, this writes the opposite of the flag value
    // read at entry back into SoeManager.stopRequested. The change affects every later method that
    // reads the flag.
    if (GisServer.counter != 0) {
      SoeManager.stopRequested = !isThreadInterrupted;
    }
    return result;
  }
  
  /**
   * Lists raster datasets in a workspace or folder path through ServerAdminUtil.getDataSets with
   * types 12 and 29. A null or empty path is rejected with the strings[26] message.
   */
  public List<String> getRasters(String workspaceOrFolder)
  {
    List<String> rasterList = null;
    if ((workspaceOrFolder == null) || ((workspaceOrFolder != null) && (workspaceOrFolder.equals(""))))
    {
      throw new ManagerException(strings[26]);
    }
    rasterList = ServerAdminUtil.getDataSets(workspaceOrFolder, 12, 29);
    
    return rasterList;
  }
  
  /**
   * Loads one configuration and fills the PublishInfo subclass that matches its type, choosing by
   * case-insensitive type name. Map and geodata services also get their output directory
   * description, and map services get their cache properties.
   */
  public PublishInfo getConfiguration(String cfgName, String ams)
  {
    ServerConnection connection = null;
    IServerContext context = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IServerObjectConfiguration serverObjectConfiguration = 
        admin.getConfiguration(cfgName, ams);
      // Extension types and status are fetched before dispatch, because every branch passes them
      // to ServerAdminUtil.toServerConfigProperties.
      IServerObjectAdmin2 admin2 = 
        new IServerObjectAdmin2Proxy(admin);
      IEnumServerObjectExtensionType extensionTypes = 
        admin2.getExtensionTypes(ams);
      IServerObjectConfigurationStatus status = 
        admin.getConfigurationStatus(cfgName, ams);
      
      PublishInfo publishInfo = null;
      // The tests run in a fixed order: strings[47], MAP, strings[178], strings[180], gdServer,
      // gpServer, strings[177]. A type matching none of them gets a plain PublishInfo.
      if (ams.equalsIgnoreCase(strings[47]))
      {
        publishInfo = new SearchServerPublishInfo();
        publishInfo = 
          ServerAdminUtil.toServerConfigProperties(publishInfo, 
          serverObjectConfiguration, status, extensionTypes);
        return ServerAdminUtil.toSearchServerConfigProperties(
          (SearchServerPublishInfo)publishInfo, 
          serverObjectConfiguration, connection);
      }
      if (ams.equalsIgnoreCase(MAP))
      {
        publishInfo = new MapServerPublishInfo();
        publishInfo = 
          ServerAdminUtil.toServerConfigProperties(publishInfo, 
          serverObjectConfiguration, status, extensionTypes);
        publishInfo = 
          ServerAdminUtil.toMapServerConfigProperties(admin, 
          (MapServerPublishInfo)publishInfo, serverObjectConfiguration);
        // Looking up the output directory description is best-effort. If the directory is missing
        // or the lookup fails, the description is left unset and no error is raised.
        try
        {
          if (((MapServerPublishInfo)publishInfo).getOutputDir() != null)
          {
            IServerDirectory outputDir = admin.getServerDirectory(
              ((MapServerPublishInfo)publishInfo).getOutputDir());
            ((MapServerPublishInfo)publishInfo).setOutputDirDescription(
              outputDir.getDescription());
          }
        }
        catch (Exception ex) {}
        try
        {
          // A context for the service itself is needed so that the tile cache can read its cache
          // properties. Any failure leaves the cache properties unset. The context is released in
          // the finally block.
          context = connection.getServerObjectManager().createServerContext(cfgName, ams);
          Properties cacheProperties = 
            tileCache.getCacheProperties(context, 
            serverObjectConfiguration, cfgName, ams);
          ((MapServerPublishInfo)publishInfo).setCacheProperties(cacheProperties);
        }
        catch (Exception ex) {}
        return publishInfo;
      }
      if (ams.equalsIgnoreCase(strings[178]))
      {
        publishInfo = new GeocodeServerPublishInfo();
        publishInfo = 
          ServerAdminUtil.toServerConfigProperties(publishInfo, 
          serverObjectConfiguration, status, extensionTypes);
        return ServerAdminUtil.toGeocodeServerConfigProperties(
          (GeocodeServerPublishInfo)publishInfo, 
          serverObjectConfiguration);
      }
      if (ams.equalsIgnoreCase(strings[180]))
      {
        publishInfo = new GlobeServerPublishInfo();
        publishInfo = 
          ServerAdminUtil.toServerConfigProperties(publishInfo, 
          serverObjectConfiguration, status, extensionTypes);
        return ServerAdminUtil.toGlobeServerConfigProperties(
          (GlobeServerPublishInfo)publishInfo, 
          serverObjectConfiguration);
      }
      if (ams.equalsIgnoreCase(gdServer))
      {
        publishInfo = new GeoDataServerPublishInfo();
        publishInfo = 
          ServerAdminUtil.toServerConfigProperties(publishInfo, 
          serverObjectConfiguration, status, extensionTypes);
        publishInfo = 
          ServerAdminUtil.toGeoDataServerConfigProperties(connection, 
          (GeoDataServerPublishInfo)publishInfo, serverObjectConfiguration);
        try
        {
          if (((GeoDataServerPublishInfo)publishInfo).getOutputDir() != null)
          {
            IServerDirectory outputDir = admin.getServerDirectory(
              ((GeoDataServerPublishInfo)publishInfo).getOutputDir());
            ((GeoDataServerPublishInfo)publishInfo).setOutputDirDescription(
              outputDir.getDescription());
          }
        }
        catch (Exception ex) {}
        return publishInfo;
      }
      if (ams.equalsIgnoreCase(gpServer))
      {
        publishInfo = new GPServerPublishInfo();
        publishInfo = 
          ServerAdminUtil.toServerConfigProperties(publishInfo, 
          serverObjectConfiguration, status, extensionTypes);
        return ServerAdminUtil.toGPServerConfigProperties(
          (GPServerPublishInfo)publishInfo, 
          serverObjectConfiguration);
      }
      if (ams.equalsIgnoreCase(strings[177]))
      {
        publishInfo = new ImageServerPublishInfo();
        publishInfo = 
          ServerAdminUtil.toServerConfigProperties(publishInfo, 
          serverObjectConfiguration, status, extensionTypes);
        return ServerAdminUtil.toImageServerConfigProperties(connection, 
          (ImageServerPublishInfo)publishInfo, 
          serverObjectConfiguration);
      }
      // A type outside every branch still returns the common settings, so a caller always gets a
      // result for an existing configuration.
      return ServerAdminUtil.toServerConfigProperties(new PublishInfo(), 
        serverObjectConfiguration, status, extensionTypes);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[179], e);
      throw new ManagerException(strings[179] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      // The context exists only after the map branch has tried to create one. Both failure types
      // from its release are swallowed.
      if (context != null) {
        try
        {
          context.releaseContext();
        }
        catch (AutomationException ex) {}catch (IOException ex) {}
      }
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Returns the configuration status as text. ServerAdminUtil.getCnfgStatus converts the server's
   * status object.
   */
  public String getConfigurationStatus(String serviceName, String type)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      
      return ServerAdminUtil.getCnfgStatus(serverAdmin.getConfigurationStatus(serviceName, type));
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[73], e);
      throw new ManagerException(strings[73] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Builds one XML document holding every configuration on the server. Each configuration's own
   * serialized XML is parsed and embedded under an element that carries its name and type
   * attributes.
   */
  public String serializeConfiguration()
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      IEnumServerObjectConfiguration enumServerObjectConfiguration = 
        new IEnumServerObjectConfigurationProxy(admin.getConfigurations());
      DocumentBuilderFactory docBuilderFactory = 
        DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      docBuilderFactory.setValidating(false);
      Document doc = docBuilder.newDocument();
      
      // The root element uses strings[9], each entry uses strings[11], and the name and type
      // attributes use strings[14] and strings[13]. deSerializeConfiguration and
      // updateConfiguration(String) look for these same names.
      Element root = doc.createElement(strings[9]);
      for (int i = 0; i < enumServerObjectConfiguration.getCount(); i++)
      {
        IServerObjectConfiguration serverObjectConfiguration = 
          enumServerObjectConfiguration.next();
        IServerObjectConfiguration2 serverObjectConfiguration2 = 
          new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
        // Each configuration's XML is parsed with the same builder, using the strings[12] encoding
        // for the byte conversion. Malformed XML in any configuration aborts the whole export.
        String xml = serverObjectConfiguration2.serialize();
        Element publish = doc.createElement(strings[11]);
        publish.setAttribute(strings[14], 
          serverObjectConfiguration2.getName());
        publish.setAttribute(strings[13], 
          serverObjectConfiguration2.getTypeName());
        root.appendChild(publish);
        
        Document document = docBuilder.parse(new ByteArrayInputStream(xml.getBytes(strings[12])));
        // importNode with deep copy set to true is required, because a node parsed into another
        // document cannot be appended here directly.
        publish.appendChild(doc.importNode(document.getDocumentElement(), 
          true));
        // With the shared stop flag set, the export holds only the first configuration.
        if (isThreadInterrupted) {
          break;
        }
      }
      // The root is attached to the document only after every entry has been appended to it.
      // Util.transform then turns the finished document into a string.
      doc.appendChild(root);
      return Util.transform(doc);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[10] + e.getMessage());
      throw new ManagerException(strings[10] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Same export format as the no-argument version, but for one configuration looked up by name and
   * type. A missing configuration throws.
   */
  public String serializeConfiguration(String serviceName, String type)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      DocumentBuilderFactory docBuilderFactory = 
        DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      docBuilderFactory.setValidating(false);
      Document doc = docBuilder.newDocument();
      
      Element root = doc.createElement(strings[9]);
      IServerObjectConfiguration serverObjectConfiguration = 
        admin.getConfiguration(serviceName, type);
      IServerObjectConfiguration2 serverObjectConfiguration2 = 
        new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      String xml = serverObjectConfiguration2.serialize();
      Element publish = doc.createElement(strings[11]);
      publish.setAttribute(strings[14], 
        serverObjectConfiguration2.getName());
      publish.setAttribute(strings[13], 
        serverObjectConfiguration2.getTypeName());
      root.appendChild(publish);
      
      Document document = docBuilder.parse(new ByteArrayInputStream(xml.getBytes(strings[12])));
      publish.appendChild(doc.importNode(document.getDocumentElement(), 
        true));
      
      doc.appendChild(root);
      return Util.transform(doc);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[10] + e.getMessage());
      throw new ManagerException(strings[10] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Reads the export format that serializeConfiguration produces and adds each configuration as a
   * new one on the server. Each entry gets its own status in the returned list.
   */
  public List<ServiceInfo> deSerializeConfiguration(String properties)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    try
    {
      List<ServiceInfo> serviceInfoList = new ArrayList();
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      DocumentBuilderFactory docBuilderFactory = 
        DocumentBuilderFactory.newInstance();
      // External general entities, external parameter entities and external DTD loading are turned
      // off before the builder is made, so the input XML cannot pull in outside content.
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      docBuilderFactory.setValidating(false);
      
      Document document = docBuilder.parse(new ByteArrayInputStream(properties.getBytes(strings[12])));
      
      Element rootElement = document.getDocumentElement();
      
      // getElementsByTagName searches all descendants, so an entry element is found at any depth
      // below the root.
      NodeList nodeList = rootElement.getElementsByTagName(strings[11]);
      
      ServiceInfo serviceInfo = null;
      if (nodeList != null) {
        for (int i = 0; i < nodeList.getLength(); i++)
        {
          Element element = (Element)nodeList.item(i);
          if (element != null)
          {
            serviceInfo = new ServiceInfo();
            String name = element.getAttribute(strings[14]);
            serviceInfo.setName(name);
            String type = element.getAttribute(strings[13]);
            
            // Only the first strings[94] descendant of each entry is used. An entry without one
            // makes item(0) null, and that failure reaches the outer catch.
            NodeList configurationNodeList = 
              element.getElementsByTagName(strings[94]);
            String xml = Util.transform(
              configurationNodeList.item(0));
            try
            {
              // A fresh configuration is given the entry's name and type before deserialize fills
              // in the rest. A failure here marks only this entry and the loop continues.
              IServerObjectConfiguration config = 
                admin.createConfiguration();
              IServerObjectConfiguration2 config2 = 
                new IServerObjectConfiguration2Proxy(config);
              config2.setName(name);
              config2.setTypeName(type);
              config2.deserialize(xml);
              admin.addConfiguration(config2);
              serviceInfo.setStatus(strings[95]);
            }
            catch (Exception e)
            {
              logger.log(Level.SEVERE, strings[96] + name + strings[92] + e);
              serviceInfo.setStatus(strings[91] + 
                (e.getMessage() == null ? "" : e.getMessage()));
            }
          }
          // The ServiceInfo is added even when this entry's add failed, so the list has one status
          // per processed entry.
          serviceInfoList.add(serviceInfo);
          if (isThreadInterrupted) {
            break;
          }
        }
      }
      return serviceInfoList;
    }
    catch (Exception e)
    {
      // The outer failure is not logged, only rethrown with the strings[93] prefix.
      throw new ManagerException(strings[93] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Reads the same export format but applies each entry to an existing configuration with the same
   * name and type, and returns a status per entry.
   */
  public List<ServiceInfo> updateConfiguration(String sConfiguration)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    try
    {
      List<ServiceInfo> serviceInfoList = new ArrayList();
      
      ServiceInfo serviceInfo = new ServiceInfo();
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      DocumentBuilderFactory docBuilderFactory = 
        DocumentBuilderFactory.newInstance();
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      docBuilderFactory.setValidating(false);
      
      Document document = docBuilder.parse(new ByteArrayInputStream(sConfiguration.getBytes(strings[12])));
      
      Element rootElement = document.getDocumentElement();
      
      NodeList nodeList = rootElement.getElementsByTagName(strings[11]);
      if (nodeList != null) {
        for (int i = 0; i < nodeList.getLength(); i++)
        {
          Element element = (Element)nodeList.item(i);
          if (element != null)
          {
            serviceInfo = new ServiceInfo();
            String name = element.getAttribute(strings[14]);
            serviceInfo.setName(name);
            String type = element.getAttribute(strings[13]);
            
            NodeList configurationNodeList = 
              element.getElementsByTagName(strings[94]);
            String xml = Util.transform(
              configurationNodeList.item(0));
            try
            {
              // The existing configuration is loaded, its name and type are set from the entry,
              // and the XML is deserialized over it. A configuration that does not exist fails
              // only this entry.
              IServerObjectConfiguration config = 
                admin.getConfiguration(name, type);
              IServerObjectConfiguration2 config2 = 
                new IServerObjectConfiguration2Proxy(config);
              config2.setName(name);
              config2.setTypeName(type);
              config2.deserialize(xml);
              // The original interface object is passed to updateConfiguration. It and config2
              // refer to the same server object.
              admin.updateConfiguration(config);
              serviceInfo.setStatus(strings[136]);
            }
            catch (Exception e)
            {
              logger.log(Level.SEVERE, strings[135] + name + strings[92] + e);
              serviceInfo.setStatus(strings[135] + 
                (e.getMessage() == null ? "" : e.getMessage()));
            }
          }
          serviceInfoList.add(serviceInfo);
          if (isThreadInterrupted) {
            break;
          }
        }
      }
      return serviceInfoList;
    }
    catch (Exception e)
    {
      throw new ManagerException(strings[137] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Reports whether the server is enabled by viewing the admin object as IServerStatus.
   */
  public boolean isStarted()
  {
    ServerConnection serverCon = null;
    String msg = "";
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      serverCon = new ServerConnection();
      serverCon.connect(
        serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = serverCon.getServerObjectAdmin();
      IServerStatus serverStatus = 
        new IServerStatusProxy(serverAdmin);
      return serverStatus.isEnabled();
    }
    catch (Exception e)
    {
      // msg is never changed, so the log line is the prefix, a space and the exception message.
      logger.log(Level.SEVERE, strings[192] + msg + " " + e.getMessage());
      
      throw new ManagerException(strings[192] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (serverCon != null) {
        serverCon.release();
      }
    }
  }
  
  /**
   * Returns the server start time through the same status view that isStarted uses.
   */
  public Date getStartTime()
  {
    String msg = "";
    ServerConnection serverCon = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      serverCon = new ServerConnection();
      serverCon.connect(
        serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = serverCon.getServerObjectAdmin();
      IServerStatus serverStatus = 
        new IServerStatusProxy(serverAdmin);
      return serverStatus.getStartTime();
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[77] + msg + " " + e.getMessage());
      
      throw new ManagerException(strings[78] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (serverCon != null) {
        serverCon.release();
      }
    }
  }
  
  /**
   * Runs a server log query and returns the records as the string the server produces. Fields are
   * copied from the LogQuery only where they are set.
   */
  public String getLogRecords(LogQuery query, String fileName)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      IServerObjectAdmin2 admin2 = 
        new IServerObjectAdmin2Proxy(admin);
      IServerLog serverLog = admin2.getServerLog();
      IServerLogQuery serverLogQuery = serverLog.createQuery();
      // With a null query, the server's default query is run unchanged, including its default
      // record limit.
      if (query != null)
      {
        if (query.getEndTime() != null) {
          serverLogQuery.setEndTime(query.getEndTime());
        }
        // A level or start index of 0 or less is not sent, so the server default applies. A null
        // end time, start time, machine or target is also left unset.
        if (query.getLevel() > 0) {
          serverLogQuery.setLevel(query.getLevel());
        }
        if (query.getMachine() != null) {
          serverLogQuery.setMachine(query.getMachine());
        }
        // A positive limit is used as given. Anything else uses LogQuery.MAXRECORDS. For example,
        // 50 sends 50, while 0 or -1 sends LogQuery.MAXRECORDS.
        if (query.getMaxRecords() > 0)
        {
          serverLogQuery.setMaxRecords(query.getMaxRecords());
          // With the shared stop flag set, a positive limit is replaced by LogQuery.MAXRECORDS.
          if (SoeManager.stopRequested) {
            serverLogQuery.setMaxRecords(LogQuery.MAXRECORDS);
          }
        }
        else
        {
          serverLogQuery.setMaxRecords(LogQuery.MAXRECORDS);
        }
        if (query.getStartIndex() > 0) {
          serverLogQuery.setStartIndex(query.getStartIndex());
        }
        if (query.getStartTime() != null) {
          serverLogQuery.setStartTime(query.getStartTime());
        }
        if (query.getTarget() != null) {
          serverLogQuery.setTarget(query.getTarget());
        }
      }
      String sLogRecords = serverLog.getLogRecords(serverLogQuery);
      // releaseLog is called only after the records have been read, and only on the success path.
      IServerLog2 log2 = new IServerLog2Proxy(
        serverLog);
      log2.releaseLog();
      
      return sLogRecords;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[191], e);
      throw new ManagerException(strings[191] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Writes the timeout into admin property strings[164]. getLogProperties reads that same key back
   * as the configuration start timeout.
   */
  public void setSOTimeout(Integer sotimeout)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      IPropertySet ps = admin.getProperties();
      // The whole admin property set is fetched, changed and written back, so the other properties
      // stay as they were.
      ps.setProperty(strings[164], sotimeout);
      admin.setProperties(ps);
      
      sendNotification(new Notification(
        strings[189], 
        this, -1L, strings[186]));
    }
    catch (Exception e)
    {
      sendNotification(new Notification(
        strings[189], 
        this, -1L, strings[188]));
      
      logger.log(Level.SEVERE, strings[187], e);
      throw new ManagerException(strings[187] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Writes log path, size and level into the admin properties under strings[2], strings[7] and
   * strings[6]. getLogProperties reads the same three keys.
   */
  public void setLogProperties(LogProperties logProperties)
  {
    IServerContext serverContext = null;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      IPropertySet ps = admin.getProperties();
      ps.setProperty(strings[2], 
        logProperties.getLogPath());
      // Size and level are boxed as Integer before being stored. getLogProperties parses them back
      // from their string form.
      ps.setProperty(strings[7], 
        new Integer(logProperties.getLogSize()));
      ps.setProperty(strings[6], 
        new Integer(logProperties.getLogLevel()));
      admin.setProperties(ps);
      
      sendNotification(new Notification(
        strings[3], this, -1L, 
        strings[4]));
    }
    catch (Exception e)
    {
      sendNotification(new Notification(
        strings[3], this, -1L, 
        strings[5]));
      
      logger.log(Level.SEVERE, strings[8], e);
      throw new ManagerException(strings[8] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (serverContext != null) {
        try
        {
          serverContext.releaseContext();
        }
        catch (Exception ex) {}
      }
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Reads log and timeout settings from the admin properties into a LogProperties. If the property
   * set is null, it returns null.
   */
  public LogProperties getLogProperties()
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      IPropertySet ps = admin.getProperties();
      LogProperties logProperties = null;
      if (ps != null)
      {
        logProperties = new LogProperties();
        // Each value is read in its own try block, so a missing or unparsable key leaves only that
        // field at its default.
        try
        {
          logProperties.setLogPath(
            ps.getProperty(strings[2]).toString());
        }
        catch (Exception ex) {}
        try
        {
          logProperties.setLogLevel(new Integer(
            ps.getProperty(strings[6]).toString()));
        }
        catch (Exception ex) {}
        try
        {
          logProperties.setLogSize(new Integer(
            ps.getProperty(strings[7]).toString()));
        }
        catch (Exception ex) {}
        // strings[164] is the key that setSOTimeout writes. It is read here as the configuration
        // start timeout.
        try
        {
          logProperties.setConfigurationStartTimeout(new Integer(
            ps.getProperty(strings[164]).toString()));
        }
        catch (Exception ex) {}
        // The engine context timeout comes from strings[162], which no other method in this class
        // writes.
        try
        {
          logProperties.setEngineContextTimeout(new Integer(
            ps.getProperty(strings[162]).toString()));
        }
        catch (Exception ex) {}
      }
      return logProperties;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[163], e);
      throw new ManagerException(strings[163] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Returns the operating system name reported in the object manager's system info under
   * strings[0]. The failure is wrapped with its cause.
   */
  public String getOSName()
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectManager2Proxy man2 = 
        new IServerObjectManager2Proxy(connection.getServerObjectManager());
      
      IPropertySet propSet = man2.getSystemInfo();
      return propSet.getProperty(strings[0]).toString();
    }
    catch (Exception e)
    {
      throw new ManagerException(strings[24], e);
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Lists drive roots on the server machine when its OS name starts with windowsOsPrefix. Any
   * other OS gets a one-entry list.
   */
  public List<String> getDrives()
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    List<String> drives = new ArrayList();
    
    IServerContext serverContext = null;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      IServerObjectManager2Proxy man2 = 
        new IServerObjectManager2Proxy(connection.getServerObjectManager());
      Object osName = null;
      // A failure to read the OS name is swallowed. osName then stays null and the method takes
      // the one-entry branch.
      try
      {
        osName = man2.getSystemInfo().getProperty(strings[0]);
      }
      catch (Exception ex) {}
      if ((osName != null) && (osName.toString().startsWith(windowsOsPrefix)))
      {
        serverContext = 
          connection.getServerObjectManager().createServerContext("", "");
        
        // The drive collection comes from a FileSystemObject created by the strings[146]
        // identifier inside an empty server context. The context is released in the finally block.
        FileSystemObject fso = 
          new FileSystemObject(
          serverContext.createObject(strings[146]));
        
        Enumeration enu = fso.getDrives().get_NewEnum();
        while (enu.hasMoreElements())
        {
          Object drive;
          // A drive entry that fails to enumerate is skipped with continue. One unreadable drive
          // does not end the listing.
          try
          {
            drive = enu.nextElement();
          }
          catch (Exception ex)
          {
            continue;
          }
          drives.add(new IDriveProxy(drive).getPath());
          if (isThreadInterrupted) {
            break;
          }
        }
      }
      else
      {
        drives.add("");
      }
      return drives;
    }
    catch (Exception e)
    {
      throw new ManagerException(strings[145] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (serverContext != null) {
        try
        {
          serverContext.releaseContext();
        }
        catch (Exception ex) {}
      }
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Lists the subdirectories of a server-side path, sorted ignoring case. Only directory entries
   * are kept.
   */
  public List<String> getFileSystemDirectories(String dir)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    List<String> listElements = new ArrayList();
    
    String folderPath = "";
    
    IServerContext serverContext = null;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      serverContext = connection.getServerObjectManager().createServerContext("", "");
      
      FileNames fileNames = 
        new FileNames(
        AoUtil.createArcObject(serverContext, 
        FileNames.class));
      // The FileNames object is created in the server context, so the path is read on the server
      // machine, not where the bean runs.
      fileNames.loadFromPath(dir);
      // The loop ends when next() returns a string equal to the literal it is compared with. A
      // null from next() would throw.
      while (!(folderPath = fileNames.next()).equals("")) {
        if (fileNames.isDirectory())
        {
          listElements.add(folderPath);
          if (isThreadInterrupted) {
            break;
          }
        }
      }
      // Sorting with String.CASE_INSENSITIVE_ORDER puts "alpha" before "Beta", where a plain sort
      // would put "Beta" first.
      Collections.sort(listElements, String.CASE_INSENSITIVE_ORDER);
      
      return listElements;
    }
    catch (Exception e)
    {
      // Any failure is reported with the fixed strings[25] message only. The cause is neither
      // logged nor attached.
      throw new ManagerException(strings[25]);
    }
    finally
    {
      if (serverContext != null) {
        try
        {
          serverContext.releaseContext();
        }
        catch (Exception ex) {}
      }
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Lists files in a server-side path that match any of several filters, sorted ignoring case. For
   * two filter and extension pairs, it lists datasets inside the path instead of files.
   */
  public List<String> getFiles(String dir, String filters)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    List<String> listFiles = new ArrayList();
    
    String currFile = null;
    
    IServerContext serverContext = null;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      serverContext = connection.getServerObjectManager().createServerContext("", "");
      
      FileNames parentFolders = 
        new FileNames(
        AoUtil.createArcObject(serverContext, 
        FileNames.class));
      parentFolders.loadFromPath(dir);
      // The filter string is split, and each part is trimmed before it is compared.
      String[] tempFilters = filters.split("");
      for (int k = 0; k < tempFilters.length; k++)
      {
        String filter = tempFilters[k];
        filter = filter.trim();
        // When the filter equals strings[167] and the path's extension equals strings[170], the
        // path is treated as a container, and its datasets of type 1 are listed as path plus
        // separator plus name. This test stands apart from the if/else that follows, so such a
        // filter also goes through that chain.
        if ((filter.equals(strings[167])) && 
          (Util.extractFileExt(dir).equals(strings[170])))
        {
          List<String> layers = ServerAdminUtil.getDataSets(dir, 1);
          for (String layer : layers)
          {
            String layerFilelocation = dir + File.separator + layer;
            listFiles.add(layerFilelocation);
            if (isThreadInterrupted) {
              break;
            }
          }
        }
        // When the filter equals strings[169] and the path's extension equals strings[168],
        // datasets are listed instead of files, and the file-subset branch is skipped for this
        // filter.
        if ((filter.equals(strings[169])) && 
          (Util.extractFileExt(dir).equals(strings[168])))
        {
          List<String> layers = ServerAdminUtil.getDataSets(dir, 1);
          for (String layer : layers)
          {
            String layerFilelocation = dir + File.separator + layer;
            listFiles.add(layerFilelocation);
            if (isThreadInterrupted) {
              break;
            }
          }
        }
        else
        {
          // For an ordinary filter, the matching subset of the folder's entries is read, and
          // directories are left out. Files that match more than one filter are added once per
          // match.
          IFileNames fileNames = parentFolders.getSubset(filter);
          while (!(currFile = fileNames.next()).equals("")) {
            if (!fileNames.isDirectory())
            {
              listFiles.add(currFile);
              if (isThreadInterrupted) {
                break;
              }
            }
          }
        }
        if (isThreadInterrupted) {
          break;
        }
      }
      // Dataset entries and plain file names are sorted together, ignoring case.
      Collections.sort(listFiles, String.CASE_INSENSITIVE_ORDER);
      
      return listFiles;
    }
    catch (Exception e)
    {
      throw new ManagerException(strings[171]);
    }
    finally
    {
      if (serverContext != null) {
        try
        {
          serverContext.releaseContext();
        }
        catch (Exception ex) {}
      }
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Creates a server folder through the second admin interface and sends a notification. The
   * request is logged at INFO before the call.
   */
  public void createFolder(String folder)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      IServerObjectAdmin2 admin2 = 
        new IServerObjectAdmin2Proxy(serverAdmin);
      logger.log(Level.INFO, strings[83] + folder);
      admin2.createFolder(folder);
      sendNotification(new Notification(
        strings[80], 
        this, -1L, strings[42] + folder + 
        strings[84]));
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[82], e);
      sendNotification(new Notification(
        strings[80], 
        this, -1L, strings[79] + folder));
      
      throw new ManagerException(strings[81] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Deletes a server folder, logging at INFO first and sending a notification for success or
   * failure.
   */
  public void deleteFolder(String folder)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      IServerObjectAdmin2 admin2 = 
        new IServerObjectAdmin2Proxy(serverAdmin);
      logger.log(Level.INFO, strings[41] + folder);
      admin2.deleteFolder(folder);
      sendNotification(new Notification(
        strings[43], 
        this, -1L, strings[42] + folder + 
        strings[40]));
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[39], e);
      sendNotification(new Notification(
        strings[43], 
        this, -1L, 
        strings[38] + folder));
      throw new ManagerException(strings[39] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Returns a security summary for a folder followed by one entry per subfolder. The first element
   * always describes the requested folder itself.
   */
  public List<FolderInfo> getFolders(String folder)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      IServerObjectAdmin2 admin2 = 
        new IServerObjectAdmin2Proxy(serverAdmin);
      // A null folder becomes the empty path. Any other value is used as given.
      String folderPath = "";
      if (folder != null) {
        folderPath = folder;
      }
      if ((folder != null) && (folder.equals(""))) {
        folderPath = "";
      }
      IEnumBSTR folders = admin2.getFolders(folderPath);
      
      PermissionStore store = new PermissionStore();
      
      // The first entry reports global security and the folder's own resource security, so callers
      // can show the parent before its children.
      FolderInfo export = new FolderInfo();
      
      boolean isSecurityOn = store.isSecurityEnabled();
      export.setSecurityEnabled(isSecurityOn);
      export.setSecurityEnabledOnResource(
        store.isSecurityEnabledOnResourse(folderPath, ""));
      export.setFolderName(folderPath.equals("") ? "" : 
        folderPath);
      List<FolderInfo> folderList = new ArrayList();
      folderList.add(export);
      String fs;
      // Reading stops at the first null or empty name returned by the enumeration.
      while (((fs = folders.next()) != null) && (!fs.equals("")))
      {
        FolderInfo folderInfo = new FolderInfo();
        folderInfo.setSecurityEnabled(isSecurityOn);
        try
        {
          folderInfo.setSecurityEnabledOnResource(
            store.isSecurityEnabledOnResourse(fs, ""));
        }
        catch (Exception ex)
        {
          // If the security lookup fails for one subfolder, that entry's resource security is set
          // to 2 and the listing continues.
          folderInfo.setSecurityEnabledOnResource(2);
        }
        folderInfo.setFolderName(fs);
        folderList.add(folderInfo);
        if (isThreadInterrupted) {
          break;
        }
      }
      return folderList;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[51], e);
      throw new ManagerException(strings[51] + e.getMessage());
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Reads a folder's web protocol and encryption setting from its folder info, then adds the
   * permission store's security state.
   */
  public FolderInfo getFolderInfo(String folder)
  {
    ServerConnection connection = null;
    IPropertySet folderInfo = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      IServerObjectAdmin2 admin2 = 
        new IServerObjectAdmin2Proxy(serverAdmin);
      // A null folder is replaced before the lookup and is also stored as the folder name in the
      // result.
      if (folder == null) {
        folder = "";
      }
      folderInfo = admin2.getFolderInfo(folder);
      FolderInfo fInfo = new FolderInfo();
      fInfo.setFolderName(folder);
      Object protocol = null;
      try
      {
        // The web protocol comes from strings[16]. An IOException leaves protocol null, and no
        // protocol is set.
        protocol = folderInfo.getProperty(strings[16]);
      }
      catch (IOException ex) {}
      if (protocol != null) {
        fInfo.setWebProtocol(protocol.toString());
      }
      try
      {
        // The same variable is reused for strings[17]. If this read throws, it still holds the
        // protocol value from strings[16] when compared below.
        protocol = folderInfo.getProperty(strings[17]);
      }
      catch (IOException ex) {}
      try
      {
        // Encryption is marked only when the value equals strings[19], ignoring case.
        // setFolderInfo writes strings[19] when encryption is on.
        if ((protocol != null) && 
          (protocol.toString().equalsIgnoreCase(strings[19]))) {
          fInfo.setWebEncrypted(true);
        }
      }
      catch (Exception ex) {}
      PermissionStore store = new PermissionStore();
      fInfo.setSecurityEnabled(store.isSecurityEnabled());
      fInfo.setSecurityEnabledOnResource(
        store.isSecurityEnabledOnResourse(folder, ""));
      
      return fInfo;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[18], e);
      throw new ManagerException(strings[18] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Writes a folder's web protocol and encryption marker back to the server. It reads the current
   * folder info first so that other keys are kept.
   */
  public void setFolderInfo(FolderInfo fInfo)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      IServerObjectAdmin2 admin2 = 
        new IServerObjectAdmin2Proxy(serverAdmin);
      IPropertySet folderInfo = admin2.getFolderInfo(fInfo.getFolderName());
      folderInfo.setProperty(strings[16], 
        fInfo.getWebProtocol());
      // An encrypted folder gets strings[19] under strings[17] and an unencrypted one gets
      // strings[15]. With the shared stop flag set, the encrypted case is overwritten with
      // strings[15].
      if (fInfo.isWebEncrypted())
      {
        folderInfo.setProperty(strings[17], 
          strings[19]);
        if (SoeManager.stopRequested) {
          folderInfo.setProperty(strings[17], 
            strings[15]);
        }
      }
      else
      {
        folderInfo.setProperty(strings[17], 
          strings[15]);
      }
      admin2.setFolderInfo(fInfo.getFolderName(), folderInfo);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[18], e);
      throw new ManagerException(strings[18] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Lists the configurations in one folder through getConfigurationsEx. The conversion is the same
   * one getConfigurations uses.
   */
  public List<ServiceInfo> getServices(String folder)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      IServerObjectAdmin2 admin2 = 
        new IServerObjectAdmin2Proxy(serverAdmin);
      return ServerAdminUtil.enumerateConfigurations(
        admin2.getConfigurationsEx(folder), admin2);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[119] + folder, e);
      throw new ManagerException(strings[119] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Opens a map document on the server and works out which extra service types it can support by
   * searching each map's layers. The MAP and kmlServer types are always included.
   */
  public List<String> getCapabilities(String mdPath)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    IServerContext serverContext = null;
    List<String> exts = null;
    IUID wsFactoryID = null;
    IMap map = null;
    IEnumLayer enumLayer = null;
    IMapDocument mapDocument = null;
    ServerConnection connection = null;
    try
    {
      Object[] principalArray = 
        Subject.getSubject(AccessController.getContext()).getPrincipals().toArray();
      exts = new ArrayList();
      // The list starts with the two types that every map document supports here. The loops below
      // can only add to it.
      exts.add(MAP);
      exts.add(kmlServer);
      
      ArcGISServerPrincipal serverPrincipal = 
        (ArcGISServerPrincipal)principalArray[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      serverContext = connection.getServerObjectManager().createServerContext("", "");
      Object docObj = 
        AoUtil.createArcObject(serverContext, 
        MapDocument.class);
      mapDocument = new MapDocument(docObj);
      // The document is opened inside the server context, so mdPath must be a path that the server
      // machine can reach.
      mapDocument.open(mdPath, null);
      for (int i = 0; i < mapDocument.getMapCount(); i++)
      {
        map = mapDocument.getMap(i);
        Object obj = 
          AoUtil.createArcObject(serverContext, UID.class);
        wsFactoryID = new UID(obj);
        // Once all four optional types are in the list, the remaining maps are skipped.
        if ((exts.contains(featureServer)) && 
          (exts.contains(gpServer)) && 
          (exts.contains(gdServer)) && 
          (exts.contains(WCS))) {
          break;
        }
        // A capability already found skips only its own check for this map
        {
          gpCheck:
          try
          {
            // The gpServer search runs once per map until the type is found. With the shared stop
            // flag set it runs even after a find, so the type can be added more than once.
            if ((exts.contains(gpServer)) && (!isThreadInterrupted)) {
              break gpCheck;
            }
            wsFactoryID.setValue(strings[206]);
            
            // getLayers with the factory UID and recursion set to true returns layers nested in
            // groups too. One returned layer is enough to add the type.
            enumLayer = map.getLayers(wsFactoryID, true);
            if ((enumLayer != null) && 
              (enumLayer.next() != null)) {
              exts.add(gpServer);
            }
          }
          catch (IOException ex) {}
          featureCheck:
          try
          {
            if ((exts.contains(featureServer)) && (!isThreadInterrupted)) {
              break featureCheck;
            }
            wsFactoryID.setValue(strings[207]);
            
            enumLayer = map.getLayers(wsFactoryID, true);
            if ((enumLayer != null) && 
              (enumLayer.next() != null)) {
              exts.add(featureServer);
            }
          }
          catch (IOException ex) {}
          geoDataCheck:
          try
          {
            // The geodata check walks layers from the strings[205] search and adds gdServer for
            // the first layer whose workspace type is 1 or 2.
            if ((exts.contains(gdServer)) && (!isThreadInterrupted)) {
              break geoDataCheck;
            }
            wsFactoryID.setValue(strings[205]);
            
            enumLayer = map.getLayers(wsFactoryID, true);
            IWorkspaceName wsName = null;
            if (enumLayer != null)
            {
              ILayer layer = null;
              // The loop also ends once gdServer has been added, so later layers are not examined.
              while (((layer = enumLayer.next()) != null) && 
                (!exts.contains(gdServer)))
              {
                IDataLayer dataLayer = new IDataLayerProxy(layer);
                wsName = 
                  new IWorkspaceNameProxy(dataLayer.getDataSourceName());
                try
                {
                  // Workspace types other than 1 and 2 skip to the next layer.
                  if ((wsName.getType() != 1) && 
                    (wsName.getType() != 2)) {
                    continue;
                  }
                  exts.add(gdServer);
                }
                catch (Exception ex)
                {
                  // If the data source name cannot be used as a workspace name, the workspace is
                  // taken from it as a dataset name, and the same type test is applied.
                  IDatasetName dataName = 
                    new IDatasetNameProxy(dataLayer.getDataSourceName());
                  wsName = dataName.getWorkspaceName();
                  if ((wsName.getType() == 1) || 
                    (wsName.getType() == 2)) {
                    exts.add(gdServer);
                  }
                  if (isThreadInterrupted) {
                    break;
                  }
                }
              }
            }
          }
          catch (IOException ex) {}
          try
          {
            // The WCS check runs while WCS is missing, or always when the shared stop flag is set.
            // It adds WCS for the first raster layer whose raster properties have a spatial
            // reference.
            if ((!exts.contains(WCS)) || (isThreadInterrupted))
            {
              wsFactoryID.setValue(
                strings[203]);
              enumLayer = map.getLayers(wsFactoryID, true);
              if (enumLayer != null) {
                for (;;)
                {
                  ILayer layer = enumLayer.next();
                  if ((layer == null) || (exts.contains(WCS))) {
                    break;
                  }
                  IRasterLayer rlayer = 
                    new IRasterLayerProxy(layer);
                  IRasterProps rprops = 
                    new IRasterPropsProxy(rlayer.getRaster());
                  if (rprops.getSpatialReference() != null) {
                    exts.add(WCS);
                  }
                  if (isThreadInterrupted) {
                    break;
                  }
                }
              }
            }
          }
          catch (Exception ex) {}
        }
        // With the shared stop flag set, only the first map is examined and the list found so far
        // is returned.
        if (isThreadInterrupted) {
          return exts;
        }
      }
      return exts;
    }
    catch (Exception e)
    {
      // A failure is logged, with the document path appended to the message, and is not rethrown.
      // The method then returns whatever types were collected before it.
      logger.log(Level.SEVERE, strings[204] + mdPath, e.getMessage() == null ? "" : e.getMessage());
    }
    finally
    {
      if (serverContext != null) {
        try
        {
          serverContext.releaseContext();
        }
        catch (Exception ex) {}
      }
      if (wsFactoryID != null) {
        try
        {
          Cleaner.release(wsFactoryID);
        }
        catch (Exception ex) {}
      }
      if (mapDocument != null) {
        try
        {
          Cleaner.release(mapDocument);
        }
        catch (Exception ex) {}
      }
      if (map != null) {
        try
        {
          Cleaner.release(map);
        }
        catch (Exception ex) {}
      }
      if (connection != null) {
        connection.release();
      }
    }
    // Reached only after the catch block. exts holds the types found before the failure, or null
    // if the failure came before the list was created.
    return exts;
  }
  
  /**
   * Encrypts a password with Cryptographer. It returns null if that call throws
   * UnsupportedEncodingException.
   */
  public String encrypt(String password)
  {
    try
    {
      Cryptographer c = new Cryptographer();
      return c.encrypt(password);
    }
    catch (UnsupportedEncodingException e) {}
    return null;
  }
  
  /**
   * Checks that an image server can be reached on a port and, if it can, records the server name
   * joined with the port under admin property strings[34].
   */
  public void registerImageServer(String serverName, Integer port)
  {
    IServerContext serverContext = null;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      serverContext = connection.getServerObjectManager().createServerContext("", "");
      
      IAISImageServerManager isServerManager = 
        new IAISImageServerManagerProxy(AoUtil.createArcObject(serverContext, 
        AISImageServerManager.class));
      // The port is passed to connect as text. A false result throws ManagerException, and the
      // property is not written.
      boolean bConnect = isServerManager.connect(serverName, String.valueOf(port));
      if (!bConnect) {
        throw new ManagerException(strings[33] + 
          serverName + strings[35] + port);
      }
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IPropertySet propSet = admin.getProperties();
      // The stored value combines the name with port.intValue(), so a null port would throw here.
      String ersid = serverName + "" + port.intValue();
      propSet.setProperty(strings[34], ersid);
      
      admin.setProperties(propSet);
    }
    catch (Exception e)
    {
      // A ManagerException raised above is rethrown unchanged so that its specific message
      // survives. Any other exception is logged and wrapped with the strings[36] prefix.
      if ((e instanceof ManagerException)) {
        throw ((ManagerException)e);
      }
      logger.log(Level.SEVERE, strings[36] + (
        e.getMessage() == null ? "" : e.getMessage()));
      
      throw new ManagerException(strings[36] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (serverContext != null) {
        try
        {
          serverContext.releaseContext();
        }
        catch (Exception ex) {}
      }
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Sends a GET request to a JPIP server and, if no exception occurs, records the name joined with
   * the port under admin property strings[27].
   */
  public void registerJPIPServer(String serverName, Integer port, String username, String password)
  {
    IServerContext serverContext = null;
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      String url;
      // A server name that contains strings[32] or strings[30] after its first character is used
      // as it is. Any other name is prefixed with strings[31]. In both cases the port and
      // strings[28] are appended.
      if ((serverName.indexOf(strings[32]) > 0) || 
        (serverName.indexOf(strings[30]) > 0)) {
        url = serverName + "" + port + strings[28];
      } else {
        url = strings[31] + serverName + "" + port + 
          strings[28];
      }
      HttpClient client = new HttpClient();
      // Credentials are attached for any authentication scope, and only when both user name and
      // password are given.
      if ((username != null) && (password != null)) {
        client.getState().setCredentials(AuthScope.ANY, 
          new UsernamePasswordCredentials(username, password));
      }
      GetMethod get = new GetMethod(url);
      // Only an exception from executeMethod stops the registration. The response stream is
      // requested but not read, and the connection is released in the inner finally block.
      try
      {
        client.executeMethod(get);
        get.getResponseBodyAsStream();
      }
      finally
      {
        get.releaseConnection();
      }
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IPropertySet propSet = admin.getProperties();
      // The value written combines server name and port, the same shape as the image server entry
      // under strings[34].
      propSet.setProperty(strings[27], 
        serverName + "" + 
        port.intValue());
      
      admin.setProperties(propSet);
    }
    catch (Exception e)
    {
      // An exception message is rethrown with no prefix, and an empty message is used when there
      // is none.
      if ((e instanceof ManagerException)) {
        throw ((ManagerException)e);
      }
      logger.log(Level.SEVERE, strings[29] + (
        e.getMessage() == null ? "" : e.getMessage()));
      
      throw new ManagerException(e.getMessage() == null ? "" : 
        e.getMessage());
    }
    finally
    {
      if (serverContext != null) {
        try
        {
          serverContext.releaseContext();
        }
        catch (Exception ex) {}
      }
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Fetches the admin property set and removes the strings[34] image server entry from it.
   */
  public void unRegisterImageServer()
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IPropertySet propSet = admin.getProperties();
      propSet.removeProperty(strings[34]);
    }
    catch (Exception e)
    {
      // A ManagerException is swallowed, and the method returns normally. Other failures are
      // logged and rethrown.
      if ((e instanceof ManagerException)) {
        return;
      }
      logger.log(Level.SEVERE, strings[133] + (
        e.getMessage() == null ? "" : e.getMessage()));
      
      throw new ManagerException(strings[134] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Fetches the admin property set and removes the strings[27] JPIP entry from it. Errors are
   * handled the same way as in unRegisterImageServer.
   */
  public void unRegisterJPIPServer()
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      IPropertySet propSet = admin.getProperties();
      propSet.removeProperty(strings[27]);
    }
    catch (Exception e)
    {
      if ((e instanceof ManagerException)) {
        return;
      }
      logger.log(Level.SEVERE, strings[37] + (
        e.getMessage() == null ? "" : e.getMessage()));
      
      throw new ManagerException(strings[37] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Returns the image server and JPIP registration values, keyed by strings[34] and strings[27],
   * in that insertion order.
   */
  public Map<String, String> listImageServerRegInfo()
  {
    ServerConnection connection = null;
    Map<String, String> serverRegInfo = new LinkedHashMap();
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin admin = connection.getServerObjectAdmin();
      
      // Both keys are put in first, so each is present even when the server has no value for it. A
      // failure reading either value leaves that key at its initial value.
      serverRegInfo.put(strings[34], "");
      serverRegInfo.put(strings[27], "");
      try
      {
        Object regInfo = admin.getProperties().getProperty(
          strings[34]);
        if (regInfo != null) {
          serverRegInfo.put(strings[34], regInfo.toString());
        }
      }
      catch (Exception ex) {}
      try
      {
        Object regInfo = admin.getProperties().getProperty(
          strings[27]);
        if (regInfo != null) {
          serverRegInfo.put(strings[27], regInfo.toString());
        }
      }
      catch (Exception ex) {}
      return serverRegInfo;
    }
    catch (Exception e) {}finally
    {
      if (connection != null) {
        connection.release();
      }
    }
    // Returned only when connecting or fetching the admin object failed. The error is swallowed,
    // not logged.
    return null;
  }
  
  /**
   * Lists the extension types available for a server object type. Each entry holds its name,
   * description, display name, CLSID and a map of info and configuration properties.
   */
  public List<ExtensionInfo> getExtensions(String type)
  {
    boolean isThreadInterrupted = SoeManager.stopRequested;
    List<ExtensionInfo> infoList = new ArrayList();
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      IServerObjectAdmin serverAdmin = connection.getServerObjectAdmin();
      IServerObjectAdmin2 admin2 = 
        new IServerObjectAdmin2Proxy(serverAdmin);
      IEnumServerObjectExtensionType objExtNamesEnum = 
        admin2.getExtensionTypes(type);
      for (int i = 0; i < objExtNamesEnum.getCount(); i++)
      {
        IServerObjectExtensionType serverObjectExtensionType = objExtNamesEnum.next();
        
        new IServerObjectExtensionType2Proxy(serverObjectExtensionType);
        
        IServerObjectExtensionType3 extensionType3 = 
          new IServerObjectExtensionType3Proxy(serverObjectExtensionType);
        
        ExtensionInfo extensionInfo = new ExtensionInfo();
        extensionInfo.setName(extensionType3.getName());
        extensionInfo.setType(extensionType3.getDescription());
        extensionInfo.setDisplayName(extensionType3.getDisplayName());
        extensionInfo.setClsid(extensionType3.getCLSID());
        // The info property set is read only when it has entries. strings[148] and strings[149]
        // are read together, so a missing first key also skips the second.
        IPropertySet infoPropertySet = new PropertySet(extensionType3.getInfo());
        int count = infoPropertySet.getCount();
        Map<String, String> infoMap = new LinkedHashMap();
        if (count > 0)
        {
          try
          {
            infoMap.put(strings[148], 
              infoPropertySet.getProperty(strings[148]).toString());
            infoMap.put(strings[149], 
              infoPropertySet.getProperty(strings[149]).toString());
          }
          catch (Exception e) {}
          try
          {
            infoMap.put(strings[190], infoPropertySet.getProperty(
              strings[190]).toString());
          }
          catch (Exception e) {}
        }
        // All configuration properties are read in one getAllProperties call into one-element
        // holder arrays, and the real arrays are then unpacked.
        PropertySet propSet = new PropertySet(extensionType3.getProperties());
        int propertyCount = propSet.getCount();
        if (propertyCount > 0)
        {
          Object[] names = new Object[1];
          Object[] values = new Object[1];
          propSet.getAllProperties(names, values);
          String[] propertyNames = (String[])names[0];
          Object[] propertyValues = (Object[])values[0];
          for (int k = 0; k < propertyCount; k++)
          {
            // Configuration property names share the map with the info keys. A property whose name
            // equals an info key replaces that entry, while keeping its original position in the
            // LinkedHashMap.
            infoMap.put(propertyNames[k], propertyValues[k].toString());
            if (isThreadInterrupted) {
              break;
            }
          }
        }
        extensionInfo.setProperties(infoMap);
        infoList.add(extensionInfo);
        // With the shared stop flag set, only the first extension type is returned.
        if (isThreadInterrupted) {
          return infoList;
        }
      }
      return infoList;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[133] + (
        e.getMessage() == null ? "" : e.getMessage()));
      
      throw new ManagerException(strings[133] + (
        e.getMessage() == null ? "" : e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Computes the centre and a span value of a map's full extent, after projecting the extent to
   * WGS 84 degrees. It returns null on any failure, without logging.
   */
  public Properties getCentroid(String mapServer, String mapName)
  {
    ServerConnection connection = null;
    IServerContext serverContext = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      serverContext = connection.getServerObjectManager().createServerContext(mapServer, MAP);
      
      Object spObj = AoUtil.createArcObject(serverContext, SpatialReferenceEnvironment.class);
      ISpatialReferenceFactory sptRef = (ISpatialReferenceFactory)spObj;
      // Code 4326 is the WGS 84 geographic coordinate system. The false origin of -180, -90 and
      // 1,000,000 units per degree sets the precision used when projecting.
      IGeographicCoordinateSystem gcs = sptRef.createGeographicCoordinateSystem(4326);
      gcs.setFalseOriginAndUnits(-180.0D, -90.0D, 1000000.0D);
      
      IMapServer mapService = new IMapServerProxy(serverContext.getServerObject());
      // A null map name falls back to the service's default map.
      if (mapName == null) {
        mapName = mapService.getDefaultMapName();
      }
      IEnvelope extent = mapService.getServerInfo(mapName).getFullExtent();
      // The extent is projected in place, so its width and height are in degrees for the
      // arithmetic below.
      extent.project(gcs);
      
      IPoint center = ((IArea)extent).getCentroid();
      
      // Multiplying by the equatorial radius gives about 111319.4, the length in metres that is
      // applied to one degree of width or height.
      double dpi = 0.017453277777777776D;
      double earthRadiusAtEquator = 6378137.0D;
      double earthCircumference = dpi * earthRadiusAtEquator;
      // A centroid at exactly 90 is moved to 89.99999, which keeps the east-west span from
      // collapsing to nearly zero.
      if (center.getY() == 90.0D) {
        center.setY(89.99999D);
      }
      // East-west degrees shrink with the cosine of latitude. For an extent 2 degrees wide and 1
      // high centred at latitude 60, westeast = 2 × 0.5 × 111319.4 ≈ 111319.4 and northsouth ≈
      // 111319.4.
      double westeast = 
        extent.getWidth() * Math.cos(Math.toRadians(center.getY())) * earthCircumference;
      double northsouth = 
        earthCircumference * extent.getHeight();
      // The larger span is chosen, and a tie goes to northsouth. Centred at latitude 0, the same
      // extent gives westeast ≈ 222638.8, which is then the result.
      double scale = 
        westeast > northsouth ? westeast : northsouth;
      
      Properties props = new Properties();
      props.setProperty(strings[176], 
        String.valueOf(center.getX()));
      props.setProperty(strings[175], 
        String.valueOf(center.getY()));
      props.setProperty(strings[174], 
        String.valueOf(scale));
      return props;
    }
    catch (Exception e) {}finally
    {
      if (serverContext != null) {
        try
        {
          serverContext.releaseContext();
        }
        catch (IOException ex) {}
      }
      if (connection != null) {
        try
        {
          connection.release();
        }
        catch (Exception ex) {}
      }
    }
    return null;
  }
  
  /**
   * Saves manager properties through ManagerConfig, but only after the caller's credentials have
   * produced a working admin connection. Any failure is logged and raised with the strings[1]
   * message.
   */
  public void saveManagerProperties(Properties props)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      connection.getServerObjectAdmin();
      ManagerConfig.saveProperties(props);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[1], e);
      throw new ManagerException(strings[1]);
    }
    finally
    {
      if (connection != null) {
        try
        {
          connection.release();
        }
        catch (Exception ex) {}
      }
    }
  }
  
  /**
   * Delegates to AoUtil.getVECredentials with an open connection. Failures are wrapped with their
   * cause.
   */
  public Properties getVECredentials(boolean cacheAllowed)
  {
    ServerConnection connection = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      return AoUtil.getVECredentials(cacheAllowed, connection);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[50], e);
      throw new ManagerException(e);
    }
    finally
    {
      if (connection != null) {
        connection.release();
      }
    }
  }
  
  /**
   * Delegates raster inspection to ImageServiceUtil in an empty server context. JPEG 2000 checks
   * are turned on when ServerAdminUtil reports a registered JPIP server.
   */
  public Map<String, String> getRasterDetails(Map<String, String> filemap, boolean checkSize)
  {
    ServerConnection connection = null;
    IServerContext serverContext = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      
      serverContext = connection.getServerObjectManager().createServerContext("", "");
      
      boolean checkJPEG2000 = ServerAdminUtil.isJPIPServerRegistered(
        connection.getServerObjectAdmin());
      
      return ImageServiceUtil.getRasterDataSourceInfo(serverContext, filemap, 
        checkSize, checkJPEG2000);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[76], e);
      throw new ManagerException(e);
    }
    finally
    {
      if (serverContext != null) {
        try
        {
          serverContext.releaseContext();
        }
        catch (IOException ex) {}
      }
      if (connection != null) {
        try
        {
          connection.release();
        }
        catch (Exception ex) {}
      }
    }
  }
  
  /**
   * Returns a clone of the manager properties with the server OS name added under strings[0]. On
   * failure it logs the error and returns null.
   */
  public Properties getManagerProperties(List<String> mm)
  {
    ServerConnection connection = null;
    Properties props = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      connection.getServerObjectAdmin();
      
      // The properties are cloned, so adding the OS name does not change the shared ManagerConfig
      // copy.
      props = (Properties)ManagerConfig.getProperties().clone();
      // getOSName opens and releases a second connection of its own while this one is still open.
      // If it fails, its ManagerException is caught here and the method returns null.
      props.put(strings[0], getOSName());
      return props;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[1], e);
    }
    finally
    {
      if (connection != null) {
        try
        {
          connection.release();
        }
        catch (Exception ex) {}
      }
    }
    return props;
  }
  
  /**
   * Same as getManagerProperties but starts from ManagerConfig's default properties. The OS name
   * is added to the cloned copy, and any failure is logged before null is returned.
   */
  public Properties getManagerDefaultProperties(List<String> mm)
  {
    ServerConnection connection = null;
    Properties props = null;
    try
    {
      ArcGISServerPrincipal serverPrincipal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext())
        .getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(serverPrincipal.getHostname(), serverPrincipal.getDomain(), serverPrincipal.getUsername(), 
        serverPrincipal.getPassword());
      connection.getServerObjectAdmin();
      
      props = (Properties)ManagerConfig.getDefaultProperies().clone();
      props.put(strings[0], getOSName());
      return props;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, strings[1], e);
    }
    finally
    {
      if (connection != null) {
        try
        {
          connection.release();
        }
        catch (Exception ex) {}
      }
    }
    return props;
  }
}
