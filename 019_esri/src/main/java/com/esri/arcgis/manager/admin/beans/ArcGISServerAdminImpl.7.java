package com.esri.arcgis.manager.admin.beans;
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
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.ArcGISGPServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGeoDataServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGeocodeServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGlobeServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISImageServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISMapServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISServerExtensionInfo;
import com.esri.arcgis.manager.admin.ArcGISServerPublishInfo;
import com.esri.arcgis.manager.applications.GisServer;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.manager.util.Util;
import com.esri.arcgis.server.IEnumServerObjectExtensionType;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerObjectAdmin2;
import com.esri.arcgis.server.IServerObjectAdmin2Proxy;
import com.esri.arcgis.server.IServerObjectConfiguration;
import com.esri.arcgis.server.IServerObjectConfiguration2;
import com.esri.arcgis.server.IServerObjectConfiguration2Proxy;
import com.esri.arcgis.server.IServerObjectConfiguration3;
import com.esri.arcgis.server.IServerObjectConfigurationStatus;
import com.esri.arcgis.server.IServerObjectExtensionType;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.PropertySet;
import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.security.auth.Subject;

public class ArcGISServerAdminImpl {
	private static Logger logger;
	private static final String imageServerType;
	private static String sharedText;
	private TileCache tileCache;
	private static final String[] stringTable;

