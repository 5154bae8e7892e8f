// Stand-in for the interceptor plug-in API: a request wrapper a plug-in may put around the request (com.esri.arcgis.enterprise.interceptor.server.ServerServicesInterceptorRequestWrapper, platform code not in this repository).
package com.esri.arcgis.enterprise.interceptor.server;



import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;

public class ServerServicesInterceptorRequestWrapper implements IInterceptorRequest {
    private final IInterceptorRequest request;
    public ServerServicesInterceptorRequestWrapper(IInterceptorRequest request) { this.request = request; }
    public IInterceptorRequest getAppInterceptorRequest() { return request; }
    public String getCharacterEncoding() { return request.getCharacterEncoding(); }
    public int getContentLength() { return request.getContentLength(); }
    public long getContentLengthLong() { return request.getContentLengthLong(); }
    public String getContentType() { return request.getContentType(); }
    public String getHeader(String name) { return request.getHeader(name); }
    public java.util.Enumeration<String> getHeaderNames() { return request.getHeaderNames(); }
    public java.util.Enumeration<String> getHeaders(String name) { return request.getHeaders(name); }
    public jakarta.servlet.ServletInputStream getInputStream() throws java.io.IOException { return request.getInputStream(); }
    public String getMethod() { return request.getMethod(); }
    public String getParameter(String name) { return request.getParameter(name); }
    public java.util.Map<String, String[]> getParameterMap() { return request.getParameterMap(); }
    public java.util.Enumeration<String> getParameterNames() { return request.getParameterNames(); }
    public String[] getParameterValues(String name) { return request.getParameterValues(name); }
    public jakarta.servlet.http.Part getPart(String name) throws java.io.IOException, jakarta.servlet.ServletException { return request.getPart(name); }
    public java.util.Collection<jakarta.servlet.http.Part> getParts() throws java.io.IOException, jakarta.servlet.ServletException { return request.getParts(); }
    public java.io.BufferedReader getReader() throws java.io.IOException { return request.getReader(); }
    public String getRequestURI() { return request.getRequestURI(); }
    public String getScheme() { return request.getScheme(); }
}
