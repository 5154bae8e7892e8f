/*
 * Keeps one StorageProvider per ProviderType in a static concurrent map and hands out
 * StorageService connections from it. getConnection adds the file-system and S3 defaults lazily,
 * reads a type string from the selector JSON, looks up that provider and asks it to connect with
 * the same JSON. Defaults go in through putIfAbsent, so a provider registered earlier through
 * registerStorageProvider is kept in place of the default.
 */
package com.esri.arcgis.webgis.storageservice;

import com.esri.arcgis.webgis.storageservice.file.FileStorageProvider;
import com.esri.arcgis.webgis.storageservice.s3.S3StorageProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StorageManager {
	private static final Map<ProviderType, StorageProvider> providers = new ConcurrentHashMap<ProviderType, StorageProvider>();

	private static final String[] lookupStrings;

	static {
		String[] as = new String[2];
		as[0] = decode("");
		as[1] = decode("");
		lookupStrings = as;
	}

	private StorageManager() {
	}

	// XORs every character with a repeating five-step key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 38;
				break;
			case 1:
				key = 115;
				break;
			case 2:
				key = 55;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 88;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	public static void registerStorageProvider(ProviderType providerType,
			StorageProvider provider) {
		// put replaces whatever is mapped to the type, including a default that is already
		// registered.
		providers.put(providerType, provider);
	}

	private static void registerDefaultProviders() {
		providers.putIfAbsent(ProviderType.FileSystem, new FileStorageProvider());
		providers.putIfAbsent(ProviderType.AmazonS3, new S3StorageProvider());
	}

	public static StorageService getConnection(JSONObject selector) {
		// Defaults are added only while some enum constant still has no entry in the map.
		if (providers.size() < ProviderType.values().length)
			registerDefaultProviders();
		String s = selector.optString(lookupStrings[1]);
		ProviderType providerType = ProviderType.fromValue(s);
		StorageProvider provider = providers.get(providerType);
		// A type with no registered provider is rejected here instead of calling connect on null.
		if (provider == null)
			throw new IllegalArgumentException(lookupStrings[0]);
		return provider.connect(selector);
	}
}
