/*
 * Answers catalog, service and configuration queries for REST clients by reading site data through
 * an AdminClient and a lazily built ServicesDirectory. getFolder and getServiceConfig turn admin
 * objects into client-facing FolderInfo, ServiceInfo and JSON. They filter by the caller's user
 * name and roles and by configured and real-time service state. Service names arrive as
 * "folder/name" strings and are split before lookups. getFolder logs failed lookups and still
 * returns what it gathered, whereas a missing service or extension, an unbuilt directory or
 * unreadable license data raise DiscoveryException. close drops the admin client, after which
 * getFolder and a second close throw IllegalStateException.
 */
package com.esri.discovery;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.type.TypeManager;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.ServicesDirectory;
import com.esri.client.AGSConnector;
import com.esri.client.AGSService;
import com.esri.client.UserRoles;
import com.esri.client.catalog.ClientFolder;
import com.esri.client.catalog.FolderInfo;
import com.esri.client.catalog.License;
import com.esri.client.catalog.ServiceInfo;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Implementation of the <span class="lang">(Java)</span> {@link AGSConnector}
 * backed by the site's admin client.
 */
public class DiscoveryAGSConnector implements AGSConnector {
  
  private AdminClient adminClient;
  private ServicesDirectory sd;
  /**
   * Set once the directory is built. Together with RFactory's reinitialized flag, it decides
   * whether initializeServicesDirectory rebuilds sd.
   */
  private boolean isServicesDirectoryInitialized;
  
  /**
   * Copied from the properties at construction. Its string form is also the version passed to the
   * license query.
   */
  private double currentVersion;
  private String currentFullVersion;
  
  // Connector state variables.
  private boolean closed = false;

  /**
   * Constructs the connector.
   * 
   * @param properties Client specified properties.
   * @param adminClient Admin Client.
   */
  public DiscoveryAGSConnector(DiscoveryConnectorProperties properties, AdminClient adminClient) {
    // Both arguments are required; if either is null, a NullPointerException is thrown before any
    // field is set.
    if (properties == null || adminClient == null) {
      throw new NullPointerException("Invalid arguments. Could not construct Discovery AGS Connector.");
    }
    currentVersion = properties.getCurrentVersion();
    currentFullVersion = properties.getCurrentFullVersion();
    this.adminClient = adminClient;
    this.isServicesDirectoryInitialized = false;
  }
  
