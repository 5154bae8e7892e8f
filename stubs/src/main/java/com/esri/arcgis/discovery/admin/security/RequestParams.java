// Stand-in for the request facts a token is checked against (com.esri.arcgis.discovery.admin.security.RequestParams, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public class RequestParams {
    private String referer, remoteIPAddr, xForwardedFor;
    public void setReferer(String r) { referer = r; }
    public String getReferer() { return referer; }
    public void setRemoteIPAddr(String r) { remoteIPAddr = r; }
    public String getRemoteIPAddr() { return remoteIPAddr; }
    public void setxForwardedFor(String x) { xForwardedFor = x; }
    public String getxForwardedFor() { return xForwardedFor; }
}
