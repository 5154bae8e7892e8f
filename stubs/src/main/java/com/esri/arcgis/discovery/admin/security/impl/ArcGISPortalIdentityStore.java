// Stand-in for the portal identity store (a federated site only; the sample site is not federated) (com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security.impl;



import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;

public class ArcGISPortalIdentityStore extends UserStore {
    private final org.json.JSONObject portal;
    public ArcGISPortalIdentityStore(org.json.JSONObject portal) { this.portal = portal; }
    public String getOwningSystemUrl() { return portal.optString("owningSystemUrl", null); }
    public String getTokenServiceUrl() { return portal.optString("tokenServiceUrl", null); }
    public ArcGISPortalMode getPortalMode() { return ArcGISPortalMode.ARCGIS_PORTAL; }
}
