/*
 * Passes a header name and request straight to RUtil.getHeaderIgnoreCase and returns its result
 * unchanged; the class holds no state and cannot be instantiated.
 */
package com.esri.arcgis.rest.handler.util;

import com.esri.arcgis.rest.framework.util.RUtil;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Request helpers of the handlers.
 */
public final class RequestUtil {

  private RequestUtil() {
  }

  public static String getHeaderIgnoreCase(String name, HttpServletRequest req) {
    return RUtil.getHeaderIgnoreCase(name, req);
  }
}
