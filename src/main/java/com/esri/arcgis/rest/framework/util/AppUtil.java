/*
 * Static helpers for REST pages: an access check based on the request's user roles and the
 * authentication tier, and two client properties with built-in defaults.
 */
package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.server.ClientFactory;
import com.esri.arcgis.rest.server.UserRoles;

public class AppUtil {

  public static boolean isResourceAccessiable(RRequest rreq)
  {
    if (!rreq.isSecurityEnabled())
      return true;

    UserRoles userRoles = (UserRoles)rreq.get("userRoles");

    // With security on but no user name or no roles on the request, access is still granted.
    if (userRoles == null || RUtil.isEmptyString(userRoles.getUserName()) ||
        userRoles.getRoles() == null || userRoles.getRoles().length == 0) {
        // Fall-back
        return true;
    }

    try {
      // Otherwise access requires the web adaptor tier, and any error reading the security
      // configuration denies it.
      AuthenticationTier tier = SecurityFactory.getSecurityConfig().getAuthTier();
      if(tier != AuthenticationTier.WEB_ADAPTOR)
        return false;
      else
        return true;
    } catch (Exception e) {
      return false;
    }
    
  }

  public static String getArcGISDotComUrlProperty() {
    return ClientFactory.getClientProperties().getProperty("arcgis.com.map", "https://www.arcgis.com/apps/mapviewer/index.html");
  }

  public static String getArcGISDotComText() {
    return ClientFactory.getClientProperties().getProperty("arcgis.com.map.text", "ArcGIS");
  }
}
