// Stand-in for the machines of the site: only this machine (com.esri.arcgis.discovery.admin.machine.ServerMachineManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.machine;



public class ServerMachineManager {
    public ServerMachine getServerMachineLocalHost() { return new ServerMachine(); }
}
