package com.esri.arcgis.webgis;

/**
 * Status values of an admin API reply and of the tool's own results.
 */
public enum ResponseStatus {
    success, failure, error;

    public String getName() {
        return name();
    }

    public static ResponseStatus fromValue(String value) {
        for (ResponseStatus status : values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        return null;
    }
}
