// Stand-in for a registered web adaptor (site.json "webAdaptors") (com.esri.arcgis.discovery.admin.system.WebAdaptor, platform code not in this repository).
package com.esri.arcgis.discovery.admin.system;



public class WebAdaptor {
    private final String machineIP;
    public WebAdaptor(String machineIP) { this.machineIP = machineIP; }
    public String getMachineIP() { return machineIP; }
}
