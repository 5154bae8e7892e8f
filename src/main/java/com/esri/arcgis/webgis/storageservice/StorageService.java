/*
 * Declares the storage contract. put and getAsInputStream move single objects by key. putBackup
 * packages a staging folder and getBackup restores a package into a folder; each reports its
 * result as JSON.
 */
package com.esri.arcgis.webgis.storageservice;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.WebGISException;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * A place where backup packages are put and fetched.
 */
public interface StorageService {
    void put(String key, File inputFile) throws WebGISException;

    InputStream getAsInputStream(String key) throws WebGISException;

    JSONObject getBackup(String tmpdir, BackupRestoreMode mode) throws Exception;

    JSONObject putBackup(String input, JSONObject webGISJson, BackupRestoreMode mode) throws Exception;

    boolean canPut() throws WebGISException;
}
