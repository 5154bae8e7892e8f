package com.esri.arcgis.webgis;

/**
 * Which side of a validation a configuration stands for: the live site or the one in a backup.
 */
public enum WebGISConfigType {
    CURRENT("current"), INCOMING("incoming");

    private final String name;

    WebGISConfigType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
