// Stand-in for the interceptor plug-in API: a response wrapper a plug-in may put around the response (com.esri.arcgis.enterprise.interceptor.server.ServerServicesInterceptorResponseWrapper, platform code not in this repository).
package com.esri.arcgis.enterprise.interceptor.server;



import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

/**
 * Wraps the response given at construction and passes each call straight through to it with the
 * same arguments; getAppInterceptorResponse returns that same wrapped response.
 */
public class ServerServicesInterceptorResponseWrapper implements IInterceptorResponse {
    private final IInterceptorResponse response;
    public ServerServicesInterceptorResponseWrapper(IInterceptorResponse response) { this.response = response; }
    public IInterceptorResponse getAppInterceptorResponse() { return response; }
    public void addHeader(String name, String value) { response.addHeader(name, value); }
    public void flushBuffer() throws java.io.IOException { response.flushBuffer(); }
    public int getBufferSize() { return response.getBufferSize(); }
    public String getCharacterEncoding() { return response.getCharacterEncoding(); }
    public String getContentType() { return response.getContentType(); }
    public String getHeader(String name) { return response.getHeader(name); }
    public java.util.Collection<String> getHeaderNames() { return response.getHeaderNames(); }
    public java.util.Collection<String> getHeaders(String name) { return response.getHeaders(name); }
    public jakarta.servlet.ServletOutputStream getOutputStream() throws java.io.IOException { return response.getOutputStream(); }
    public int getStatus() { return response.getStatus(); }
    public java.io.PrintWriter getWriter() throws java.io.IOException { return response.getWriter(); }
    public boolean isCommitted() { return response.isCommitted(); }
    public void resetBuffer() { response.resetBuffer(); }
    public void sendError(int sc) throws java.io.IOException { response.sendError(sc); }
    public void sendError(int sc, String msg) throws java.io.IOException { response.sendError(sc, msg); }
    public void setContentLength(int len) { response.setContentLength(len); }
    public void setContentLengthLong(long len) { response.setContentLengthLong(len); }
    public void setHeader(String name, String value) { response.setHeader(name, value); }
    public void setStatus(int sc) { response.setStatus(sc); }
}
