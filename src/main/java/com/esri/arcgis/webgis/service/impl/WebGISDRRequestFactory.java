/*
 * Turns either a properties file or explicit library arguments into a WebGISDRRequest that wraps a
 * Portal or Server component. createFromConfigFile loads the properties and checks mandatory keys
 * through required. It reads optional keys through get with defaults and decrypts flagged secrets
 * through secret. From these it builds a backup-store JSON whose keys depend on the chosen
 * provider, then a Portal, then the request. The two create overloads share component, which picks
 * the Portal backup provider from whichever bucket or blob settings are present. Every helper
 * treats a blank property as absent, so a key set to empty or whitespace falls back to its
 * default.
 */
package com.esri.arcgis.webgis.service.impl;

import com.esri.arcgis.discovery.security.CryptographerV2;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebAuthConfiguration;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.component.Server;
import com.esri.arcgis.webgis.storageservice.ProviderType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds WebGISDRRequests from the tool's properties file or from the library's arguments.
 */
public class WebGISDRRequestFactory {
    /**
     * A single CryptographerV2 shared by all lookups; secret is the only method here that uses it.
     */
    private static final CryptographerV2 cryptographer = new CryptographerV2();

    /**
     * Private so the class is used only through its static factory methods.
     */
    private WebGISDRRequestFactory() {
    }

