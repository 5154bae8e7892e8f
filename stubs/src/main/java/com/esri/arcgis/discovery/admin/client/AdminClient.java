// Stand-in for the site admin client: answers from the site directory (a remote admin URL is not contacted; the local site is read) (com.esri.arcgis.discovery.admin.client.AdminClient, platform code not in this repository).
package com.esri.arcgis.discovery.admin.client;



import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.*;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceCfg;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import java.io.File;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdminClient {
    /** Fails when the site directory cannot be found. */
    public AdminClient() throws AdminClientException {
        try { SiteManager.getSiteDirectory(); } catch (RuntimeException e) { throw new AdminClientException(e.getMessage(), e); }
    }
    /** A remote admin site is not reached by this stand-in: it reads the same site directory. */
    public AdminClient(String adminUrl, String adminUsername, String adminPassword) { }

    private static ConfigStore store() { return SiteManager.getInstance().getConfigStore(); }
    public SiteManager getSiteManager() { return SiteManager.getInstance(); }

    public static boolean isSiteConfigured() {
        try { return new File(SiteManager.getSiteDirectory(), "site.json").isFile(); } catch (RuntimeException e) { return false; }
    }
    public static Map<String, String> getServicesDirectoryProperties() {
        Map<String, String> m = new LinkedHashMap<>();
        JSONObject sd = store().getSite().optJSONObject("servicesDirectory");
        if (sd != null) for (String k : sd.keySet()) m.put(k, String.valueOf(sd.get(k)));
        return m;
    }
    public SystemProperties getSystemProperties() { return store().getSystemProperties(); }
    public Map<String, String> getServerEnvironmentProperties() throws AdminClientException {
        Map<String, String> m = new LinkedHashMap<>();
        JSONObject env = store().getSite().optJSONObject("environment");
        if (env != null) for (String k : env.keySet()) m.put(k, String.valueOf(env.get(k)));
        return m;
    }
    public ServerDirectory[] getAllDirectories() throws AdminClientException {
        try { return store().getAllServerDirs(); } catch (com.esri.arcgis.discovery.admin.AdminException e) { throw new AdminClientException(e.getMessage(), e); }
    }
    /** The site's directories of the type. */
    public ServerDirectory[] getAllDirectories(com.esri.arcgis.discovery.admin.system.ServerDirectoryType type) {
        try { return store().getAllServerDirs(type); } catch (com.esri.arcgis.discovery.admin.AdminException e) { return new ServerDirectory[0]; }
    }
    public boolean isFederatedServer() { return SiteSecurityManager.getInstance().isFederatedServer(); }

    // ---- permissions: the user's roles plus esriEveryone
    private static List<String> principals(String user, List<String> roles) {
        List<String> p = new ArrayList<>(roles == null ? Collections.emptyList() : roles);
        p.add(SpecialRoles.esriEveryone.name());
        if (user != null) p.add(SpecialRoles.esriAuthenticated.name());
        return p;
    }
    private static boolean allowed(String user, List<String> roles, Resource r, boolean folder) {
        if (!SecurityFactory.getSecurityConfig().isSecurityEnabled()) return true;
        if (user != null && SiteSecurityManager.getInstance().computePrivilegeForUser(user) == Privilege.ADMINISTER) return true;
        PermissionManager pm = SecurityFactory.newPermissionManager();
        try {
            for (String p : principals(user, roles))
                if (pm.checkPermission(p, r, null) || (folder && pm.hasChildrenWithOpposingPermissions(p, r, null))) return true;
        } catch (AGSSecurityException e) { return false; }
        return false;
    }

    public Folder[] getAllFolders(String user, List<String> roles, Map<String, String> requestProperties) throws AdminClientException {
        List<Folder> out = new ArrayList<>();
        for (Folder f : store().getFolders()) if (allowed(user, roles, new Resource(f.getName()), true)) out.add(f);
        return out.toArray(new Folder[0]);
    }
    public String[] getFolderNames() throws AdminClientException {
        try { SiteManager.getSiteDirectory(); } catch (RuntimeException e) { throw new AdminClientException(e.getMessage(), e); } return store().getFolders().stream().map(Folder::getName).toArray(String[]::new); }
    public Folder getFolder(String folderName) throws AdminClientException { return store().getFolder(folderName); }

    public ServiceCfg[] getServiceCfgs(String folderName, String user, List<String> roles, Map<String, String> requestProperties) throws AdminClientException {
        List<ServiceCfg> out = new ArrayList<>();
        for (Service s : store().getServices(folderName))
            if (allowed(user, roles, new Resource(folderName, s.getName(), s.getType()), false)) out.add(s);
        return out.toArray(new ServiceCfg[0]);
    }
    public ServiceCfg[] getServiceCfgsInFederatedModeWithPrivilege(String folderName, Privilege privilege, Map<String, String> requestProperties, String user) throws AdminClientException {
        return getServiceCfgs(folderName, user, user == null ? null : SiteSecurityManager.rolesOf(user), requestProperties);
    }
    public Service getService(String folder, String name, String type) throws AdminClientException { return store().getService(folder, name, type); }
    /**
     * The withRetries argument is ignored in this stub, which reads the service once from the site
     * directory, with no retry.
     */
    public Service getService(String folder, String name, String type, boolean withRetries) throws AdminClientException { return store().getService(folder, name, type); }
    /**
     * The privilege, requestProperties and withRetries arguments are ignored in this stub: it
     * returns the same lookup as getService with no privilege check.
     */
    public Service getServiceInFederatedMode(String folder, String name, String type, Object privilege, Object requestProperties, boolean withRetries) throws AdminClientException {
        return store().getService(folder, name, type);
    }
    /** The resource of a service whose type is given in lower case; null when no such service. */
    public Resource findResource(String folder, String name, String lowerCaseType) throws AdminClientException {
        File[] m = store().folderDir(folder).listFiles(f -> f.isDirectory() && f.getName().equalsIgnoreCase(name + "." + lowerCaseType));
        if (m == null || m.length == 0) return new Resource(folder, name, lowerCaseType);
        String n = m[0].getName();
        return new Resource(folder, n.substring(0, n.lastIndexOf('.')), n.substring(n.lastIndexOf('.') + 1));
    }
    public WebAdaptor[] getAllWebAdaptors() throws AdminClientException {
        JSONArray a = store().getSite().optJSONArray("webAdaptors");
        List<WebAdaptor> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(new WebAdaptor(a.getJSONObject(i).optString("machineIP")));
        return out.toArray(new WebAdaptor[0]);
    }
    /** Jobs of the GP service still without a result: job folders under jobsDir/<service> lacking a "result" file. */
    public long getNumberOfOutstandingJobs(Object machine, String gpServiceName, String jobsDir) throws AdminClientException {
        if (jobsDir == null || gpServiceName == null) return 0;
        File[] jobs = new File(jobsDir, gpServiceName.replace('/', '_')).listFiles(File::isDirectory);
        long n = 0;
        if (jobs != null) for (File j : jobs) if (!new File(j, "result").exists()) n++;
        return n;
    }
    public boolean validateSiteAdminToken(String token, String referer) {
        RequestParams rp = new RequestParams(); rp.setReferer(referer);
        try {
            TokenParams tp = TokenManager.forAdmin().validateToken(token, rp);
            Privilege p = SiteSecurityManager.getInstance().computePrivilegeForUser(tp.getUsername());
            return p == Privilege.ADMINISTER;
        } catch (InvalidTokenException e) { return false; }
    }
    /** Portal privileges need the portal, which is not reachable. */
    public com.esri.arcgis.discovery.json.JSONArray getPortalUserPrivileges(String token, String referer) throws AdminClientException {
        throw new AdminClientException("The server is not federated with a portal.");
    }
}