  /**
   * An empty or null folderName selects the root, which also lists the other folders visible to
   * the caller; a named folder yields only its own services. Each failed admin call is logged and
   * skipped, so a partial folder is still built.
   */
  public ClientFolder getFolder(String folderName, UserRoles userRoles) {
    checkClosed();
    
    initializeServicesDirectory();
    
    // Object builder
    ClientFolder.Builder builder = new ClientFolder.Builder();
    builder.currentVersion(currentVersion);
    
    String setFolderName = null;
    
    // Get folder string object.
    if (ClientUtil.isEmptyString(folderName)) {
      
      // Root Folder
      setFolderName = "";
      builder.folderName(setFolderName);
      
      // Get all folders
      Folder discoveryFolders[] = null;
      try {
        List<FolderInfo> folderInfos = new ArrayList<FolderInfo>();
        
        if (userRoles != null) {
          String roles[] = userRoles.getRoles();
          roles = (roles == null) ? new String[0] : roles;
          // Null roles become an empty list, so the admin client always gets a list. A null
          // UserRoles is an anonymous request with no user name and no roles.
          discoveryFolders = adminClient.getAllFolders(userRoles.getUserName(), Arrays.asList(roles));
        } else {
          discoveryFolders = adminClient.getAllFolders(null, new ArrayList<String>());
        }
        
        if (!ClientUtil.isEmptyArray(discoveryFolders)) {
          for (Folder discoveryFolder : discoveryFolders) {
            // Drops folders whose name is blank, whitespace only or exactly "/", so the root is
            // not listed as its own subfolder. For example, "  " and "/" are skipped, while
            // "Utilities" is kept.
            if (discoveryFolder.getName().matches("(?i)(\\s*|/)") == false) {
              FolderInfo folderInfo = new FolderInfo(discoveryFolder.getName(), discoveryFolder.isWebEncrypted());
              folderInfos.add(folderInfo);
            }
          }
          builder.folders(folderInfos);
        }
      } catch (AdminClientException ae) {
        ClientUtil.logger().log(Level.SEVERE, "9014$ERROR_GETTING_FOLDERS", ae);
      }
    } else {
      setFolderName = folderName;
      builder.folderName(setFolderName);
    }
    
    // Get folder information for web encryption flag
    try {
      // For the root, this asks for the folder named "". A null result or a failure leaves the
      // web-encrypted flag at the builder's default.
      Folder discoveryFolder = adminClient.getFolder(setFolderName);
      if (discoveryFolder != null) {
        builder.webEncrypted(discoveryFolder.isWebEncrypted());
      }
    } catch (AdminClientException e) {
      ClientUtil.logger().log(Level.INFO, "9023$ERROR_GETTING_FOLDER_INFO", new Object[] { setFolderName });
    }
    
    // Get Service Manager so that we can get status of services.
    ServiceManager serviceManager = null;
    try {
      // Without a service manager, status checks are skipped and services are judged by their
      // configured state alone.
      serviceManager = SiteManager.getInstance().getServiceManager();
    } catch (AdminException ae) {}
    
    // Get services in folder.
    try {
      Service discoveryServices[] = null;
      
      if (userRoles != null) {
        String roles[] = userRoles.getRoles();
        roles = (roles == null) ? new String[0] : roles;
        // Passes the caller's original folderName, which may be null or empty for the root, rather
        // than setFolderName.
        discoveryServices = adminClient.getServices(folderName, userRoles.getUserName(), Arrays.asList(roles));
      } else {
        discoveryServices = adminClient.getServices(folderName, null, new ArrayList<String>());
      }
      
      if (!ClientUtil.isEmptyArray(discoveryServices)) {
        List<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();
        for (Service discoveryService : discoveryServices) {
          Status serviceStatus = null;
          try {
            // The status lookup maps a null folder to "/". A failed lookup leaves the status null,
            // which counts as unknown below.
            serviceStatus = (serviceManager != null) ? serviceManager.getServiceStatus(folderName == null ? "/" : folderName, discoveryService.getName(),
                discoveryService.getType()) : null;
          } catch (AdminException e) {}
          // A service is listed only if it is configured as started and its live status is either
          // unknown or started. For example, configured STARTED with real-time STOPPED is hidden.
          if (discoveryService.getConfiguredState() == State.STARTED && (serviceStatus == null || serviceStatus.getRealTimeState() == State.STARTED)) {
            String serviceName = ClientUtil.getFullyQualifiedServiceName(folderName, discoveryService.getName());
            ServiceInfo serviceInfo = new ServiceInfo(serviceName, discoveryService.getType().toString());
            serviceInfos.add(serviceInfo);
            
            Map<String, Extension> extensions = discoveryService.getAllExtensions();
            if (extensions != null) {
              // Each enabled extension of a supported type adds a second entry under the same
              // service name, with the extension type as its type.
              for (Extension extension : extensions.values()) {
                String extensionType = extension.getType().toString();
                if (extension.isEnabled() && ServiceInfo.isSupportedExtensionType(extensionType))
                  serviceInfos.add(new ServiceInfo(serviceName, extensionType));
              }
            }
          }
        }
        builder.services(serviceInfos);
      }
    } catch (AdminClientException ae) {
      ClientUtil.logger().log(Level.SEVERE, "9015$ERROR_GETTING_SERVICES", ae);
    }
    
    return builder.build();
  }

  /**
   * Resolves the lookup name and wraps it with the current directory; the service itself is not
   * fetched here.
   */
  public AGSService getService(String serviceName, String serviceType) {
    initializeServicesDirectory();
    
    String lookupName = getJNDIName(serviceName, serviceType);
    return new DiscoveryService(lookupName, sd);
  }

