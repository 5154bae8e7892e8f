// Stand-in for a provider of the type registry (site.json "providers") (com.esri.arcgis.discovery.servicelib.type.ProviderInfo, platform code not in this repository).
package com.esri.arcgis.discovery.servicelib.type;



import java.util.Map;

public class ProviderInfo {
    private final String name, type, restHandlerClassName; private final Map<String, String> properties;
    public ProviderInfo(String name, String type, String restHandlerClassName, Map<String, String> properties) { this.name = name; this.type = type; this.restHandlerClassName = restHandlerClassName; this.properties = properties; }
    public String getName() { return name; }
    public String getProviderType() { return type; }
    public String getRestHandlerClassName() { return restHandlerClassName; }
    public Map<String, String> getProperties() { return properties; }
}
