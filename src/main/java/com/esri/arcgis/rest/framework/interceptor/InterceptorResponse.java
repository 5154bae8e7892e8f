package com.esri.arcgis.rest.framework.interceptor;

import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * The servlet response as the enterprise interceptors see it. The IInterceptorResponse members are
 * the servlet response's own, served by the wrapper.
 */
public class InterceptorResponse extends HttpServletResponseWrapper implements IInterceptorResponse {

  public InterceptorResponse(HttpServletResponse response) {
    super(response);
  }

  public HttpServletResponse getHttpServletResponse() {
    return (HttpServletResponse)getResponse();
  }
}