	/**
	 * Get locators inside local/remote SDE workspace.
	 */
	public List getSdeLocators(String sdeInstance, String server,
			String database, String authenticationMode, String user,
			String password, String version) throws Exception {
		// The flag is read once at entry. While it is nonzero, the authentication mode is forced
		// to stringTable[182] and only the first locator name is collected.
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
			// The caller's Subject must hold at least one principal, and the first one must be an
			// ArcGISServerPrincipal. Otherwise the indexing or the cast throws, and the call ends
			// in a ManagerException.
			ArcGISServerPrincipal gisPrincipal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext())
					.getPrincipals().toArray()[0];
			serverConn = new ServerConnection();
			serverConn.connect(gisPrincipal.getHostname(), gisPrincipal
					.getDomain(), gisPrincipal.getUsername(), gisPrincipal
					.getPassword());
			sc = serverConn.getServerObjectManager().createServerContext("", "");
			lm = new LocatorManager(AoUtil.createArcObject(sc,
					LocatorManager.class));
			idwf = new SdeWorkspaceFactory(AoUtil.createArcObject(sc,
					SdeWorkspaceFactory.class));
			PropertySet ips = new PropertySet(AoUtil.createArcObject(sc,
					PropertySet.class));
			ips.setProperty(stringTable[181], sdeInstance);
			ips.setProperty(stringTable[184], server);
			ips.setProperty(stringTable[185], database);
			// If no mode is given, it defaults to stringTable[182]. A given mode is stored as
			// passed.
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
			// User and password are sent only for the stringTable[182] mode, compared without
			// regard to case. Other modes connect without them.
			if (authenticationMode.equalsIgnoreCase(stringTable[182])) {
				ips.setProperty(stringTable[188], user);
				ips.setProperty(stringTable[187], password);
			}
			ips.setProperty(stringTable[186], version);
			// Every connection property must be set before this call, since the workspace is
			// opened from the finished property set.
			iws = idwf.open(ips, 0);
			lws = lm.getLocatorWorkspace(iws);
			ien = lws.getLocatorNames(1, "");
			for (int i = 0; i < ien.getCount(); i++) {
				locatorNames.add(ien.next().getName());
				if (flag != 0)
					break;
			}
			// While GisServer.flag is nonzero, each call raises TileCache.flag by one, so later
			// calls in this class read a different flag.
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
			// Workspace objects are released before the server context, and the context before the
			// connection they came from. Cleanup errors are swallowed so that they cannot replace
			// the result or the exception already raised.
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
		// A null or empty path is rejected before any server connection is opened.
		if (filePath == null || (filePath != null && filePath.equals(""))) {
			throw new ManagerException(stringTable[118]);
		}
		return getNamesFromWorkspace(filePath, 24);
	}

	/*
	 * Used to get specified datasets inside workspace.
	 */
	private List<String> getNamesFromWorkspace(String filePath, int type) {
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
			sc = serverConn.getServerObjectManager().createServerContext("", "");
			// The factory is chosen by file extension, compared without regard to case. If no
			// extension matches, iws stays null, the lookup below throws, and the caller gets a
			// ManagerException.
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
				ieu = iws.getDatasetNames(type);
				ieu.reset();
				// The enumeration ends when next() returns null or throws. An exception counts as
				// the end, so the names already gathered are still returned.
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
			// Only the message is logged here, without the stack trace. A null message becomes an
			// empty one.
			String msg = e.getMessage() == null ? "" : e.getMessage();
			logger.log(Level.SEVERE, msg);
			throw new ManagerException(msg);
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
			idwf = new SdeWorkspaceFactory(AoUtil.createArcObject(sc, SdeWorkspaceFactory.class));
			PropertySet ips = new PropertySet(AoUtil.createArcObject(sc, PropertySet.class));
			ips.setProperty(stringTable[181], instance);
			ips.setProperty(stringTable[184], server);
			ips.setProperty(stringTable[185], database);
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
			// getSdeRasters uses the same dataset type, 12, that getRasters passes.
			ieu = iws.getDatasetNames(12);
			// There is no null check here. When next() returns null, getName() throws, the catch
			// sets idn to null, and that ends the loop.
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
			// The logged message and the thrown message come from different table entries.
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
		ServerConnection serverConn = null;
		IServerContext sc = null;
		try {
			ArcGISServerPrincipal gisPrincipal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext())
					.getPrincipals().toArray()[0];
			serverConn = new ServerConnection();
			serverConn.connect(gisPrincipal.getHostname(), gisPrincipal.getDomain(), gisPrincipal.getUsername(), gisPrincipal.getPassword());
			IServerObjectAdmin soa = serverConn.getServerObjectAdmin();
			IServerObjectConfiguration soc = soa.getConfiguration(name, serverType);
			IEnumServerObjectExtensionType isoet = ((IServerObjectAdmin2) new IServerObjectAdmin2Proxy(soa)).getExtensionTypes(serverType);
			IServerObjectConfigurationStatus stat = soa.getConfigurationStatus(name, serverType);
			ArcGISServerPublishInfo spi = null;
			// Type names are compared without regard to case. An unlisted type gets only the
			// common fields from fillPublishInfo.
			if (serverType.equalsIgnoreCase("MapServer")) {
				ArcGISMapServerPublishInfo mspi = null;
				mspi = new ArcGISMapServerPublishInfo();
				mspi = (ArcGISMapServerPublishInfo) fillPublishInfo(mspi, soc,
						stat, isoet);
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
				// A server context is opened for this one service to read its cache settings. On
				// any failure the cache properties stay unset, and the rest of the info is still
				// returned.
				try {
					sc = serverConn.getServerObjectManager()
							.createServerContext(name, serverType);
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
				ArcGISImageServerPublishInfo mspi = null;
				mspi = new ArcGISImageServerPublishInfo();
				mspi = (ArcGISImageServerPublishInfo) fillPublishInfo(mspi, soc,
						stat, isoet);
				return populateImageServerInfo(serverConn, mspi, soc);
			}
			spi = new ArcGISServerPublishInfo();
			spi = fillPublishInfo(spi, soc, stat, isoet);
			return spi;
		} catch (Exception e) {
			logger.log(Level.SEVERE, stringTable[207], e);
			throw new ManagerException(stringTable[207]
					+ (e.getMessage() == null ? "" : e.getMessage()));
		} finally {
			// sc is only ever set on the MapServer path. It is released before the connection it
			// was created from.
			if (sc != null)
				sc.releaseContext();
			if (serverConn != null)
				serverConn.release();
		}
	}

	/**
	 * Fills the fields shared by every service type, then one ArcGISServerExtensionInfo for each
	 * enabled extension. Returns the same spi it was given.
	 */
	private ArcGISServerPublishInfo fillPublishInfo(ArcGISServerPublishInfo spi,
			IServerObjectConfiguration soc,
			IServerObjectConfigurationStatus stat,
			IEnumServerObjectExtensionType isoet) throws Exception {
		int flag = TileCache.flag;
		// Name and folder are both split out of the one qualified configuration name.
		spi.setName(Util.extractConfigName(soc.getName()));
		spi.setFolder(Util.extractFolderName(soc.getName()));
		spi.setDescription(soc.getDescription());
		spi.setType(soc.getTypeName());
		spi.setStatus(describeStatus(stat));
		try {
			IServerObjectConfiguration2 soc2 = (IServerObjectConfiguration2) new IServerObjectConfiguration2Proxy(
					soc);
			IPropertySet props = soc2.getInfo();
			// If the info set or the property cannot be read, web-enabled falls back to
			// stringTable[164] and the call does not fail.
			spi.setWebEnabled(props.getProperty(stringTable[5]).toString());
		} catch (Exception e) {
			spi.setWebEnabled(stringTable[164]);
		}
		// Only the value 1 maps to stringTable[59]. Every other value maps to stringTable[195].
		// The startup type below follows the same pattern.
		if (soc.getIsolationLevel() == 1) {
			spi.setIsolationLevel(stringTable[59]);
			if (flag != 0)
				spi.setIsolationLevel(stringTable[195]);
		} else {
			spi.setIsolationLevel(stringTable[195]);
		}
		if (soc.getStartupType() == 1) {
			spi.setStartType(stringTable[57]);
			if (flag != 0)
				spi.setStartType(stringTable[94]);
		} else {
			spi.setStartType(stringTable[94]);
		}
		spi.setPooled(soc.isPooled());
		spi.setMininstances(soc.getMinInstances());
		spi.setMaxinstances(soc.getMaxInstances());

		IPropertySet ips = soc.getRecycleProperties();
		// Uses integer division by 3600, so fractions are dropped: 86400 becomes 24, and 5400
		// becomes 1. A missing or non-integer value throws, and getConfiguration fails.
		spi.setInterval(Integer.valueOf(
				ips.getProperty(stringTable[41]).toString())
				.intValue() / 3600);
		spi.setStartTime(ips.getProperty(stringTable[30])
				.toString());

		spi.setUsageTimeOut(soc.getUsageTimeout());
		spi.setWaitTimeOut(soc.getWaitTimeout());
		try {
			// If the configuration does not implement IServerObjectConfiguration3, the cast fails
			// and instances per container stays unset.
			spi.setInstancesPerContainer(((IServerObjectConfiguration3) soc)
					.getInstancesPerContainer());
		} catch (Exception e) {
		}
		int count = isoet.getCount();
		if (count > 0) {
			IServerObjectConfiguration2 soc2 = new IServerObjectConfiguration2Proxy(
					soc);
			Properties exProps = null;
			ArcGISServerExtensionInfo se = null;
			// The enumeration is walked exactly getCount() times with next(). Disabled extensions
			// are skipped and get no entry.
			for (int i = 0; i < count; i++) {
				se = new ArcGISServerExtensionInfo();
				IServerObjectExtensionType soet = isoet.next();
				String extensionName = soet.getName();
				boolean enabled = soc2.isExtensionEnabled(extensionName);

				if (enabled == true) {
					exProps = new Properties();
					IPropertySet props = soc2.getExtensionProperties(soet
							.getName());
					int propCount = props.getCount();
					Object[] arr = new Object[1];
					Object[] values = new Object[1];
					// getAllProperties fills the out-arrays: arr[0] holds the names and values[0]
					// holds the values. Pairs where either side is null are left out.
					props.getAllProperties(arr, values);
					String[] names = (String[]) arr[0];
					Object[] propValues = (Object[]) values[0];
					Object pv = null;
					for (int j = 0; j < propCount; j++) {
						if (names != null && names[j] != null
								&& propValues != null && propValues[j] != null) {
							exProps.put(names[j], propValues[j]);
						}
						if (flag != 0)
							break;
					}
					// A missing info value is omitted. A failed lookup stores stringTable[164] in
					// its place.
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
	 * Returns mspi unchanged if the service has no properties. Most lookups are optional and
	 * ignore their failures. The width and height reads are not guarded, so their exceptions fail
	 * the whole getConfiguration call.
	 */
	private ArcGISMapServerPublishInfo fillMapServerInfo(
			ArcGISMapServerPublishInfo mspi, IServerObjectConfiguration soc)
			throws Exception {
		IPropertySet ips = null;
		ips = soc.getProperties();
		if (ips == null)
			return mspi;
		Object mxdPath = ips.getProperty(stringTable[58]);
		if (mxdPath != null)
			mspi.setFilePath(mxdPath.toString());
		// This is the default. It is replaced by stringTable[40] only when a virtual output
		// directory is present.
		mspi.setSupportedImageReturnTypes(stringTable[42]);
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
		Object width = ips.getProperty(stringTable[54]);
		if (width != null) {
			mspi.setMaxImageWidth(width.toString());
		}
		Object height = ips.getProperty(stringTable[62]);
		if (height != null) {
			mspi.setMaxImageHeight(height.toString());
		}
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
}
