// Stand-in for this machine of the site (com.esri.arcgis.discovery.admin.machine.ServerMachine, platform code not in this repository).
package com.esri.arcgis.discovery.admin.machine;



public class ServerMachine {
    public boolean isUnderMaintenance() { return false; }
    public String getMachineName() { return com.esri.arcgis.discovery.util.IPUtil.getFQLocalHost(); }
}
