package com.esri.arcgis.manager.admin.beans;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.ArcGISGPServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGeoDataServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGeocodeServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGlobeServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISImageServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISMapServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISServerExtensionInfo;
import com.esri.arcgis.manager.admin.ArcGISServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISServerServiceInfo;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.manager.util.Util;
import com.esri.arcgis.server.IEnumServerObjectConfigurationProxy;
import com.esri.arcgis.server.IServerConnection;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerObjectAdmin2Proxy;
import com.esri.arcgis.server.IServerObjectConfiguration;
import com.esri.arcgis.server.IServerObjectConfiguration2;
import com.esri.arcgis.server.IServerObjectConfiguration2Proxy;
import com.esri.arcgis.server.IServerObjectConfiguration3;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IPropertySet;
import java.io.IOException;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.modelmbean.ModelMBean;
import javax.security.auth.Subject;

/**
 * Publishes, pauses, deletes and lists server object configurations for the principal of the
 * calling Subject, and reports each outcome as a JMX notification.
 */
public class ArcGISServerAdminImpl {

	private static Logger logger;
	/**
	 * Must be set before any public method runs, since both the success and the failure paths send
	 * notifications through it.
	 */
	ModelMBean modelMBean=null;
	private static final String IMAGE_SERVER_TYPE;
	private static String textValue;
	// Table of property keys and messages used throughout the class
	private static final String[] STRINGS;

