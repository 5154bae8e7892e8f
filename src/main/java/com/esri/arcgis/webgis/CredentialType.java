package com.esri.arcgis.webgis;

/**
 * Credential kinds of a cloud store: Azure access key, SAS token, service principal or
 * user-assigned managed identity; Amazon S3 access key or IAM role.
 */
public enum CredentialType {
    ACCESS_KEY("accessKey"), SAS_TOKEN("sasToken"), SERVICE_PRINCIPAL("servicePrincipal"),
    USER_ASSIGNED_IDENTITY("userAssignedIdentity"), IAM_ROLE(WebGISConstants.S3_CREDENTIAL_TYPE_IAMROLE);

    private final String value;

    CredentialType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the value or the constant name, ignoring case; unknown or empty gives null.
     */
    public static CredentialType fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (CredentialType type : values()) {
            if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
