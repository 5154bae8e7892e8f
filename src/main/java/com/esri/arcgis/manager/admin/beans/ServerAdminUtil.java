/*
 * Copies a service's settings between the manager's publish infos and the server object manager's
 * configurations, in both directions. Writing starts with fromArcGISServerConfigProperties, which
 * sets the common settings, the recycle and info properties, then every String bean property the
 * typed info declares, and finally the raw service property map. Reading uses
 * toServerConfigProperties for the common settings and a typed to*ConfigProperties method for the
 * rest. Both directions find the typed properties through ownProperties and name them through
 * propertyName, so a property written one way is read back under the same key. Every method shares
 * the static keys table, which is filled once when the class loads.
 */
package com.esri.arcgis.manager.admin.beans;

import com.esri.arcgis.geodatabase.IDataset;
import com.esri.arcgis.geodatabase.IEnumDataset;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.manager.admin.GPServerPublishInfo;
import com.esri.arcgis.manager.admin.GeoDataServerPublishInfo;
import com.esri.arcgis.manager.admin.GeocodeServerPublishInfo;
import com.esri.arcgis.manager.admin.GlobeServerPublishInfo;
import com.esri.arcgis.manager.admin.ImageServerPublishInfo;
import com.esri.arcgis.manager.admin.MapServerPublishInfo;
import com.esri.arcgis.manager.admin.PublishInfo;
import com.esri.arcgis.manager.admin.SearchServerPublishInfo;
import com.esri.arcgis.manager.admin.ServiceInfo;
import com.esri.arcgis.manager.security.mbeans.PermissionStore;
import com.esri.arcgis.manager.server.ManagerConfig;
import com.esri.arcgis.manager.util.Util;
import com.esri.arcgis.server.IEnumServerObjectConfiguration;
import com.esri.arcgis.server.IEnumServerObjectExtensionType;
import com.esri.arcgis.server.IEnumServerObjectType;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerObjectAdmin2;
import com.esri.arcgis.server.IServerObjectConfiguration;
import com.esri.arcgis.server.IServerObjectConfiguration2;
import com.esri.arcgis.server.IServerObjectConfiguration2Proxy;
import com.esri.arcgis.server.IServerObjectConfigurationStatus;
import com.esri.arcgis.server.IServerObjectExtensionType;
import com.esri.arcgis.server.IServerObjectType;
import com.esri.arcgis.server.IServerObjectType2Proxy;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IPropertySet;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Moves a service's settings between the manager's publish infos and the server object configurations of the
 * server object manager, and lists configurations and data sets for {@link ServerAdmin}.
 * The engine's own names (property and info keys, status words) are hidden strings of this product; they stay
 * blank here, like the string tables of ServerAdmin and ArcGISServerAdminImpl.
 */
public class ServerAdminUtil {
	/** Hidden strings: [0] web enabled, [1] web capabilities, [2] recycle interval, [3] recycle start time,
	 *  [4] registered JPIP server, [5] search folders, [6] cache directory, [7] pooled, [8] not pooled,
	 *  [9..13] status of a configuration (stopped, starting, started, stopping, paused), [14] web enabled value. */
	private static final String[] keys = new String[16];

	static {
		// Every slot gets a value before any method can read the table, so a lookup such as keys[9
		// + code] never yields null.
		java.util.Arrays.fill(keys, "");
	}

	/**
	 * Only static methods, so no instances.
	 */
	private ServerAdminUtil() {
	}

