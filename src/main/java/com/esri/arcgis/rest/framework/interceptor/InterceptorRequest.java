package com.esri.arcgis.rest.framework.interceptor;

import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * The servlet request as the enterprise interceptors see it. The IInterceptorRequest members are
 * the servlet request's own, served by the wrapper.
 */
public class InterceptorRequest extends HttpServletRequestWrapper implements IInterceptorRequest {

  public InterceptorRequest(HttpServletRequest request) {
    super(request);
  }

  public HttpServletRequest getHttpServletRequest() {
    return (HttpServletRequest)getRequest();
  }
}
