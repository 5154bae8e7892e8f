// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): the environment contract (host names, proxy URLs).
package com.esri.gw;

public interface GWEnvironment {
    void init();

    String getHostname();

    String getProxyServerBaseUrl();

    String getProxyServerBaseHttpsUrl();

    void setServiceDirectoryDisabled(boolean disabled);
}
