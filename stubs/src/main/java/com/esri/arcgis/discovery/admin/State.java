// Stand-in for the platform service states (com.esri.arcgis.discovery.admin.State, platform code not in this repository).
package com.esri.arcgis.discovery.admin;



public enum State { STARTED, STOPPED, STARTING, STOPPING, UNKNOWN }
