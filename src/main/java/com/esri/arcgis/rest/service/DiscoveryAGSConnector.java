/*
 * Connects the REST layer to the site's administration layer: it lists folders and their services,
 * turns a service name and type into an AGSService handler chosen by the service's provider, and
 * builds the JSON configuration the REST layer reads for a service or one of its extensions. Most
 * lookups go through the AdminClient given at construction, while SiteManager and TypeManager
 * supply licenses, data stores, clusters and provider metadata. Before folders or services are
 * served, initialize resolves the SDS and KnowledgeGraph providers once, and again whenever
 * RFactory flags the connector for re-initialization. A failed service lookup usually ends in an
 * HttpException 404 from throwServiceNotFound. After close drops the admin client, any later
 * getFolder or close call throws.
 */
package com.esri.arcgis.rest.service;

import com.esri.arcgis.customdata.CDFUtils;
import com.esri.arcgis.customdata.rest.CDFRequest;
import com.esri.arcgis.customdata.rest.CDFRequestUtils;
import com.esri.arcgis.customdata.rest.CDFRouter;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceCfg;
import com.esri.arcgis.discovery.admin.services.ads.ServiceManagerImpl;
import com.esri.arcgis.discovery.admin.services.customdata.CustomdataAppProperties;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.kgs.KGSDatasourceManager;
import com.esri.arcgis.discovery.admin.services.kgs.KGSServiceManager;
import com.esri.arcgis.discovery.admin.services.kgs.KGSServiceProvider;
import com.esri.arcgis.discovery.admin.services.sds.SDSDatasourceManager;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceManager;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.logging.jul.SimpleLogCode;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFactory;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.server.AGSConnector;
import com.esri.arcgis.rest.server.AGSService;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.catalog.ClientFolder;
import com.esri.arcgis.rest.server.catalog.FolderInfo;
import com.esri.arcgis.rest.server.catalog.License;
import com.esri.arcgis.rest.server.catalog.ServiceInfo;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.service.customdata.CustomdataService;
import com.esri.kgs.core.rest.resources.RestKnowledgeServiceResource;
import com.esri.sds.core.RestFeatureServiceResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryAGSConnector implements AGSConnector {

	/**
	 * Fixed capabilities string that getRCServiceConfig writes over whatever capabilities a
	 * RelationalCatalogServer service reports.
	 */
	private static final String RCS_CAPABILITIES = "entities";

	/**
	 * Compared case-insensitively with the requested type to choose the getService overload that
	 * takes the extra boolean true flag.
	 */
	private static final String SERVER_TYPE_FEATURESERVER = "FeatureServer";

	/**
	 * Identifier passed to every SDS and KGS call here (describe, clearServiceCache,
	 * refreshDatasource), so all of them act on the same one.
	 */
	private static final String PORTAL_TID = "PORTAL_TID";

	/**
	 * Source of almost every folder and service lookup. close sets it to null, so it is only
	 * usable while the connector is open.
	 */
	private AdminClient adminClient;

	/**
	 * False until initialize first resolves both service providers. Stays true afterwards,
	 * although RFactory's re-initialization flag can still force another pass.
	 */
	private boolean isInitialized;

	/**
	 * Copied from the properties at construction. Written into every ClientFolder and passed as a
	 * string to the license query, so 11.3 becomes "11.3".
	 */
	private double currentVersion;

	private String currentFullVersion;

	/**
	 * Set once by close. Only getFolder and close check it, through checkClosed.
	 */
	private boolean closed = false;

	public DiscoveryAGSConnector(DiscoveryConnectorProperties properties,
			AdminClient adminClient) {
		// Both arguments are required. A null one fails fast here with a NullPointerException
		// instead of later inside a lookup.
		if (properties == null || adminClient == null) {
			throw new NullPointerException(
					"Invalid arguments. Could not construct Discovery AGS Connector.");
		}
		this.currentVersion = properties.getCurrentVersion();
		this.currentFullVersion = properties.getCurrentFullVersion();
		this.adminClient = adminClient;
		// Provider setup is deferred to the first call that runs initialize, so building the
		// connector does not touch the site's service manager.
		this.isInitialized = false;
	}

	/**
	 * @see com.esri.arcgis.rest.server.AGSConnector#getFolder(java.lang.String,
	 *      com.esri.arcgis.rest.server.UserRoles, java.util.Map)
	 */
	public ClientFolder getFolder(String folderName, UserRoles userRoles, Map<String, String> requestProperties) {
		// Runs before initialize so a closed connector fails with IllegalStateException, not with
		// a null adminClient.
		checkClosed();
		initialize();

		ClientFolder.Builder builder = new ClientFolder.Builder();
		builder.currentVersion(currentVersion);

		// Holds the folder name after normalisation: "" for the root folder, otherwise the given
		// name. The service lookup below still receives the raw folderName.
		String setFolderName = null;
		// An empty or missing name means the root folder, and only the root listing includes the
		// subfolders the caller can see.
		if (ClientUtil.isEmptyString(folderName)) {
			setFolderName = "";
			builder.folderName(setFolderName);
			try {
				List<FolderInfo> folderInfos = new ArrayList<>();
				Folder[] folders = null;
				if (userRoles != null) {
					String[] roles = userRoles.getRoles();
					// A user without roles is queried with an empty role list, never with null.
					roles = (roles == null) ? new String[0] : roles;
					folders = adminClient.getAllFolders(userRoles.getUserName(), Arrays.asList(roles), requestProperties);
				} else {
					folders = adminClient.getAllFolders(null, new ArrayList<>(), requestProperties);
				}

				// Leaves the builder's folder list unset when no folders come back, so an empty
				// root listing has no folders entry at all.
				if (!ClientUtil.isEmptyArray(folders)) {
					for (Folder folder : folders) {
						// The regex matches whole names that are empty, only whitespace, or
						// exactly "/". Names like "" or "  " (the root itself) are dropped, while
						// "Maps" is listed.
						if (!folder.getName().matches("(?i)(\\s*|/)")) {
							FolderInfo folderInfo = new FolderInfo(
									folder.getName(), folder.isWebEncrypted());
							folderInfos.add(folderInfo);
						}
					}
					builder.folders(folderInfos);
				}
			} catch (AdminClientException ae) {
				ClientUtil.logger().log(Level.SEVERE,
						"9014$ERROR_GETTING_FOLDERS", ae);
			}
		} else {
			setFolderName = folderName;
			builder.folderName(setFolderName);
		}

		// Looks up the folder itself to report whether it is web encrypted. A failure here is
		// logged at INFO and does not stop the service listing.
		try {
			Folder discoveryFolder = adminClient.getFolder(setFolderName);
			if (discoveryFolder != null) {
				builder.webEncrypted(discoveryFolder.isWebEncrypted());
			} else {
				// When the admin client knows no such folder, the literal string "null" replaces
				// the folder name in the response.
				builder.folderName("null");
			}

		} catch (AdminClientException e) {
			ClientUtil.logger().log(Level.INFO,
					"9023$ERROR_GETTING_FOLDER_INFO",
					new Object[] { setFolderName });
		}

		try {
			ServiceCfg[] serviceCfgs = null;
			// Federated servers filter services by privilege rather than by roles, but only when
			// request properties are present. Otherwise the role-based branches below apply.
			if ((adminClient.isFederatedServer())
					&& (requestProperties != null)) {
				// Normalises the "privilege" request property to upper case, so "administer" or
				// "Administer" both select Privilege.ADMINISTER. Any other value, or none, passes
				// null.
				String pStr = StringUtil.normalize(
						requestProperties.get("privilege"),
						StringUtil.UPPER);
				Privilege privilege = (pStr != null)
						&& (pStr.equals("ADMINISTER")) ? Privilege.ADMINISTER
								: null;

				String username = null;
				if (userRoles != null) {
					username = userRoles.getUserName();
				}

				serviceCfgs = adminClient
						.getServiceCfgsInFederatedModeWithPrivilege(
								folderName, privilege, requestProperties,
								username);

				if (serviceCfgs == null) {
					ClientUtil.logger().log(Level.INFO,
							"Services List is null ");
				}
			} else if (userRoles != null) {
				String[] roles = userRoles.getRoles();
				roles = (roles == null) ? new String[0] : roles;
				serviceCfgs = adminClient.getServiceCfgs(folderName,
						userRoles.getUserName(), Arrays.asList(roles), requestProperties);
			} else {
				serviceCfgs = adminClient.getServiceCfgs(folderName, null, new ArrayList<>(), requestProperties);
			}

			// As with folders, no services entry is set when the lookup returns null or an empty
			// array.
			if (!ClientUtil.isEmptyArray(serviceCfgs)) {
				List<ServiceInfo> serviceInfos = new ArrayList<>();
				for (ServiceCfg serviceCfg : serviceCfgs) {
					Status serviceStatus = null;

					// Only services that are not deprecated and configured as STARTED are listed.
					// serviceStatus is always null here, so the real-time state test never
					// excludes a service.
					if ((!serviceCfg.isDeprecated())
							&& (serviceCfg.getConfiguredState() == State.STARTED)
							&& ((serviceStatus == null) || (serviceStatus
									.getRealTimeState() == State.STARTED))) {

						// Builds the listed name from the requested folder and the service's short
						// name, for example folder "Maps" and service "Roads" give a name such as
						// "Maps/Roads".
						String serviceName = ClientUtil
								.getFullyQualifiedServiceName(folderName,
										serviceCfg.getName());
						ServiceInfo serviceInfo = new ServiceInfo(serviceName,
								serviceCfg.getType().toString());

						serviceInfos.add(serviceInfo);
						// Each enabled extension whose type ServiceInfo supports adds a second
						// entry with the same service name but the extension's type, so one
						// service can appear several times.
						Map<String, Extension> extensions = serviceCfg
								.getAllExtensions();
						if (extensions != null) {
							for (Extension extension : extensions.values()) {
								String extensionType = extension.getType()
										.toString();
								if ((extension.isEnabled())
										&& (ServiceInfo
												.isSupportedExtensionType(extensionType))) {
									serviceInfos.add(new ServiceInfo(
											serviceName, extensionType));
								}
							}
						}
					}
				}
				builder.services(serviceInfos);
			}

		} catch (AdminClientException ae) {
			ClientUtil.logger().log(Level.FINE,
					"9015$ERROR_GETTING_SERVICES", ae);
		}
		return builder.build();
	}

	/**
	 * @see com.esri.arcgis.rest.server.AGSConnector#getService(java.lang.String,
	 *      java.lang.String)
	 */
	public AGSService getService(String serviceName, String serviceType) {
		return getServiceInternal(serviceName, serviceType, false);
	}

	/**
	 * @see com.esri.arcgis.rest.server.AGSConnector#getService(java.lang.String,
	 *      java.lang.String, boolean)
	 */
	public AGSService getService(String serviceName, String serviceType,
			boolean withRetries) {
		return getServiceInternal(serviceName, serviceType, withRetries);
	}

	/**
	 * Resolves the Service through the cache and then picks the AGSService implementation from the
	 * service's provider. Setup failures are wrapped in RuntimeException or DiscoveryException. An
	 * AdminClientException falls through to a 404.
	 */
	private AGSService getServiceInternal(String serviceName,
			String serviceType, boolean withRetries) {

		try {
			initialize();
			// Splits on the last slash, so "A/B/Svc" gives folder "A/B" and service "Svc", and
			// "Svc" gives folder null.
			final String[] folderService = splitServiceName(serviceName);
			final String sType = serviceType;
			String serviceCacheKey = RUtil.getServiceCacheKey(folderService[0],
					folderService[1], serviceType);
			// Returns a cached Service under the folder, name and type key, or runs the callable
			// to fetch it with the caller's retry flag.
			Service service = ClientUtil.passThruCache(serviceCacheKey,
					new Callable<Service>() {
						public Service call() throws Exception {
							return adminClient.getService(folderService[0],
									folderService[1], sType, withRetries);
						}
					});

			// When the requested type is unknown, a FeatureServer of the same name is tried
			// directly, without the cache. If neither exists, the lookup ends in a 404.
			if (service == null) {
				service = adminClient.getService(folderService[0],
						folderService[1],
						GISServiceTypes.FeatureServer.toString(), withRetries);
				if (service == null) {
					throwServiceNotFound(serviceName, serviceType);
				}
			}

			// A cached entry may be stale, so a non-started service is fetched again without the
			// retry flag. Only if that fresh copy exists and is still not started is the
			// not-started error raised. If it is missing, the cached copy is used.
			if ((service != null)
					&& (service.getConfiguredState() != State.STARTED)) {
				Service s = adminClient.getService(folderService[0],
						folderService[1], sType);
				if (s != null) {
					if (s.getConfiguredState() != State.STARTED) {
						throwServiceNotStarted(serviceName, serviceType);
					}
				}

			}

			// provider decides which handler class is built. Names are compared
			// case-insensitively, so "sds" and "SDS" take the same branch.
			String provider = service.getProvider();

			if (provider.equalsIgnoreCase("SDS")) {
				return new SDSService(serviceName);
			} else if (provider.equalsIgnoreCase("CUSTOMDATA")) {
				// Hands both the service's JSON properties and its provider connection properties,
				// converted to org.json form, to the CUSTOMDATA handler.
				JSONObject customdataServiceJSONProperties = RUtil
						.convertArcgisJSONToOrgJSON(service.getJsonProperties());
				JSONObject customdataConnectionProps = RUtil
						.convertArcgisJSONToOrgJSON(service
								.getProviderProperties());
				return new CustomdataService(serviceName,
						customdataServiceJSONProperties,
						customdataConnectionProps);
			} else if (provider.equalsIgnoreCase("GeoEnrichmentProvider")) {
				return new GeoEnrichmentService(serviceName);
			} else if (provider.equalsIgnoreCase("MapServerBDS")
					|| provider.equalsIgnoreCase("FeatureServerBDS")) {
				// BDS providers name their REST handler class in TypeManager. It is loaded with
				// AGSService's class loader and built with a (name, type) constructor. With no
				// ProviderInfo, control falls out of the chain to the 404 at the end.
				try {
					TypeManager typeManager = TypeManager.getTypeManager();
					ProviderInfo providerInfo = typeManager
							.getProviderInfo(provider);

					if (providerInfo != null) {
						String bdsClass = providerInfo
								.getRestHandlerClassName();
						Class<? extends AGSService> aClass = (Class<? extends AGSService>) Class
								.forName(bdsClass, true, AGSService.class
										.getClassLoader());
						return aClass.getConstructor(String.class, String.class)
								.newInstance(serviceName, serviceType);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			} else if (provider.equalsIgnoreCase("ADS")) {
				// A stopped ADS service is reported as not found rather than not started.
				if (service.getConfiguredState() == State.STOPPED) {
					throwServiceNotFound(service.getName(), service.getType());
				}
				try {
					TypeManager typeManager = TypeManager.getTypeManager();
					ProviderInfo providerInfo = typeManager
							.getProviderInfo(provider);
					if (providerInfo != null) {
						// Two configs are needed: this service's own JSON and, for FeatureServer
						// or MapServer, the RelationalCatalogServer it is derived from (empty
						// string when absent).
						JSONObject serviceJson = getServiceConfigJSON(
								serviceName, serviceType);
						String configJson = (serviceJson != null) ? serviceJson
								.toString() : "";
						// RelationalCatalogServer object has all service
						// properties directly under service object, it does not
						// require deriving the service config details from the
						// relation source as in FS/MS scenario.
						JSONObject rcServiceJson = getRelationalCatalogConfigJSON(
								serviceName, serviceType);
						String rcConfigJson = (rcServiceJson != null) ? rcServiceJson
								.toString() : "";

						// Decryption targets the JSON that holds the catalog's user properties.
						// That is the service's own config for a RelationalCatalogServer, and the
						// source catalog's config for FeatureServer and MapServer.
						if (serviceType
								.equals(GISServiceTypes.RelationalCatalogServer
										.toString())) {
							configJson = ServiceManagerImpl
									.getInstance()
									.decryptRelationalCatalogServiceUserProperties(
											configJson);
						} else if (serviceType
								.equals(GISServiceTypes.FeatureServer
										.toString())
								|| serviceType
										.equals(GISServiceTypes.MapServer
												.toString())) {
							rcConfigJson = ServiceManagerImpl
									.getInstance()
									.decryptRelationalCatalogServiceUserProperties(
											rcConfigJson);
						}
						// The relational type id is read from the catalog JSON. For a
						// RelationalCatalogServer that is the service itself, otherwise its source
						// catalog.
						JSONObject relationalServiceJson = rcServiceJson;
						if (serviceType
								.equals(GISServiceTypes.RelationalCatalogServer
										.toString())) {
							relationalServiceJson = serviceJson;
						}
						String relationalTypeId = ServiceManagerImpl
								.getRelationalTypeId(
										RUtil
												.convertOrgJSONToArcgisJSON(relationalServiceJson));
						String amsClass = providerInfo
								.getRestHandlerClassName();
						@SuppressWarnings("unchecked")
						Class<? extends AGSService> aClass = (Class<? extends AGSService>) Class
								.forName(amsClass, true, AGSService.class
										.getClassLoader());
						// The ADS handler needs a five-String constructor: name, type, the
						// registered datastore type string for the relational type id, the config
						// JSON and the catalog config JSON.
						return aClass.getConstructor(String.class, String.class,
								String.class, String.class, String.class)
								.newInstance(
										serviceName,
										serviceType,
										SiteManager.getInstance()
												.getRelationalDatastoreTypeManager()
												.getRegisteredRelationalDatastoreTypeStr(
														relationalTypeId),
										configJson, rcConfigJson);
					}
				} catch (Exception e) {
					// Load or construction failures are logged at FINEST and rethrown unchecked,
					// so the caller sees the cause rather than a 404.
					RUtil.logger().log(Level.FINEST,
							"unable to load AQS Service class", e);
					throw new RuntimeException(e);
				}
			} else if (provider.equalsIgnoreCase("GeoEnrichment")) {
				try {
					// Passes the service's full config JSON, or "" when none was found, to the
					// GeoEnrichment handler's three-String constructor.
					JSONObject serviceJson = getServiceConfigJSON(serviceName,
							serviceType);
					String configJson = (serviceJson != null) ? serviceJson
							.toString() : "";
					TypeManager typeManager = TypeManager.getTypeManager();
					ProviderInfo providerInfo = typeManager
							.getProviderInfo(provider);
					if (providerInfo != null) {
						String amsClass = providerInfo
								.getRestHandlerClassName();
						Class<? extends AGSService> aClass = (Class<? extends AGSService>) Class
								.forName(amsClass, true, AGSService.class
										.getClassLoader());
						return aClass
								.getConstructor(String.class, String.class,
										String.class)
								.newInstance(serviceName, serviceType, configJson);
					}
				} catch (Exception e) {
					RUtil.logger().log(Level.FINEST,
							"Unable to load GeoEnrichment Service class", e);
					throw new RuntimeException(e);
				}

			} else if (provider.equalsIgnoreCase("KnowledgeGraph")) {
				return new KnowledgeService(serviceName);
			} else {

				// Any other provider gets a generic handler bound to the lookup name that
				// getJNDIName works out.
				String lookupName = getJNDIName(serviceName, serviceType);
				return new DiscoveryService(lookupName);
			}
		} catch (AdminClientException ace) {
			// continue
		}

		throwServiceNotFound(serviceName, serviceType);
		// Never reached in practice, because throwServiceNotFound always throws.
		return null;
	}

	/**
	 * @see com.esri.arcgis.rest.server.AGSConnector#getServiceConfigJSON(java.lang.String,
	 *      java.lang.String)
	 */
	public JSONObject getServiceConfigJSON(String serviceName,
			String serviceType) {
		// Returns the full admin JSON of a service (toJSON(true)), falling back to a FeatureServer
		// of the same name. Any failure, including no service at all, becomes a 404.
		initialize();

		JSONObject serviceJson = null;
		// Rejects a null name or type before splitting, since splitServiceName would fail on null.
		ClientUtil.throwNPEIfNull(serviceName, serviceType);
		String[] folderService = splitServiceName(serviceName);
		Service service = null;
		try {
			if (SERVER_TYPE_FEATURESERVER.equalsIgnoreCase(serviceType)) {
				service = adminClient.getService(folderService[0],
						folderService[1], serviceType,
						true);
			} else {
				service = adminClient.getService(folderService[0],
						folderService[1], serviceType);
			}

			// Used when the requested type does not exist, for example a MapServer name that only
			// exists as a FeatureServer.
			if (service == null) {
				service = adminClient.getService(folderService[0],
						folderService[1],
						GISServiceTypes.FeatureServer.toString(), true);
			}

			// If the fallback is also null, this call fails, and the catch below turns that into a
			// 404.
			serviceJson = RUtil.convertArcgisJSONToOrgJSON(service
					.toJSON(true));
		} catch (Exception e) {
			throwServiceNotFound(serviceName, serviceType);
		}
		return serviceJson;
	}

	/**
	 * @see com.esri.arcgis.rest.server.AGSConnector#getServiceConfig(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public JSONObject getServiceConfig(String serviceName, String serviceType,
			String extensionType) {

		// Picks a config builder in order: SDS or CUSTOMDATA feature services, a FeatureServer
		// standing in for a missing service, KnowledgeGraph, RelationalCatalogServer, and finally
		// the generic makeServiceConfig.
		initialize();

		ClientUtil.throwNPEIfNull(serviceName, serviceType);

		String[] folderService = splitServiceName(serviceName);
		Service service = null;

		try {
			if (SERVER_TYPE_FEATURESERVER.equalsIgnoreCase(serviceType)) {
				service = adminClient.getService(folderService[0],
						folderService[1], serviceType,
						true);
			} else {
				service = adminClient.getService(folderService[0],
						folderService[1], serviceType);
			}

			// The FeatureServer path applies either when FeatureServer is asked for as an
			// extension (for example on a MapServer) or as the service type itself.
			boolean featureServerExtension = (extensionType != null)
					&& (extensionType.equalsIgnoreCase("FeatureServer"));
			boolean featureServerType = (serviceType != null)
					&& (serviceType.equalsIgnoreCase(GISServiceTypes.FeatureServer
							.name()));
			if ((featureServerExtension) || (featureServerType)) {

				// Always looked up by the FeatureServer type with the retry flag, whatever type
				// was requested, because the provider check below depends on the feature service.
				Service fsService = adminClient.getService(folderService[0],
						folderService[1], GISServiceTypes.FeatureServer
						.name(), true);
				if (fsService != null) {

					if ("SDS".equalsIgnoreCase(fsService.getProvider())) {
						return getSDSServiceConfig(serviceName, extensionType);
					}
					if ("CUSTOMDATA".equalsIgnoreCase(fsService.getProvider())) {
						return getCustomdataServiceConfig(serviceName,
								extensionType);
					}
					// No service exists under the requested type, but a FeatureServer does, so its
					// generic config is returned with an empty extension type.
					if (service == null) {
						return makeServiceConfig(fsService.getType(), "",
								fsService);
					}
				}
			}

			// KnowledgeGraph config needs both the type and a KnowledgeGraph provider.
			// getKGSServiceConfig receives the folder and the Service, not the full name.
			if ((serviceType != null)
					&& (serviceType
							.equalsIgnoreCase(GISServiceTypes.KnowledgeGraphServer
							.name()))
					&& (service != null)
					&& ("KnowledgeGraph".equalsIgnoreCase(service.getProvider()))) {
				return getKGSServiceConfig(folderService[0], service);
			}

		} catch (Exception e) {
			throwServiceNotFound(serviceName, serviceType);
		}

		// Reached when the requested type has no service and no feature-service branch returned a
		// result.
		if (service == null) {
			throwServiceNotFound(serviceName, serviceType);

		}
		// A RelationalCatalogServer always gets the catalog-specific config, even when an
		// extension type was given.
		if (serviceType
				.equalsIgnoreCase(GISServiceTypes.RelationalCatalogServer
						.name())) {
			return getRCServiceConfig(service);
		}
		return makeServiceConfig(serviceType, extensionType, service);
	}

	/**
	 * get admin based service properties for RelationalCatalogService.
	 * RelationalCatalogServer has all service properties under service instance
	 * properties.
	 */
	private JSONObject getRCServiceConfig(Service service) {
		// A stopped catalog is reported as not found. Other states go on to build the config.
		if (service.getConfiguredState() == State.STOPPED) {
			throwServiceNotFound(service.getName(),
					GISServiceTypes.RelationalCatalogServer.toString());
		}
		// Starts from the generic config. The description, empty operations and fixed capabilities
		// then overwrite the corresponding generic values.
		JSONObject config = makeServiceConfig(service.getType(), null, service);
		config.put("description", service.getDescription());
		config.put("operations", "");
		config.remove("capabilities");
		config.put("capabilities", RCS_CAPABILITIES);

		JSONObject jsonProperties = RUtil.convertArcgisJSONToOrgJSON(service
				.getJsonProperties());
		if (jsonProperties != null) {
			// optDouble gives NaN when currentVersion is missing or not numeric, so only a real
			// number replaces the generic value.
			if (!Double.isNaN(jsonProperties.optDouble("currentVersion"))) {
				config.put("currentVersion",
						jsonProperties.optDouble("currentVersion"));
			}
			// Without an itemInfo the config still gets an empty object, so readers can rely on
			// the key being present whenever jsonProperties exist.
			JSONObject itemInfo = jsonProperties.optJSONObject("itemInfo");
			if (itemInfo != null) {
				config.put("itemInfo", itemInfo);
				jsonProperties.remove("itemInfo");
			} else {
				config.put("itemInfo", new JSONObject());
			}
		}

		return config;
	}

	/**
	 * Combines admin settings with the SDS feature service description. It returns capabilities,
	 * upload limits, adminServiceInfo, the description, a config block, layers indexed by id,
	 * layer names and geographic extents.
	 */
	private JSONObject getSDSServiceConfig(String serviceName,
			String extensionType) {

		String[] folderService = splitServiceName(serviceName);
		try {
			JSONObject response = new JSONObject();
			// Looked up with extensionType as the type, which for this path is the requested
			// extension (for example "FeatureServer").
			Service service = adminClient.getService(folderService[0],
					folderService[1], extensionType, true);

			if (service.getConfiguredState() == State.STOPPED) {
				throwServiceNotFound(serviceName, extensionType);
			}
			// services registered with the ADS get the generic config
			if (service.getProvider().equals("ADS")) {
				return makeServiceConfig(service.getType(), "", service);
			}

			// Builds the classic fully qualified name from folder and service with no type
			// argument, and describes it through the SDS REST resource.
			String fqServiceName = ServiceNameBuilder
					.buildClassicFQServiceName(folderService[0],
							folderService[1], null);
			JSONObject featureService = getFeatureService(fqServiceName);
			featureService.put("serviceItemId",
					service.getPortalItemId());

			JSONObject config = new JSONObject();
			config.put("capabilities", featureService.opt("capabilities"));
			config.put("maxUploadFileSize",
					service.getComputedMaxUploadFileSize());
			config.put(
					"allowedUploadFileTypes",
					(service.getComputedAllowedUploadFileTypes() != null) ? StringUtil
							.normalize(service
									.getComputedAllowedUploadFileTypes(),
									StringUtil.LOWER)
							: null);

			config.put("disableCaching",
					service.getServiceProperty("disableCaching"));
			config.put("disableXSSFiltering",
					service.getServiceProperty("disableXSSFiltering"));

			if (service.getProvider().equals("SDS")) {
				config.put("provider", "SDS");
			}
			response.put("capabilities", featureService.opt("capabilities"));
			response.put("maxUploadFileSize",
					service.getComputedMaxUploadFileSize());
			response.put(
					"allowedUploadFileTypes",
					(service.getComputedAllowedUploadFileTypes() != null) ? StringUtil
							.normalize(service
									.getComputedAllowedUploadFileTypes(),
									StringUtil.LOWER)
							: null);

			config.put("disableCaching",
					service.getServiceProperty("disableCaching"));

			// adminServiceInfo is moved out of the description into the response. It becomes
			// JSONObject.NULL when absent, so the key is always present.
			Object adminServiceInfo = featureService.remove("adminServiceInfo");
			response.put("adminServiceInfo",
					adminServiceInfo == null ? JSONObject.NULL : adminServiceInfo);
			response.put("featureService", featureService);
			response.put("config", config);

			// layers and tables are indexed by their id
			JSONArray layers = featureService.getJSONArray("layers");
			JSONObject layerNames = new JSONObject();
			JSONArray layerInfos = new JSONArray();
			// Places each layer at the index equal to its id. org.json pads gaps with nulls, so
			// ids 0 and 3 give an array of length 4 with nulls at 1 and 2.
			for (int i = 0; i < layers.length(); i++) {
				JSONObject l = layers.getJSONObject(i);
				int id = l.getInt("id");

				layerInfos.put(id, l);
				layerNames.put(String.valueOf(id), l.optString("name"));
			}

			JSONArray tables = featureService.getJSONArray("tables");
			for (int i = 0; i < tables.length(); i++) {
				JSONObject table = tables.getJSONObject(i);
				// Table ids are read as strings and parsed. A missing id parses "" and throws,
				// which the catch below turns into a 404.
				Integer id = Integer.valueOf(table.optString("id"));

				layerInfos.put(id.intValue(), table);
				layerNames.put(table.optString("id"), table.optString("name"));
			}

			response.put("layers", layerInfos);
			response.put("layerNames", layerNames);

			JSONObject resourceInfo = featureService
					.optJSONObject("resourceInfo");
			// Copies geoFullExtent and geoInitialExtent under the response keys geogFullExtent and
			// geogInitialExtent, only when resourceInfo exists.
			if (resourceInfo != null) {
				response.put("geogFullExtent",
						resourceInfo.optJSONObject("geoFullExtent"));
				response.put("geogInitialExtent",
						resourceInfo.optJSONObject("geoInitialExtent"));
			}
			return response;
		} catch (Exception e) {
			throwServiceNotFound(serviceName, extensionType);
		}
		return null;
	}

	/**
	 * Builds a small response around the KnowledgeGraph service description: capabilities at top
	 * level, the description with its portal item id, and a config block.
	 */
	private JSONObject getKGSServiceConfig(String folder, Service kgService) {
		try {
			JSONObject response = new JSONObject();
			// A stopped KnowledgeGraph service is reported as not found, with a null type in the
			// logged name.
			if (kgService.getConfiguredState() == State.STOPPED) {
				throwServiceNotFound(kgService.getName(), null);

			}

			JSONObject kgServiceJO = getKnowledgeGraphService(folder,
					kgService.getName());// don't use qualified service name.

			kgServiceJO.put("serviceItemId",
					kgService.getPortalItemIdForNonHostedService());
			JSONObject config = new JSONObject();
			config.put("capabilities", kgServiceJO.opt("capabilities"));

			if (kgService.getProvider().equals("KnowledgeGraph")) {
				config.put("provider", "KnowledgeGraph");
			}

			response.put("capabilities", kgServiceJO.opt("capabilities"));
			response.put("knowledgeGraphService", kgServiceJO);
			response.put("config", config);
			return response;
		} catch (Exception e) {
			throwServiceNotFound(kgService.getName(), "");
		}

		return null;
	}

	/**
	 * Follows the same response layout as getSDSServiceConfig, but the description comes from the
	 * custom data router and adminServiceInfo is always an empty object.
	 */
	private JSONObject getCustomdataServiceConfig(String serviceName,
			String extensionType) {

		String[] folderService = splitServiceName(serviceName);
		try {
			JSONObject response = new JSONObject();
			Service service = adminClient.getService(folderService[0],
					folderService[1], extensionType);

			if (service.getConfiguredState() == State.STOPPED) {
				throwServiceNotFound(serviceName, extensionType);
			}

			JSONObject serviceJSONProps = RUtil
					.convertArcgisJSONToOrgJSON(service.getJsonProperties());

			JSONObject connProps = RUtil
					.convertArcgisJSONToOrgJSON(service
							.getProviderProperties());

			// Passes only the short service name, without the folder, together with the service's
			// JSON properties, connection properties and capabilities.
			JSONObject featureService = getCustomdataFeatureService(
					folderService[1], serviceJSONProps, connProps,
					service.getCapabilities());

			// An empty description means the custom data provider knows no such service, so it is
			// reported as not found.
			if (featureService.length() == 0) {
				throwServiceNotFound(serviceName, extensionType);
			}

			featureService.put("serviceItemId",
					service.getPortalItemIdForNonHostedService());

			JSONObject config = new JSONObject();

			config.put("capabilities", featureService.opt("capabilities"));
			config.put("maxUploadFileSize",
					service.getComputedMaxUploadFileSize());
			config.put(
					"allowedUploadFileTypes",
					(service.getComputedAllowedUploadFileTypes() != null) ? StringUtil
							.normalize(service
									.getComputedAllowedUploadFileTypes(),
									StringUtil.LOWER)
							: null);

			config.put("disableCaching",
					service.getServiceProperty("disableCaching"));

			if (service.getProvider().equals("CUSTOMDATA")) {
				config.put("provider", "CUSTOMDATA");
			}
			response.put("capabilities", featureService.opt("capabilities"));
			response.put("maxUploadFileSize",
					service.getComputedMaxUploadFileSize());
			response.put(
					"allowedUploadFileTypes",
					(service.getComputedAllowedUploadFileTypes() != null) ? StringUtil
							.normalize(service
									.getComputedAllowedUploadFileTypes(),
									StringUtil.LOWER)
							: null);

			config.put("disableCaching",
					service.getServiceProperty("disableCaching"));
			response.put("adminServiceInfo", new JSONObject());
			response.put("featureService", featureService);
			response.put("config", config);

			// layers and tables are indexed by their id
			JSONArray layers = featureService.getJSONArray("layers");
			JSONObject layerNames = new JSONObject();
			JSONArray layerInfos = new JSONArray();
			// Same id-indexed layout as the SDS path: each layer or table sits at the array index
			// equal to its id.
			for (int i = 0; i < layers.length(); i++) {
				JSONObject l = layers.getJSONObject(i);
				int id = l.getInt("id");

				layerInfos.put(id, l);
				layerNames.put(String.valueOf(id), l.optString("name"));
			}

			JSONArray tables = featureService.getJSONArray("tables");
			for (int i = 0; i < tables.length(); i++) {
				JSONObject table = tables.getJSONObject(i);
				Integer id = Integer.valueOf(table.optString("id"));

				layerInfos.put(id.intValue(), table);
				layerNames.put(table.optString("id"), table.optString("name"));
			}

			response.put("layers", layerInfos);
			response.put("layerNames", layerNames);

			JSONObject resourceInfo = featureService
					.optJSONObject("resourceInfo");
			if (resourceInfo != null) {
				response.put("geogFullExtent",
						resourceInfo.optJSONObject("geoFullExtent"));
				response.put("geogInitialExtent",
						resourceInfo.optJSONObject("geoInitialExtent"));
			}
			return response;
		} catch (Exception e) {
			throwServiceNotFound(serviceName, extensionType);
		}
		return null;
	}

	/**
	 * Produces the service configuration of a service, or of one of its
	 * extensions when an extension type is given.
	 * 
	 * @return the service configuration as a JSONObject
	 */
	private JSONObject makeServiceConfig(String serviceType,
			String extensionType, Service service) {
		JSONObject config = null;

		if (ClientUtil.isEmptyString(extensionType)) {
			config = new JSONObject(service.getServiceProperties());

			config.put("capabilities", service.getCapabilities());
			config.put("maxUploadFileSize",
					service.getComputedMaxUploadFileSize());
			config.put(
					"allowedUploadFileTypes",
					(service.getComputedAllowedUploadFileTypes() != null) ? StringUtil
							.normalize(service
									.getComputedAllowedUploadFileTypes(),
									StringUtil.LOWER)
							: null);

			// Extensions are collected into sorted sets, so the output arrays are alphabetical and
			// free of duplicates.
			Collection<Extension> extensions = (service.getAllExtensions() != null) ? service
					.getAllExtensions().values() : null;
			TypeManager typeManager = getTypeManager(service.getProvider());
			SortedSet<String> allExtensions = new TreeSet<String>();
			SortedSet<String> supportedExtensions = new TreeSet<String>();
			if (!ClientUtil.isEmptyCollection(extensions)) {
				for (Extension extension : extensions) {
					ExtensionTypeInfo extensionTypeInfo;
					if (extension.isEnabled()) {
						allExtensions.add(extension.getType().toString());
						// The property value is used as a case-insensitive regex that "true" must
						// match: "TRUE" matches, while null gives "(?i)null", which does not.
						if ("true".matches("(?i)"
								+ extension.getExtensionProperty("supportsREST"))) {
							supportedExtensions.add(extension.getType()
									.toString());
						}
						// An extension can also count as REST-capable through the type manager,
						// either from its type property or its info property. The name added is
						// the type info's name.
						extensionTypeInfo = typeManager.getExtensionTypeInfo(
								serviceType, extension.getType());
						if (extensionTypeInfo != null) {
							if (("true".matches("(?i)"
									+ extensionTypeInfo
											.getTypeProperty("SupportsREST")))
									|| ("true"
											.matches("(?i)"
													+ extensionTypeInfo
															.getInfoProperty("SupportsREST")))) {
								supportedExtensions.add(extensionTypeInfo
										.getName());
							}
						}
					}
				}
			}
			// supportedExtensions is written only when non-empty, while allExtensions is always
			// written, possibly as an empty array.
			if (!supportedExtensions.isEmpty()) {
				config.put("supportedExtensions",
						new JSONArray(supportedExtensions));
			}
			config.put("allExtensions", new JSONArray(allExtensions));

		} else {
			Extension ext = service.getExtension(extensionType);
			if (ext == null) {
				throw new DiscoveryException("Extension not found");
			}
			config = new JSONObject(ext.getExtensionProperties());
			config.put("capabilities", ext.getCapabilities());
			// Extension limits are computed against the parent service's provider.
			config.put("maxUploadFileSize",
					ext.getComputedMaxUploadFileSize(service
							.getProvider()));
			config.put(
					"allowedUploadFileTypes",
					(ext.getComputedAllowedUploadFileTypes(service
							.getProvider()) != null) ? StringUtil
							.normalize(ext
									.getComputedAllowedUploadFileTypes(service
											.getProvider()),
									StringUtil.LOWER) : null);
			config.put("isExtensionEnabled", ext.isEnabled());
		}

		// A new random 16-character alphanumeric tag is made on each call, so two configs built
		// for the same static-data service carry different tags.
		if (config.optBoolean("hasStaticData")) {
			config.put("staticETag", RandomStringUtils.randomAlphanumeric(16));
		}

		config.put("disableCaching",
				service.getServiceProperty("disableCaching"));

		config.put("disableXSSFiltering",
				service.getServiceProperty("disableXSSFiltering"));

		// Written last, so it overrides any provider value copied from the service or extension
		// properties.
		config.put("provider", service.getProvider());

		return config;
	}

	protected JSONObject getFeatureService(String featureServiceName)
			throws Exception {
		RestFeatureServiceResource restFeatureServiceResource = new RestFeatureServiceResource();
		// Round-trips the description through its string form to get an org.json JSONObject.
		return new JSONObject(restFeatureServiceResource.describe(PORTAL_TID,
				featureServiceName, "").toString());
	}

	protected JSONObject getKnowledgeGraphService(String folder,
			String kgServiceName) throws Exception {
		// The resource is created for the given folder and passed the bare service name.
		RestKnowledgeServiceResource restKGServiceResource = new RestKnowledgeServiceResource(
				null, folder);
		return new JSONObject(restKGServiceResource.describe(PORTAL_TID,
				kgServiceName).toString());
	}

	protected JSONObject getCustomdataFeatureService(String serviceName,
			JSONObject serviceJSONProps, JSONObject conn, String capabilities)
			throws Exception {

		JSONObject serviceJSON = CDFUtils.toJSONObject(serviceJSONProps
				.toString());

		String providerName = CDFRequestUtils
				.extractProviderNameFromServiceJSONProperties(serviceJSON);

		JSONObject serviceParameters = CDFRequestUtils
				.extractServiceParametersFromServiceJSONProperties(serviceJSON);

		// Connection fields come from the provider properties. Missing host, protocol or port
		// become "" through optString. The request is marked as an admin operation.
		CDFRequest cdRequest = new CDFRequest.Builder()
				.host(conn.optString("host"))
				.protocol(conn.optString("protocol"))
				.port(conn.optString("port")).capabilities(capabilities)
				.providerName(providerName)
				.serviceParameters(serviceParameters).adminOperation(true)
				.apiKey(CustomdataAppProperties.getApiKey()).build();

		String responseStr = CDFRouter.route(cdRequest).getResponseJson()
				.toString();

		return new JSONObject(responseStr);
	}

	/**
	 * Always throws an HttpException with status 404 after logging at FINER, so callers never
	 * continue past it normally.
	 */
	protected void throwServiceNotFound(String serviceName, String serviceType) {
		String message = "9016$ERROR_GETTING_SERVICE";
		SimpleLogCode code = new SimpleLogCode(message, new Object[] { serviceName
				+ "/" + serviceType });
		ClientUtil.logger().finer(code.message());
		throw new HttpException(404,
				"Service not found");
	}

	public AdminClient getAdminClient() {
		return adminClient;
	}

	/**
	 * Returns the IP addresses of all registered web adaptors.
	 */
	public SortedSet<String> getRegisteredWebAdapters() {
		// A failed lookup is only logged, and an empty set is returned.
		WebAdaptor[] registeredWebAdaptors = null;
		try {
			registeredWebAdaptors = adminClient.getAllWebAdaptors();
		} catch (AdminClientException e) {
			ClientUtil.logger().finest(
					"Error getting a list of registered web adapters");
		}

		// Sorted and deduplicated, so several adaptors on one machine give one address.
		SortedSet<String> adapterIPs = new TreeSet<String>();
		if (registeredWebAdaptors != null) {
			for (WebAdaptor webAdaptor : registeredWebAdaptors) {
				adapterIPs.add(webAdaptor.getMachineIP());
			}
		}
		return adapterIPs;
	}

	/**
	 * Gathers service type names from the "ArcObjects" and "ArcObjects11" type managers that are
	 * not one of the built-in server types. A name found in both managers appears twice.
	 */
	public List<String> getCustomServerObjectTypes() {
		List<String> customServerObjectTypes = new ArrayList<String>();
		String knownServerObjectTypes = "MapServer|ImageServer|GeometryServer|GeocodeServer|GeodataServer|GPServer|GlobeServer|SearchServer";
		ServiceTypeInfo[] serviceTypeInfos = getTypeManager("ArcObjects")
				.getServiceTypeInfos();
		if (serviceTypeInfos != null) {
			for (ServiceTypeInfo serviceTypeInfo : serviceTypeInfos) {
				String serverObjectType = serviceTypeInfo.getName();
				// matches tests the whole name case-insensitively, so "mapserver" is excluded but
				// "MapServerEx" is kept.
				if ((serverObjectType != null)
						&& (!serverObjectType
								.matches("(?i)MapServer|ImageServer|GeometryServer|GeocodeServer|GeodataServer|GPServer|GlobeServer|SearchServer"))) {
					customServerObjectTypes.add(serverObjectType);
				}
			}
		}

		serviceTypeInfos = getTypeManager("ArcObjects11")
				.getServiceTypeInfos();
		if (serviceTypeInfos != null) {
			for (ServiceTypeInfo serviceTypeInfo : serviceTypeInfos) {
				String serverObjectType = serviceTypeInfo.getName();
				if ((serverObjectType != null)
						&& (!serverObjectType
								.matches("(?i)MapServer|ImageServer|GeometryServer|GeocodeServer|GeodataServer|GPServer|GlobeServer|SearchServer"))) {
					customServerObjectTypes.add(serverObjectType);
				}
			}
		}
		return customServerObjectTypes;
	}

	public double getCurrentVersion() {
		return currentVersion;
	}

	public String getCurrentFullVersion() {
		return currentFullVersion;
	}

	/**
	 * Marks this <code>AGSConnector</code> as closed and releases its admin
	 * client. It may be closed only once.
	 */
	public void close() {
		// Throws if already closed, so a second close fails instead of passing silently.
		checkClosed();
		adminClient = null;
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	private void checkClosed() {
		if (closed) {
			throw new IllegalStateException(
					"Discovery AGS Connector already closed");
		}
	}

	/**
	 * Ensure service providers are initialized before the first service is
	 * returned.
	 */
	private void initialize() {
		// Runs on first use and again whenever RFactory reports re-initialization. The flag is
		// cleared only after both providers resolve, so a failure leaves it set for the next call.
		if ((!isInitialized) || (RFactory.isConnectorReInitialized())) {
			try {
				getSDSServiceProvider();
				getKGSServiceProvider();
				isInitialized = true;
				RFactory.setConnectorReInitialized(false);
			} catch (Exception e) {
				String message = "9017$SITE_NOT_INITIALIZED";
				ClientUtil.logger().log(Level.WARNING, message, e);
				// Wraps any provider failure in DiscoveryException, so the calling lookup fails
				// instead of going on half-initialized.
				throw new DiscoveryException(message, e);
			}
		}
	}

	/**
	 * Uses the same cache key as getServiceInternal, so it usually reuses that Service. A
	 * "service"-type provider that defines folderName, serviceName and serviceType redirects the
	 * lookup to that target. Otherwise the requested names are used.
	 */
	private String getJNDIName(String serviceName, String serviceType) {
		try {
			final String[] folderService = splitServiceName(serviceName);
			final String sType = serviceType;
			String serviceCacheKey = RUtil.getServiceCacheKey(folderService[0],
					folderService[1], serviceType);
			Service service = ClientUtil.passThruCache(serviceCacheKey,
					new Callable<Service>() {
						public Service call() throws Exception {
							return adminClient.getService(folderService[0],
									folderService[1], sType);
						}
					});
			String provider = service.getProvider();

			if (provider != null) {
				TypeManager typeManager = TypeManager.getTypeManager();
				ProviderInfo providerInfo = typeManager
						.getProviderInfo(provider);
				if ((providerInfo != null)
						&& (providerInfo.getProviderType() != null)
						&& (providerInfo.getProviderType().equalsIgnoreCase(
								"service"))) {
					Map<String, String> properties = providerInfo
							.getProperties();
					if ((properties != null)
							&& (properties.containsKey("folderName"))
							&& (properties.containsKey("serviceName"))
							&& (properties.containsKey("serviceType"))) {
						ClientUtil
								.logger()
								.log(Level.INFO,
										"Using the provider information of service "
												+ serviceName
												+ " to lookup object. ");
						return ServiceNameBuilder.getServiceLookupName(
								properties.get("folderName"),
								properties.get("serviceName"),
								properties.get("serviceType"));
					}
				}
			}
			return ServiceNameBuilder.getServiceLookupName(folderService[0],
					folderService[1], serviceType);
		} catch (Exception e) {
			// Any failure, including a missing service, is logged with the requested name and type
			// and rethrown as DiscoveryException.
			String message = "9018$UNABLE_TO_GET_JNDI_NAME";
			ClientUtil.logger().log(Level.SEVERE, message,
					new Object[] { serviceName, serviceType });
			throw new DiscoveryException(message, e);
		}
	}

	// API to fetch "RelationalCatalogServer" object for derived service
	// FeatureServer and MapServer.
	private JSONObject getRelationalCatalogConfigJSON(String serviceName,
			String serviceType) {
		if (serviceType.equals(GISServiceTypes.FeatureServer.toString())
				|| serviceType.equals(GISServiceTypes.MapServer.toString())) {
			JSONObject serviceJson = getServiceConfigJSON(serviceName,
					serviceType);
			if (serviceJson != null) {
				JSONObject jsonProps = serviceJson
						.optJSONObject("jsonProperties");
				if (jsonProps != null) {
					String sourceCatalog = jsonProps
							.optString("sourceCatalog");
					if (!sourceCatalog.isEmpty()) {
						int index = sourceCatalog.lastIndexOf("/");
						// index > 0 requires a name before the last slash. A value like
						// "/RelationalCatalogServer" or one with no slash is ignored.
						if (index > 0) {
							String rcsServiceType = sourceCatalog
									.substring(index + 1);
							if (rcsServiceType
									.equals(GISServiceTypes.RelationalCatalogServer
											.toString())) {
								String rcsServiceName = sourceCatalog
										.substring(0, index);
								return getServiceConfigJSON(rcsServiceName,
										rcsServiceType);

							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Split the full service name into folder name and service name.
	 * 
	 * @param serviceName
	 *            Full service name.
	 * @return Array of strings : folderName, serviceName
	 */
	private String[] splitServiceName(String serviceName) {
		// With no slash the folder part is null. Otherwise the last slash splits, so nested
		// folders stay in the first element.
		int index = serviceName.lastIndexOf("/");
		return (index < 0) ? new String[] { null, serviceName } : new String[] {
				serviceName.substring(0, index),
				serviceName.substring(index + 1) };
	}

	/**
	 * @see AGSConnector#getLicenseLevel
	 */
	public License.LicenseMode getLicenseLevel() {
		try {
			LicenseManager lMgr = SiteManager.getInstance()
					.getLicenseManger();
			// The edition string must equal a LicenseMode constant exactly, otherwise valueOf
			// throws and the error is wrapped in DiscoveryException.
			String level = lMgr.queryLicenses(
					String.valueOf(currentVersion)).getEdition();
			return License.LicenseMode.valueOf(level);
		} catch (Exception e) {
			String message = "9027$ERROR_GETTING_LICENSE_INFO";
			ClientUtil.logger().log(Level.SEVERE, message, e);
			throw new DiscoveryException(message, e);
		}
	}

	/**
	 * @see AGSConnector#getIteminfo
	 */
	public JSONObject getIteminfo(String serviceName, String serviceType) {
		try {
			String folderName = null;
			// Splits on the first slash, unlike splitServiceName: "A/B/Svc" gives folder "A" and
			// service "B/Svc".
			if ((serviceName != null) && (serviceName.contains("/"))) {
				folderName = serviceName.substring(0, serviceName.indexOf("/"));
				serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
			}
			ServiceItemInfo serviceItemInfo = SiteManager.getInstance()
					.getConfigStore()
					.getServiceItemInfo(folderName, serviceName, serviceType);
			// A service without item info yields an empty object, while any exception yields null.
			if (serviceItemInfo != null) {
				return RUtil.convertArcgisJSONToOrgJSON(serviceItemInfo.toJSON());
			}
			return new JSONObject();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * @param folderName
	 *            services folder name, or null/empty string for root folder
	 * @param serviceName
	 *            logical service name
	 * @param serviceType
	 *            service type
	 * @see AGSConnector#clearServiceCache
	 */
	public void clearServiceCache(String folderName, String serviceName,
			String serviceType) {

		// FeatureServer caches are cleared through SDS by service name only. KnowledgeGraphServer
		// caches are cleared through KGS with the folder. Other types do nothing.
		if ((serviceType != null)
				&& (serviceType.equalsIgnoreCase(String
						.valueOf(GISServiceTypes.FeatureServer)))) {

			try {
				SDSServiceManager sdsServiceManager = getSDSServiceManager();
				sdsServiceManager.clearServiceCache(PORTAL_TID, serviceName);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		if ((serviceType != null)
				&& (serviceType
						.equalsIgnoreCase(String
								.valueOf(GISServiceTypes.KnowledgeGraphServer)))) {

			try {

				KGSServiceManager kgsServiceManager = getKGSServiceManager();
				kgsServiceManager.clearServiceCache(PORTAL_TID, folderName,
						serviceName);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * "*" refreshes every data source. Otherwise the comma-separated names are refreshed one by
	 * one, without trimming, so "a, b" passes " b". SDS runs first, and its failure stops before
	 * KnowledgeGraph.
	 */
	public void clearDatasourceCache(String datasources) {
		// clear cached data sources registered with SDS
		try {
			if (datasources.equals("*")) {
				SDSDatasourceManager smgr = getDatasourceManager();
				smgr.refreshDatasources(PORTAL_TID);
			} else {
				String[] dsNames = datasources.split(",");
				for (String datasource : dsNames) {
					getDatasourceManager().refreshDatasource(PORTAL_TID,
							datasource);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// special handling for KG datasources by refreshing datasource from KG
		// datasource store.
		try {
			if (datasources.equals("*")) {
				KGSDatasourceManager kgsDsMgr = getKGSDatasourceManager();
				kgsDsMgr.refreshDatasources(PORTAL_TID);
			} else {
				String[] dsNames = datasources.split(",");
				for (String datasource : dsNames) {
					getKGSDatasourceManager().refreshDatasource(PORTAL_TID,
							datasource);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public JSONObject getDataStore(String dataStoreID) {
		try {
			DataspaceManager dataspaceManager = SiteManager.getInstance()
					.getDataspaceManager();
			// Returns null when no data item has this id, otherwise its JSON converted to
			// org.json.
			DataItem dataStore = dataspaceManager.findItemById(dataStoreID,
					false);
			return (dataStore == null) ? null : RUtil
					.convertArcgisJSONToOrgJSON(dataStore.toJson());
		} catch (AdminException e) {
			throw new RuntimeException(e);
		}
	}

	public JSONObject getDataStoreManifest(String dataStoreID) {
		try {
			DataspaceManager dataspaceManager = SiteManager.getInstance()
					.getDataspaceManager();
			DataItem dataStore = dataspaceManager.findItemById(dataStoreID,
					false);
			if (dataStore == null) {
				return null;
			} else {

				// The manifest is located by the data item's path, not by its id.
				return RUtil.convertArcgisJSONToOrgJSON(dataspaceManager
						.getDataItemManifest(dataStore.getPath(), false));
			}
		} catch (AdminException e) {
			throw new RuntimeException(e);
		}
	}

	public JSONArray getAllWebAdaptors() {
		// Always returns an empty array, without querying the admin client.
		return new JSONArray();
	}

	public String[] getAllMachinesInCluster(String clusterName) {
		try {
			Cluster cluster = SiteManager.getInstance().getConfigStore()
					.getCluster(clusterName);
			// Any failure, such as an unknown cluster, falls through to an empty array.
			return cluster.getMachines();
		} catch (Exception e) {
		}
		return new String[0];
	}

	// lazily look up the sds service provider when needed
	private SDSServiceProvider getSDSServiceProvider() throws AdminException {

		// The provider is looked up by name on each call and cast, so a provider of another class
		// fails with ClassCastException.
		Object serviceProvider = SiteManager.getInstance()
				.getServiceManager()
				.getServiceManagementProviderFactory()
				.getServiceManagementProvider("SDS");

		return ((SDSServiceProvider) serviceProvider);
	}

	protected SDSServiceManager getSDSServiceManager() throws AdminException {
		return getSDSServiceProvider().getSdsServiceManager();
	}

	protected SDSDatasourceManager getDatasourceManager()
			throws AdminException {
		return getSDSServiceProvider().getSdsDatasourceManager();
	}

	protected TypeManager getTypeManager(String provider) {
		return TypeManager.getTypeManager(provider);
	}

	/**
	 * Logs at WARNING, then always throws DiscoveryException naming the service and type.
	 */
	protected void throwServiceNotStarted(String serviceName, String serviceType) {
		String message = "9040$ERROR_SERVICE_NOT_STARTED";
		ClientUtil.logger().log(Level.WARNING, message,
				new Object[] { serviceName + "/" + serviceType });
		throw new DiscoveryException("Service " + serviceName + "/" + serviceType
				+ " not started ");
	}

	// lazily look up the kgs service provider when needed
	private KGSServiceProvider getKGSServiceProvider() throws AdminException {

		Object svcProvider = SiteManager.getInstance()
				.getServiceManager()
				.getServiceManagementProviderFactory()
				.getServiceManagementProvider("KnowledgeGraph");

		return ((KGSServiceProvider) svcProvider);
	}

	protected KGSServiceManager getKGSServiceManager() throws AdminException {
		return getKGSServiceProvider().getKgsServiceManager();
	}

	protected KGSDatasourceManager getKGSDatasourceManager()
			throws AdminException {

		return getKGSServiceProvider().getKgsDatasourceManager();

	}
}
