package com.esri.arcgis.webgis;

/**
 * The kinds of WebGIS components, with the names of their arrays in the config JSON.
 */
public enum ComponentType {
    PORTAL("Portal", WebGISConstants.WEBGIS_PORTAL_JSON_NAME),
    SERVER("Server", WebGISConstants.WEBGIS_SERVER_JSON_NAME),
    DATASTORE("DataStore", WebGISConstants.WEBGIS_DATASTORE_JSON_NAME);

    private final String name;
    private final String jsonName;

    ComponentType(String name, String jsonName) {
        this.name = name;
        this.jsonName = jsonName;
    }

    public String getName() {
        return name;
    }

    public String getJSONName() {
        return jsonName;
    }
}
