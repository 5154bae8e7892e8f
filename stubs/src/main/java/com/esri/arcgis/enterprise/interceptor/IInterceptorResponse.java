// Stand-in for the interceptor plug-in API: the response an interceptor sees (same signatures as HttpServletResponse) (com.esri.arcgis.enterprise.interceptor.IInterceptorResponse, platform code not in this repository).
package com.esri.arcgis.enterprise.interceptor;



public interface IInterceptorResponse {
    void addHeader(String name, String value);
    void flushBuffer() throws java.io.IOException;
    int getBufferSize();
    String getCharacterEncoding();
    String getContentType();
    String getHeader(String name);
    java.util.Collection<String> getHeaderNames();
    java.util.Collection<String> getHeaders(String name);
    jakarta.servlet.ServletOutputStream getOutputStream() throws java.io.IOException;
    int getStatus();
    java.io.PrintWriter getWriter() throws java.io.IOException;
    boolean isCommitted();
    void resetBuffer();
    void sendError(int sc) throws java.io.IOException;
    void sendError(int sc, String msg) throws java.io.IOException;
    void setContentLength(int len);
    void setContentLengthLong(long len);
    void setHeader(String name, String value);
    void setStatus(int sc);
}
