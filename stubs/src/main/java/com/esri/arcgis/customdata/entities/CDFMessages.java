// Stand-in for the custom-data provider messages (com.esri.arcgis.customdata.entities.CDFMessages, platform code not in this repository).
package com.esri.arcgis.customdata.entities;



public enum CDFMessages {
    OPERATION_NOT_SUPPORTED("Operation not supported."), PROVIDER_NOT_REACHABLE("The custom data provider is not reachable.");
    private final String text;
    CDFMessages(String t) { text = t; }
    public String message() { return text; }
}