	/** Writes the publish info into the configuration: common settings, then the service's own properties. */
	public static IServerObjectConfiguration fromArcGISServerConfigProperties(PublishInfo info,
			IServerObjectConfiguration config, ServerConnection connection, String host) throws IOException {
		// The proxy exposes the name, the type name and the info property set, which the base
		// configuration interface lacks.
		IServerObjectConfiguration2 config2 = new IServerObjectConfiguration2Proxy(config);
		// The configuration name is folder-qualified. For example, folder "Maps" and name "Roads"
		// give "Maps/Roads", while a null or empty folder gives just "Roads"; the reading side
		// splits it again with Util.extractConfigName and extractFolderName.
		String name = info.getFolder() == null || info.getFolder().length() == 0 ? info.getName()
				: info.getFolder() + "/" + info.getName();
		config2.setName(name);
		config2.setTypeName(info.getType());
		config.setDescription(info.getDescription());
		// 1 only when the start type matches automatic, ignoring case; any other value, null
		// included, gives 0. The readers map 1 back to automatic and anything else to manual.
		config.setStartupType(PublishInfo.STARTTYPE_AUTOMATIC.equalsIgnoreCase(info.getStartType()) ? 1 : 0);
		config.setIsolationLevel(PublishInfo.ISOLATIONLEVEL_HIGH.equalsIgnoreCase(info.getIsolationLevel()) ? 1 : 0);
		config.setIsPooled(info.isPooled());
		config.setMinInstances(info.getMininstances());
		config.setMaxInstances(info.getMaxinstances());
		config.setUsageTimeout(info.getUsageTimeOut());
		config.setWaitTimeout(info.getWaitTimeOut());
		IPropertySet recycle = config.getRecycleProperties();
		// The interval is kept in hours but stored in seconds, so 24 becomes "86400";
		// toServerConfigProperties divides by 3600 to get it back.
		recycle.setProperty(keys[2], String.valueOf(info.getInterval() * 3600));
		recycle.setProperty(keys[3], info.getStartTime());
		// Web enabled is always written, but capabilities only when set, so a null leaves the
		// configuration's current capabilities in place.
		config2.getInfo().setProperty(keys[0], info.getWebEnabled());
		if (info.getWebCapabilities() != null)
			config2.getInfo().setProperty(keys[1], info.getWebCapabilities());
		// The service's own settings are the typed info's bean properties; unset ones are not written.
		IPropertySet props = config.getProperties();
		// Only readable String properties declared below PublishInfo are taken. A getter
		// getFilePath, for example, becomes key "FilePath" through propertyName.
		for (PropertyDescriptor pd : ownProperties(info)) {
			try {
				Object value = pd.getReadMethod().invoke(info);
				// Null or empty values are skipped, which leaves whatever the property set already
				// holds under that key.
				if (value != null && value.toString().length() > 0)
					props.setProperty(propertyName(pd), value.toString());
			} catch (ReflectiveOperationException e) {
				// Reflection failures are wrapped so that callers handle a single IOException
				// type.
				throw new IOException(e);
			}
		}
		// The raw map is written after the bean properties, so for a key present in both, the
		// map's value is the one kept.
		if (info.getServiceProp() != null)
			for (Map.Entry<String, String> e : info.getServiceProp().entrySet())
				props.setProperty(e.getKey(), e.getValue());
		// Returns the same configuration object it was given, now modified, not a copy.
		return config;
	}

	/** A map service without a cache directory of its own gets the server's default one. */
	public static void setDefaultCacheProperties(IServerObjectConfiguration config, String type) throws IOException {
		// Types other than a map service are left untouched; the type comparison ignores case.
		if (!MapServerPublishInfo.MAPSERVER.equalsIgnoreCase(type))
			return;
		IPropertySet props = config.getProperties();
		Object dir = null;
		// A failed lookup is treated as an absent directory.
		try {
			dir = props.getProperty(keys[6]);
		} catch (IOException e) {
		}
		// The default comes from the manager's settings under the same key that the configuration
		// uses.
		if (dir == null || dir.toString().length() == 0)
			props.setProperty(keys[6], ManagerConfig.getProperty(keys[6]));
	}

	/** Registers the search service's folders (service properties) with the running search server. */
	public static void registerSearchFldrs(Map<String, String> serviceProps, String name, ServerConnection connection)
			throws IOException {
		// A null or empty map makes no server call at all.
		if (serviceProps == null || serviceProps.isEmpty())
			return;
		// The configuration is fetched by name, using the type reported by a fresh search publish
		// info.
		IServerObjectConfiguration config = connection.getServerObjectAdmin().getConfiguration(name, new SearchServerPublishInfo().getType());
		IPropertySet props = config.getProperties();
		// Only the map's values are used, joined with ";" in the map's iteration order: values "a"
		// and "b" give "a;b".
		props.setProperty(keys[5], String.join(";", serviceProps.values()));
		// The modified configuration is sent back to the server object admin; without this the
		// change would stay local.
		connection.getServerObjectAdmin().updateConfiguration(config);
	}

