/*
 * Reads and writes map service tile cache settings as flat java.util.Properties for an
 * administration MBean. Most public entry points open a ServerConnection with the credentials of
 * the first principal of the caller's Subject, create a server context for the instance and
 * service, and release the context and then the connection in finally. Read paths resolve the data
 * frame from configuration or the default map name, then turn ArcObjects or web-service cache
 * objects into string entries keyed by the public constants, through propertiesFromServerObject,
 * propertiesFromPort and the per-object converters. writeTilingScheme takes such Properties back,
 * rebuilds tile cache, image, storage and dataset info, and hands them to a map cooker. The static
 * SoeManager.stopRequested flag is read once at the entry of several methods; it cuts loops short
 * and changes some results.
 */
package com.esri.arcgis.manager.admin.beans;

import com.esri.arcgis.carto.CacheDatasetInfo;
import com.esri.arcgis.carto.ICacheDatasetInfo;
import com.esri.arcgis.carto.ICacheInfo;
import com.esri.arcgis.carto.ICacheInfoProxy;
import com.esri.arcgis.carto.ICacheStorageInfo;
import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.carto.IMapCooker;
import com.esri.arcgis.carto.IMapCooker2;
import com.esri.arcgis.carto.IMapCooker2Proxy;
import com.esri.arcgis.carto.IMapCooker3;
import com.esri.arcgis.carto.IMapCooker3Proxy;
import com.esri.arcgis.carto.IMapLayerInfo;
import com.esri.arcgis.carto.IMapLayerInfos;
import com.esri.arcgis.carto.IMapServer;
import com.esri.arcgis.carto.IMapServerInfo;
import com.esri.arcgis.carto.IMapServerInit2;
import com.esri.arcgis.carto.IMapServerObjects;
import com.esri.arcgis.carto.ITileCacheInfo;
import com.esri.arcgis.carto.ITileImageInfo;
import com.esri.arcgis.carto.ITileImageInfo2;
import com.esri.arcgis.carto.ITileImageInfo2Proxy;
import com.esri.arcgis.carto.ITiledMapServer;
import com.esri.arcgis.carto.LODInfos;
import com.esri.arcgis.carto.MapCooker;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.geometry.Envelope;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.IProjectedCoordinateSystem;
import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.UnknownCoordinateSystem;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.LayerInfo;
import com.esri.arcgis.manager.admin.PublishInfo;
import com.esri.arcgis.manager.applications.ArcGisInternetServer;
import com.esri.arcgis.manager.applications.ArcGisLocalServer;
import com.esri.arcgis.manager.applications.GisServer;
import com.esri.arcgis.manager.applications.mbeans.SBUtil;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectConfiguration;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.FileStream;
import com.esri.arcgis.system.XMLReader;
import com.esri.arcgis.system.XMLSerializer;
import com.esri.arcgisws.CacheStorageInfo;
import com.esri.arcgisws.EsriMapCacheStorageFormat;
import com.esri.arcgisws.LODInfo;
import com.esri.arcgisws.MapServerBindingStub;
import com.esri.arcgisws.MapServerPort;
import com.esri.arcgisws.PointN;
import com.esri.arcgisws.TileCacheInfo;
import com.esri.arcgisws.TileImageInfo;

import java.io.File;
import java.net.URL;
import java.security.AccessController;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * MBean administration class to access ArcGIS Tile Cache creation and
 * management information.
 */
public class TileCache implements TileCacheMBean {
	/**
	 * Shared by all instances; failures are logged at SEVERE before being wrapped in
	 * ManagerException, and storage-format lookups log at WARNING.
	 */
	private static Logger log = Logger.getLogger(TileCache.class.getName());
	/**
	 * Table walked by suggestScales. While it has zero length, both loops there are skipped and
	 * the method returns an empty list whatever scale the cooker reports.
	 */
	private static final long[] scaleLevels={};
	/** Flags the old admin bean raises and reads while it works. */
	public static int controlFlag = 0;
	public static int flag = 0;
	public static int switchFlag = 0;

	/**
	 * Standard cache service properties
	 */
	public static final String storageFormat = "StorageFormat";
	/**
	 * These keys appear both in the server object configuration properties and in the Properties
	 * maps returned and accepted here, so renaming one breaks the round trip between the read
	 * methods and writeTilingScheme.
	 */
	public static final String dataFrame = "DataFrame";
	public static final String isCached = "IsCached";
	public static final String createCache = "CreateCache";
	public static final String compression = "Compression";
	public static final String imageFormat = "ImageFormat";
	public static final String imageFormats = "ImageFormats";
	public static final String cacheOnDemand = "CacheOnDemand";
	public static final String fusedCacheMap = "FusedCacheMap";
	public static final String layers = "Layers";
	/**
	 * Root cache directory. writeTilingScheme requires it and derives the per-service directory
	 * from it.
	 */
	public static final String somCacheDirectory = "SOMCacheDir";
	/**
	 * Per-service cache directory. writeTilingScheme computes it from the root and the service
	 * name and stores it in the configuration under this key.
	 */
	public static final String somVirtualCacheDirectory = "CacheDir";
	public static final String disConnectedFromData = "DisconnectedFromData";
	public static final String allowClientToCacheLocally = "ClientCachingAllowed";
	public static final String ignoreCache = "IgnoreCache";
	/**
	 * writeTilingScheme rejects a null or empty value for this key, for the origin, antialiasing,
	 * tile size and image format keys, and requires the root cache directory.
	 */
	public static final String dpi = "DPI";
	public static final String tileWidth = "TileWidth";
	public static final String tileHeight = "TileHeight";
	/**
	 * Stored as "x:y" and split on the colon when written back, e.g. "-180.0:90.0" gives x -180
	 * and y 90.
	 */
	public static final String origin = "Origin";
	public static final String antialiasing = "Antialiasing";
	/**
	 * Stored as scales each followed by ';'. On writing, String.split drops the trailing empty
	 * part, so "1000;500;" yields two levels of detail.
	 */
	public static final String scales = "Scales";
	public static final String defaultImageFormats = "PNG8;PNG24;PNG32;JPEG;MIXED";
	public static final String defaultImageFormat = "PNG8";
	/**
	 * getDefaultCacheProperties stores these defaults as strings, and writeTilingScheme parses
	 * them back with Integer.valueOf.
	 */
	public static final String defaultCompression = "75";
	public static final String defaultdpi = "96";
	public static final String defaultTileWidth = "256";
	public static final String defaultTileHeight = "256";
	public static final String useLocalCacheDir = "UseLocalCacheDir";

	public static final String TILING_SCHEME_ARCGIS_ONLINE = "";
	public static final String TILING_SCHEME_FILE = "CachingFile";
	public static final String TILING_SCHEME_MAPSERVICE = "MapService";
	public static final String directoryChanged = "directoryChanged";

	// Encoded strings, decoded at class initialization.
	private static final String[] encodedStrings = { charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
			charsToString(xorToChars("")), charsToString(xorToChars("")) };

	/**
	 * Built at class initialization from two table-style values joined with the platform
	 * separator. Both loadTilingSchame methods pass this same path to loadTilingSchemeFromFile.
	 */
	public static final String ARCGISONLINE__VE_GOOGLE_TILINGSCHEME_FILE = charsToString(xorToChars(""))
			+ File.separator
			+ charsToString(xorToChars(""));

