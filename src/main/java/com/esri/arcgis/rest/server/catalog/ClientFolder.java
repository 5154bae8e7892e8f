package com.esri.arcgis.rest.server.catalog;

import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Representation of ArcGIS Services Directory folder. Folder is a "container" 
 * which can contain other folders and/or services.
 */
public class ClientFolder implements Serializable
{
    /**
     * Services and folders stay null until the builder sets them. The getters and toJson treat
     * null as empty.
     */
    private static final long serialVersionUID = 1L;
    
    private Collection<ServiceInfo> services;
    private Collection<FolderInfo>  folders;                
    private double                  currentVersion;
    private String                  folderName;
    private boolean                 webEncrypted;

    /**
     * Returns folder's version
     * @return folder's version
     */
    public double getCurrentVersion()
    {
        return currentVersion;
    }

    /**
     * Returns folders name
     * @return folder's name
     */
    public String getFolderName()
    {
        return folderName;
    }
    
    /**
     * Returns whether the folder is web encrypted.
     * 
     * @return is web encrypted?
     */
    public boolean isWebEncrypted()
    {
        return webEncrypted;
    }
    
    /**
     * Returns an immutable collection of services in folder. 
     * @return immutable collection of services in folder
     */
    public Collection<ServiceInfo> getServices()
    {
        // Never returns null: a folder built without services() reports an empty list.
        if (services == null)
            return Collections.emptyList();
        return services;
    }
    
    /**
     * Returns an immutable collection of folders in folder. 
     * @return immutable collection of folders in folder
     */
    public Collection<FolderInfo> getFolders()
    {
        if (folders == null)
            return Collections.emptyList();
        return folders;
    }
    
    /**
     * Returns JSON representation of a folder. 
     * If isLicenseBasicLevel is true, only FeatureServer, GeometryServer and
     * GeoDataServer services get their name and type reported; other services
     * are listed as empty objects. Otherwise every service's name and type is
     * reported.
     * @param isLicenseBasicLevel  Is license at basic level or not
     * @return JSON representation of a folder
     */
    public JSONObject toJson(boolean isLicenseBasicLevel)
    {
        JSONObject json = new JSONObject();
        json.put("currentVersion", currentVersion);
        JSONArray a = new JSONArray();
        JSONObject o;
        // A folder with no subfolders still gets a "folders" key holding an empty array.
        if (folders != null) {
            for(FolderInfo folder : folders) {
                a.put(folder.getFolderName());
            }
        }
        json.put("folders", a);
        a = new JSONArray();
        if (services != null) {
            for(ServiceInfo service : services) {
                // One entry per service is always added, so the array length equals the service
                // count even when basic level blanks out entries.
                o = new JSONObject();  
                if (!isLicenseBasicLevel) { // Standard or Advanced license level
                    o.put("name", service.getServiceName());
                    o.put("type", service.getServiceType());
                } else { // restrict reporting for BASIC level
                    // Service types are matched case-insensitively. An empty type is always
                    // reported as an empty object at basic level.
                    if (!ClientUtil.isEmptyString(service.getServiceType()))
                        if (service.getServiceType().equalsIgnoreCase("FeatureServer") || 
                            service.getServiceType().equalsIgnoreCase("GeometryServer") || 
                            service.getServiceType().equalsIgnoreCase("GeoDataServer")) {
                            o.put("name", service.getServiceName());
                            o.put("type", service.getServiceType());
                        }
                }
                a.put(o);
            }
        }
        json.put("services", a);
        return json;
    }

