// Stand-in for the portal client: no portal is reachable here, so every call refuses but renewToken (nothing to renew) (com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security.portal;



import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;

public class ArcGISPortal {
    private ArcGISPortal() { }
    /** A client of the portal the site is federated with; its calls refuse (no portal runs here). */
    public static ArcGISPortal getArcGISPortal(SecurityConfig config) { return new ArcGISPortal(); }
    public static int getMaxNumberOfValidatedEntitiesToCache() { return 1000; }
    public static int getValidatedEntitiesCacheDurationInMinutes() { return 5; }
    public com.esri.arcgis.discovery.json.JSONObject getAccountInfo(String token, String referer) throws AGSSecurityException { throw new AGSSecurityException("The portal is not reachable."); }
    public com.esri.arcgis.discovery.json.JSONObject getUserInfo(String token, String referer) throws AGSSecurityException { throw new AGSSecurityException("The portal is not reachable."); }
    /** No portal issued the request's token here, so there is nothing to renew (the site's own tokens keep their expiry). */
    public void renewToken(long minutes, String token, String referer) throws AGSSecurityException { }
}
