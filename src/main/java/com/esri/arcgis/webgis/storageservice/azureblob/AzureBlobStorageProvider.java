/*
 * Provider that builds an Azure Blob storage service from the given storage JSON each time connect
 * is called.
 */
package com.esri.arcgis.webgis.storageservice.azureblob;

import com.esri.arcgis.webgis.storageservice.StorageProvider;
import com.esri.arcgis.webgis.storageservice.StorageService;

import org.json.JSONObject;

public class AzureBlobStorageProvider implements StorageProvider {
    @Override
    public StorageService connect(JSONObject storageJSON) {
        return new AzureBlobStorageService(storageJSON);
    }
}
