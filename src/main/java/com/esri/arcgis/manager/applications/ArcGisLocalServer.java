package com.esri.arcgis.manager.applications;

/** A GIS server reached on the local network through its server object manager. */
public class ArcGisLocalServer extends GisServer {

    public ArcGisLocalServer(String host, User user) {
        super(host, user);
    }
}
