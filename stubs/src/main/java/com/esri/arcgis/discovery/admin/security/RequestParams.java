// Stand-in for the GIS server site's request parameters used in token checks
// (com.esri.arcgis.discovery.admin.security).
package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

public class RequestParams {

    private String referer;
    private String remoteIPAddr;
    private Map<String, String[]> requestParameters;
    private String xForwardedFor;

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getRemoteIPAddr() {
        return remoteIPAddr;
    }

    public void setRemoteIPAddr(String remoteIPAddr) {
        this.remoteIPAddr = remoteIPAddr;
    }

    public Map<String, String[]> getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(Map<String, String[]> requestParameters) {
        this.requestParameters = requestParameters;
    }

    public String getxForwardedFor() {
        return xForwardedFor;
    }

    public void setxForwardedFor(String xForwardedFor) {
        this.xForwardedFor = xForwardedFor;
    }
}
