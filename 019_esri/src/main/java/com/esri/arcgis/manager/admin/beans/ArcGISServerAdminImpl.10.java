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
import com.esri.arcgis.datasourcesraster.IRasterProps;
import com.esri.arcgis.datasourcesraster.IRasterPropsProxy;
import com.esri.arcgis.geodatabase.IDatasetName;
import com.esri.arcgis.geodatabase.IDatasetNameProxy;
import com.esri.arcgis.geodatabase.IWorkspaceName;
import com.esri.arcgis.geodatabase.IWorkspaceNameProxy;
import com.esri.arcgis.geometry.IArea;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IGeographicCoordinateSystem;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.ISpatialReferenceFactory;
import com.esri.arcgis.geometry.SpatialReferenceEnvironment;
import com.esri.arcgis.interop.Cleaner;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.ArcGISServerExtensionInfo;
import com.esri.arcgis.manager.admin.ArcGISServerFolderInfo;
import com.esri.arcgis.manager.security.mbeans.PremissionStore;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.manager.util.Cryptographer;
import com.esri.arcgis.server.IEnumServerObjectExtensionType;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerObjectAdmin2;
import com.esri.arcgis.server.IServerObjectAdmin2Proxy;
import com.esri.arcgis.server.IServerObjectConfigurationStatus;
import com.esri.arcgis.server.IServerObjectExtensionType;
import com.esri.arcgis.server.IServerObjectExtensionType2;
import com.esri.arcgis.server.IServerObjectExtensionType2Proxy;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.IUID;
import com.esri.arcgis.system.UID;

import imageserver.IImageServerManager;
import imageserver.IImageServerManagerProxy;
import imageserver.ImageServerManager;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.security.auth.Subject;

public class ArcGISServerAdminImpl {

