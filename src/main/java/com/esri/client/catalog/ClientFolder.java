package com.esri.client.catalog;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.UserRoles;
import com.esri.client.util.ClientUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * Represents a client directory at the root of ArcGIS Server.
 *
 * This class implements Builder pattern to build an immutable object of type <b>ClientFolder</b>. Use the static inner
 * Builder class to construct an instance of ClientFolder.
 *
 *
 */
public class ClientFolder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The version of ArcGIS.
     */
    private double currentVersion;

    /**
     * The name of this folder.
     */
    private String folderName;

    /**
     * True if this folder was read over a secure connection.
     */
    private boolean webEncrypted;

    /**
     * Collection of services in this folder.
     */
    private Collection<ServiceInfo> services;

    /**
     * Collection of child folders under this folder.
     */
    private Collection<FolderInfo> folders;

    /**
     * @return The version of ArcGIS.
     */
    public double getCurrentVersion() {
        return currentVersion;
    }

    /**
     * @return The name of this folder.
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     *
     * @return true if this catalog is read from a secure connection.
     */
    public boolean isWebEncrypted() {
        return webEncrypted;
    }

    /**
     * @return Unmodifiable collection of services in this folder. Empty collection if no services.
     */
    public Collection<ServiceInfo> getServices() {
        // When no collection was set, a fresh empty list is returned instead of null.
        if (services == null) {
            return Collections.emptyList();
        }
        return services;
    }

    /**
     * @return Unmodifiable collection of child folder under this folder. Empty collection if no folders.
     */
    public Collection<FolderInfo> getFolders() {
        if (folders == null) {
            return Collections.emptyList();
        }
        return folders;
    }

    /**
     * Get an instance of ClientFolder for a given folder. If security is disabled, return a cached instance of
     * ClientFolder.
     *
     * @param folderName Instance of ClientFolder for this folder
     * @param userRoles Roles associated with the user performing the request.
     * @param isSecurityEnabled Whether security is enabled; if so, the folder is not taken from the cache.
     * @return Instance of ClientFolder.
     */
    public static ClientFolder getFolder(final String folderName, final UserRoles userRoles,
            final boolean isSecurityEnabled) {
        ClientFolder folder;
        // The cache key is built from the folder name only, not the roles, so the cached path is
        // used only when security is off.
        if (!isSecurityEnabled) {
            final String cacheKey = folderCacheKey(folderName);
            // The callable fetches the folder from the connector with the caller's roles, and
            // passThruCache stores the result under the folder key.
            folder = ClientUtil.passThruCache(cacheKey, new Callable<ClientFolder>() {

                @Override
                public ClientFolder call() throws Exception {
                    return AGSConnectorFactory.getConnector().getFolder(folderName, userRoles);
                }
            });
        } else {
            folder = AGSConnectorFactory.getConnector().getFolder(folderName, userRoles);
        }

        return folder;
    }

    /**
     * Converts this ClientFolder object to JSONObject.
     *
     * @param isLicenseBasicLevel If True, only FeatureServer, GeometryServer and GeoDataServer services get their
     * name and type written; other services are written as empty objects. If False, full folder content is returned.
     * @return JSONObject.
     */
    public JSONObject toJson(boolean isLicenseBasicLevel) {
        JSONObject json = new JSONObject();
        json.put("currentVersion", currentVersion);

        JSONArray foldersArray = new JSONArray();
        if (folders != null) {
            for (FolderInfo folder : folders) {
                foldersArray.put(folder.getFolderName());
            }
        }
        json.put("folders", foldersArray);

        JSONArray servicesArray = new JSONArray();
        if (services != null) {
            for (ServiceInfo service : services) {
                JSONObject serviceJson = new JSONObject();
                // Unlimited licenses write name and type for every service.
                if (!isLicenseBasicLevel) {
                    serviceJson.put("name", service.getServiceName());
                    serviceJson.put("type", service.getServiceType());
                } else if (!ClientUtil.isEmptyString(service.getServiceType())) {
                    if (service.getServiceType().equalsIgnoreCase("FeatureServer")
                            || service.getServiceType().equalsIgnoreCase("GeometryServer")
                            || service.getServiceType().equalsIgnoreCase("GeoDataServer")) {
                        serviceJson.put("name", service.getServiceName());
                        serviceJson.put("type", service.getServiceType());
                    }
                }
                servicesArray.put(serviceJson);
            }
        }
        json.put("services", servicesArray);

        return json;
    }

    /**
     * ETag of the folder.
     * @return Hex string of this folder's hash code.
     */
    public String getFolderETag() {
        // The ETag changes whenever the name, version, services or folders change. Two folders
        // with equal content give the same value.
        return Integer.toHexString(hashCode());
    }

    @Override
    public int hashCode() {
        // The name and version are hashed as one string. For example, "Maps" with version 10.2 is
        // hashed as "Maps10.2".
        int result = (this.folderName + this.currentVersion).hashCode();
        // The sets are sorted, so the element order in the hash is stable for the same content.
        result = 31 * result + (this.services == null ? 0 : Arrays.hashCode(this.services.toArray()));
        result = 31 * result + (this.folders == null ? 0 : Arrays.hashCode(this.folders.toArray()));
        return result;
    }

    @Override
    public String toString() {
        return folderName + " (" + currentVersion + ")";
    }

    public static final class Builder {

        private final ClientFolder instance;
        /**
         * Once built is set, every builder method throws. The built folder is the same object held
         * by the builder.
         */
        private boolean built = false;
        private boolean currentVersionSet = false;

        public Builder() {
            this.instance = new ClientFolder();
        }

        public Builder folderName(String folderName) {
            checkBuilt();
            if (folderName == null) {
                throw new NullPointerException("folderName");
            }
            instance.folderName = folderName;
            return this;
        }

        public Builder webEncrypted(boolean webEncrypted) {
            checkBuilt();
            instance.webEncrypted = webEncrypted;
            return this;
        }

        public Builder currentVersion(double currentVersion) {
            checkBuilt();
            instance.currentVersion = currentVersion;
            currentVersionSet = true;
            return this;
        }

        public Builder services(Collection<ServiceInfo> services) {
            checkBuilt();

            if (services == null) {
                throw new NullPointerException("services");
            }

            // The TreeSet sorts by ServiceInfo.compareTo and drops entries that compare equal
            // ignoring case. A null element throws NullPointerException.
            instance.services = Collections.unmodifiableCollection(new TreeSet<>(services));
            return this;
        }

        public Builder folders(Collection<FolderInfo> folders) {
            checkBuilt();

            if (folders == null) {
                throw new NullPointerException("folders");
            }

            // Folder names differing only in case collapse into one entry, and the first one added
            // is kept. For example, "Parcels" and "parcels" become one folder.
            Collection<FolderInfo> sortedFolders = new TreeSet<>();
            sortedFolders.addAll(folders);
            instance.folders = Collections.unmodifiableCollection(sortedFolders);
            return this;
        }

        public ClientFolder build() {
            this.checkBuilt();

            // currentVersion has no usable default, so build() refuses a folder without it.
            // Setting 0 explicitly is accepted.
            if (!currentVersionSet) {
                throw new IllegalStateException("Current version must be set");
            }

            built = true;

            return instance;
        }

        private void checkBuilt() {
            if (built) {
                throw new IllegalStateException("Cannot modify object after it has already been built.");
            }
        }
    }

    private ClientFolder() {

    }

    private static String folderCacheKey(String folderName) {
        // A name for which isEmptyString holds maps to "folder:/", so the root folder has a single
        // key.
        return "folder:" + (ClientUtil.isEmptyString(folderName) ? "/" : folderName);
    }
}