    /**
     * This is intended to be used as an HTTP ETag in a response.  So it's a
     * hash code as a hex string, not prefixed with "W/" or with 
     * quotation marks.
     * 
     * @return ETagable string
     */
    public String getFolderETag()
    {
        // Built from hashCode, so the tag changes when the name, version, service set or folder
        // set changes, but not when webEncrypted does.
        return Integer.toHexString(this.hashCode());
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public int hashCode()
    {
        // A folder name that was never set is concatenated as "null" rather than throwing. For
        // example, name "Hydro" with version 10.9 hashes the string "Hydro10.9".
        int hash = (folderName+currentVersion).hashCode();
        // Both collections are TreeSet-backed, so element order, and with it this array hash, is
        // the same for equal contents.
        hash = 31 * hash + (services == null ? 0 : Arrays.hashCode(services.toArray()));
        hash = 31 * hash + (folders == null ? 0 : Arrays.hashCode(folders.toArray()));
        return hash;
    }
    
    @Override
    public String toString()
    {
        return folderName + " (" + currentVersion + ")";
    }
    
    /**
     * Builder for ClientFolder instances.
     */
    public static final class Builder
    {
        /**
         * The builder writes straight into one instance. After build(), every setter throws, so
         * the returned folder cannot be changed through this builder.
         */
        private final ClientFolder instance;
        private boolean built = false;
        private boolean currentVersionSet = false;
        
        /**
         * Creates a new builder with an empty folder.
         */
        public Builder()
        {
            instance = new ClientFolder();
        }
  
        /**
         * Sets folder's name
         * @param folderName Folder's name
         * @return  this builder
         * @throws  NullPointerException  if folderName is null
         */        
        public Builder folderName(String folderName)
        {
            checkBuilt();
            if (folderName == null)
                throw new NullPointerException("folderName");
            instance.folderName = folderName;
            return this;
        }
  
        /**
         * Web encrypted is set (or not)
         * 
         * @param webEncrypted is web encrypted?
         * @return this builder
         */
        public Builder webEncrypted(boolean webEncrypted)
        {
            this.checkBuilt();
            instance.webEncrypted = webEncrypted;
            return this;
        }
        
        
        /**
         * Set folder's version
         * @param currentVersion Folder's version
         * @return this builder
         */
        public Builder currentVersion(double currentVersion)
        {
            checkBuilt();
            instance.currentVersion = currentVersion;
            currentVersionSet = true;
            return this;
        }
  
        /**
         * Adds services to the folder
         * @param services Services to add
         * @return this builder
         * @throws NullPointerException if services is null
         */
        public Builder services(Collection<ServiceInfo> services)
        {
            checkBuilt();
            if (services == null)
                throw new NullPointerException("services");
  
            // Copying into a TreeSet sorts by ServiceInfo.compareTo and keeps only the first of
            // any entries that compare equal. Later changes to the caller's collection do not
            // reach the folder. A second call replaces the set rather than adding to it.
            instance.services = Collections.unmodifiableCollection(new TreeSet<>(services));
            return this;
        }
        
        /**
         * Adds folders to the folder
         * @param folders Folders to add
         * @return this builder
         * @throws NullPointerException if folders is null
         */
        public Builder folders(Collection<FolderInfo> folders)
        {
            checkBuilt();
            if (folders == null)
                throw new NullPointerException("folders");
  
            // Folder names differing only in case collapse to whichever comes first in the input.
            // Null elements make TreeSet throw NullPointerException.
            Collection<FolderInfo> sortedFolders = new TreeSet<>();
            sortedFolders.addAll(folders);
            instance.folders = Collections.unmodifiableCollection(sortedFolders);
            return this;  
        }
  
        /**
         * Returns new ClientFolder instance. Current version must be set
         * @return ClientFolder instance
         * @throws IllegalStateException if current version is not set
         */
        public ClientFolder build()
        {
            checkBuilt();
            // Only the version is mandatory. Name, services and folders may stay unset.
            if (! currentVersionSet)
                throw new IllegalStateException("Current version must be set");
            built = true;
            return instance;
        }
        
        private void checkBuilt()
        {
            if (built)
                throw new IllegalStateException("Cannot modify object "
                        + "after it has already been built.");
        }
    }
    
    /**
     * Instances are created through {@link Builder}.
     */
    private ClientFolder()
    {
    }
    
    /**
     * Returns an ArcGIS Server cache key to store a folder
     *
     * @param folderName Name of the folder
     *
     * @return Folder's cache key
     */
    private static String folderCacheKey(String folderName) {
        // A null or empty name maps to the root key "folder:/". "Utilities" maps to
        // "folder:Utilities".
        return "folder:" + (ClientUtil.isEmptyString(folderName) ? "/" : folderName);
    }
    
    /**
     * Retrieves folder's content
     * 
     * @param folderName  Name of the folder to retrieve
     * @param userRoles   User's role
     * @param isSecurityEnabled Whether security is enabled
     * @param requestProperties Request's properties
     * 
     * @return    An instance of ClientFolder
     */
    public static ClientFolder getFolder(final String folderName, final UserRoles userRoles,
            boolean isSecurityEnabled, final Map<String, String> requestProperties) {
        // The cache key holds only the folder name, not userRoles. So caching is used only when
        // security is off, and with security on the connector is asked on every call.
        if (!isSecurityEnabled) {
            String cacheKey = folderCacheKey(folderName);
            return ClientUtil.passThruCache(cacheKey, new Callable<ClientFolder> () {
                @Override
                public ClientFolder call() throws Exception {
                    return AGSConnectorFactory.getConnector().
                           getFolder(folderName, userRoles, requestProperties);
                }
            });
        }
        else {
            return AGSConnectorFactory.getConnector().
                   getFolder(folderName, userRoles, requestProperties);
        }
    }
    
}
