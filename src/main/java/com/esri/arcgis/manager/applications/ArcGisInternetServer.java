package com.esri.arcgis.manager.applications;

/** A GIS server reached over the internet through its services catalog URL. */
public class ArcGisInternetServer extends GisServer {

    private final String catalogUrl;

    public ArcGisInternetServer(String name, String catalogUrl, User user) {
        super(name, user);
        this.catalogUrl = catalogUrl;
    }

    public String getCatalogUrl() { return catalogUrl; }
}
