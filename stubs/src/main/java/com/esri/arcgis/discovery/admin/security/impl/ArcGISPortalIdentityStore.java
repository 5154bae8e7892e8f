// Stand-in for the portal identity store (a federated site only; the sample site is not federated) (com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security.impl;



import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import java.util.Properties;

public class ArcGISPortalIdentityStore extends UserStore {
    private final Properties portal;
    public ArcGISPortalIdentityStore(Properties portal) { this.portal = portal; }
    public String getOwningSystemUrl() { return portal.getProperty("owningSystemUrl"); }
    public String getTokenServiceUrl() { return portal.getProperty("tokenServiceUrl"); }
    public ArcGISPortalMode getPortalMode() { return ArcGISPortalMode.ARCGIS_PORTAL; }
}