    /**
     * Reads the properties file (keys of WebGISConstants) and the cloud regions file (JSON
     * {"regions":[{"id","name","s3endpoint"}]}, optional).
     */
    public static WebGISDRRequest createFromConfigFile(String cfgFile, String regionsFile) throws Exception {
        File file = new File(cfgFile);
        // isFile is false both for a missing path and for a directory, so either is rejected
        // before Properties.load is attempted.
        if (!file.isFile()) {
            throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(cfgFile));
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        String adminUrl = required(props, WebGISConstants.PORTAL_ADMIN_URL);
        String user = required(props, WebGISConstants.PORTAL_ADMIN_USERNAME);
        String password = secret(props, WebGISConstants.PORTAL_ADMIN_PASSWORD, WebGISConstants.PORTAL_ADMIN_PASSWORD_ENCRYPTED);
        // A blank value gives 60 minutes; non-numeric text makes parseInt throw
        // NumberFormatException out of this method.
        int expiration = Integer.parseInt(get(props, WebGISConstants.TOKEN_EXPIRATION_MINUTES, "60"));
        // The name is upper-cased before valueOf, so the default "full" becomes "FULL"; a name
        // matching no constant throws IllegalArgumentException.
        BackupRestoreMode mode = BackupRestoreMode.valueOf(get(props, WebGISConstants.BACKUP_RESTORE_MODE, "full").toUpperCase());

        JSONObject store = new JSONObject();
        // A blank provider defaults to FileSystem; fromValue matches ignoring case and returns
        // null for any other text, which the check below reports with the raw property value.
        ProviderType provider = ProviderType.fromValue(get(props, WebGISConstants.BACKUP_STORE_PROVIDER, ProviderType.FileSystem.getValue()));
        if (provider == null) {
            throw new WebGISException(Messages.VALIDATE_PARAM_FAIL.getMessage(WebGISConstants.BACKUP_STORE_PROVIDER,
                    props.getProperty(WebGISConstants.BACKUP_STORE_PROVIDER), ""));
        }
        store.put(WebGISConstants.PROVIDER, provider.getValue());
        // Example: if BACKUP_LOCATION is an existing file /data/bk/site.pkg, the location becomes
        // /data/bk and the backup name site.pkg; if it is a folder, the path is kept as given and
        // the name is empty.
        if (provider == ProviderType.FileSystem) {
            // for an import BACKUP_LOCATION may name the package itself: its folder is the location
            File location = new File(required(props, WebGISConstants.BACKUP_LOCATION));
            boolean isPackage = location.isFile();
            store.put(WebGISConstants.WEBGIS_LOCATION, isPackage ? location.getAbsoluteFile().getParent() : location.getPath());
            store.put(WebGISConstants.BACKUP_NAME, isPackage ? location.getName() : "");
        } else if (provider == ProviderType.AmazonS3) {
            store.put(WebGISConstants.BUCKET_NAME, required(props, WebGISConstants.S3_BUCKET));
            // The same region string is stored for the client and used as the lookup id in the
            // regions file.
            String region = get(props, WebGISConstants.S3_REGION, "");
            store.put(WebGISConstants.AWS_REGION, region);
            store.put(WebGISConstants.CREDENTIAL_TYPE_KEY, get(props, WebGISConstants.S3_CREDENTIALTYPE, WebGISConstants.S3_CREDENTIAL_TYPE_ACCESSKEY));
            store.put(WebGISConstants.AWS_ACCESS_KEY_ID, get(props, WebGISConstants.S3_ACCESSKEY, ""));
            store.put(WebGISConstants.AWS_SECRET_KEY, secret(props, WebGISConstants.S3_SECRETKEY, WebGISConstants.S3_ENCRYPTED));
            store.put(WebGISConstants.AWS_ENDPOINT, regionEndpoint(regionsFile, region));
            store.put(WebGISConstants.BACKUP_NAME, get(props, WebGISConstants.S3_BACKUP_NAME, ""));
        } else {
            // Reached for AzureBlob, the only remaining provider. The blob connection keys are
            // copied in first, so the container, endpoint and name puts below take precedence over
            // any equal key.
            JSONObject blob = blobConnection(props, "AZURE_BLOB_");
            for (String key : blob.keySet()) {
                store.put(key, blob.get(key));
            }
            store.put(WebGISConstants.AZURE_CONTAINER_NAME, required(props, WebGISConstants.AZURE_BLOB_CONTAINER_NAME));
            store.put(WebGISConstants.AZURE_BLOB_ENDPOINT, get(props, WebGISConstants.AZURE_BLOB_ENDPOINT_URL, ""));
            store.put(WebGISConstants.BACKUP_NAME, get(props, WebGISConstants.AZURE_BLOB_BACKUP_NAME, ""));
        }

        // The Portal's own backup provider is chosen apart from the store: a non-empty portal S3
        // bucket wins over a blob account name, and with neither it stays FileSystem.
        Portal.PortalProvider portalProvider = Portal.PortalProvider.FileSystem;
        if (StringUtils.isNotEmpty(props.getProperty(WebGISConstants.PORTAL_BACKUP_S3_BUCKET))) {
            portalProvider = Portal.PortalProvider.AmazonS3;
        } else if (StringUtils.isNotEmpty(props.getProperty(WebGISConstants.PORTAL_BACKUP_BLOB_ACCOUNT_NAME))) {
            portalProvider = Portal.PortalProvider.AzureBlob;
        }
        // The blob connection is built only for AzureBlob, so portal blob secrets are decrypted
        // only in that case; otherwise an empty JSONObject is passed.
        Portal portal = new Portal.Builder(adminUrl, user, password).expiration(expiration).portalProvider(portalProvider)
                .backupBucket(get(props, WebGISConstants.PORTAL_BACKUP_S3_BUCKET, ""))
                .portalBackupS3Region(get(props, WebGISConstants.PORTAL_BACKUP_S3_REGION, ""))
                .portalBlobConnectionJSON(portalProvider == Portal.PortalProvider.AzureBlob ? blobConnection(props, "PORTAL_BACKUP_BLOB_") : new JSONObject())
                .portalBlobUrl(get(props, WebGISConstants.PORTAL_BACKUP_BLOB_ENDPOINT_URL, "")).build();
        // SHARED_FOLDER is required and checked only here, after the Portal is built. The portal
        // backup settings are read back from the Portal, so the request and the component carry
        // the same values.
        return new WebGISDRRequest.Builder(portal).sharedFolder(required(props, WebGISConstants.SHARED_FOLDER))
                .webGISBackupStore(store).backupRestoreMode(mode).expiration(expiration)
                .includeNoSQLData(flag(props, WebGISConstants.INCLUDE_NOSQL_DATA))
                .includeSpatioTempData(flag(props, WebGISConstants.INCLUDE_SPATIOTEMPORAL_DATA))
                .includeObjectStoreData(flag(props, WebGISConstants.INCLUDE_OBJECT_STORE_CACHES))
                .includeGraphStoreData(flag(props, WebGISConstants.INCLUDE_GRAPH_STORE_DATA))
                .backupBucket(portal.getBackupBucket()).portalBackupS3Region(portal.getPortalBackupS3Region())
                .portalBlobConnectionJSON(portal.getPortalBlobConnectionJSON()).portalBlobUrl(portal.getPortalBlobUrl())
                .build();
    }

