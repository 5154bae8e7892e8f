// Stand-in for the platform service-name helpers (com.esri.arcgis.discovery.util.ServiceNameBuilder, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class ServiceNameBuilder {
    private static boolean root(String f) { return f == null || f.isEmpty() || f.equals("/"); }
    /** "folder/name.Type" (or "name.Type" in the root; "folder/name" without a type). */
    public static String buildClassicFQServiceName(String folder, String name, String type) {
        return (root(folder) ? "" : folder + "/") + name + (type == null ? "" : "." + type);
    }
    /** The key of a service in the pass-through caches: "fqsn:[folder/]name.Type". */
    public static String buildFQServiceNameKey(String folder, String name, String type) {
        return "fqsn:" + buildClassicFQServiceName(folder, name, type);
    }
    /** name may be "folder/name"; the folder argument then is ignored. */
    public static String splitServiceNameAndBuildFQServiceName(String folder, String name, String type) {
        if (name != null && name.contains("/")) { folder = name.substring(0, name.lastIndexOf('/')); name = name.substring(name.lastIndexOf('/') + 1); }
        return buildClassicFQServiceName(folder, name, type);
    }
    /** The lookup name of a service object: "folder/name.Type". */
    public static String getServiceLookupName(String folder, String name, String type) { return buildClassicFQServiceName(folder, name, type); }
    /** Inverse of getServiceLookupName: [folder or null, name, type]. */
    public static String[] splitServiceLookupName(String lookupName) {
        String folder = null, rest = lookupName;
        int slash = lookupName.lastIndexOf('/');
        if (slash >= 0) { folder = lookupName.substring(0, slash); rest = lookupName.substring(slash + 1); }
        int dot = rest.lastIndexOf('.');
        return dot < 0 ? new String[] { folder, rest, null } : new String[] { folder, rest.substring(0, dot), rest.substring(dot + 1) };
    }
}
