package com.esri.arcgis.webgis.storageservice;

/**
 * Where a backup package is stored.
 */
public enum ProviderType {
    FileSystem("FileSystem"), AmazonS3("AmazonS3"), AzureBlob("AzureBlob");

    private final String value;

    ProviderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches ignoring case; unknown or empty gives null.
     */
    public static ProviderType fromValue(String value) {
        for (ProviderType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
