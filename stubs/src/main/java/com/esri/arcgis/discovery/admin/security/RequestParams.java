// Stand-in for the request facts a token is checked against (com.esri.arcgis.discovery.admin.security.RequestParams, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import java.util.Map;

public class RequestParams {
    private String referer, remoteIPAddr, xForwardedFor;
    private Map<String, String[]> requestParameters;
    public String getReferer() { return referer; }
    public void setReferer(String r) { referer = r; }
    public String getRemoteIPAddr() { return remoteIPAddr; }
    public void setRemoteIPAddr(String r) { remoteIPAddr = r; }
    public Map<String, String[]> getRequestParameters() { return requestParameters; }
    public void setRequestParameters(Map<String, String[]> p) { requestParameters = p; }
    public String getxForwardedFor() { return xForwardedFor; }
    public void setxForwardedFor(String x) { xForwardedFor = x; }
}
