// Stand-in for the site service manager (states kept in each service.json) (com.esri.arcgis.discovery.admin.services.ServiceManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services;



import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import java.io.File;
import java.util.List;

public class ServiceManager {
    public static ServiceManager getInstance() { return new ServiceManager(); }
    private static ConfigStore store() { return SiteManager.getInstance().getConfigStore(); }
    private static String folder(String f) { return f == null || f.isEmpty() ? "/" : f; }
    /** A service name may come qualified by its folder ("folder/name"): the name alone. */
    private static String name(String n) { return n == null ? null : n.substring(n.lastIndexOf('/') + 1); }

    public Service getService(String folder, String name, String type) throws AdminException {
        Service s = store().getService(folder(folder), name(name), type);
        if (s == null) throw new AdminException("Service '" + name + "." + type + "' does not exist.");
        return s;
    }
    public Status getServiceStatus(String folder, String name, String type) throws AdminException {
        Service s = getService(folder, name, type);
        return new Status(s.getConfiguredState(), s.getConfiguredState());
    }
    public boolean haveServicesStarted() { return true; }
    private void setState(List<FQServiceName> names, State state) throws AdminException {
        for (FQServiceName n : names) {
            Service s = getService(n.getFolderName(), n.getServiceName(), n.getServiceType());
            s.raw().put("configuredState", state.name());
            store().saveService(folder(n.getFolderName()), s);
        }
    }
    public void startServices(List<FQServiceName> names) throws AdminException { setState(names, State.STARTED); }
    public void stopServices(List<FQServiceName> names) throws AdminException { setState(names, State.STOPPED); }
    public void editService(String folder, Service service) throws AdminException {
        service.setName(name(service.getName()));
        if (store().getService(folder(folder), service.getName(), service.getType()) == null) throw new AdminException("Service '" + service.getName() + "' does not exist.");
        store().saveService(folder(folder), service);
    }
    public void deleteServices(List<FQServiceName> names) throws AdminException {
        for (FQServiceName n : names) {
            File d = store().serviceDir(folder(n.getFolderName()), name(n.getServiceName()), n.getServiceType());
            if (!d.isDirectory()) throw new AdminException("Service '" + n + "' does not exist.");
            try (java.util.stream.Stream<java.nio.file.Path> w = java.nio.file.Files.walk(d.toPath())) {
                w.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (java.io.IOException e) { throw new AdminException("Could not delete " + n, e); }
        }
    }
    public ServiceManagementProviderFactory getServiceManagementProviderFactory() { return new ServiceManagementProviderFactory(); }
    /** The providers of hosted services: the feature-service (SDS) and graph (KnowledgeGraph) engines. */
    public static class ServiceManagementProviderFactory {
        public Object getServiceManagementProvider(String name) {
            if ("SDS".equals(name)) return new com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider();
            if ("KnowledgeGraph".equals(name)) return new com.esri.arcgis.discovery.admin.services.kgs.KGSServiceProvider();
            return null;
        }
    }
}
