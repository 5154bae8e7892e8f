/*
 * Configures the shared object-store service for an Azure Blob container, reading every setting
 * from the storage JSON kept for the life of the instance. The container URL is the blob endpoint
 * plus the container name. The credential type is re-read on each request and decides two things:
 * whether objectUrl appends the SAS token as a query, and which headers authHeaders sends.
 */
package com.esri.arcgis.webgis.storageservice.azureblob;

import com.esri.arcgis.webgis.CredentialType;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.storageservice.ObjectStoreStorageService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The backup store in an Azure Blob container: {blobEndpoint}/{container}/ (default
 * https://{account}.blob.{suffix}). A SAS token goes in the query; the other credential types
 * send their values as headers.
 */
public class AzureBlobStorageService extends ObjectStoreStorageService {
    private final JSONObject storageJSON;

    public AzureBlobStorageService(JSONObject storageJSON) {
        // The endpoint is joined to the container name here; the base constructor then adds the
        // trailing delimiter, so keys land directly under the container.
        super(endpoint(storageJSON) + WebGISConstants.CLOUD_DELIMITER + storageJSON.optString(WebGISConstants.AZURE_CONTAINER_NAME),
                storageJSON.optString(WebGISConstants.BACKUP_NAME));
        this.storageJSON = storageJSON;
    }

    private static String endpoint(JSONObject json) {
        String endpoint = json.optString(WebGISConstants.AZURE_BLOB_ENDPOINT);
        if (endpoint.isEmpty()) {
            endpoint = "https://" + json.optString(WebGISConstants.AZURE_ACCOUNT_NAME) + ".blob."
                    + json.optString(WebGISConstants.AZURE_ACCOUNT_ENDPOINT, WebGISConstants.AZURE_DEFAULT_DNS);
        }
        // One trailing delimiter is stripped so joining with the container name does not double
        // it.
        return endpoint.endsWith(WebGISConstants.CLOUD_DELIMITER) ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    private CredentialType credentialType() {
        CredentialType type = CredentialType.fromValue(storageJSON.optString(WebGISConstants.AZURE_CREDENTIALTYPE));
        // An unknown or empty credential type falls back to ACCESS_KEY.
        return type == null ? CredentialType.ACCESS_KEY : type;
    }

    @Override
    protected String objectUrl(String key) {
        String url = super.objectUrl(key);
        // The token follows the key as a query, giving container URL + key + "?" + token; the
        // other types leave the URL unchanged.
        return credentialType() == CredentialType.SAS_TOKEN ? url + "?" + storageJSON.optString(WebGISConstants.AZURE_SAS_TOKEN) : url;
    }

    @Override
    protected Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // ACCESS_KEY and any type not listed reach default and send the account name and key.
        // SAS_TOKEN sends no headers because its token travels in the URL.
        switch (credentialType()) {
        case SERVICE_PRINCIPAL:
            headers.put("X-Client-Id", storageJSON.optString(WebGISConstants.AZURE_CLIENT_ID));
            headers.put("X-Client-Secret", storageJSON.optString(WebGISConstants.AZURE_CLIENT_SECRET));
            headers.put("X-Tenant-Id", storageJSON.optString(WebGISConstants.AZURE_TENANT_ID));
            break;
        case USER_ASSIGNED_IDENTITY:
            headers.put("X-Client-Id", storageJSON.optString(WebGISConstants.AZURE_MANAGED_IDENTITY_CLIENT_ID));
            break;
        case SAS_TOKEN:
            break;
        default:
            headers.put("X-Account-Name", storageJSON.optString(WebGISConstants.AZURE_ACCOUNT_NAME));
            headers.put("X-Account-Key", storageJSON.optString(WebGISConstants.AZURE_ACCOUNT_KEY));
            break;
        }
        return headers;
    }
}
