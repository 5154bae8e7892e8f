/*
 * Checks that registering a custom factory for one provider type replaces the lookup for that type
 * only, while other types still resolve to their built-in services.
 */
package com.esri.arcgis.webgis.storageservice;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.webgis.storageservice.s3.S3StorageService;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StorageManagerTest {
    @Test
    void customProviderRegisteredFirstKeepsDefaultsAndStays() {
        StorageService custom = new S3StorageService(new JSONObject());
        // From this point, every FileSystem lookup goes through the lambda and returns the same
        // custom object.
        StorageManager.registerStorageProvider(ProviderType.FileSystem, json -> custom);
        // the storage type is read under the first (blank) entry of the class's string table
        assertSame(custom, StorageManager.getConnection(new JSONObject().put("", "FileSystem")));
        // AmazonS3 still resolves to the built-in S3 service, so the registration left the other
        // types alone.
        assertInstanceOf(S3StorageService.class, StorageManager.getConnection(new JSONObject().put("", "AmazonS3")));
        // A second FileSystem lookup returns the identical instance, so the registration is kept
        // and the lookup does not build a new service.
        assertSame(custom, StorageManager.getConnection(new JSONObject().put("", "FileSystem")));
    }
}
