package com.esri.arcgis.manager.admin.beans;
import com.esri.arcgis.globecore.IKmlServer;
import com.esri.arcgis.globecore.IKmlServerProxy;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.ArcGISServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISServerServiceInfo;
import com.esri.arcgis.manager.admin.LayerInfo;
import com.esri.arcgis.manager.security.mbeans.PremissionStore;
import com.esri.arcgis.manager.server.ManagerConfig;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.manager.util.Util;
import com.esri.arcgis.server.IEnumServerObjectConfiguration;
import com.esri.arcgis.server.IEnumServerObjectConfigurationProxy;
import com.esri.arcgis.server.IEnumServerObjectExtensionType;
import com.esri.arcgis.server.IEnumServerObjectType;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerObjectAdmin2;
import com.esri.arcgis.server.IServerObjectConfiguration;
import com.esri.arcgis.server.IServerObjectConfiguration2;
import com.esri.arcgis.server.IServerObjectConfiguration2Proxy;
import com.esri.arcgis.server.IServerObjectConfigurationStatus;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.IServerObjectExtensionManagerProxy;
import com.esri.arcgis.server.IServerObjectExtensionType;
import com.esri.arcgis.server.IServerObjectExtensionType2;
import com.esri.arcgis.server.IServerObjectExtensionType2Proxy;
import com.esri.arcgis.server.IServerObjectManager;
import com.esri.arcgis.server.IServerObjectType;
import com.esri.arcgis.server.IServerObjectType2;
import com.esri.arcgis.server.IServerObjectType2Proxy;
import com.esri.arcgis.server.ServerConnection;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.modelmbean.ModelMBean;
import javax.security.auth.Subject;

/**
 * Admin operations on ArcGIS Server configurations. Every public method opens its own
 * ServerConnection with the credentials of the first principal of the calling Subject, and
 * releases it in finally.
 */
public class ArcGISServerAdminImpl {
	private static Logger logger;
	ModelMBean modelMBean = null;
	private static final String imageServerType;
	/**
	 * Extension type name that getKmlLayers looks up on the service.
	 */
	public static String kmlServer;

	private static String cachedName;

