// Stand-in for the interceptor plug-in API: the request an interceptor sees (same signatures as HttpServletRequest) (com.esri.arcgis.enterprise.interceptor.IInterceptorRequest, platform code not in this repository).
package com.esri.arcgis.enterprise.interceptor;



public interface IInterceptorRequest {
    String getCharacterEncoding();
    int getContentLength();
    long getContentLengthLong();
    String getContentType();
    String getHeader(String name);
    java.util.Enumeration<String> getHeaderNames();
    java.util.Enumeration<String> getHeaders(String name);
    jakarta.servlet.ServletInputStream getInputStream() throws java.io.IOException;
    String getMethod();
    String getParameter(String name);
    java.util.Map<String, String[]> getParameterMap();
    java.util.Enumeration<String> getParameterNames();
    String[] getParameterValues(String name);
    jakarta.servlet.http.Part getPart(String name) throws java.io.IOException, jakarta.servlet.ServletException;
    java.util.Collection<jakarta.servlet.http.Part> getParts() throws java.io.IOException, jakarta.servlet.ServletException;
    java.io.BufferedReader getReader() throws java.io.IOException;
    String getRequestURI();
    String getScheme();
}
