// Stand-in for the site configuration store: reads site.json, services/, security/ of the site directory (com.esri.arcgis.discovery.admin.store.ConfigStore, platform code not in this repository).
package com.esri.arcgis.discovery.admin.store;



import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.util.RSACrypto;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigStore {
    private final File siteDir;
    private static RSACrypto rsa;

    public ConfigStore(File siteDir) { this.siteDir = siteDir; }

    public File getSiteDir() { return siteDir; }

    public static JSONObject readJson(File f) {
        if (!f.isFile()) return null;
        try { return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public static void writeJson(File f, JSONObject j) {
        try { f.getParentFile().mkdirs(); Files.write(f.toPath(), j.toString(2).getBytes(StandardCharsets.UTF_8)); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** site.json of the site directory. */
    public JSONObject getSite() { JSONObject j = readJson(new File(siteDir, "site.json")); return j == null ? new JSONObject() : j; }

    public SystemProperties getSystemProperties() {
        JSONObject p = getSite().optJSONObject("systemProperties");
        return new SystemProperties(p == null ? "{}" : p.toString());
    }
    public SecurityConfig getSecurityConfig() { return com.esri.arcgis.discovery.admin.security.SecurityFactory.getSecurityConfig(); }
    /** Token settings (shortTimeout, in minutes) of security/security.properties. */
    public Properties getTokenManagerConfig() {
        Properties p = new Properties();
        String t = getSecurityConfig().getProperties().getProperty("shortTimeout");
        if (t != null) p.setProperty("shortTimeout", t);
        return p;
    }
    public synchronized RSACrypto getRSACryptoInstance() {
        if (rsa == null) rsa = new RSACrypto(System.currentTimeMillis());
        return rsa;
    }

    private File dirPath(String path) { File f = new File(path); return f.isAbsolute() ? f : new File(siteDir, path); }

    public ServerDirectory[] getAllServerDirs() throws com.esri.arcgis.discovery.admin.AdminException {
        List<ServerDirectory> out = new ArrayList<>();
        JSONArray a = getSite().optJSONArray("directories");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject d = a.getJSONObject(i);
            File f = dirPath(d.getString("path")); f.mkdirs();
            out.add(new ServerDirectory(d.getString("name"), f.getAbsolutePath(), ServerDirectoryType.valueOf(d.getString("type").toUpperCase())));
        }
        return out.toArray(new ServerDirectory[0]);
    }
    public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws com.esri.arcgis.discovery.admin.AdminException {
        return Arrays.stream(getAllServerDirs()).filter(d -> d.getDirectoryType() == type).toArray(ServerDirectory[]::new);
    }

    // ---- folders and services: services/[<folder>/]<name>.<type>/service.json
    public File servicesDir() { return new File(siteDir, "services"); }
    private static boolean isRoot(String folder) { return folder == null || folder.isEmpty() || folder.equals("/"); }
    public File folderDir(String folder) { return isRoot(folder) ? servicesDir() : new File(servicesDir(), folder); }
    public File serviceDir(String folder, String name, String type) { return new File(folderDir(folder), name + "." + type); }

    public List<Folder> getFolders() {
        List<Folder> out = new ArrayList<>();
        File[] dirs = servicesDir().listFiles(f -> f.isDirectory() && !f.getName().contains("."));
        if (dirs != null) { Arrays.sort(dirs); for (File d : dirs) out.add(readFolder(d.getName(), d)); }
        return out;
    }
    public Folder getFolder(String folder) {
        File d = folderDir(folder);
        if (!d.isDirectory()) return null;
        return readFolder(isRoot(folder) ? "/" : folder, d);
    }
    private Folder readFolder(String name, File d) {
        JSONObject f = readJson(new File(d, "folder.json"));
        return new Folder(name, f != null && f.optBoolean("webEncrypted"), f == null ? "" : f.optString("description"));
    }
    public List<Service> getServices(String folder) {
        List<Service> out = new ArrayList<>();
        File[] dirs = folderDir(folder).listFiles(f -> f.isDirectory() && f.getName().contains("."));
        if (dirs != null) { Arrays.sort(dirs); for (File d : dirs) { Service s = readService(folder, d); if (s != null) out.add(s); } }
        return out;
    }
    public Service getService(String folder, String name, String type) {
        File d = serviceDir(folder, name, type);
        if (!d.isDirectory()) {
            // the type is matched without case (e.g. "mapserver")
            File[] m = folderDir(folder).listFiles(f -> f.getName().equalsIgnoreCase(name + "." + type));
            if (m == null || m.length == 0) return null;
            d = m[0];
        }
        return readService(folder, d);
    }
    private Service readService(String folder, File d) {
        JSONObject j = readJson(new File(d, "service.json"));
        if (j == null) return null;
        String n = d.getName();
        j.put("serviceName", n.substring(0, n.lastIndexOf('.')));
        j.put("type", n.substring(n.lastIndexOf('.') + 1));
        j.put("folderName", isRoot(folder) ? "/" : folder);
        return new Service(j);
    }
    public void saveService(String folder, Service s) {
        JSONObject j = new JSONObject(s.raw().toString());
        writeJson(new File(serviceDir(folder, s.getName(), s.getType()), "service.json"), j);
    }

    public ServiceItemInfo getServiceItemInfo(String folder, String name, String type) {
        File d = serviceDir(folder, name, type);
        return d.isDirectory() ? new ServiceItemInfo(new File(d, "iteminfo")) : null;
    }
    public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folder, String name, String type, String relPath) {
        ServiceItemInfo i = getServiceItemInfo(folder, name, type);
        return i == null ? null : i.getUploadedContent(relPath);
    }
    public com.esri.arcgis.discovery.admin.cluster.Cluster getCluster(String name) {
        JSONObject c = getSite().optJSONObject("clusters");
        JSONArray m = c == null ? null : c.optJSONArray(name);
        String[] machines = new String[m == null ? 0 : m.length()];
        for (int i = 0; i < machines.length; i++) machines[i] = m.getString(i);
        return new com.esri.arcgis.discovery.admin.cluster.Cluster(name, machines);
    }
}
