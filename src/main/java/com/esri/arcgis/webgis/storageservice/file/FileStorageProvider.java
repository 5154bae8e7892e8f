/*
 * Builds a new FileStorageService from the storage JSON on every connect, so constructor
 * validation errors reach the caller.
 */
package com.esri.arcgis.webgis.storageservice.file;

import com.esri.arcgis.webgis.storageservice.StorageProvider;
import com.esri.arcgis.webgis.storageservice.StorageService;

import org.json.JSONObject;

public class FileStorageProvider implements StorageProvider {
	@Override
	public StorageService connect(JSONObject storageJSON) {
		return new FileStorageService(storageJSON);
	}
}