    /** A request for export or import through the library. */
    public static WebGISDRRequest create(String sharedFolder, JSONObject webGISBackUpStorageJSON, String siteURL, String username,
            String password, int expiration, boolean nosqlData, boolean stisData, ComponentType componentType,
            BackupRestoreMode backupRestoreMode, String backupS3BucketName, String backupS3Region,
            JSONObject portalBlobConnectionJSON, String backupBlobURL, WebAuthConfiguration webAuthConfiguration) {
        // The component receives the same expiration and portal backup settings that are passed to
        // the request builder below.
        WebGISComponent component = component(siteURL, username, password, componentType, expiration, webAuthConfiguration,
                backupS3BucketName, backupS3Region, portalBlobConnectionJSON, backupBlobURL);
        return new WebGISDRRequest.Builder(component).sharedFolder(sharedFolder).webGISBackupStore(webGISBackUpStorageJSON)
                .expiration(expiration).includeNoSQLData(nosqlData).includeSpatioTempData(stisData)
                .backupRestoreMode(backupRestoreMode).backupBucket(backupS3BucketName).portalBackupS3Region(backupS3Region)
                .portalBlobConnectionJSON(portalBlobConnectionJSON).portalBlobUrl(backupBlobURL).build();
    }

    /** A request that only reads the configuration. */
    public static WebGISDRRequest create(String siteURL, String username, String password, ComponentType componentType,
            WebAuthConfiguration webAuthConfiguration) {
        // Uses a fixed 60-minute expiration and empty portal backup settings, so for a portal
        // component picks FileSystem.
        return new WebGISDRRequest.Builder(component(siteURL, username, password, componentType, 60, webAuthConfiguration,
                "", "", new JSONObject(), "")).build();
    }

    /** PORTAL and SERVER give a component; any other type gives null (the manager rejects it). */
    private static WebGISComponent component(String siteURL, String username, String password, ComponentType type,
            int expiration, WebAuthConfiguration webAuth, String bucket, String region, JSONObject blob, String blobUrl) {
        if (type == ComponentType.PORTAL) {
            // A bucket takes precedence: bucket "b" with a non-empty blob gives AmazonS3. An empty
            // bucket with a non-empty blob gives AzureBlob. An empty bucket with a null or empty
            // blob gives FileSystem.
            Portal.PortalProvider provider = StringUtils.isNotEmpty(bucket) ? Portal.PortalProvider.AmazonS3
                    : blob != null && blob.length() > 0 ? Portal.PortalProvider.AzureBlob : Portal.PortalProvider.FileSystem;
            return new Portal.Builder(siteURL, username, password).expiration(expiration).webAuthConfiguration(webAuth)
                    .portalProvider(provider).backupBucket(bucket).portalBackupS3Region(region)
                    .portalBlobConnectionJSON(blob == null ? new JSONObject() : blob).portalBlobUrl(blobUrl).build();
        }
        if (type == ComponentType.SERVER) {
            // For a server the site URL is passed as both URL arguments; expiration, web auth and
            // portal backup settings are not used.
            return new Server.Builder(siteURL, siteURL, null).adminUser(username).password(password).build();
        }
        return null;
    }

