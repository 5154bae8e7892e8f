/*
 * Returns the user name from a request's user roles, or an empty string when the request, its
 * roles or the name is null or empty.
 */
package com.esri.arcgis.rest.service.jul;

import com.esri.arcgis.rest.server.AGSRequest;

import org.apache.commons.lang3.StringUtils;

public class DiscoveryRestJulLogHelper {

  public static String getUserName(AGSRequest serviceRequest) {
    if (serviceRequest == null || serviceRequest.getUserRoles() == null
        || StringUtils.isEmpty(serviceRequest.getUserRoles().getUserName())) {

      return "";

    } else {

      return serviceRequest.getUserRoles().getUserName();

    }
  }

}
