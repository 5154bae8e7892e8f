// Stand-in for the platform machine defaults (com.esri.arcgis.discovery.admin.machine.ServerMachineConfig, platform code not in this repository).
package com.esri.arcgis.discovery.admin.machine;



public class ServerMachineConfig {
    public static final int DEFUALT_STREAM_WS_PORT = 6180;
    public static final int DEFUALT_STREAM_WSS_PORT = 6143;
}
