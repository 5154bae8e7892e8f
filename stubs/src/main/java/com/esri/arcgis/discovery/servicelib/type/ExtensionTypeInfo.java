// Stand-in for an extension type of the type registry (com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo, platform code not in this repository).
package com.esri.arcgis.discovery.servicelib.type;



import java.util.Map;

public class ExtensionTypeInfo {
    private final String name; private final Map<String, String> typeProps, infoProps;
    public ExtensionTypeInfo(String name, Map<String, String> typeProps, Map<String, String> infoProps) { this.name = name; this.typeProps = typeProps; this.infoProps = infoProps; }
    public String getName() { return name; }
    public String getTypeProperty(String k) { return typeProps.get(k); }
    public String getInfoProperty(String k) { return infoProps.get(k); }
}