  public ArcGISServerFolderInfo getFolderInfo(String folderName) throws Exception {
    ArcGISServerPrincipal currentUser = null;
    ServerConnection sc = null;
    try {
      // The first principal of the current Subject must be an ArcGISServerPrincipal. A missing
      // Subject, an empty principal set or another type fails here and is reported as a
      // ManagerException.
      currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      IServerObjectAdmin2 admin = new IServerObjectAdmin2Proxy(sc.getServerObjectAdmin());
      // A null folder name becomes the empty string, so the result's folder name is never null.
      if (folderName == null) {
        folderName = "";// $NON-NLS$
      }
      IPropertySet folderProperties = admin.getFolderInfo(folderName);

      ArcGISServerFolderInfo result = new ArcGISServerFolderInfo();
      result.setFolderName(folderName);

      Object tmpValue = null;
      // A property that cannot be read is not an error; the matching field of the result is simply
      // left unset.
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
        if (tmpValue != null && tmpValue.toString().equalsIgnoreCase(stringTable[141])) {
          result.setWebEncrypted(true);
        }
      } catch (Exception locE) {
      }
      PremissionStore ps = new PremissionStore();
      result.setSecurityEnabled(ps.isSecurityEnabled());
      // Resource security is checked for the folder itself, with an empty second argument.
      result.setSecurityEnabledOnResource(ps.isSecurityEnabledOnResourse(folderName, ""));
      return result;
    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[138], e);
      throw new ManagerException(stringTable[138] + (e.getMessage() == null ? "" : e.getMessage()));// $NON-NLS-1$
    } finally {
      // The connection is released on both success and failure.
      if (sc != null) {
        sc.release();
      }
    }
  }

  public void setFolderInfo(ArcGISServerFolderInfo info) throws Exception {
    ArcGISServerPrincipal currentUser = null;
    ServerConnection sc = null;
    try {
      currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      IServerObjectAdmin2 admin = new IServerObjectAdmin2Proxy(sc.getServerObjectAdmin());
      // The current folder properties are read first and only two entries are changed, so all
      // other folder settings are written back unchanged.
      IPropertySet folderProperties = admin.getFolderInfo(info.getFolderName());
      folderProperties.setProperty(stringTable[140], info.getWebProtocol());
      if (info.isWebEncrypted()) {
        folderProperties.setProperty(stringTable[139], stringTable[141]);
        // With a nonzero TileCache.controlFlag the encrypted value is replaced at once, so both
        // branches then store the stringTable[208] value.
        if (TileCache.controlFlag != 0) {
          folderProperties.setProperty(stringTable[139], stringTable[208]);
        }
      } else {
        folderProperties.setProperty(stringTable[139], stringTable[208]);
      }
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

  public List getServices(String folderName) throws Exception {
    ArcGISServerPrincipal currentUser = null;
    ServerConnection sc = null;
    try {
      currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      IServerObjectAdmin2 admin = new IServerObjectAdmin2Proxy(sc.getServerObjectAdmin());
      // Only the connection's admin and the folder's configurations are passed on; the connection
      // stays open until the list is built.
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

  public List getCapabilities(String mxdName) throws Exception {
    // The flag is read once, so every probe and loop below sees the same value. When it is
    // nonzero, each probe runs regardless of earlier findings and the map loop stops after the
    // first map.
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
      scl.add("MapServer");// $NON-NLS$
      scl.add(kmlServer);
      currentUser = (ArcGISServerPrincipal) obj[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
        currentUser.getPassword());
      sctmp = sc.getServerObjectManager().createServerContext("", "");
      mapDoc = new MapDocument(AoUtil.createArcObject(sctmp, MapDocument.class));
      mapDoc.open(mxdName, null);
      for (int i = 0; i < mapDoc.getMapCount(); i++) {
        map = mapDoc.getMap(i);
        uid = new UID(AoUtil.createArcObject(sctmp, UID.class));
        // Stop scanning further maps once all four optional capabilities are found. MapServer and
        // kmlServer are always present from the start.
        if (scl.contains(encodedTextG) && scl.contains("GPServer") && scl.contains("GeoDataServer") && scl.contains(WCS))
          break;
        // GP
        try {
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
        // Each probe has its own catch, so a failing layer query skips only that capability and
        // the others are still tried.
        try {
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
          if (!scl.contains("GeoDataServer") || state != 0) {
            uid.setValue(stringTable[254]);
            IEnumLayer tmpLayer = map.getLayers(uid, true);
            if (tmpLayer != null) {
              ILayer nextLayer;
              while ((nextLayer = tmpLayer.next()) != null) {
                if (scl.contains("GeoDataServer"))
                  break;
                IDataLayer dlayer = new IDataLayerProxy(nextLayer);
                IWorkspaceName wsName = new IWorkspaceNameProxy(dlayer.getDataSourceName());
                try {
                  // Only workspace types 1 and 2 enable GeoDataServer; any other type leaves the
                  // list unchanged.
                  if (wsName.getType() == 1 || wsName.getType() == 2) {
                      scl.add("GeoDataServer");// $NON-NLS$
                  }
                } catch (Exception tmpE) {
                  IDatasetName dsName = new IDatasetNameProxy(dlayer.getDataSourceName());
                  wsName = dsName.getWorkspaceName();
                  if (wsName.getType() == 1 || wsName.getType() == 2) {
                      scl.add("GeoDataServer");// $NON-NLS$
                  }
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
          if (!scl.contains(WCS) || state != 0) {
            uid.setValue(stringTable[251]);
            IEnumLayer tmpLayer = map.getLayers(uid, true);
            ILayer nextLayer = null;
            IRasterLayer rasterLayer = null;
            if (tmpLayer != null) {
              while ((nextLayer = tmpLayer.next()) != null) {
                if (scl.contains(WCS))
                  break;
				rasterLayer = new IRasterLayerProxy(nextLayer);
                IRasterProps rasterProps =  new IRasterPropsProxy(rasterLayer.getRaster());
                // A single raster layer with a spatial reference is enough to add WCS.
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
        if (state != 0) {
      	 break;
        }
      }
      return scl;
    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[252] + mxdName, e.getMessage() == null ? "" : e.getMessage());// $NON-NLS-1$
      // Failures are logged but not thrown; the caller gets the capabilities found so far. The
      // list is null only if reading the Subject failed.
      return scl;
    } finally {
      // The server context is released before the objects created in it, and the connection is
      // released last.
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
   * Returns null instead of throwing when the required text encoding is unsupported.
   */
  public String encrypt(String password) {
    try {
      return new Cryptographer().encrypt(password);
    } catch (UnsupportedEncodingException locE) {
      return null;
    }
  }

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
      IImageServerManager ism = new IImageServerManagerProxy(sctmp.createObject(ImageServerManager.getClsid()));
      // The connection test runs before anything is stored, so a server that cannot be reached is
      // never registered.
      boolean canConnect = ism.connect(imageServerHost, String.valueOf(imageServerPort));
      if (!canConnect) {
        throw new ManagerException(stringTable[23] + imageServerHost + stringTable[24] + imageServerPort);// $NON-NLS$
      }
        IServerObjectAdmin admin = sc.getServerObjectAdmin();
        IPropertySet imageServerProperties = admin.getProperties();
        // The value is stored as host and port joined by a colon, for example host "imgsrv" and
        // port 3983 give "imgsrv:3983".
        imageServerProperties.setProperty(stringTable[22], imageServerHost + ":" + imageServerPort.intValue());//$NON-NLS$
         admin.setProperties(imageServerProperties);

    } catch (Exception e) {
        // A ManagerException from the connection test is rethrown as is, so its message is not
        // wrapped or logged a second time.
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
      imageServerProperties.removeProperty(stringTable[22]);
    } catch (Exception e) {
        // A ManagerException ends the call quietly; any other failure is logged and rethrown.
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

      Object value = imageServerProperties.getProperty(stringTable[22]);
      // Returns null both when no image server is registered and, through the empty catch, when
      // the lookup fails.
      return value == null ? null : value.toString();
    } catch (Exception e) {
    } finally {
      if (sc != null) {
      sc.release();
      }
    }
    return null;
  }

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
      IEnumServerObjectExtensionType tmpEnumObj = admin.getExtensionTypes(folder);
      // Only getCount() entries are read from the enumeration. A nonzero TileCache.controlFlag
      // stops after the first one, so at most one extension is returned.
      for (int i = 0; i < tmpEnumObj.getCount(); i++) {
        tmp = tmpEnumObj.next();
        IServerObjectExtensionType2 extType = new IServerObjectExtensionType2Proxy(tmp);
        ArcGISServerExtensionInfo instance = new ArcGISServerExtensionInfo();
        instance.setName(tmp.getName());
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

  public Properties getCentroid(String folder, String serviceName) {
    ServerConnection sc = null;
    IServerContext servContext = null;
    try {
      ArcGISServerPrincipal currentUser = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext())
          .getPrincipals().toArray()[0];
      sc = new ServerConnection();
      sc.connect(currentUser.getHostname(), currentUser.getDomain(), currentUser.getUsername(),
          currentUser.getPassword());
      servContext = sc.getServerObjectManager().createServerContext(folder, "MapServer");// $NON-NLS$
      ISpatialReferenceFactory srf = (ISpatialReferenceFactory) AoUtil.createArcObject(servContext,
          SpatialReferenceEnvironment.class);

      // 4326 is the EPSG code for the WGS 84 geographic system, so the projected envelope is in
      // degrees.
      IGeographicCoordinateSystem gcs = srf.createGeographicCoordinateSystem(4326);

      // The false origin -180/-90 with 1E06 units per degree lets every longitude and latitude be
      // stored at micro-degree resolution.
      gcs.setFalseOriginAndUnits(-180.0, -90.0, 1E06);
      IMapServer mapServer = new IMapServerProxy(servContext.getServerObject());
      if (serviceName == null) {
        serviceName = mapServer.getDefaultMapName();
      }
      IEnvelope envelope = mapServer.getServerInfo(serviceName).getFullExtent();
      envelope.project(gcs);
      IArea pt = (IArea) envelope;
      IPoint centroid = pt.getCentroid();
      // approximate length of one degree at the equator, in metres
      double degreeLength = 0.017453277777777776 * 6.378137E06;
      if (centroid.getY() == 90.) {
        centroid.setY(89.99999);
      }
      double xRadius = envelope.getWidth() / (Math.cos(centroid.getY()) * degreeLength);
      double yRadius = degreeLength * envelope.getHeight();
      // The larger of the two radii is kept, so the result covers the extent in both directions.
      double radius = xRadius > yRadius ? xRadius : yRadius;
      Properties p = new Properties();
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
    return null;
  }

  /**
   * Maps status codes 0 to 4 to their display text. Any other code gives null.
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
    return null;
  }

  private static Logger logger;
  private static final String imageServerType;
  public static String kmlServer;
  private static String adminUser;
  private static String cachedName;
  protected static final String WCS;
  private static final String encodedTextG;
  private TileCache tileCache;
  private static final String[] stringTable;

  // flips the lowest bit of the first character of a one-character string
  private static char[] toObfuscatedChars(String text) {
    char[] chars = text.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 1;
    return chars;
  }

  // decode a char array to a string by xor-ing one of 5 values to each character of the string.
  private static String decodeString(char[] chars) {
    // The do-while touches chars[0] before checking the length, so the array must not be empty.
    int length = chars.length;
    int i = 0;
    do {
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
    // Applying the same XOR pattern twice gives back the input. Interning makes equal results
    // share one String instance.
    return new String(chars).intern();
  }
}
