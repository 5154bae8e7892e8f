// Stand-in for the portal properties of a service (com.esri.arcgis.discovery.admin.services.PortalProperties, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services;



public class PortalProperties extends com.esri.arcgis.discovery.json.JSONObject {
    public PortalProperties(String json) { super(json); }
}
