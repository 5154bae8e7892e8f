package com.esri.arcgis.webgis.storageservice.s3;

import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.storageservice.ObjectStoreStorageService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The backup store in an S3 bucket: {endpoint}/{bucket}/ (the endpoint of the region comes from
 * the regions file, else https://s3.{region}.amazonaws.com). An access-key store sends its key
 * pair; an IAM-role store sends none.
 */
public class S3StorageService extends ObjectStoreStorageService {
    private final JSONObject storageJSON;

    public S3StorageService(JSONObject storageJSON) {
        super(endpoint(storageJSON) + WebGISConstants.CLOUD_DELIMITER + storageJSON.optString(WebGISConstants.BUCKET_NAME),
                storageJSON.optString(WebGISConstants.BACKUP_NAME));
        this.storageJSON = storageJSON;
    }

    private static String endpoint(JSONObject json) {
        String endpoint = json.optString(WebGISConstants.AWS_ENDPOINT);
        if (endpoint.isEmpty()) {
            endpoint = "s3." + json.optString(WebGISConstants.AWS_REGION) + ".amazonaws.com";
        }
        return endpoint.contains("://") ? endpoint : "https://" + endpoint;
    }

    @Override
    protected Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        if (WebGISConstants.S3_CREDENTIAL_TYPE_ACCESSKEY.equalsIgnoreCase(storageJSON.optString(WebGISConstants.CREDENTIAL_TYPE_KEY))) {
            headers.put("X-Access-Key-Id", storageJSON.optString(WebGISConstants.AWS_ACCESS_KEY_ID));
            headers.put("X-Secret-Access-Key", storageJSON.optString(WebGISConstants.AWS_SECRET_KEY));
        }
        return headers;
    }
}