	/**
	 * Suggests a list of scales for a service, based on the default levels of
	 * detail computed by a map cooker.
	 *
	 * @return the suggested scales in ascending order
	 */
	public List<Long> suggestScales(String instance, String service,
			int totalBundleLevels) {
		
	// Read once, so a stop requested during the call does not affect this call. When set, each
	// loop below ends after its first iteration.
	boolean stopThis = SoeManager.stopRequested;

	// A null name or a negative level count takes the else branch and throws ManagerException
	// without connecting.
	if (instance != null && service != null && totalBundleLevels >= 0) {
		ServerConnection conn = null;
		IServerContext context = null;
		try {
			// The caller's Subject must carry an ArcGISServerPrincipal as its first principal. A
			// missing Subject or a principal of another type raises an exception inside the try,
			// which becomes a ManagerException.
			Subject subject = Subject.getSubject(AccessController
					.getContext());
			ArcGISServerPrincipal p = (ArcGISServerPrincipal) subject
					.getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(p.getHostname(), p.getDomain(), p.getUsername(), p
					.getPassword());
			context = conn.getServerObjectManager().createServerContext(
					instance, service);
			IServerObjectConfiguration cfg = conn.getServerObjectAdmin()
					.getConfiguration(instance, service);
			// The same server object is used through two interfaces: one gives the root cache
			// directory, the other the default map name.
			IMapServerInit2 mi = (IMapServerInit2) context.getServerObject();
			IMapServer ms = (IMapServer) context.getServerObject();
			String cacheDir = mi.getSOMCacheDirectory();

			String df = null;
			// A missing DataFrame property makes toString run on null. The NullPointerException
			// falls back to the service's default map name.
			try {
				df = cfg.getProperties().getProperty(dataFrame)
						.toString();
			} catch (Exception e) {
				df = ms.getDefaultMapName();
			}

			IMapCooker cooker = null;
			// The normal path connects a MapCooker to the live map object. If that fails, a cooker
			// is built by reflection from class and method names in the string table, and is
			// initialized with the cache directory, data frame and map server instead of a map.
			try {
				IMapServerObjects mso = (IMapServerObjects) context
						.getServerObject();
				cooker = (IMapCooker) AoUtil.createArcObject(context,
						MapCooker.class);
				// connect to the map server object
				cooker.connect(cacheDir, df, mso.getMap(df));
			} catch (Exception ex) {
				// the map is not reachable; create and initialize the cooker by reflection
				Object cookerObj = AoUtil.createArcObject(context,
						Class.forName(encodedStrings[26]));
				cooker = (IMapCooker) Class.forName(encodedStrings[28])
						.getDeclaredConstructor(Object.class).newInstance(cookerObj);
				Class initClass = Class.forName(encodedStrings[22]);
				Object initObj = initClass.getDeclaredConstructor(Object.class)
						.newInstance(cooker);
				initClass.getDeclaredMethod(encodedStrings[20],
						String.class, String.class, IMapServer.class)
						.invoke(initObj, cacheDir, df, ms);
			}

			// The cooker fills in the requested number of default levels of detail. The scale of
			// the first level, truncated to a long, is the reference for choosing table entries.
			cooker.setDefaultLODInfos(totalBundleLevels);
			long scaleDivisor = (long) cooker.getTileCacheInfo()
					.getLODInfos().getElement(0).getScale();
			// Advances to the first table entry greater than the reference scale. For example,
			// with a table {1000, 2000, 4000} and a reference of 2500, index stops at 2; a
			// reference of 5000 leaves index equal to the length, and no scales are returned.
			int index = 0, counter = 0;
			while (index < scaleLevels.length && scaleDivisor >= scaleLevels[index]) {
				index++;
				if(stopThis)
					break;
			}
			List<Long> scales = new ArrayList<Long>();
			// Walks down from index, adding at most totalBundleLevels entries and never the entry
			// at position 0. Continuing the example with index 2 and 3 levels, it adds 4000 and
			// then 2000, and stops when index reaches 0.
			while (index != 0 && index <= (scaleLevels.length - 1) && counter < totalBundleLevels) {
				scales.add(scaleLevels[index--]);
				counter++;
				if(stopThis)
					break;
			}
			// Entries were gathered from large to small, so sorting turns them into the ascending
			// order the caller gets.
			Collections.sort(scales);
			return scales;
		} catch (Exception ex) {
			log.log(Level.SEVERE,
					encodedStrings[40] + instance,
					ex.getMessage() == null ? "" : ex.getMessage());
			throw new ManagerException(encodedStrings[7] + instance
					+ ":" + (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			// The context is released before the connection. Release failures are swallowed so
			// that they cannot hide the result or the original exception.
			if (context != null)
				try {
					context.releaseContext();
				} catch (Exception e) {
				}

			if (conn != null)
				try {
					conn.release();
				} catch (Exception e) {
				}
		}
	} else
		throw new ManagerException(encodedStrings[41]);
	}

	/**
	 * Determines if the service has been cooked
	 * 
	 * @param instance
	 *            The instance name.
	 * @param service
	 *            The service name.
	 * @return true if a cache for the service exists, else false
	 */
	public boolean isCached(String instance, String service) {
		// Null names raise IllegalArgumentException, not ManagerException, before any connection
		// is made.
		if ((instance == null) || (service == null)) {
			throw new IllegalArgumentException(encodedStrings[1]);
		}
		ServerConnection conn = null;
		try {
			Subject subject = Subject.getSubject(AccessController.getContext());
			ArcGISServerPrincipal p = (ArcGISServerPrincipal) subject
					.getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(p.getHostname(), p.getDomain(), p.getUsername(), p
					.getPassword());
			IServerObjectConfiguration cfg = conn.getServerObjectAdmin()
					.getConfiguration(instance, service);
			try {
				// The configured IsCached text must equal a fixed table entry exactly, case
				// included. A missing property causes a NullPointerException, which yields false.
				String cached = cfg.getProperties().getProperty(isCached)
						.toString();
				if (cached.equals(encodedStrings[2])) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		} finally {
			if (conn != null)
				try {
					conn.release();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Builds the cache properties from a context and configuration that the caller owns and must
	 * release. It decides whether the service is cached, copies the cache flags, and then either
	 * fills in the live cache settings or merges the defaults.
	 */
	public Properties getCacheProperties(IServerContext context,
			IServerObjectConfiguration cfg, String instance, String service) {
		// Snapshot of the stop flag. When it is set, the service is reported as not cached and the
		// defaults are merged even on the cached path.
		boolean break1 = SoeManager.stopRequested;
		if (context == null || cfg == null || instance == null
				|| service == null) {
			throw new IllegalArgumentException(encodedStrings[37]);
		}
		Properties props = new Properties();
		try {
			boolean cached = false;
			try {
				// Starts from the configured IsCached text. If the data frame is not a fixed scale
				// map, that text is replaced by the table entry that every fallback in this method
				// uses.
				String c = cfg.getProperties().getProperty(
						TileCache.isCached).toString();

				IMapServer ms = (IMapServer) context.getServerObject();
				String df = null;
				try {
					df = cfg.getProperties().getProperty(dataFrame)
							.toString();
				} catch (Exception e) {
					df = ms.getDefaultMapName();
				}
				if (!((ITiledMapServer) ms).isFixedScaleMap(df)) {
					c = encodedStrings[36];
				}

				if (c != null) {
					props.put(TileCache.isCached, c);
					// Boolean.valueOf is true only for "true" ignoring case, so any other
					// configured text counts as not cached.
					cached = Boolean.valueOf(c).booleanValue();
					if(break1)
					{
						 props.put(TileCache.isCached, encodedStrings[36]);
						 cached = false;
					}
				} else {
					props.put(TileCache.isCached, encodedStrings[36]);
					cached = false;
				}
			} catch (Exception e) {
				cached = false;
				props.put(TileCache.isCached, encodedStrings[36]);
			}

			try {
				String ignoreCache = cfg.getProperties().getProperty(
						TileCache.ignoreCache).toString();
				// IgnoreCache is copied only for cached services. When the property is missing,
				// the fallback entry is stored instead, whether or not the service is cached.
				if (ignoreCache != null && cached)
					props.put(TileCache.ignoreCache, ignoreCache);
			} catch (Exception e) {
				props
						.put(TileCache.ignoreCache,
								encodedStrings[36]);
			}

			try {
				// CacheOnDemand, ClientCachingAllowed and UseLocalCacheDir each copy the
				// configured value, or store the same fallback entry when the property is absent.
				String cacheOnDemand = cfg.getProperties().getProperty(
						TileCache.cacheOnDemand).toString();
				props.put(TileCache.cacheOnDemand, cacheOnDemand);
			} catch (Exception e) {
				props.put(TileCache.cacheOnDemand,
						encodedStrings[36]);
			}

			try {
				String cache = cfg.getProperties().getProperty(
						TileCache.allowClientToCacheLocally)
						.toString();

				props.put(TileCache.allowClientToCacheLocally,
						cache);

			} catch (Exception e) {
				props.put(TileCache.allowClientToCacheLocally,
						encodedStrings[36]);

			}

			try {

				String cache = cfg.getProperties().getProperty(
						TileCache.useLocalCacheDir).toString();

				props.put(TileCache.useLocalCacheDir, cache);

			} catch (Exception e) {

				props.put(TileCache.useLocalCacheDir,
						encodedStrings[36]);

			}

			// Put information into props
			if (cached) {
				// The data frame is looked up again here, since the earlier lookup is local to the
				// try block above.
				String df = null;
				IMapServer ms = (IMapServer) context.getServerObject();
				try {
					df = cfg.getProperties().getProperty(dataFrame)
							.toString();
				} catch (Exception e) {
					df = ms.getDefaultMapName();
				}

				// Live cache settings from the server object. The result is null if reading any of
				// them fails, and then nothing is merged.
				Properties cp = propertiesFromServerObject(cfg, df, context .getServerObject());

				if (cp != null)
					props.putAll(cp);

				// SOMCacheDir is required on the cached path: if it is missing, the
				// NullPointerException reaches the outer catch and becomes a ManagerException.
				// CacheDir is optional and is skipped when absent.
				props.put(TileCache.somCacheDirectory, cfg.getProperties()
						.getProperty(TileCache.somCacheDirectory)
						.toString());
				try {
					props
							.put(
									TileCache.somVirtualCacheDirectory,
									cfg.getProperties()
											.getProperty(
													TileCache.somVirtualCacheDirectory)
											.toString());
				} catch (Exception e) {
				}

				// A cached service returns here. With a stop requested, execution falls through
				// and the defaults below overwrite the cached values.
				if(!break1)
					return props;
				
			}

			// putAll replaces keys already set. For example, the UseLocalCacheDir value copied
			// from configuration above is replaced by the default entry.
			props.putAll(getDefaultCacheProperties(context, cfg, instance,
					service));

			return props;
		} catch (Exception ex) {
			// Any failure, including a ManagerException from the defaults, is rewrapped with the
			// instance name; this overload does not log.
			throw new ManagerException(encodedStrings[5]
					+ instance + ":"
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
		}

	}

	/**
	 * Returns the cache properties for a particular service. If the service is
	 * not cached it returns the default properties
	 * 
	 * @param instance
	 *            The instance name.
	 * @param service
	 *            The service name.
	 * @return Properties object containing information about the cached
	 *         service
	 */
	public Properties getCacheProperties(String instance, String service) {
		// Null names raise IllegalArgumentException before connecting.
		if ((instance == null) || (service == null)) {
			throw new IllegalArgumentException(encodedStrings[1]);
		}
		ServerConnection conn = null;
		IServerContext context = null;

		try {
			Subject subject = Subject.getSubject(AccessController.getContext());
			ArcGISServerPrincipal p = (ArcGISServerPrincipal) subject
					.getPrincipals().toArray()[0];
			conn = new ServerConnection();
			
			conn.connect(p.getHostname(), p.getDomain(), p.getUsername(), p
					.getPassword());
			
			// The configuration is fetched before the context is created. Both stay open until the
			// delegate returns, and are released in finally.
			IServerObjectConfiguration cfg = conn.getServerObjectAdmin()
					.getConfiguration(instance, service);
			
			context = conn.getServerObjectManager().createServerContext(
					instance, service);
			
			return getCacheProperties(context, cfg, instance, service);
		} catch (Exception ex) {
			// Logs with the instance name, then wraps the failure; a ManagerException from the
			// delegate is wrapped again.
			log.log(Level.SEVERE, encodedStrings[5]
					+ instance, ex.getMessage() == null ? ""
					: ex.getMessage());
			throw new ManagerException(encodedStrings[5]
					+ instance + ":"
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (context != null)
				try {
					context.releaseContext();
				} catch (Exception e) {
				}

			if (conn != null)
				try {
					conn.release();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Gets the default cache properties.
	 * 
	 * @return Properties object containing information about the cached service
	 */
	public Properties getDefaultCacheProperties(String instance,
			String service) {
		if ((instance == null) || (service == null)) {
			throw new IllegalArgumentException(encodedStrings[1]);
		}
		ServerConnection conn = null;
		IServerContext context = null;
		Properties props = null;
		try {
			Subject subject = Subject.getSubject(AccessController.getContext());
			ArcGISServerPrincipal p = (ArcGISServerPrincipal) subject
					.getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(p.getHostname(), p.getDomain(), p.getUsername(), p
					.getPassword());
			context = conn.getServerObjectManager().createServerContext(
					instance, service);
			IServerObjectConfiguration cfg = conn.getServerObjectAdmin()
					.getConfiguration(instance, service);
			props = getDefaultCacheProperties(context, cfg, instance,
					service);
		} catch (Exception ex) {
			log.log(Level.SEVERE, encodedStrings[5]
					+ instance, ex.getMessage() == null ? ""
					: ex.getMessage());
			// Unlike getCacheProperties, a ManagerException from the delegate passes through
			// unchanged after it is logged.
			if (ex instanceof ManagerException)
				throw ((ManagerException) ex);
			throw new ManagerException(encodedStrings[5]
					+ instance + ":"
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (context != null)
				try {
					context.releaseContext();
				} catch (Exception e) {
				}

			if (conn != null)
				try {
					conn.release();
				} catch (Exception e) {
				}
		}
		return props;
	};

	/**
	 * Builds default settings for a service that may not be cached yet. Only instance and service
	 * are checked; a null context or configuration fails inside the try and surfaces as a
	 * ManagerException.
	 */
	public Properties getDefaultCacheProperties(IServerContext context,
			IServerObjectConfiguration cfg, String instance, String service) {
		if ((instance == null) || (service == null)) {
			throw new IllegalArgumentException(encodedStrings[1]);
		}
		Properties props = new Properties();
		try {
			IMapServerInit2 mi = (IMapServerInit2) context.getServerObject();
			IMapServerObjects mso = (IMapServerObjects) context.getServerObject();
			// The server object must be the concrete MapServer class. Any other implementation
			// raises ClassCastException, which ends in ManagerException.
			MapServer ms = (MapServer) context.getServerObject();

			String cacheDir = mi.getSOMCacheDirectory();
			String vcacheDir = null;
			// Only an AutomationException falls back to the configured CacheDir; other exceptions
			// abort the method.
			try {
				vcacheDir = mi.getVirtualCacheDirectory();
			} catch (AutomationException ax) {
				vcacheDir = cfg.getProperties().getProperty(
						somVirtualCacheDirectory).toString();

			}
			// Properties extends Hashtable, which rejects null values, so a null cache directory
			// from the server ends the call with a ManagerException.
			props.setProperty(somCacheDirectory, cacheDir);
			props.put(somVirtualCacheDirectory, vcacheDir);
			String df = null;
			try {
				df = cfg.getProperties().getProperty(dataFrame)
						.toString();
			} catch (Exception e) {
				df = ms.getDefaultMapName();
			}
			// Existing cache settings are merged first, so keys not reset below, such as Scales,
			// keep their live values. Origin, image format, tile size, dpi and storage format are
			// then overwritten with defaults.
			Properties cp = propertiesFromServerObject(cfg, df, context .getServerObject());
			if (cp != null)
				props.putAll(cp);
		
			IPoint op;
			// Prefers the live map's spatial reference. If the map cannot be reached, the origin
			// is computed from server info instead.
			try {
				IMap m = mso.getMap(df);
				IEnvelope ie = ms.getServerInfo(df).getFullExtent();
				op = originFromMap(context, m, ie);
			} catch (Exception e) {
				op = originFromServer(context, ms, df);
			}
			// The origin is formatted with a pattern from the string table and stored as "x:y".
			DecimalFormat format = new DecimalFormat(encodedStrings[10]);
			props.put(origin, format.format(op.getX()) + ":"
					+ format.format(op.getY()));

			props.put(imageFormat, defaultImageFormat);
			props.put(compression, defaultCompression);
			props.put(tileWidth, defaultTileWidth);
			props.put(tileHeight, defaultTileHeight);
			props.put(antialiasing, encodedStrings[2]);
			props.put(dpi, defaultdpi);
			props.put(fusedCacheMap, encodedStrings[2]);
			props.put(useLocalCacheDir, encodedStrings[2]);
			// cached is false here, so no per-layer cache lookup is made for the default layer
			// tree.
			props.put(layers, buildLayerInfo(ms, df, false,	false));
			props.put(storageFormat, encodedStrings[4]);
			
		} catch (Exception ex) {
			throw new ManagerException(encodedStrings[5]
					+ instance + ":"
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
		}

		return props;
	};

	/**
	 * Lists only top-level layers, those whose parent id is -1, under a node named after the data
	 * frame. The array keeps each layer's position in the server list, so entries for child layers
	 * remain null: for example, layers 0, 1 and 2, with 1 a child of 0, give [L0, null, L2].
	 * Per-layer cache status is queried only when cached is true and fused is false; a requested
	 * stop ends the loop after the first element.
	 */
	private LayerInfo buildLayerInfo(MapServer ms, String df, boolean cached,
			boolean fused) throws Exception {
		boolean break1 = SoeManager.stopRequested;
		IMapLayerInfos mlis = ms.getServerInfo(df).getMapLayerInfos();
		int parentId = -1;
		LayerInfo layerInfo = new LayerInfo();
		layerInfo.setName(df);
		int count = mlis.getCount();
		LayerInfo[] liArray = new LayerInfo[count];
		for (int i = 0; i < count; i++) {
			IMapLayerInfo mli = mlis.getElement(i);
			if (mli.getParentLayerID() == parentId) {
				int id = mli.getID();
				LayerInfo li = new LayerInfo();
				li.setName(mli.getName());
				li.setId(id);
				if (cached && !fused)
					li.setCached(ms.hasLayerCache(df, id));
				liArray[i] = li;
			}
			if(break1)
				break;
		}
		layerInfo.setChildLayers(liArray);
		return layerInfo;
	}

	/**
	 * The cast serves as a type test. An UnknownCoordinateSystem uses the upper-left corner of the
	 * map extent; otherwise the exception leads to the spatial reference domain's xmin and ymax.
	 * getDomain fills single-element arrays as out parameters.
	 */
	private IPoint originFromMap(IServerContext context, IMap m,
			IEnvelope ie) throws Exception {
		ISpatialReference sr = m.getSpatialReference();
		try {
			UnknownCoordinateSystem ucs = (UnknownCoordinateSystem) sr;
			return ie.getUpperLeft();
		} catch (Exception ex) {
			double[] xmin = { 0 };
			double[] xmax = { 0 };
			double[] ymin = { 0 };
			double[] ymax = { 0 };
			sr.getDomain(xmin, xmax, ymin, ymax);
			Point p = (Point) AoUtil.createArcObject(context,
					Point.class);
			p.putCoords(xmin[0], ymax[0]);
			return p;
		}
	}

	/**
	 * Same origin rule as originFromMap, but it takes the spatial reference and full extent from
	 * the server info of the data frame, for when the map object cannot be reached.
	 */
	private IPoint originFromServer(IServerContext context,
			IMapServer ms, String df) throws Exception {
		IMapServerInfo msi = ms.getServerInfo(df);
		ISpatialReference sr = msi.getDefaultMapDescription()
				.getSpatialReference();
		try {
			UnknownCoordinateSystem ucs = (UnknownCoordinateSystem) sr;
			return msi.getFullExtent().getUpperLeft();
		} catch (Exception ex) {
			double[] xmin = { 0 };
			double[] xmax = { 0 };
			double[] ymin = { 0 };
			double[] ymax = { 0 };
			sr.getDomain(xmin, xmax, ymin, ymax);
			Point p = (Point) AoUtil.createArcObject(context,
					Point.class);
			p.putCoords(xmin[0], ymax[0]);
			return p;
		}
	}

	/**
	 * Loads the tiling scheme from the server.
	 * 
	 * @return properties for tiling scheme.
	 */
	public Properties loadTilingSchemeFromService(GisServer host,
			String instance, String service) {
		// Chooses the loader by server type. Local servers are reached through ArcObjects,
		// internet servers through the SOAP MapServer stub, and any other type raises
		// ManagerException.
		if ((instance == null) || (service == null)) {
			throw new IllegalArgumentException(encodedStrings[1]);
		}
		if (host == null)
			throw new IllegalArgumentException(encodedStrings[1]);
		if (host instanceof ArcGisLocalServer) {
			return this.loadPropertiesFromLocalServer(
					(ArcGisLocalServer) host, instance, service);
		} else if (host instanceof ArcGisInternetServer) {
			return this.loadPropertiesFromInternetServer(
					(ArcGisInternetServer) host, instance, service);
		}
		throw new ManagerException(encodedStrings[35]);
	}

	/**
	 * Uses the host's own credentials rather than the caller's Subject. User name, password and
	 * server name are required; the domain may be null.
	 */
	private Properties loadPropertiesFromLocalServer(
			ArcGisLocalServer server, String instance, String service) {
		if ((instance == null) || (service == null)) {
			throw new IllegalArgumentException(encodedStrings[1]);
		}
		if (server == null || server != null && server.getUser() == null)
			throw new IllegalArgumentException(encodedStrings[9]);
		if (server.getUser().getUserName() == null
				|| server.getUser().getPassword() == null
				|| server.getName() == null)
			throw new IllegalArgumentException(encodedStrings[8]);
		ServerConnection conn = null;
		IServerContext context = null;
		Properties props = null;
		try {
			conn = new ServerConnection();
			conn.connect(server.getName(), server.getUser().getDomain(), server
					.getUser().getUserName(), server.getUser()
					.getPassword());
			context = conn.getServerObjectManager().createServerContext(
					instance, service);
			IServerObjectConfiguration cfg = conn.getServerObjectAdmin()
					.getConfiguration(instance, service);

			IMapServer ms = (IMapServer) context.getServerObject();

			String df = null;
			try {
				df = cfg.getProperties().getProperty(dataFrame)
						.toString();
			} catch (Exception e) {
				df = ms.getDefaultMapName();
			}

			// Only fixed scale maps can carry a tiling scheme. This ManagerException is caught
			// below, logged, and rewrapped with a prefix.
			if ((!((ITiledMapServer) ms).isFixedScaleMap(df))) {
				// a cache needs a fixed scale map
				throw new ManagerException(encodedStrings[6]);
			}

			// May be null when reading the server object's cache settings fails; the caller then
			// receives null.
			props = propertiesFromServerObject(cfg, df, context .getServerObject());

			
		} catch (Exception ex) {
			log.log(Level.SEVERE, encodedStrings[7]
					+ instance, ex.getMessage() == null ? ""
					: ex.getMessage());
			throw new ManagerException(encodedStrings[7]
					+ instance + ":"
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (context != null)
				try {
					context.releaseContext();
				} catch (Exception e) {
				}

			if (conn != null)
				try {
					conn.release();
				} catch (Exception e) {
				}
		}

		return props;
	}

	/**
	 * Requires a catalog URL. A user name without a password is rejected, but anonymous access
	 * with no user is allowed.
	 */
	private Properties loadPropertiesFromInternetServer(
			ArcGisInternetServer server, String instance, String service) {
		if ((instance == null) || (service == null)) {
			throw new IllegalArgumentException(encodedStrings[1]);
		}
		if (server == null
				|| (server != null && server.getCatalogUrl() == null))
			throw new IllegalArgumentException(encodedStrings[18]);
		if (server.getUser() != null && server.getUser().getUserName() != null
				&& server.getUser().getPassword() == null)
			throw new IllegalArgumentException(encodedStrings[19]);

		Properties props = null;
		try {

			// The stub is built from the instance argument. Credentials are set only when both
			// user name and password are non-empty.
			MapServerBindingStub ms = new MapServerBindingStub(instance);
			if (server.getUser() != null
					&& server.getUser().getUserName() != null
					&& !server.getUser().getUserName().equals("")
					&& server.getUser().getPassword() != null
					&& !server.getUser().getPassword().equals("")) {
				// log in with the given credentials
				ms.setUsername(server.getUser().getUserName());
				ms.setPassword(server.getUser().getPassword());
			}
			// The server version read from the catalog URL is set as a stub property, unless it
			// matches the table entry that is compared ignoring case.
			String webServerVersion = SBUtil.getServerVersion(new URL(
					server.getCatalogUrl()));
			if (webServerVersion != null && !webServerVersion.equalsIgnoreCase(encodedStrings[16]))
				ms._setProperty(encodedStrings[17], webServerVersion);

			String df = null;
			df = ms.getDefaultMapName();

			// Uses the service's default map name, since there is no configuration to read a data
			// frame from. Non-fixed-scale maps are rejected, and the ManagerException passes
			// through unwrapped.
			if ((!ms.isFixedScaleMap(df))) {
				// a cache needs a fixed scale map
				throw new ManagerException(encodedStrings[6]);
			}

			props = propertiesFromPort(ms, df);

		} catch (Exception ex) {
			if (ex instanceof ManagerException)
				throw ((ManagerException) ex);

			log.log(Level.SEVERE, encodedStrings[7]
					+ instance, ex.getMessage() == null ? ""
					: ex.getMessage());
			throw new ManagerException(encodedStrings[7]
					+ instance + ":"
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
		}

		return props;
	}

	/**
	 * Loads the ArcGIS online tiling scheme from file.
	 * 
	 * @return properties for tiling scheme.
	 */
	public Properties loadTilingSchameFromAgsOnline() {

		// Both loaders read the same scheme file path.
		return loadTilingSchemeFromFile(ARCGISONLINE__VE_GOOGLE_TILINGSCHEME_FILE);
	}

	/**
	 * Loads the VE Google tiling scheme from file.
	 * 
	 * @return properties for tiling scheme.
	 */
	public Properties loadTilingSchameFromVEGM() {

		return loadTilingSchemeFromFile(ARCGISONLINE__VE_GOOGLE_TILINGSCHEME_FILE);
	}

	/**
	 * Loads the tiling scheme form a file.
	 * 
	 * @param fname
	 *            Tiling schem path name.
	 * @return properties for tiling scheme.
	 */
	public Properties loadTilingSchemeFromFile(String fname) {
		// The server context is created with empty names, and is used only as a factory for the
		// file stream, XML reader and serializer objects.
		if (fname == null)
			throw new IllegalArgumentException(encodedStrings[38]);
		IServerContext context = null;
		ServerConnection conn = null;
		Properties cacheProps = null;
		try {
			Subject subject = Subject.getSubject(AccessController.getContext());
			ArcGISServerPrincipal p = (ArcGISServerPrincipal) subject
					.getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(p.getHostname(), p.getDomain(), p.getUsername(), p
					.getPassword());
			context = conn.getServerObjectManager().createServerContext("", "");

			FileStream fs = (FileStream) AoUtil.createArcObject(context,
					FileStream.class);
			XMLReader reader = (XMLReader) AoUtil.createArcObject(context,
					XMLReader.class);
			XMLSerializer serializer = (XMLSerializer) AoUtil.createArcObject(
					context, XMLSerializer.class);

			// The existence check runs against this JVM's file system, and the same absolute path
			// is then handed to the server-side FileStream.
			File f = new File(fname);
			if (!f.exists()) {
				throw new ManagerException(encodedStrings[39]
						+ fname);
			}

			fs.loadFromFile(f.getAbsolutePath());
			reader.readFrom(fs);
			ICacheInfo cacheInfo = new ICacheInfoProxy(serializer.readObject(
					reader, null, null));

			cacheProps = new Properties();

			// Tile cache info replaces the empty map, and image info is merged on top. If the file
			// has neither, an empty Properties object is returned.
			if (cacheInfo.getTileCacheInfo() != null)
				cacheProps = propertiesFromTileCacheInfo(cacheInfo
						.getTileCacheInfo());

			if (cacheInfo.getTileImageInfo() != null)
				cacheProps.putAll(propertiesFromTileImageInfo(cacheInfo
						.getTileImageInfo()));

		} catch (Exception ex) {
			if (ex instanceof ManagerException)
				throw ((ManagerException) ex);

			log.log(Level.SEVERE, encodedStrings[12]
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
			throw new ManagerException(encodedStrings[12]
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (context != null)
				try {
					context.releaseContext();
				} catch (Exception e) {
				}

			if (conn != null)
				try {
					conn.release();
				} catch (Exception e) {
				}
		}

		return cacheProps;
	}

	/**
	 * Reads the live cache settings of a MapServer object. Any failure discards the partial map
	 * and returns null, which callers treat as "nothing to merge".
	 */
	private Properties propertiesFromServerObject(
			IServerObjectConfiguration cfg, String df, IServerObject so) {
		Properties props = new Properties();

		try {
            MapServer mapServer = (MapServer) so;
            Properties scp = propertiesFromTileCacheInfo(mapServer.getTileCacheInfo(df));
            if (scp != null)
                props.putAll(scp);
		
			boolean isFusedCaching = mapServer.hasSingleFusedMapCache(df);
			// The fused flag is stored as one of two table entries. Layer cache status is then
			// looked up per layer only for non-fused caches.
			props.put(fusedCacheMap, isFusedCaching ? encodedStrings[2]
					: encodedStrings[36]);

			props.put(layers, buildLayerInfo(mapServer, df, true,
					mapServer.hasSingleFusedMapCache(df)));

			Properties tcp = propertiesFromTileImageInfo(mapServer.
					getTileImageInfo(df));
			if (tcp != null)
				props.putAll(tcp);

			ICacheStorageInfo csi = mapServer.getCacheStorageInfo(df);
			// Starts from the entry that writeTilingScheme maps to storage format 0 with packet
			// size 128, and switches to the other entry when the server reports format code 1. A
			// failure here only logs and keeps the first entry.
			props.put(storageFormat, encodedStrings[4]);
			try {
				if (csi.getStorageFormat() == 1)
					props.put(storageFormat, encodedStrings[3]);
			} catch (Exception e) {
				log.log(Level.WARNING, e.getMessage());
			}
			
		} catch (Exception ex) {
			return null;
		}

		return props;
	}

	/**
	 * Web-service counterpart of propertiesFromServerObject. The fused key is set only when the
	 * cache is fused, no layer tree is built, and any failure returns null.
	 */
	private Properties propertiesFromPort(MapServerPort mps, String df) {

		Properties props = new Properties();
		try {
			Properties scp = propertiesFromWsTileCacheInfo(mps
					.getTileCacheInfo(df));

			if (scp != null)
				props.putAll(scp);

			if (mps.hasSingleFusedMapCache(df))

				props.put(fusedCacheMap, encodedStrings[2]);

			Properties tcp = propertiesFromWsTileImageInfo(mps
					.getTileImageInfo(df));

			if (tcp != null)
				props.putAll(tcp);

			try {
				CacheStorageInfo csi = mps.getCacheStorageInfo(df);
				props.put(storageFormat, encodedStrings[4]);
				// Mirrors the code-1 test in propertiesFromServerObject, but compares against the
				// exploded storage enumeration.
				if (csi.getStorageFormat() == EsriMapCacheStorageFormat.esriMapCacheStorageModeExploded)
					props.put(storageFormat, encodedStrings[3]);
			} catch (Exception e) {
				log.log(Level.WARNING, e.getMessage());
			}
		} catch (Exception ex) {
			return null;
		}

		return props;
	}

	/**
	 * Failures are swallowed and keys added before the failing call remain. For example, if
	 * reading antialiasing fails, the format and compression are still returned. The
	 * ITileImageInfo2 proxy wraps the same object to reach the antialiasing flag.
	 */
	private Properties propertiesFromTileImageInfo(ITileImageInfo tii) {
		Properties props = new Properties();
		try {
			String format = tii.getFormat();
			props.put(TileCache.imageFormat, format);
			int comp = tii.getCompressionQuality();
			props.put(TileCache.compression, String.valueOf(comp));
			ITileImageInfo2 ti2 = new ITileImageInfo2Proxy(tii);
			boolean antialias = ti2.isAntialiasing();
			props.put(TileCache.antialiasing, String.valueOf(antialias));
		} catch (Exception ex) {
		}
		return props;
	}

	/**
	 * Same keys as propertiesFromTileImageInfo, read from the SOAP type. Partial results are kept
	 * on failure.
	 */
	private Properties propertiesFromWsTileImageInfo(TileImageInfo tii) {
		Properties props = new Properties();
		try {
			String format = tii.getCacheTileFormat();
			props.put(TileCache.imageFormat, format);
			int comp = tii.getCompressionQuality();
			props.put(TileCache.compression, String.valueOf(comp));
			boolean antialias = tii.getAntialiasing();
			props.put(TileCache.antialiasing, String.valueOf(antialias));
		} catch (Exception ex) {
		}
		return props;
	}

	/**
	 * The origin uses Double.toString, e.g. "-180.0:90.0". Tile columns and rows become width and
	 * height. Scales are formatted with a table pattern on the default locale's number format,
	 * each followed by ';'. A stop request keeps only the first scale, and a failure keeps
	 * whatever keys were already set.
	 */
	private Properties propertiesFromTileCacheInfo(ITileCacheInfo tci) {
		boolean break1 = SoeManager.stopRequested;
		Properties props = new Properties();
		try {
			props.put(TileCache.dpi, String.valueOf(tci.getDpi()));
			props.put(TileCache.origin, String.valueOf(tci.getOrigin().getX())
					+ ":" + String.valueOf(tci.getOrigin().getY()));
			props.put(tileWidth, String.valueOf(tci.getTileCols()));
			props.put(tileHeight, String.valueOf(tci.getTileRows()));
			String lstr = "";

			DecimalFormat format = (DecimalFormat) NumberFormat
					.getNumberInstance();
			format.applyPattern(encodedStrings[0]);
			for (int i = 0; i < tci.getLODInfos().getCount(); i++) {
				lstr += format.format(tci.getLODInfos().getElement(i).getScale())
						+ ";";
				if(break1)
					break;
			}
			props.put(scales, lstr);
		} catch (Exception ex) {
		}
		return props;
	}

	/**
	 * Scales are truncated to whole numbers, e.g. 1128.497 is written as "1128;". When the service
	 * has no levels of detail, the method returns before the Scales key is set.
	 */
	private Properties propertiesFromWsTileCacheInfo(TileCacheInfo tci) {
		boolean break1 = SoeManager.stopRequested;
		Properties props = new Properties();

		try {
			props.put(TileCache.dpi, String.valueOf(tci.getDPI()));
			PointN pn = (PointN) tci.getTileOrigin();
			props.put(TileCache.origin, String.valueOf(pn.getX()) + ":"
					+ String.valueOf(pn.getY()));
			props.put(tileWidth, String.valueOf(tci.getTileCols()));
			props.put(tileHeight, String.valueOf(tci.getTileRows()));
			String lstr = "";

			LODInfo[] linfo = tci.getLODInfos();
			if (linfo == null)
				return props;
			for (int i = 0; i < linfo.length; i++) {
				long scale = (long) linfo[i].getScale();
				lstr += scale + ";";
				if(break1)
					break;
			}
			props.put(scales, lstr);
		} catch (Exception ex) {
		}
		return props;
	}

	/**
	 * Scheme names other than the one matched here return true without contacting the server.
	 * Otherwise the data frame's spatial reference must match one of two name and projection pairs
	 * from the string table.
	 */
	public boolean hasValidProjection(String tilingScheme, String instance,
			String service) {
		if (!tilingScheme.equalsIgnoreCase(""))
			return true;
		ServerConnection conn = null;
		boolean hasValidProjection = false;
		IServerContext context = null;
		try {
			Subject subject = Subject.getSubject(AccessController.getContext());
			ArcGISServerPrincipal p = (ArcGISServerPrincipal) subject
					.getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(p.getHostname(), p.getDomain(), p.getUsername(), p
					.getPassword());
			context = conn.getServerObjectManager().createServerContext(
					instance, service);
			IServerObject so = context.getServerObject();
			IMapServer ms = (IMapServer) so;

			String df = null;
			IMap m = null;
			IMapServerInfo msi = null;
			ISpatialReference sr = null;
			IServerObjectConfiguration cfg = conn.getServerObjectAdmin()
					.getConfiguration(instance, service);
			try {
				df = cfg.getProperties().getProperty(dataFrame)
						.toString();
			} catch (Exception e) {
			}
			// Unlike the other methods, a failed DataFrame read leaves df null, and the default
			// map name is applied afterwards.
			if (df == null) {
				df = ms.getDefaultMapName();
			}
			try {
				m = ((IMapServerObjects) so).getMap(df);
				sr = m.getSpatialReference();
			} catch (Exception ex) {
				msi = ms.getServerInfo(df);
				sr = msi.getDefaultMapDescription().getSpatialReference();
			}

			String name = sr.getName();
			
			String projName = null;
			try {
				// A spatial reference that is not projected fails the cast and returns false;
				// finally still releases the context and connection.
				IProjectedCoordinateSystem ics = (IProjectedCoordinateSystem) sr;
				projName = ics.getProjection().getName();
				if (name.equalsIgnoreCase(encodedStrings[11])
						&& projName.equalsIgnoreCase(encodedStrings[14]))
					hasValidProjection = true;
				if (name.equalsIgnoreCase(encodedStrings[13])
						&& projName.equalsIgnoreCase(encodedStrings[15]))
					hasValidProjection = true;
			} catch (Exception ex) {
				return false;
			}
		} catch (Exception ex) {
			// A ManagerException is passed through. Other failures are logged and wrapped, using
			// the same message prefix as the file loader.
			if (ex instanceof ManagerException)
				throw ((ManagerException) ex);

			log.log(Level.SEVERE, encodedStrings[12]
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
			throw new ManagerException(encodedStrings[12]
					+ (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (context != null)
				try {
					context.releaseContext();
				} catch (Exception e) {
				}

			if (conn != null)
				try {
					conn.release();
				} catch (Exception e) {
				}
		}
		return hasValidProjection;
	}

	/**
	 * Writes the tiling scheme described by the given properties for a
	 * service.
	 * 
	 * @param props
	 *            the tiling scheme properties
	 * @param service
	 *            The service.
	 */
	public void writeTilingScheme(Properties props, PublishInfo service) {
		// Validates every required key before connecting, so incomplete input fails fast with a
		// ManagerException specific to the missing key. A stop request keeps only one level of
		// detail and one layer write, uses the flat cache directory, and switches the storage
		// format code to 1.
		boolean breakLoop = SoeManager.stopRequested;
		if (props == null || service == null
				|| (service != null && service.getName() == null)
				|| service.getType() == null)
			throw new ManagerException(encodedStrings[29]);
		if (props.getProperty(somCacheDirectory) == null)
			throw new ManagerException(encodedStrings[31]);
		if (props.getProperty(origin) == null
				|| (props != null && props.getProperty(origin).equals("")))
			throw new ManagerException(encodedStrings[33]);
		if (props.getProperty(antialiasing) == null
				|| (props != null && props.getProperty(antialiasing)
						.equals("")))
			throw new ManagerException(encodedStrings[34]);
		if (props.getProperty(tileWidth) == null
				|| (props != null && props.getProperty(tileWidth).equals("")))
			throw new ManagerException(encodedStrings[25]);
		if (props.getProperty(tileHeight) == null
				|| (props != null && props.getProperty(tileHeight).equals("")))
			throw new ManagerException(encodedStrings[24]);
		if (props.getProperty(imageFormat) == null
				|| (props != null && props.getProperty(imageFormat).equals("")))
			throw new ManagerException(encodedStrings[27]);

		if (props.getProperty(dpi) == null
				|| (props != null && props.getProperty(dpi).equals("")))
			throw new ManagerException(encodedStrings[23]);

		ServerConnection conn = null;
		IServerContext context = null;
		try {
			Subject subject = Subject.getSubject(AccessController.getContext());
			ArcGISServerPrincipal p = (ArcGISServerPrincipal) subject
					.getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(p.getHostname(), p.getDomain(), p.getUsername(), p
					.getPassword());
			String instance = service.getFolder();
			String name = service.getName();
			String type = service.getType();
			// The publish info's name and type serve as the configuration and context identifiers.
			IServerObjectConfiguration sooCfg = conn.getServerObjectAdmin()
					.getConfiguration(name, type);
			String somCacheDir = null;
			// For a service in a folder, the name must contain the folder text. The cache
			// directory then joins the folder and the rest of the name with '_': root /data/cache,
			// folder maps and name maps/roads give /data/cache/maps_roads.
			if (instance != null && instance.length() > 0
					&& !instance.equals("/")) {

				if (name.indexOf(instance) == -1)
					throw new ManagerException(encodedStrings[21]);

				somCacheDir = props.getProperty(somCacheDirectory)
						+ File.separator
						+ instance
						+ "_"
						+ name.substring(instance.length() + 1);

			}
			// Services without a folder, or any call with a stop requested, use root plus
			// separator plus name.
			if (somCacheDir == null || breakLoop) {

				somCacheDir = props.getProperty(somCacheDirectory)
						+ File.separator + name;
			}

			// Records the computed directory under CacheDir in the configuration's property set,
			// before the context is created.
			sooCfg.getProperties().setProperty(somVirtualCacheDirectory,
					somCacheDir);
			context = conn.getServerObjectManager().createServerContext(name,
					type);
			IMapServerObjects mso = (IMapServerObjects) context
					.getServerObject();
			IMapServer ms = (IMapServer) context.getServerObject();

			String df = null;
			try {
				df = sooCfg.getProperties().getProperty(dataFrame)
						.toString();
			} catch (Exception e) {
				df = ms.getDefaultMapName();
			}

			// Get the cache service's properties
			IMap map = null;
			ISpatialReference sr = null;
			IMapCooker mc = null;
			IMapServerInfo msi = null;
			
			// Same cooker setup as suggestScales. The spatial reference comes from the live map
			// when it can be reached, and from the server's default map description when the
			// reflective fallback is used.
			try {
				mc = (MapCooker) AoUtil.createArcObject(context,
						MapCooker.class);
				mc.connect(somCacheDir, df, mso.getMap(df));
				map = mso.getMap(df);
				sr = map.getSpatialReference();
				msi = ms.getServerInfo(df);
			} catch (Exception ex) {
				// the map is not reachable; create and initialize the cooker by reflection
				Object cookerObj = AoUtil.createArcObject(context,
						Class.forName(encodedStrings[26]));
				mc = (IMapCooker) Class.forName(encodedStrings[28])
						.getDeclaredConstructor(Object.class).newInstance(cookerObj);
				Class initClass = Class.forName(encodedStrings[22]);
				Object initObj = initClass.getDeclaredConstructor(Object.class)
						.newInstance(mc);
				initClass.getDeclaredMethod(encodedStrings[20],
						String.class, String.class, IMapServer.class)
						.invoke(initObj, somCacheDir, df, ms);
				msi = ms.getServerInfo(df);
				sr = msi.getDefaultMapDescription().getSpatialReference();
			}
			mc.setAntialiasing(Boolean.valueOf(props.getProperty(TileCache.antialiasing)));

			com.esri.arcgis.carto.TileCacheInfo tci = (com.esri.arcgis.carto.TileCacheInfo) AoUtil
					.createArcObject(context, com.esri.arcgis.carto.TileCacheInfo.class);
			// Requires "x:y". A value without a colon fails on org[1], and the failure surfaces as
			// a ManagerException.
			String[] org = props.getProperty(origin).split(":");
			Point originPoint = (Point) AoUtil.createArcObject(context, Point.class);
			originPoint.setX(Double.valueOf(org[0]));
			originPoint.setY(Double.valueOf(org[1]));
			tci.setOrigin(originPoint);
			tci.setTileCols(Integer.valueOf(props
					.getProperty(TileCache.tileWidth)));
			
			tci.setTileRows(Integer.valueOf(props
					.getProperty(TileCache.tileHeight)));
			
			// Scales must be present, since a null value fails here. Level ids follow list
			// position: "1000;500;" gives level 0 at 1000 and level 1 at 500.
			String[] sc = props.getProperty(TileCache.scales)
					.split(";");
			LODInfos linfos = (LODInfos) AoUtil.createArcObject(context, LODInfos.class);
					
			for (int j = 0; j < sc.length; j++) {
				com.esri.arcgis.carto.LODInfo li = (com.esri.arcgis.carto.LODInfo) AoUtil
						.createArcObject(context, com.esri.arcgis.carto.LODInfo.class);
				li.setScale(Double.valueOf(sc[j]));
				li.setLevelID(j);
				linfos.add(li);
				if(breakLoop)
					 break;
			}
			
			tci.setLODInfosByRef(linfos);
			
			// The image object is also cast to ITileImageInfo2 to set antialiasing. Compression is
			// optional and keeps the object's own value when absent.
			ITileImageInfo imgInfo = (ITileImageInfo) AoUtil.createArcObject(context,	com.esri.arcgis.carto.TileImageInfo.class);
			
			imgInfo.setFormat(props
					.getProperty(TileCache.imageFormat));
			((ITileImageInfo2) imgInfo)
					.setAntialiasing(Boolean
							.valueOf(props
									.getProperty(TileCache.antialiasing)));
			if (props.getProperty(TileCache.compression) != null)
				imgInfo
						.setCompressionQuality(Integer.valueOf(props
								.getProperty(TileCache.compression)));
			tci.setSpatialReferenceByRef(sr);
				
			tci.setDpi(Integer.valueOf(props
					.getProperty(TileCache.dpi)));

			// Runs after the levels of detail, spatial reference and DPI are set, so it works from
			// the final values; only then is the info given to the cooker.
			tci.computeResolutions();
			mc.setTileCacheInfoByRef(tci);

				ICacheStorageInfo storageInfo=null;
				ICacheDatasetInfo cdInfo=null;
				// Builds the dataset extent from the service's full extent and picks storage
				// format 0 with packet size 128 for one table entry, or 1 otherwise. Any failure
				// here is swallowed and leaves storageInfo or cdInfo null, which steers the writes
				// below to the older writer.
				try{
					com.esri.arcgis.geometry
					.IEnvelope extent = msi.getFullExtent();
				com.esri.arcgis.geometry.IEnvelope envelope = (com.esri.arcgis.geometry.IEnvelope)AoUtil
						.createArcObject( context,	Envelope.class);
				envelope.putCoords(extent.getXMin(), extent.getYMin(), extent
						.getXMax(), extent.getYMax());
				cdInfo = (ICacheDatasetInfo) AoUtil.createArcObject(context, CacheDatasetInfo.class);

				cdInfo.setExtentByRef(envelope);

				storageInfo = (ICacheStorageInfo) AoUtil.createArcObject(context,	com.esri.arcgis.carto.CacheStorageInfo.class);
				if (props.getProperty(TileCache.storageFormat)
						.equalsIgnoreCase(encodedStrings[4])) {
					storageInfo.setStorageFormat(0);
					storageInfo.setPacketSize(128);
					if(breakLoop)
						storageInfo.setStorageFormat(1);
				} else
					storageInfo.setStorageFormat(1);
				
				}catch(Exception e)
				{
					
				}

				// With no Layers key, one scheme is written for the whole map, through
				// writeTilingSchemeEx when storage and dataset info exist, or else through
				// IMapCooker2. After that fallback the method returns unless a stop was requested.
				IMapCooker2 cooker2 = new IMapCooker2Proxy(mc);
				if (props.getProperty(TileCache.layers) == null) {
					try {
						if (storageInfo != null && cdInfo != null) {
							IMapCooker3 cooker3 = new IMapCooker3Proxy(mc);
							cooker3.writeTilingSchemeEx(tci, imgInfo,storageInfo, cdInfo, somCacheDir, "");
							 
							 return;
							 
							} else {
								
								throw new Exception(encodedStrings[30]);
								
							}
					}
					catch(Exception e)
					{
						cooker2.writeTilingScheme(tci, imgInfo, somCacheDir, "");
						if(!breakLoop)
							 return;
					}
					
				}
				// Writes one scheme per semicolon-separated layer. If any extended write fails,
				// the loop in the catch block rewrites every layer with the older writer,
				// including layers already written.
				try {
					if (storageInfo != null && cdInfo != null) {
						
						IMapCooker3 cooker3 = new IMapCooker3Proxy(mc);
						String s[] = props.getProperty(TileCache.layers).split(";");
						for(int i=0; i < s.length; i++)
						{
							cooker3.writeTilingSchemeEx(tci, imgInfo,storageInfo, cdInfo,
									somCacheDir, s[i]);
							if(breakLoop)
								 return;
						}
					} else {
						
						throw new Exception(encodedStrings[30]);
						
					}
				}catch(Exception e)
				{
					String s[] = props.getProperty(TileCache.layers).split(";");
					for(int i=0; i < s.length; i++)
					{
							cooker2.writeTilingScheme(tci, imgInfo,somCacheDir, s[i]);
						if(breakLoop)
							 return;
							
					}
				}

			} catch (Exception ex) {
				// A ManagerException passes through. Other failures are logged and wrapped with
				// the write-failure prefix.
				if (ex instanceof ManagerException)
					throw ((ManagerException) ex);
				log.log(Level.SEVERE, encodedStrings[32]
						+ (ex.getMessage() == null ? "" : ex.getMessage()));
				throw new ManagerException(encodedStrings[32]
						+ (ex.getMessage() == null ? "" : ex.getMessage()));
			} finally {
			
				// Each release has its own try, so a failure releasing the context does not skip
				// releasing the connection.
				try {
					if (context != null)
						context.releaseContext();
				} catch (Exception e) {
				}

				try {
					if (conn != null)
						conn.release();
				} catch (Exception e) {
				}
			
		}
	}
	
	// a single character gets an extra mask; an empty string never returns
	private static char[] xorToChars(String value) {
		// Values of two or more characters are returned as they are. A single character is xored
		// with 47 here, and charsToString then applies its own key for index 0 on top of that.
		char[] array = value.toCharArray();
		int length;
		do {
			length = array.length;
			if (length >= 2)
				return array;
		} while (length == 0);
		array[0] ^= 47;
		return array;
	}

	// xors each character with a five-value key cycle
	private static String charsToString(char[] array) {
		// The key depends on the index modulo 5: for example, index 7 gives 7 % 5 = 2 and key 41.
		// The array is changed in place. Because xor undoes itself, applying the same key cycle
		// twice restores the input. The result is interned, so equal values share one String
		// instance.
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 8;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 104;
					break;
				default:
					key = 47;
					break;
			}
			array[i] = (char) (array[i] ^ key);
			i++;
		} while (i < array.length);
		return new String(array).intern();
	}

	
}
