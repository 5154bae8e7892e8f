// Stand-in for the type registry of the site (site.json "types": providers, service types, extension types) (com.esri.arcgis.discovery.servicelib.type.TypeManager, platform code not in this repository).
package com.esri.arcgis.discovery.servicelib.type;



import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class TypeManager {
    private final String provider;
    private TypeManager(String provider) { this.provider = provider; }
    public static TypeManager getTypeManager() { return new TypeManager(null); }
    public static TypeManager getTypeManager(String provider) { return new TypeManager(provider); }

    private static JSONObject types() {
        JSONObject t = com.esri.arcgis.discovery.admin.SiteManager.getInstance().getConfigStore().getSite().optJSONObject("types");
        return t == null ? new JSONObject() : t;
    }
    private static Map<String, String> strings(JSONObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        if (o != null) for (String k : o.keySet()) m.put(k, String.valueOf(o.get(k)));
        return m;
    }
    public ProviderInfo getProviderInfo(String name) {
        JSONObject p = types().optJSONObject("providers");
        JSONObject i = p == null || name == null ? null : p.optJSONObject(name);
        return i == null ? null : new ProviderInfo(name, i.optString("type", null), i.optString("restHandlerClassName", null), strings(i.optJSONObject("properties")));
    }
    public ServiceTypeInfo[] getServiceTypeInfos() {
        List<ServiceTypeInfo> out = new ArrayList<>();
        JSONArray a = types().optJSONArray("serviceTypes");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            if (provider == null || provider.equalsIgnoreCase(s.optString("provider", provider))) out.add(new ServiceTypeInfo(s.getString("name"), s.optString("clsid", null)));
        }
        return out.toArray(new ServiceTypeInfo[0]);
    }
    public ServiceTypeInfo getServiceTypeInfo(String name) {
        for (ServiceTypeInfo s : getServiceTypeInfos()) if (s.getName().equalsIgnoreCase(name)) return s;
        return null;
    }
    /** The service type registered for a class id; else the part after the last "." with "esriFakeProgID." stripped. */
    public String getServiceTypeByCLSID(String clsid) {
        for (ServiceTypeInfo s : getServiceTypeInfos()) if (clsid != null && clsid.equals(s.getTypeCLSID())) return s.getName();
        return clsid == null ? null : clsid.substring(clsid.lastIndexOf('.') + 1);
    }
    public ExtensionTypeInfo getExtensionTypeInfo(String serviceName, String extensionType) {
        JSONObject e = types().optJSONObject("extensionTypes");
        JSONObject i = e == null || extensionType == null ? null : e.optJSONObject(extensionType);
        return i == null ? null : new ExtensionTypeInfo(extensionType, strings(i.optJSONObject("typeProperties")), strings(i.optJSONObject("infoProperties")));
    }
}
