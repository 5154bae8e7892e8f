// Stand-in for the site system properties (site.json "systemProperties") (com.esri.arcgis.discovery.admin.system.SystemProperties, platform code not in this repository).
package com.esri.arcgis.discovery.admin.system;



public class SystemProperties extends com.esri.arcgis.discovery.json.JSONObject {
    public SystemProperties() { super(); }
    public SystemProperties(String json) { super(json); }
}