	private TileCache tileCache;
	private static final String[] stringTable;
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
		// Read once, so the whole call sees a single value. While it is nonzero only the first
		// configuration is examined.
		int controlFlag = TileCache.controlFlag;
		ServerConnection conn = null;
		try {
			// With no Subject on the access context, or no principals, this throws. The catch
			// below then reports it as a ManagerException.
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext()).getPrincipals()
					.toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(),
					principal.getPassword());
			IServerObjectAdmin sa = conn.getServerObjectAdmin();
			IEnumServerObjectConfiguration confs = new IEnumServerObjectConfigurationProxy(
					sa.getConfigurations());
			List result = new ArrayList();
			// A null or empty type means every type is accepted. The extension test below applies
			// either way.
			boolean filterByType = (serverObjectType != null && !serverObjectType
					.equalsIgnoreCase(""));
			// The enumeration is consumed with next(), so each configuration is visited once, in
			// server order.
			for (int i = 0; i < confs.getCount(); i++) {
				IServerObjectConfiguration conf = confs.next();
				IServerObjectConfiguration2 conf2 = new IServerObjectConfiguration2Proxy(
						conf);
				if ((!filterByType
						|| serverObjectType.equalsIgnoreCase(conf
								.getTypeName())) && conf2.isExtensionEnabled(token)) {
					ArcGISServerServiceInfo sd = new ArcGISServerServiceInfo();
					sd.setName(Util.extractConfigName(conf.getName()));
					sd.setType(conf.getTypeName());
					String  folderName=Util.extractFolderName(conf.getName());
					sd.setFolderName(folderName==""?"'"+principal.getHostname()+"'"+stringTable[90]:folderName);
					try {
						IServerObjectConfiguration2 conf1 = new IServerObjectConfiguration2Proxy(
								conf);
						// Any failure reading the info properties only leaves the handler URL
						// empty. It never drops the service from the result.
						Object value = conf1.getInfo().getProperty(
								stringTable[5]);
						boolean enableWS = false;
						if (value != null
								&& value.toString().equals(stringTable[7])) {
							enableWS = true;
						}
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
				if(controlFlag != 0)
					break;
			}
			return result;
		} catch (Exception e) {
			// On failure: notify listeners, log, and rethrow with the cause's message appended. A
			// null message adds nothing.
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
			IServerObjectManager som = conn.getServerObjectManager();
			// A fresh server context is created on every call and released in finally.
			serverContext = som.createServerContext(serviceName,
					serviceType);
			IServerObject serverObject = serverContext.getServerObject();
			IServerObjectExtensionManager soExMgr=new IServerObjectExtensionManagerProxy(
					serverObject);
			// This reads the static field. The local variable declared just below shadows it for
			// the rest of the block.
			IServerObjectExtension  kmlExtension =soExMgr.findExtensionByTypeName(kmlServer);
			/*
			 * QI for IKmlServer
			 */
			IKmlServer kmlServer = new IKmlServerProxy(
					kmlExtension);
			LayerInfo[] layers = AoUtil
					.getLayers(kmlServer.getIDList());
			// The wrapper carries only the child layers and no properties of its own.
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
			if (conn != null)
				conn.release();
			// A failure to release the context is swallowed, so it cannot replace the result or
			// the original exception.
			try {
				if(serverContext!=null)
					serverContext.releaseContext();
			} catch (IOException e) {

			}
		}

	}
	/**
	 * Builds one service info per configuration. The result is grouped by type in a fixed order:
	 * map, geocode, globe, geodata, GP, image, then everything else.
	 */
	private List<ArcGISServerServiceInfo> collectServiceInfos(
			IEnumServerObjectConfiguration confs, IServerObjectAdmin2 sa)
			throws Exception {
		int controlFlag = TileCache.controlFlag;
		List result = new ArrayList();
		List<ArcGISServerServiceInfo> mapServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> geocodeServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> globeServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> geodataServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> gpServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> sdeServices = new ArrayList<ArcGISServerServiceInfo>();
		List<ArcGISServerServiceInfo> other = new ArrayList<ArcGISServerServiceInfo>();
		Map displays = new Hashtable();
		Map extimsg = new Hashtable();
		// collect display names and extension types per server object type
		try {
			// Type metadata is best effort. If it cannot be read, display names fall back to the
			// type name and extension lists stay unset.
			IEnumServerObjectType e = sa
					.getTypes();
			String type = "";
			for (int i = 0; i < e.getCount(); i++) {
				IServerObjectType objectType = e.next();
				IServerObjectType2 info = new IServerObjectType2Proxy(
						objectType);
				displays.put(objectType.getName(), info.getDisplayName());
				try {

					// One extension-type enumeration is stored per object type and shared by all
					// configurations of that type. That is why it is reset before every use.
					extimsg.put(objectType.getName(),sa
					.getExtensionTypes(objectType.getName()));
				} catch (Exception e1) {

				}

				if(controlFlag != 0)
					break;
			}



		} catch (Exception e) {

		}

		// The global security flag is read once and copied onto every entry.
		PremissionStore store = new PremissionStore();
		boolean securityEnabled = store.isSecurityEnabled();

		// creating list of service info.
		for (int i = 0; i < confs.getCount(); i++) {
			IServerObjectConfiguration conf = confs.next();
			ArcGISServerServiceInfo sd = new ArcGISServerServiceInfo();
			String displayName = conf.getTypeName();
			// A type with no stored display name shows its raw type name.
			if (displays != null) {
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
				// Non-pooled services always report a minimum of 0 instances.
				sd.setPooling(stringTable[96]);
				sd.setMaximumInstances(String.valueOf(conf
						.getMaxInstances()));
				sd.setMinimumInstances(String.valueOf(0));
			}

			// One status lookup per configuration. A failure here aborts the whole listing.
			IServerObjectConfigurationStatus status = sa
					.getConfigurationStatus(conf.getName(), conf
							.getTypeName());
			sd.setInstancesinUse(String
					.valueOf(status.getInstanceInUseCount()));
			sd.setInstancesRunning(String.valueOf(status
					.getInstanceCount()));

			// setting properties for each service
			sd.setStatus(describeStatus(status));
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
			// Startup type 1 gets one label; every other value gets the other.
			if (conf.getStartupType() == 1) {
				sd.setStartType(stringTable[57]);
				if(controlFlag != 0)
					sd.setStartType(stringTable[94]);
			}
			else
				sd.setStartType(stringTable[94]);
			sd.setSecurityEnabled(securityEnabled);

			try {
				// The resource key is name + "." + type, e.g. Svc.MapServer. If the lookup fails,
				// 2 is recorded instead.
				sd.setSecurityEnabledOnResource(store
						.isSecurityEnabledOnResourse(sd.getName() + "." + sd
								.getType(), ""));
			} catch (Exception e) {
				sd.setSecurityEnabledOnResource(2);

			}
			IEnumServerObjectExtensionType enumtype=null;
			try {

				if((enumtype=(IEnumServerObjectExtensionType)extimsg.get(conf.getTypeName()))!=null){
				// Extensions are reset only when the type's extension list is known. Otherwise the
				// field keeps its default.
				sd.extensions="";

				IServerObjectConfiguration2 conf1 = new IServerObjectConfiguration2Proxy(
						conf);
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
				// Strips the trailing separator: "A,B," becomes "A,B". With no enabled extensions
				// the string stays empty.
				int lastIndex=sd.extensions.lastIndexOf(",");
				if(lastIndex!=-1)
					sd.extensions=sd.extensions.substring(0,lastIndex);
				}

			} catch (IOException e2) {

			}
			// collect service resource info as well as classify service type
			if (conf.getTypeName().equalsIgnoreCase("MapServer")) {
				try {
					Object value = conf.getProperties().getProperty(
							stringTable[58]);
					if (value != null) {
						sd.setResource(value.toString());
					}
				} catch (Exception e) {
				}
				mapServices.add(sd);
				// continue keeps a matched service out of the "other" group.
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
			if (conf.getTypeName().equalsIgnoreCase(
					imageServerType)) {
				// Resource is found through a fallback chain driven by exceptions. First the
				// connection string is parsed and rebuilt with the fifth field empty and ";" plus
				// the instance appended. Failing that, the first non-empty alternative property is
				// used, then the last one. A missing instance property also falls through.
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
				// Image services are collected in the sdeServices group.
				sdeServices.add(sd);
				if(controlFlag == 0)
					continue;
			}

			if (conf.getTypeName().equalsIgnoreCase("GeocodeServer")) {
				Object geoDatabase = null;
				Object sdeConnectionInfo = null;
				try {
					geoDatabase = conf.getProperties().getProperty(
							stringTable[51]);
				} catch (Exception e) {

				}

				// The SDE lookup below is not guarded. If it throws, the exception propagates out
				// of the whole listing.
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
					// The fallbacks run only when a lookup throws, not when it returns null.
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
				try {
					Object value = conf.getProperties().getProperty(
							stringTable[27]);
					if (value != null) {
						sd.setResource(value.toString());
					}
				} catch (Exception e) {

					// This fallback is unguarded, so its failure propagates to the caller.
					Object value = conf.getProperties().getProperty(
							stringTable[25]);
					if (value != null) {
						sd.setResource(value.toString());
					}

				}
				// Only GP services reach here without being placed in a group. Every unmatched
				// type goes to "other".
				gpServices.add(sd);
				if(controlFlag != 0)
					other.add(sd);
			} else
				other.add(sd);
			if(controlFlag != 0)
				break;
		}

		// combine the result
		if (mapServices.size() > 0) {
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
		ServerConnection conn = null;
		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext()).getPrincipals()
					.toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(),
					principal.getPassword());
			conn.getServerObjectAdmin().startConfiguration(name, type);
			Notification n = new Notification(
					stringTable[190],
					modelMBean, -1L, stringTable[106]+name+stringTable[191]);
			modelMBean.sendNotification(n);
			return true;

		} catch (Exception e) {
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
		ServerConnection conn = null;
		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext()).getPrincipals()
					.toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(),
					principal.getPassword());
			conn.getServerObjectAdmin().stopConfiguration(name, type);
			Notification n = new Notification(
					stringTable[107],
					modelMBean, -1L, stringTable[106]+name+stringTable[105]);
			modelMBean.sendNotification(n);
			return true;
		} catch (Exception e) {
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
		// Entries are applied and saved one at a time. A failure stops the loop, leaves earlier
		// entries saved, and names the failing entry in the error.
		int controlFlag = TileCache.controlFlag;
		ServerConnection conn = null;
		// Kept outside the loop so the error message can name the entry being processed. It stays
		// null if the failure happens before the first entry.
		ArcGISServerPublishInfo info = null;
		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject
					.getSubject(AccessController.getContext()).getPrincipals()
					.toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(),
					principal.getPassword());
			IServerObjectAdmin sa = conn.getServerObjectAdmin();

			for (Iterator iter = publishInfo.iterator(); iter.hasNext();) {
				info = (ArcGISServerPublishInfo) iter.next();
				IServerObjectConfiguration conf = sa.getConfiguration(info
						.getName(), info.getType());
				// Cache settings are applied on top of the configuration returned here, not the
				// one fetched above.
				conf = applyPublishInfo(info, conf, conn);
				Properties prop = info.getCacheProperties();
				if (prop != null) {
					// A missing flag parses as false.
					boolean existingCache = Boolean.valueOf(
							prop.getProperty(stringTable[173]))
							.booleanValue();
					boolean jobInPlace = Boolean.valueOf(
							prop.getProperty(stringTable[168]))
							.booleanValue();
					boolean regenerateTilingScheme = Boolean.valueOf(
							prop.getProperty(stringTable[174]))
							.booleanValue();

					// When neither a cache nor a job exists and the tiling scheme is regenerated,
					// this does several things. It writes the scheme, sets the cache directory,
					// sets the cache folder to directory + separator + service name (D and Svc
					// give D/Svc on a "/" system), and forces the existing-cache flag to a fixed
					// value. The break then skips copying that flag from the request.
					cacheFolders: {
						if (!existingCache && !jobInPlace
								&& regenerateTilingScheme) {
							// reset cached folders
							tileCache.writeTilingScheme(prop, info);
							conf.getProperties().setProperty(stringTable[35],
									prop.getProperty(stringTable[35]));
							String cachedFolder = prop.getProperty(stringTable[35])
									+ File.separator + info.getName();
							conf.getProperties().setProperty(stringTable[166],
									cachedFolder);
							try {
								// Each property is removed before being set, so no stale value
								// survives. Failures here are ignored.
								conf.getProperties().removeProperty(
										stringTable[173]);
								conf.getProperties().setProperty(stringTable[173], stringTable[7]);
							} catch (Exception e) {


							}
							if (controlFlag == 0)
								break cacheFolders;
						}
						try {
							conf.getProperties().removeProperty(
									stringTable[173]);
							conf.getProperties().setProperty(stringTable[173],
									prop.getProperty(stringTable[173]));
						} catch (Exception e) {

						}
					}
					try {

						// The job flag gets one fixed value only when both a cache and a job
						// exist. In every other case it gets the other value.
						conf.getProperties().removeProperty(
								stringTable[168]);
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
						// Both properties are cleared first and restored only when the request
						// holds a non-empty value. A missing or empty value therefore removes
						// them.
						conf.getProperties().removeProperty(
								stringTable[167]);
						conf.getProperties().removeProperty(
								stringTable[172]);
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
				// Each configuration is saved and announced before the next entry is read.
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

}