  public JSONObject getServiceConfig(String serviceName, String serviceType, String extensionType) {
    initializeServicesDirectory();
    
    // Check for null argument values.
    ClientUtil.throwNPEIfNull(serviceName, new Object[] { serviceType });
    
    // Get service.
    String folderService[] = splitServiceName(serviceName);
    Service discoveryService = null;
    try {
      // Any failure, including a missing service, is logged and reported as "Service not found"
      // without the cause attached.
      discoveryService = adminClient.getService(folderService[0], folderService[1], serviceType);
    } catch (Exception e) {
      ClientUtil.logger().log(Level.SEVERE, "9016$ERROR_GETTING_SERVICE", e);
      throw new DiscoveryException("Service not found");
    }
    
    // Build service config object.
    JSONObject config = null;
    if (ClientUtil.isEmptyString(extensionType)) {
      
      // Service config.
      config = new JSONObject(discoveryService.getServiceProperties());
      // Overlays capabilities and the computed upload limits on the service properties; allowed
      // file types are lower-cased when present.
      config.put("capabilities", discoveryService.getCapabilities());
      config.put("maxUploadFileSize", discoveryService.getComputedMaxUploadFileSize());
      config.put("allowedUploadFileTypes", (discoveryService.getComputedAllowedUploadFileTypes() != null) ? discoveryService.getComputedAllowedUploadFileTypes().toLowerCase() : null);

      // Extension
      Collection<Extension> extensions = (discoveryService.getAllExtensions() != null) ? discoveryService.getAllExtensions().values() : null;
      TypeManager typeManager = TypeManager.getTypeManager();
      SortedSet<String> allExtensions = new TreeSet<String>();
      SortedSet<String> supportedExtensions = new TreeSet<String>();
      if (!ClientUtil.isEmptyCollection(extensions)) {
        for (Extension extension : extensions) {
          if (extension.isEnabled()) {
            allExtensions.add(extension.getType().toString());
            // Builds a case-insensitive pattern from the property value, so "TRUE" or "true"
            // matches. A missing value yields the pattern "(?i)null", which does not match.
            if ("true".matches("(?i)" + extension.getExtensionProperty("supportsREST")))
              supportedExtensions.add(extension.getType().toString());
            // The type manager can also mark an extension as REST-capable through either its type
            // or its info property SupportsREST. In that case the type info's name is added as
            // well.
            ExtensionTypeInfo extensionTypeInfo = typeManager.getExtensionTypeInfo(serviceType, extension.getType());
            if (extensionTypeInfo != null &&
                ("true".matches("(?i)" + extensionTypeInfo.getTypeProperty("SupportsREST")) ||
                "true".matches("(?i)" + extensionTypeInfo.getInfoProperty("SupportsREST")))) {
              supportedExtensions.add(extensionTypeInfo.getName());
            }
          }
        }
      }
      // supportedExtensions is written only when non-empty, whereas allExtensions is always
      // written, possibly as an empty array. Both come out sorted because they are TreeSets.
      if (!supportedExtensions.isEmpty()) {
        config.put("supportedExtensions", new JSONArray(supportedExtensions));
      }
      config.put("allExtensions", new JSONArray(allExtensions));
    } else {
      
      // Service Extension config.
      Extension ext = discoveryService.getExtension(extensionType);
      // Naming an extension the service does not have raises "Extension not found".
      if (ext == null) {
        throw new DiscoveryException("Extension not found");
      }
      config = new JSONObject(ext.getExtensionProperties());
      config.put("capabilities", ext.getCapabilities());
      config.put("maxUploadFileSize", ext.getComputedMaxUploadFileSize());
      config.put("allowedUploadFileTypes", (ext.getComputedAllowedUploadFileTypes() != null) ? ext.getComputedAllowedUploadFileTypes().toLowerCase() : null);
    }
    
    // Generate etag if a service has static content
    if (config.optBoolean("hasStaticData")) {
      // A new random 16-character tag is made on every call, so the ETag changes each time this
      // config is read.
      config.put("staticETag", RandomStringUtils.randomAlphanumeric(16));
    }
    
    return config;
  }
  
  public AdminClient getAdminClient() {
    return adminClient;
  }
  
  /**
   * Returns the machine IPs of all registered web adaptors, sorted and deduplicated. If the admin
   * client fails, the failure is logged at finest level and an empty set is returned.
   */
  public SortedSet<String> getRegisteredWebAdapters() {
    WebAdaptor[] registeredWebAdaptors = null;
    try {
      registeredWebAdaptors = this.adminClient.getAllWebAdaptors();
    } catch (AdminClientException e) {
      ClientUtil.logger().finest("Error getting a list of registered web adapters");
    }
    SortedSet<String> adapterIPs = new TreeSet<String>();
    if (registeredWebAdaptors != null) {
      for (WebAdaptor webAdaptor : registeredWebAdaptors) {
        adapterIPs.add(webAdaptor.getMachineIP());
      }
    }
    return adapterIPs;
  }
  