	/**
	 * Copies a publish info onto a configuration and returns the same config object. The branch is
	 * chosen by the type string, and each branch casts info to the matching subclass, so a type
	 * that disagrees with the info class fails with ClassCastException.
	 */
	private IServerObjectConfiguration applyPublishInfo(ArcGISServerPublishInfo info, IServerObjectConfiguration config, IServerConnection conn) throws Exception {
		config.setName(info.getName());
		config.setTypeName(info.getType());
		config.setDescription(info.getDescription());

		// Compared case-insensitively; any other start type maps to 0.
		if (info.getStartType().equalsIgnoreCase(STRINGS[57])) {
			config.setStartupType(1);
		} else {
			config.setStartupType(0);
		}

		// The proxy exposes the info property set, where web settings live apart from the service
		// properties.
		IServerObjectConfiguration2 config2 = new IServerObjectConfiguration2Proxy(config);
		// Written again near the end, where a null value falls back to a default.
		config2.getInfo().setProperty(STRINGS[5], info.getWebEnabled());

		if (info.getType().equalsIgnoreCase("MapServer")) {
			ArcGISMapServerPublishInfo gpinfo = (ArcGISMapServerPublishInfo) info;
			config.getProperties().setProperty(STRINGS[58], gpinfo.getFilePath());
			if (gpinfo.getDataFrame() != null && !gpinfo.getDataFrame().equalsIgnoreCase(STRINGS[65])) {
				config.getProperties().setProperty(STRINGS[31], gpinfo.getDataFrame());
			}
			String tmpS = null;
			// A value already present and non-empty is kept; the publish info value is only a
			// default for an unset key. The same pattern repeats for the limits below.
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

			// Any other return type removes both output directory keys; removal errors are ignored
			// because the keys may be absent.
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

			// Only set when non-empty, whereas the GlobeServer branch writes its cache directory
			// unconditionally.
			if (gpinfo.getCacheDir() != null && !gpinfo.getCacheDir().equals("")) {
				config.getProperties().setProperty(STRINGS[35], gpinfo.getCacheDir());
			}
			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}

		} else if (info.getType().equalsIgnoreCase("GeocodeServer")) {
			ArcGISGeocodeServerPublishInfo gpinfo = (ArcGISGeocodeServerPublishInfo) info;
			if (gpinfo.isSdeLocator()) {
				config.getProperties().setProperty(STRINGS[45], gpinfo.getLocatorConnectionString());
			} else {
				config.getProperties().setProperty(STRINGS[51], gpinfo.getLocatorWorkspacePath());
			}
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

			config.getProperties().setProperty(STRINGS[35], gpinfo.getCacheDir());

			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}

		} else if (info.getType().equalsIgnoreCase("GeoDataServer")) {
			ArcGISGeoDataServerPublishInfo gpinfo = (ArcGISGeoDataServerPublishInfo) info;

			String tmpS = null;
			try {
				tmpS = config.getProperties().getProperty(STRINGS[33]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				config.getProperties().setProperty(STRINGS[33], gpinfo.getMaximumRecords());
			}

			// All four connection keys are cleared first so that only the one matching the current
			// connection type is left.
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

			if (gpinfo.getConnectionType().equals(STRINGS[61])) {
				config.getProperties().setProperty(STRINGS[27], gpinfo.getFilePath());
				if (gpinfo.getDataFrame() != null && !gpinfo.getDataFrame().equalsIgnoreCase(STRINGS[48])) {
					config.getProperties().setProperty(STRINGS[31], gpinfo.getDataFrame());
				}
			} else {
				if (gpinfo.isSdeConnection()) {
					config.getProperties().setProperty(STRINGS[64], gpinfo.getConnectionString());
				} else {
					config.getProperties().setProperty(STRINGS[58], gpinfo.getFilePath());
				}
			}

			if (gpinfo.getOutputDir() != null && !gpinfo.getOutputDir().equals("")) {
				config.getProperties().setProperty(STRINGS[60], gpinfo.getOutputDir());
				config.getProperties().setProperty(STRINGS[66], gpinfo.getVirtualOutputDir());
			}

			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}

		} else if (info.getType().equalsIgnoreCase(IMAGE_SERVER_TYPE)) {
			ArcGISImageServerPublishInfo gpinfo = (ArcGISImageServerPublishInfo) info;

			if (gpinfo.isSdeRaster()) {
				config.getProperties().setProperty(STRINGS[64], gpinfo.getConnectionString());
				config.getProperties().setProperty(STRINGS[47], gpinfo.getRaster());
			} else {
				// The file extension decides which of the two path keys is used; the other is
				// removed so both are never set.
				if (Util.extractFileExt(gpinfo.getFilePath()).equalsIgnoreCase(STRINGS[28])) {
					config.getProperties().setProperty(STRINGS[55], gpinfo.getFilePath());
					try {
						config.getProperties().removeProperty(STRINGS[68]);
					} catch (Exception ex) {
					}
				} else {
					config.getProperties().setProperty(STRINGS[68], gpinfo.getFilePath());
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
			ArcGISGPServerPublishInfo gpinfo = (ArcGISGPServerPublishInfo) info;

			// Each resource type sets one key and removes the other. A resource type matching
			// neither leaves both unchanged.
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

			String tmpS = null;
			try {
				tmpS = config.getProperties().getProperty(STRINGS[33]).toString();
			} catch (Exception ex) {
			}
			if (tmpS == null || (tmpS != null && tmpS.length() == 0)) {
				// Stored as a String here, unlike the other branches, which pass the getter result
				// directly.
				config.getProperties().setProperty(STRINGS[33], String.valueOf(gpinfo.getMaximumRecords()));
			}

			if (gpinfo.getDataFrame() != null && !gpinfo.getDataFrame().equalsIgnoreCase(STRINGS[48])) {
				config.getProperties().setProperty(STRINGS[31], gpinfo.getDataFrame());
			} else {
				// With no data frame given, the default map name is read from the resource through
				// a temporary server context. A failure is logged and publishing goes on without
				// the data frame.
				if (gpinfo.getResourceType().equals(STRINGS[63])) {
					IServerContext servercontext = null;
					try {
						servercontext = conn.getServerObjectManager().createServerContext("", "");
						MapServer mapServer = new MapServer(AoUtil.createArcObject(servercontext, MapServer.class));
						mapServer.connect(gpinfo.getResouce());
						String defaultName = mapServer.getDefaultMapName();
						if (defaultName != null) {
							config.getProperties().setProperty(STRINGS[31], defaultName);
						}
					} catch (Exception ex) {
						logger.log(Level.SEVERE, STRINGS[44] + (ex.getMessage() == null ? "" : ex.getMessage()));
					} finally {
						// The context is released on every path so that a failed lookup does not
						// keep a server context open.
						try {
							if (servercontext != null) {
								servercontext.releaseContext();
							}
						} catch (Exception ex) {
						}
					}
				}
			}

			// Cleared first so that a blank map server in the publish info removes a value left by
			// an earlier publish.
			try {
				config.getProperties().removeProperty("MapServer");
			} catch (Exception ex) {
			}

			
			if (gpinfo.getMapServer() != null && gpinfo.getMapServer().length() > 0) {
				config.getProperties().setProperty("MapServer", gpinfo.getMapServer());
			}

			config.getProperties().setProperty(STRINGS[38], gpinfo.getJobsDirectory());
			config.getProperties().setProperty(STRINGS[53], gpinfo.getExecutionType());
			config.getProperties().setProperty(STRINGS[39], gpinfo.isShowMessages() ? STRINGS[43] : STRINGS[56]);
			config.getProperties().setProperty(STRINGS[34], gpinfo.getJobsVirtualDirectory());

			config.getProperties().setProperty(STRINGS[60], gpinfo.getOutputDir());
			config.getProperties().setProperty(STRINGS[66], gpinfo.getVirtualOutputDir());

			if (gpinfo.getWebCapabilities() != null) {
				config2.getInfo().setProperty(STRINGS[6], gpinfo.getWebCapabilities());
			}
		}

		if (info.isPooled()) {
			config.setIsPooled(true);
		} else {
			config.setIsPooled(false);
		}
		config.setMaxInstances(info.getMaxinstances());
		config.setMinInstances(info.getMininstances());
		config.setUsageTimeout(info.getUsageTimeOut());
		config.setWaitTimeout(info.getWaitTimeOut());

		// Compared case-insensitively; any other isolation level maps to 0.
		if (info.getIsolationLevel().equalsIgnoreCase(STRINGS[59])) {
			config.setIsolationLevel(1);
		} else {
			config.setIsolationLevel(0);
		}

		((IServerObjectConfiguration3) config).setInstancesPerContainer(info.getInstancesPerContainer());

		config.getRecycleProperties();
		config.getRecycleProperties().setProperty(STRINGS[30], info.getStartTime());

		// Recycle interval is given in hours and stored in seconds
		Integer interval = info.getInterval() * 3600;
		// For example, 24 hours is stored as "86400". An interval above 596523 hours overflows
		// int.
		config.getRecycleProperties().setProperty(STRINGS[41], interval.toString());

		// A null web-enabled value falls back to the default instead of being written as null.
		if (info.getWebEnabled() != null) {
			config2.getInfo().setProperty(STRINGS[5], info.getWebEnabled());
		} else {
			config2.getInfo().setProperty(STRINGS[5], STRINGS[7]);
		}
		// Extensions are applied last, after the service-level info is in place.
		applyExtensionInfo(config2, info);

		return config;
	}

	/**
	 * Writes each extension's settings and enables it. A null or empty map changes nothing. Two
	 * keys go to the extension info set and the rest go to the extension properties.
	 */
	private void applyExtensionInfo(IServerObjectConfiguration2 config, ArcGISServerPublishInfo info) throws Exception {
		Map<String, ArcGISServerExtensionInfo> map = info.getExtensionInfo();
		if (map == null || (map != null && map.size() == 0)) {
			return;
		}

		for (String extname : map.keySet()) {
			try {

				IPropertySet extproperty = config.getExtensionProperties(extname);
				IPropertySet extinfo = config.getExtensionInfo(extname);

				if (map.get(extname) != null) {
					Properties prop = ((ArcGISServerExtensionInfo) map.get(extname)).getProperties();
					// Each of these keys is removed from prop after being copied, so the loop
					// below does not also write it into the extension properties.
					if (prop.getProperty(STRINGS[5]) != null) {
						extinfo.setProperty(STRINGS[5], prop.getProperty(STRINGS[5]));
						prop.remove(STRINGS[5]);
					}
					if (prop.getProperty(STRINGS[6]) != null) {
						extinfo.setProperty(STRINGS[6], prop.getProperty(STRINGS[6]));
						prop.remove(STRINGS[6]);
					}

					Enumeration en = prop.keys();
					while (en.hasMoreElements()) {
						String key = en.nextElement().toString();
						extproperty.setProperty(key, prop.getProperty(key));
					}

				} else {
					// A null entry still enables the extension, with only the default web-enabled
					// value.
					extinfo.setProperty(STRINGS[5], STRINGS[7]);
				}
				config.setExtensionEnabled(extname, true);

			} catch (Exception ex) {
				// The first failing extension stops the loop. Extensions already applied stay
				// changed on config.
				logger.log(Level.SEVERE, STRINGS[8] + extname, ex);
				throw new ManagerException(STRINGS[8] + extname);
			}
		}
	}

	/**
	 * Stops and then deletes one configuration for the calling principal. Returns true on success;
	 * every failure sends a notification and is rethrown as ManagerException.
	 */
	public boolean deleteConfiguration(String folderName, String serviceName) throws Exception {
		ServerConnection conn = null;

		try {
			// Takes the first principal of the current Subject and expects it to be an
			// ArcGISServerPrincipal. A missing Subject or a different principal type ends in the
			// failure path.
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

			IServerObjectAdmin serverobjectadmin = conn.getServerObjectAdmin();
			// If stopping throws, deletion is not attempted.
			serverobjectadmin.stopConfiguration(folderName, serviceName);
			serverobjectadmin.deleteConfiguration(folderName, serviceName);

			Notification not = new Notification(STRINGS[113], this.modelMBean, -1, STRINGS[106] + folderName + STRINGS[112]);
			this.modelMBean.sendNotification(not);
		} catch (Exception ex) {
			Notification not = new Notification(STRINGS[113], this.modelMBean, -1, STRINGS[111] + folderName);
			this.modelMBean.sendNotification(not);
			// The full exception is logged here because only its message is carried by the
			// ManagerException.
			logger.log(Level.SEVERE, STRINGS[114] + folderName, ex);
			throw new ManagerException(STRINGS[110] + (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			// conn stays null if the failure happened before it was created, so release only runs
			// on a real connection.
			if (conn != null) {
				conn.release();
			}
		}
		return true;
	}

	/**
	 * Pauses one configuration. It uses the same principal lookup, notification and release
	 * pattern as deleteConfiguration.
	 */
	public boolean pauseConfiguration(String folderName, String serviceName) throws Exception {
		ServerConnection conn = null;

		try {
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

			IServerObjectAdmin serverobjectadmin = conn.getServerObjectAdmin();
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
	 * Lists all configurations visible to the calling principal. Failures send a notification and
	 * are rethrown as ManagerException.
	 */
	public List<ArcGISServerServiceInfo> getConfigurations() throws Exception {
		ServerConnection conn = null;
		try {

			ArcGISServerPrincipal principal = (ArcGISServerPrincipal) Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
			conn = new ServerConnection();
			conn.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
			IServerObjectAdmin serverobjectadmin = conn.getServerObjectAdmin();
			IServerObjectAdmin2Proxy serverObjectAdmin2Proxy = new IServerObjectAdmin2Proxy(serverobjectadmin);
			// The return value is fully computed before finally releases the connection, so
			// collectServiceInfos must finish every server call before it returns.
			return collectServiceInfos(new IEnumServerObjectConfigurationProxy(serverobjectadmin.getConfigurations()), serverObjectAdmin2Proxy);
		} catch (Exception ex) {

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
}
