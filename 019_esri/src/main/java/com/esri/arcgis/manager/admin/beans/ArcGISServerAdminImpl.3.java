package com.esri.arcgis.manager.admin.beans;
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
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.modelmbean.ModelMBean;
import javax.security.auth.Subject;

/**
 * Runs ArcGIS Server admin tasks for the manager and reports configuration results through the
 * ModelMBean set by setModelMBean.
 */
public class ArcGISServerAdminImpl
{
	private static Logger logger;
	ModelMBean modelMBean = null;
	private static String cachedName;
	private TileCache tileCache;
	private static final String[] stringTable;

	public ArcGISServerAdminImpl(TileCache tileCache)
	{
		ServerInitializer init = new ServerInitializer();
		// Done in the constructor so the server runtime is initialized before any ServerConnection
		// opened by the methods below.
		init.initializeServer("", "", "");
		this.tileCache = tileCache;
	}

	public void setModelMBean(ModelMBean mbean)
	{
		modelMBean = mbean;
	}

	public String getSOM()
		throws Exception
	{
		List somList = ManagerConfig.getSOMList();
		// Only the first entry is returned. An empty list makes get(0) throw.
		return ((somList.get(0)).toString());
	}

	public boolean checkConnection(String username, String password, String domain, String hostname)
	{
		ServerConnection sc = null;
		try
		{
			// Copied to a system property before the connection is built, and only when non-empty.
			// Otherwise any existing value is kept.
			String apiPath = ManagerConfig.getProperty(stringTable[16]);
			if ((apiPath != null) && (apiPath.length() > 0))
			{
				System.setProperty(stringTable[16], apiPath);
			}

			sc = new ServerConnection();
			sc.connect(hostname, domain, username, password);
			// Fetching the admin object is part of the check. Any failure here or in connect
			// returns false.
			sc.getServerObjectAdmin();
			return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			// One message, matched ignoring case, is rethrown instead of mapped to false.
			if ((msg != null) && (msg.equalsIgnoreCase(stringTable[15])))
				throw new ManagerException(msg);
		}
		finally {
			if (sc != null)
				try {
					// Release errors are ignored so they cannot replace the result.
					sc.release();
				}
				catch (Exception localException) {
				}
		}
		return false;
	}

	public String getWSHandlerURL()
	{
		return ManagerConfig.getWSHandlerURL();
	}

	public void enableDefaultWSHandler(String username, String password, String domain, String hostname)
	{
		ServerConnection sc = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try
		{
			sc = new ServerConnection();
			sc.connect(hostname, domain, username, password);
			sc.connect(hostname);

			sc.getServerObjectAdmin();

			String configPath = ManagerConfig.getProperty(stringTable[225]);
			// Only null falls back to the default path. An empty configured path is kept and fails
			// the exists check.
			if (configPath == null) {
				logger.log(Level.FINEST, stringTable[224]);
				configPath = stringTable[226];
			}
			File f = new File(configPath);
			if (!f.exists()) {
				logger.log(Level.SEVERE, stringTable[236]);
				// A missing file is an error. It is never created here.
				throw new Exception(stringTable[228]);
			}

			fis = new FileInputStream(f);

			Properties props = new Properties();
			props.load(fis);

			// Each key name can be overridden in config. Null or empty falls back to the built-in
			// name.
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
				props.put(USERNAME_KEY, username);
				// Only the password is encrypted. Properties rejects null values, so a null
				// argument throws and comes back as ManagerException.
				props.put(PASSWORD_KEY, new Cryptographer().encrypt(password));
				props.put(KEY, stringTable[7]);
				props.put(DOMAIN_KEY, domain);
				props.put(HOSTNAME_KEY, hostname);

				// Opened only after load, since FileOutputStream truncates the file. store
				// rewrites the whole file, and comments in the old file are lost.
				fos = new FileOutputStream(f);
				props.store(fos, "");
				logger.log(Level.INFO, stringTable[238]);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, stringTable[234], ex);
			throw new ManagerException(ex.getMessage());
		}
		finally {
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

	public List getTypes()
		throws Exception
	{
		// Read once on entry, so a change while the loop runs has no effect.
		int flag = TileCache.controlFlag;
		ServerConnection sc = null;
		try {
			List result = new ArrayList();
			// Credentials come from the first principal of the caller's Subject. A call without a
			// Subject, or with no principals, throws and is rethrown as ManagerException.
			Set principals = Subject.getSubject(AccessController.getContext()).getPrincipals();
			ArcGISServerPrincipal principal = (ArcGISServerPrincipal)principals.toArray()[0];

			sc = new ServerConnection();
			sc.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
			IServerObjectAdmin soma = sc.getServerObjectAdmin();
			IEnumServerObjectType somTypes = soma.getTypes();

			String displayName = "";

			for (int i = 0; i < somTypes.getCount(); i++) {
				IServerObjectType somType = somTypes.next();
				IServerObjectType2 somType2 = new IServerObjectType2Proxy(somType);
				displayName = somType2.getDisplayName();
				// Entries look like "MapServer:" when the type has no display name.
				result.add(somType.getName() + ":" + (displayName == null ? "" : displayName));
				// a set flag stops after the first pass
				if (flag != 0) {
					break;
				}
			}

			return result; } catch (Exception ex) {
			logger.log(Level.SEVERE, stringTable[179], ex);
			throw new ManagerException(stringTable[179] + (ex.getMessage() == null ? "" : ex.getMessage()));
		} finally {
			if (sc != null)
				sc.release();
		}
	}

	/**
	 * Configurations added before a failure stay added, and currInfo names the failing one. An
	 * empty list returns true after only connecting.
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

			for (ArcGISServerPublishInfo pubInfo : pubInfos) {
				currInfo = pubInfo;
				IServerObjectConfiguration sc1 = applyPublishInfo(pubInfo, soma.createConfiguration(), sc);
				// Applied before addConfiguration so the defaults are stored with the
				// configuration.
				setDefaultCacheProperties(sc1, pubInfo.getType());

				soma.addConfiguration(sc1);
				// modelMBean must already be set. A null one throws here.
				Notification notification = new Notification(stringTable[198], this.modelMBean, -1L, stringTable[199] + pubInfo.getName());
				this.modelMBean.sendNotification(notification);
				// a set flag stops after the first pass
				if (flag != 0) {
					break;
				}
			}

			return true; } catch (Exception ex) {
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
	 * Only a type equal to "MapServer" (case-sensitive) is changed. A null type throws, because
	 * only IOException is caught.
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
}