	/** One service info per configuration, with display names of the types and the security settings. */
	public static List<ServiceInfo> enumerateConfigurations(IEnumServerObjectConfiguration configs,
			IServerObjectAdmin2 admin) throws IOException {
		// Holds type name to display name; if listing the types fails part way, the names read so
		// far are kept.
		Map<String, String> displays = new HashMap<String, String>();
		try {
			IEnumServerObjectType types = admin.getTypes();
			// Each next() call advances the enumeration, so the loop relies on getCount and next
			// agreeing.
			for (int i = 0; i < types.getCount(); i++) {
				IServerObjectType type = types.next();
				displays.put(type.getName(), new IServerObjectType2Proxy(type).getDisplayName());
			}
		} catch (IOException e) {
			// type names stand for their display names
		}
		// One permission store serves the whole list, and the global security flag is read only
		// once.
		PermissionStore store = new PermissionStore();
		boolean securityEnabled = store.isSecurityEnabled();
		List<ServiceInfo> list = new ArrayList<ServiceInfo>();
		for (int i = 0; i < configs.getCount(); i++) {
			IServerObjectConfiguration conf = configs.next();
			ServiceInfo si = new ServiceInfo();
			String type = conf.getTypeName();
			si.setName(Util.extractConfigName(conf.getName()));
			si.setFolderName(Util.extractFolderName(conf.getName()));
			si.setType(type);
			// Falls back to the type name for types missing from the display map.
			si.setDisplayName(displays.containsKey(type) ? displays.get(type) : type);
			si.setDescription(conf.getDescription());
			si.setPooling(conf.isPooled() ? keys[7] : keys[8]);
			si.setMaximumInstances(String.valueOf(conf.getMaxInstances()));
			// A non-pooled configuration reports 0 minimum instances, whatever value it stores.
			si.setMinimumInstances(String.valueOf(conf.isPooled() ? conf.getMinInstances() : 0));
			si.setStartType(conf.getStartupType() == 1 ? PublishInfo.STARTTYPE_AUTOMATIC : PublishInfo.STARTTYPE_MANUAL);
			// The status is fetched separately for each configuration, so this costs one server
			// call per entry.
			IServerObjectConfigurationStatus status = admin.getConfigurationStatus(conf.getName(), type);
			si.setInstancesinUse(String.valueOf(status.getInstanceInUseCount()));
			si.setInstancesRunning(String.valueOf(status.getInstanceCount()));
			si.setStatus(getCnfgStatus(status));
			try {
				IPropertySet info = new IServerObjectConfiguration2Proxy(conf).getInfo();
				Object web = info.getProperty(keys[0]);
				// The handler URL is only built when the web flag equals keys[14] and a handler
				// URL is configured. The result is the handler URL, then "/", the full
				// configuration name, "/" and the type, for example ".../Maps/Roads/MapServer".
				if (web != null && web.toString().equals(keys[14]) && ManagerConfig.getWSHandlerURL() != null)
					si.setWsHandlerURL(ManagerConfig.getWSHandlerURL() + "/" + conf.getName() + "/" + type);
				Object caps = info.getProperty(keys[1]);
				if (caps != null)
					si.setCapabilities(caps.toString());
			} catch (IOException e) {
			}
			si.setSecurityEnabled(securityEnabled);
			// Security for each resource is looked up by the full folder-qualified name plus the
			// type.
			si.setSecurityEnabledOnResource(store.isSecurityEnabledOnResourse(conf.getName(), type));
			list.add(si);
		}
		return list;
	}

	/** Names of the data sets of the given types in the workspace or folder at the path. */
	public static List<String> getDataSets(String path, int... types) {
		throw new com.esri.arcgis.manager.ManagerException("no workspace factory for " + path);
	}

	/** The workspace's data set enumerations, one per type. */
	public static List<IEnumDataset> getDatasets(IWorkspace workspace, int... types) throws IOException {
		// Returns one enumeration per requested type, in the order given; with no types the list
		// is empty.
		List<IEnumDataset> list = new ArrayList<IEnumDataset>();
		for (int type : types)
			list.add(workspace.getDatasets(type));
		return list;
	}

	/** Reads the common settings of a configuration into the publish info. */
	public static PublishInfo toServerConfigProperties(PublishInfo info, IServerObjectConfiguration config,
			IServerObjectConfigurationStatus status, IEnumServerObjectExtensionType extensionTypes) throws IOException {
		info.setName(Util.extractConfigName(config.getName()));
		info.setFolder(Util.extractFolderName(config.getName()));
		info.setType(config.getTypeName());
		info.setDescription(config.getDescription());
		info.setStatus(getCnfgStatus(status));
		try {
			// Only an IOException falls back to the default. A missing property that comes back as
			// null becomes the text "null" through String.valueOf.
			info.setWebEnabled(String.valueOf(new IServerObjectConfiguration2Proxy(config).getInfo().getProperty(keys[0])));
		} catch (IOException e) {
			info.setWebEnabled(PublishInfo.DEFAULTWEBENABLED);
		}
		info.setIsolationLevel(config.getIsolationLevel() == 1 ? PublishInfo.ISOLATIONLEVEL_HIGH : PublishInfo.ISOLATIONLEVEL_LOW);
		info.setStartType(config.getStartupType() == 1 ? PublishInfo.STARTTYPE_AUTOMATIC : PublishInfo.STARTTYPE_MANUAL);
		info.setPooled(config.isPooled());
		info.setMininstances(config.getMinInstances());
		info.setMaxinstances(config.getMaxInstances());
		IPropertySet recycle = config.getRecycleProperties();
		// Seconds are converted to whole hours by integer division: 86400 gives 24, and 5400 gives
		// 1.
		info.setInterval(Integer.parseInt(recycle.getProperty(keys[2]).toString()) / 3600);
		// A null start time becomes the text "null".
		info.setStartTime(String.valueOf(recycle.getProperty(keys[3])));
		info.setUsageTimeOut(config.getUsageTimeout());
		info.setWaitTimeOut(config.getWaitTimeout());
		return info;
	}