  public List<String> getCustomServerObjectTypes() {
    List<String> customServerObjectTypes = new ArrayList<String>();
    // With matches, the leading (?i) and the alternation require the whole type name to equal one
    // of these names, ignoring case. For example, "mapserver" counts as known, while
    // "FeatureServer" or "MapServerExt" are returned as custom.
    String knownServerObjectTypes = "MapServer|ImageServer|GeometryServer|GeocodeServer|GeodataServer|GPServer|GlobeServer|SearchServer";
    
    TypeManager typeManager = TypeManager.getTypeManager();
    ServiceTypeInfo[] serviceTypeInfos = typeManager.getServiceTypeInfos();
    if (serviceTypeInfos != null) {
      for (ServiceTypeInfo serviceTypeInfo : serviceTypeInfos) {
        String serverObjectType = serviceTypeInfo.getName();
        if (serverObjectType != null && !serverObjectType.matches("(?i)" + knownServerObjectTypes)) {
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
   * Throws IllegalStateException if the connector is already closed; otherwise it drops the admin
   * client reference.
   */
  public void close() {
    checkClosed();
    
    adminClient = null;
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }
  
  private void checkClosed() {
    if (closed) {
      throw new IllegalStateException("Discovery AGS Connector already closed");
    }
  }
  
  /**
   * Rebuilds the directory from the cluster lookup infos on first use, or whenever RFactory
   * reports the connector reinitialized, and then clears that flag. A failure is logged and thrown
   * as DiscoveryException with the site-not-initialized code.
   */
  private void initializeServicesDirectory() {
    if (isServicesDirectoryInitialized == false || RFactory.isConnectorReInitialized()) {
      // Get ServicesDirectory Object
      try {
        this.sd = new ServicesDirectory(adminClient.getClusterLookupInfos());
        isServicesDirectoryInitialized = true;
        RFactory.setConnectorReInitialized(false);
      } catch (Exception e) {
        String message = "9017$SITE_NOT_INITIALIZED";
        ClientUtil.logger().log(Level.SEVERE, message, e);
        throw new DiscoveryException(message, e);
      }
    }
  }
  
  /**
   * Splits the folder and service name and asks ServiceNameBuilder for the lookup name. A failure
   * is logged with both names and rethrown as DiscoveryException.
   */
  private String getJNDIName(String serviceName, String serviceType) {
    // Get Service Name string objects.
    try {
      String folderService[] = splitServiceName(serviceName);
      
      // JNDI Name
      return ServiceNameBuilder.getServiceLookupName(folderService[0], folderService[1], serviceType);
    } catch (Exception e) {
      // Log error
      String message = "9018$UNABLE_TO_GET_JNDI_NAME";
      ClientUtil.logger().log(Level.SEVERE, message, new Object[] { serviceName, serviceType });
      
      throw new DiscoveryException(message, e);
    }
  }
  
  /**
   * Splits at the last slash: "a/b/svc" gives folder "a/b" and name "svc", while "svc" gives a
   * null folder. A null serviceName throws NullPointerException.
   */
  private String[] splitServiceName(String serviceName) {
    int index = serviceName.lastIndexOf("/");
    if (index < 0) {
      // Service in root folder
      return new String[] { null, serviceName };
    } else {
      return new String[] { serviceName.substring(0, index), serviceName.substring(index + 1) };
    }
  }
  
  /**
   * The edition string must equal a LicenseMode constant name exactly. Otherwise valueOf throws,
   * and the error is logged and wrapped like any other license failure.
   */
  public License.LicenseMode getLicenseLevel() {
    try {
      LicenseManager lMgr = SiteManager.getInstance().getLicenseManger();
      String level = lMgr.queryLicenses(String.valueOf(currentVersion)).getEdition();
      return License.LicenseMode.valueOf(level);
    } catch (Exception e) {
      String message = "9027$ERROR_GETTING_LICENSE_INFO";
      ClientUtil.logger().log(Level.SEVERE, message, e);
      
      throw new DiscoveryException(message, e);
    }
  }

  /**
   * Splits at the first slash, so "a/b/svc" gives folder "a" and name "b/svc". A missing item info
   * yields an empty object, and any exception yields null.
   */
  public JSONObject getIteminfo(String serviceName, String serviceType) {
    try {
      ConfigStore store = ConfigStoreFactory.getConfigStore();
      String folderName = null;
      if (serviceName != null && serviceName.contains("/")) {
        folderName = serviceName.substring(0, serviceName.indexOf("/"));
        serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
      }
      ServiceItemInfo serviceItemInfo = store.getServiceItemInfo(folderName, serviceName, serviceType);
      return ((serviceItemInfo != null) ? serviceItemInfo.toJSON() : new JSONObject());
    } catch (Exception e) {
      // Failures are not logged; null is returned instead
    }

    return null;
  }
}
