// Stand-in for the site manager (com.esri.arcgis.discovery.admin.SiteManager, platform code not in this repository): reads the site directory (system property arcgis.site.dir, default the sample site "site" in stubs/src/main/resources).
package com.esri.arcgis.discovery.admin;



import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.security.Cryptographer;
import java.io.File;
import java.net.URL;

public class SiteManager {
    public enum UpgradeStatus { NONE, IN_PROGRESS, DONE }
    public static final String SITE_DIR_PROPERTY = "arcgis.site.dir";
    private static SiteManager instance;
    private final File siteDir;
    private final ConfigStore configStore;

    private SiteManager(File siteDir) { this.siteDir = siteDir; this.configStore = new ConfigStore(siteDir); }

    /** The site directory: system property arcgis.site.dir, else the sample site "site" on the class path (stubs/src/main/resources/site). */
    public static File getSiteDirectory() {
        String p = System.getProperty(SITE_DIR_PROPERTY);
        if (p != null && !p.trim().isEmpty()) return new File(p.trim()).getAbsoluteFile();
        URL u = SiteManager.class.getClassLoader().getResource("site");
        if (u == null || !"file".equals(u.getProtocol())) throw new IllegalStateException("No site directory: set -D" + SITE_DIR_PROPERTY + ".");
        try { return new File(u.toURI()); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static synchronized SiteManager getInstance() {
        File dir = getSiteDirectory();
        if (instance == null || !instance.siteDir.equals(dir)) instance = new SiteManager(dir);
        return instance;
    }

    public File getSiteDir() { return siteDir; }
    public ConfigStore getConfigStore() { return configStore; }
    public boolean isSiteReady() { return configStore.getSite().optBoolean("siteReady", true); }
    /**
     * Fixed to false in this stub, whatever the site directory holds; the platform site manager
     * reports whether a site creation is under way.
     */
    public boolean isSiteBeingCreated() { return false; }
    /**
     * Fixed to NONE in this stub; the platform reports the actual progress of a site upgrade.
     */
    public UpgradeStatus getUpgradeStatus() { return UpgradeStatus.NONE; }
    /**
     * Fixed to false in this stub, so callers here always take the path for a site without a
     * cloud-native object store.
     */
    public boolean isCloudNativeObjectStoreUsed() { return false; }
    public SiteSecurityManager getSecurityManager() throws AdminException { return SiteSecurityManager.getInstance(); }
    public PermissionManager getPermissionManager() { return SecurityFactory.newPermissionManager(); }
    public TokenManager getAdminTokenManager() { return TokenManager.ADMIN; }
    public Cryptographer getCryptoManager() { return new Cryptographer(); }
    public UploadsManager getUploadsManager() { return new UploadsManager(configStore); }
    public LicenseManager getLicenseManger() { return new LicenseManager(); }
    public ServiceManager getServiceManager() throws AdminException { return ServiceManager.getInstance(); }
    public SystemManager getSystemManager() { return new SystemManager(configStore); }
    public DataspaceManager getDataspaceManager() { return new DataspaceManager(); }
    public ServerMachineManager getServerMachineManager() { return new ServerMachineManager(); }
    public SiteMode getSiteMode() { return new SiteMode(configStore.getSite().optString("siteMode", "EDITABLE")); }
    public RelationalDatastoreTypeManager getRelationalDatastoreTypeManager() { return new RelationalDatastoreTypeManager(); }
    /** Registered relational data store types (site.json "relationalDatastoreTypes": id -> name). */
    public class RelationalDatastoreTypeManager {
        public String getRegisteredRelationalDatastoreTypeStr(String id) {
            org.json.JSONObject t = configStore.getSite().optJSONObject("relationalDatastoreTypes");
            return t == null || id == null ? null : t.optString(id, null);
        }
    }
}
