/*
 * Routes a storage JSON description to the StorageService for its provider type. Providers live in
 * one static concurrent map keyed by ProviderType; callers may register their own through
 * registerStorageProvider, and getConnection fills in the built-in file system, Amazon S3 and
 * Azure Blob providers lazily before each lookup. The chosen provider then builds the service from
 * the same JSON.
 */
package com.esri.arcgis.webgis.storageservice;

import com.esri.arcgis.webgis.storageservice.azureblob.AzureBlobStorageProvider;
import com.esri.arcgis.webgis.storageservice.file.FileStorageProvider;
import com.esri.arcgis.webgis.storageservice.s3.S3StorageProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StorageManager {
    /**
     * Lookup table used by position: entry 0 is the JSON key that names the storage type and entry
     * 1 is the message for an unknown type.
     */
    private static final String[] STRINGS = decodeAll("", "");
    /**
     * Shared by every caller across threads, which is why a ConcurrentHashMap is used.
     */
    private static final Map<ProviderType, StorageProvider> providers = new ConcurrentHashMap<ProviderType, StorageProvider>();

    private StorageManager() {
    }

    // string constants are kept XOR-encoded and decoded once at class load
    private static String[] decodeAll(String... encoded) {
        String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five masks, chosen by its position modulo 5, and the
        // result is interned.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Overwrites any provider already held for the type. Because the defaults are added with
     * putIfAbsent, a provider registered before the first getConnection call is kept.
     */
    public static void registerStorageProvider(ProviderType providerType, StorageProvider provider) {
        providers.put(providerType, provider);
    }

    private static void registerDefaultProviders() {
        providers.putIfAbsent(ProviderType.FileSystem, new FileStorageProvider());
        providers.putIfAbsent(ProviderType.AmazonS3, new S3StorageProvider());
        providers.putIfAbsent(ProviderType.AzureBlob, new AzureBlobStorageProvider());
    }

    // Returns a new StorageService object for the storage type given in the JSON.
    public static StorageService getConnection(JSONObject storageJSON) {
        // Defaults are added only while fewer providers are held than there are ProviderType
        // values; for example, with three enum values and one custom provider registered, the map
        // holds 1 and the missing defaults are filled in.
        if (providers.size() < ProviderType.values().length) {
            registerDefaultProviders();
        }
        ProviderType type = ProviderType.fromValue(storageJSON.optString(STRINGS[0]));
        StorageProvider prov = providers.get(type);
        // No provider is held for the requested type, so the JSON cannot be served.
        if (prov == null) {
            throw new IllegalArgumentException(STRINGS[1]);
        }

        return prov.connect(storageJSON);
    }

}