    /** The Azure Blob connection JSON from the properties with the given prefix. */
    private static JSONObject blobConnection(Properties props, String prefix) throws Exception {
        // Property names are built from the prefix: with "AZURE_BLOB_" it reads
        // AZURE_BLOB_ACCOUNT_NAME, AZURE_BLOB_ACCOUNT_KEY and AZURE_BLOB_ACCOUNT_KEY_ENCRYPTED.
        // Blank values become "", except the endpoint suffix and the credential type, which get
        // their defaults.
        JSONObject blob = new JSONObject();
        blob.put(WebGISConstants.AZURE_ACCOUNT_NAME, get(props, prefix + "ACCOUNT_NAME", ""));
        blob.put(WebGISConstants.AZURE_ACCOUNT_KEY, secret(props, prefix + "ACCOUNT_KEY", prefix + "ACCOUNT_KEY_ENCRYPTED"));
        blob.put(WebGISConstants.AZURE_ACCOUNT_ENDPOINT, get(props, prefix + "ACCOUNT_ENDPOINT_SUFFIX", WebGISConstants.AZURE_DEFAULT_DNS));
        blob.put(WebGISConstants.AZURE_CREDENTIALTYPE, get(props, prefix + "CREDENTIALTYPE", "accessKey"));
        blob.put(WebGISConstants.AZURE_TENANT_ID, get(props, prefix + "SP_TENANT_ID", ""));
        blob.put(WebGISConstants.AZURE_CLIENT_ID, get(props, prefix + "SP_CLIENT_ID", ""));
        blob.put(WebGISConstants.AZURE_CLIENT_SECRET, secret(props, prefix + "SP_CLIENT_SECRET_KEY", prefix + "SP_CLIENT_SECRET_KEY_ENCRYPTED"));
        blob.put(WebGISConstants.AZURE_AUTHORITY_HOST, get(props, prefix + "SP_AUTHORITY_HOST", ""));
        blob.put(WebGISConstants.AZURE_MANAGED_IDENTITY_CLIENT_ID, get(props, prefix + "USER_MI_CLIENT_ID", ""));
        blob.put(WebGISConstants.AZURE_SAS_TOKEN, secret(props, prefix + "SAS_TOKEN", prefix + "SAS_TOKEN_ENCRYPTED"));
        return blob;
    }

    /** The S3 endpoint of the region from the regions file, or "" when it is absent. */
    private static String regionEndpoint(String regionsFile, String region) throws Exception {
        // A null or missing regions file is not an error; the endpoint is left empty.
        if (regionsFile == null || !new File(regionsFile).isFile()) {
            return "";
        }
        // The whole file is read as UTF-8 JSON; malformed text throws JSONException to the caller.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(regionsFile).toPath()), StandardCharsets.UTF_8));
        JSONArray regions = json.optJSONArray(WebGISConstants.CLOUD_REGIONS);
        // A missing regions array ends the loop at once. The first entry whose id matches ignoring
        // case wins, so region "us-east-1" matches id "US-EAST-1".
        for (int i = 0; regions != null && i < regions.length(); i++) {
            JSONObject entry = regions.getJSONObject(i);
            if (region.equalsIgnoreCase(entry.optString(WebGISConstants.CLOUD_ID))) {
                return entry.optString(WebGISConstants.CLOUD_ENDPOINT);
            }
        }
        return "";
    }

    /**
     * Blank means null, empty or whitespace only; other values are trimmed, so " 30 " reads as
     * "30".
     */
    private static String get(Properties props, String key, String defaultValue) {
        String value = props.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    private static String required(Properties props, String key) {
        // Passing null as the default is what lets a blank property be detected; the error names
        // the missing key.
        String value = get(props, key, null);
        if (value == null) {
            throw new WebGISException(Messages.EMPTY_PARAMETER.getMessage(key));
        }
        return value;
    }

    private static boolean flag(Properties props, String key) {
        // Only "true" in any case gives true; a missing, blank or other value such as "yes" gives
        // false.
        return Boolean.parseBoolean(get(props, key, "false"));
    }

    /** A secret, decrypted when its *_ENCRYPTED flag is "true". */
    private static String secret(Properties props, String key, String encryptedKey) throws Exception {
        String value = get(props, key, "");
        // An empty secret is never decrypted. The flag follows the same true-only rule as flag, so
        // any other flag value returns the stored text unchanged.
        if (!value.isEmpty() && Boolean.parseBoolean(get(props, encryptedKey, "false"))) {
            return cryptographer.decrypt(value);
        }
        return value;
    }
}