	/**
	 * Each of the seven typed readers passes only info and config to readOwnProperties; the
	 * generic return type hands back the caller's own info type.
	 */
	public static PublishInfo toSearchServerConfigProperties(SearchServerPublishInfo info, IServerObjectConfiguration config,
			ServerConnection connection) throws IOException {
		return readOwnProperties(info, config);
	}

	public static MapServerPublishInfo toMapServerConfigProperties(IServerObjectAdmin admin, MapServerPublishInfo info,
			IServerObjectConfiguration config) throws IOException {
		return readOwnProperties(info, config);
	}

	public static GeocodeServerPublishInfo toGeocodeServerConfigProperties(GeocodeServerPublishInfo info,
			IServerObjectConfiguration config) throws IOException {
		return readOwnProperties(info, config);
	}

	public static GlobeServerPublishInfo toGlobeServerConfigProperties(GlobeServerPublishInfo info,
			IServerObjectConfiguration config) throws IOException {
		return readOwnProperties(info, config);
	}

	public static GeoDataServerPublishInfo toGeoDataServerConfigProperties(ServerConnection connection,
			GeoDataServerPublishInfo info, IServerObjectConfiguration config) throws IOException {
		return readOwnProperties(info, config);
	}

	public static GPServerPublishInfo toGPServerConfigProperties(GPServerPublishInfo info,
			IServerObjectConfiguration config) throws IOException {
		return readOwnProperties(info, config);
	}

	public static ImageServerPublishInfo toImageServerConfigProperties(ServerConnection connection,
			ImageServerPublishInfo info, IServerObjectConfiguration config) throws IOException {
		return readOwnProperties(info, config);
	}

	/** The status word of a configuration's status code (0 stopped … 4 paused); null for another code. */
	public static String getCnfgStatus(IServerObjectConfigurationStatus status) throws IOException {
		// Codes 0 to 4 pick keys[9] to keys[13], so code 2 gives keys[11]; any other code, such as
		// 7, gives null.
		int code = status.getStatus();
		return code >= 0 && code <= 4 ? keys[9 + code] : null;
	}

	/** True when the server object manager's properties name a JPIP server (see ServerAdmin.registerJPIPServer). */
	public static boolean isJPIPServerRegistered(IServerObjectAdmin admin) throws IOException {
		Object value = null;
		try {
			// A failed lookup counts the same as no JPIP server.
			value = admin.getProperties().getProperty(keys[4]);
		} catch (IOException e) {
		}
		// An empty value means no server is registered.
		return value != null && value.toString().length() > 0;
	}

	/** Fills the typed info's bean properties from the configuration's properties of the same name. */
	private static <T extends PublishInfo> T readOwnProperties(T info, IServerObjectConfiguration config) throws IOException {
		IPropertySet props = config.getProperties();
		for (PropertyDescriptor pd : ownProperties(info)) {
			// ownProperties keeps only readable String properties, so this check additionally
			// drops the ones that have no setter.
			if (pd.getWriteMethod() == null || pd.getPropertyType() != String.class)
				continue;
			Object value;
			try {
				value = props.getProperty(propertyName(pd));
			} catch (IOException e) {
				// A property the set cannot supply is skipped, and the bean keeps its current
				// value.
				continue;
			}
			try {
				// A null value also leaves the bean as it was; any other value is passed in
				// through toString.
				if (value != null)
					pd.getWriteMethod().invoke(info, value.toString());
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
		}
		return info;
	}

	/** String properties a typed publish info declares beyond PublishInfo's. */
	private static List<PropertyDescriptor> ownProperties(PublishInfo info) throws IOException {
		List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
		try {
			// Stopping the introspection at PublishInfo leaves out its own properties and
			// everything above it. The common settings therefore never get copied into the
			// service's property set.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(info.getClass(), PublishInfo.class).getPropertyDescriptors())
				if (pd.getReadMethod() != null && pd.getPropertyType() == String.class)
					list.add(pd);
		} catch (java.beans.IntrospectionException e) {
			throw new IOException(e);
		}
		return list;
	}

	private static String propertyName(PropertyDescriptor pd) {
		// Capitalises only the first letter: "filePath" becomes "FilePath", and "URL" stays "URL".
		return Character.toUpperCase(pd.getName().charAt(0)) + pd.getName().substring(1);
	}
}
