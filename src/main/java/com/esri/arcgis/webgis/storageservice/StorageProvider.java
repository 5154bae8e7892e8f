package com.esri.arcgis.webgis.storageservice;

import org.json.JSONObject;

/**
 * Opens a storage service from its JSON settings.
 */
public interface StorageProvider {
    StorageService connect(JSONObject storageJSON);
}
