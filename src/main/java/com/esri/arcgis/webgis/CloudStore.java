/*
 * Holds one cloud store's settings, read from JSON by fromJSON and written back by toJSON under
 * the same WebGISConstants keys. The fields have no setters, so fromJSON is the only place the
 * shown code fills them, and the getters expose them afterwards. Provider and CredentialType turn
 * text into enums without throwing on unknown text, so reading a store never fails on those two
 * values.
 */
package com.esri.arcgis.webgis;

import org.json.JSONObject;

/**
 * A cloud store registered with a server (S3 bucket or Azure Blob container), and where its
 * backup goes.
 */
public class CloudStore {

    /**
     * Providers are matched by constant name, and Other stands for any unknown name.
     */
    public enum Provider {
        AmazonS3, AzureBlob, Other;

        /**
         * Case-insensitive and never null: "azureblob" gives AzureBlob, while null, "" or an
         * unknown name gives Other.
         */
        public static Provider fromValue(String value) {
            for (Provider provider : values()) {
                if (provider.name().equalsIgnoreCase(value)) {
                    return provider;
                }
            }
            return Other;
        }
    }

    private String adminUrl;
    private Provider provider;
    private CredentialType credentialType;
    private boolean forServiceDirectory;
    private boolean includeObjectStoreData;
    private String backupBucket;
    private String backupS3Region;
    private JSONObject backupBlobConnectionJSON;
    private String backupBlobUrl;
    private String backupBlobContainer;

    public static CloudStore fromJSON(JSONObject json) {
        CloudStore store = new CloudStore();
        // optString gives "" for a missing key, so the string fields are never null after
        // fromJSON, and toJSON writes them back as "".
        store.adminUrl = json.optString(WebGISConstants.CLOUD_STORE_ADMIN_URL);
        store.provider = Provider.fromValue(json.optString(WebGISConstants.CLOUD_STORE_PROVIDER));
        // A missing type arrives as "", which CredentialType.fromValue maps to null.
        store.credentialType = CredentialType.fromValue(json.optString(WebGISConstants.CLOUD_STORE_CREDENTIAL_TYPE));
        // Missing or non-boolean values give false for both flags.
        store.forServiceDirectory = json.optBoolean(WebGISConstants.CLOUD_STORE_FOR_SERVICE_DIRECTORY);
        store.includeObjectStoreData = json.optBoolean(WebGISConstants.CLOUD_STORE_INCLUDE_OBJECT_STORE_DATA);
        store.backupBucket = json.optString(WebGISConstants.CLOUD_STORE_BACKUP_BUCKET);
        store.backupS3Region = json.optString(WebGISConstants.CLOUD_STORE_BACKUP_S3_REGION);
        // Null when the key is absent or does not hold a JSON object.
        store.backupBlobConnectionJSON = json.optJSONObject(WebGISConstants.CLOUD_STORE_BACKUP_BLOB_CONNECTION);
        store.backupBlobUrl = json.optString(WebGISConstants.CLOUD_STORE_BACKUP_BLOB_URL);
        store.backupBlobContainer = json.optString(WebGISConstants.CLOUD_STORE_BACKUP_BLOB_CONTAINER);
        return store;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put(WebGISConstants.CLOUD_STORE_ADMIN_URL, adminUrl);
        // Written as the constant name, e.g. "AmazonS3", which Provider.fromValue reads back.
        json.put(WebGISConstants.CLOUD_STORE_PROVIDER, provider.name());
        // putOpt omits the key when there is no credential type; the value form, e.g. "sasToken",
        // is what fromValue matches on reading.
        json.putOpt(WebGISConstants.CLOUD_STORE_CREDENTIAL_TYPE, credentialType == null ? null : credentialType.getValue());
        json.put(WebGISConstants.CLOUD_STORE_FOR_SERVICE_DIRECTORY, forServiceDirectory);
        json.put(WebGISConstants.CLOUD_STORE_INCLUDE_OBJECT_STORE_DATA, includeObjectStoreData);
        json.put(WebGISConstants.CLOUD_STORE_BACKUP_BUCKET, backupBucket);
        json.put(WebGISConstants.CLOUD_STORE_BACKUP_S3_REGION, backupS3Region);
        // putOpt leaves the key out when the blob connection is null.
        json.putOpt(WebGISConstants.CLOUD_STORE_BACKUP_BLOB_CONNECTION, backupBlobConnectionJSON);
        json.put(WebGISConstants.CLOUD_STORE_BACKUP_BLOB_URL, backupBlobUrl);
        json.put(WebGISConstants.CLOUD_STORE_BACKUP_BLOB_CONTAINER, backupBlobContainer);
        return json;
    }

    public String getAdminUrl() {
        return adminUrl;
    }

    public Provider getProvider() {
        return provider;
    }

    public CredentialType getCredentialType() {
        return credentialType;
    }

    public boolean isForServiceDirectory() {
        return forServiceDirectory;
    }

    public boolean isIncludeObjectStoreData() {
        return includeObjectStoreData;
    }

    public String getBackupBucket() {
        return backupBucket;
    }

    public String getBackupS3Region() {
        return backupS3Region;
    }

    public JSONObject getBackupBlobConnectionJSON() {
        return backupBlobConnectionJSON;
    }

    public String getBackupBlobUrl() {
        return backupBlobUrl;
    }

    public String getBackupBlobContainer() {
        return backupBlobContainer;
    }
}
