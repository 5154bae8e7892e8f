/*
 * Holds a portal's admin connection settings and where it keeps its own backup. A portal is built
 * either through the Builder or from a stored config JSON by fromJSONString. Admin URL, user,
 * password, expiration and web auth live in BaseComponent fields; this class adds the backup
 * provider with its bucket, S3 region, blob connection and blob URL. toJSON writes the base fields
 * plus the provider name and token expiration. updateAdminUrl and updateBackupLocation assign the
 * new value only to a copy, so a run can retarget a component while the discovered instance keeps
 * its values.
 */
package com.esri.arcgis.webgis.component;

import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.WebAuthConfiguration;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConstants;

import org.json.JSONObject;

/**
 * The portal of a WebGIS: its admin URL, admin account and where it backs up its own content.
 */
public class Portal extends BaseComponent {

    /** Where the portal stores its own backup. */
    public enum PortalProvider {
        FileSystem, AmazonS3, AzureBlob;

        /**
         * Matching ignores case, so "amazons3" gives AmazonS3; any other text, including null and
         * the empty string, falls back to FileSystem instead of failing.
         */
        public static PortalProvider fromValue(String value) {
            for (PortalProvider provider : values()) {
                if (provider.name().equalsIgnoreCase(value)) {
                    return provider;
                }
            }
            return FileSystem;
        }
    }

    private PortalProvider portalProvider = PortalProvider.FileSystem;
    private String backupBucket = "";
    private String portalBackupS3Region = "";
    private JSONObject portalBlobConnectionJSON = new JSONObject();
    private String portalBlobUrl = "";

    /**
     * Every setter writes straight into the single Portal created with the builder, and build
     * hands back that same instance each time, so setters called after build still change the
     * built portal.
     */
    public static class Builder {
        private final Portal portal = new Portal();

        public Builder(String adminUrl, String adminUser, String password) {
            portal.adminUrl = adminUrl;
            portal.adminUser = adminUser;
            portal.password = password;
        }

        public Builder publicUrl(String publicUrl) {
            portal.publicUrl = publicUrl;
            return this;
        }

        public Builder expiration(int expiration) {
            portal.expiration = expiration;
            return this;
        }

        public Builder webAuthConfiguration(WebAuthConfiguration webAuth) {
            portal.webAuth = webAuth;
            return this;
        }

        public Builder portalProvider(PortalProvider provider) {
            portal.portalProvider = provider;
            return this;
        }

        public Builder backupBucket(String bucket) {
            portal.backupBucket = bucket;
            return this;
        }

        public Builder portalBackupS3Region(String region) {
            portal.portalBackupS3Region = region;
            return this;
        }

        public Builder portalBlobConnectionJSON(JSONObject json) {
            portal.portalBlobConnectionJSON = json;
            return this;
        }

        public Builder portalBlobUrl(String url) {
            portal.portalBlobUrl = url;
            return this;
        }

        public Portal build() {
            return portal;
        }
    }

    private Portal() {
    }

    public static String getJSONName() {
        return ComponentType.PORTAL.getJSONName();
    }

    /**
     * Missing keys get defaults: a null user and password, an expiration of 60, FileSystem as the
     * provider (fromValue receives "" from optString), empty strings for bucket, region and blob
     * URL, and a new empty JSONObject when the blob connection is absent or not an object, so a
     * portal read from JSON holds no null backup fields.
     */
    public static Portal fromJSONString(String jsonText) {
        JSONObject json = new JSONObject(jsonText);
        Portal portal = new Portal();
        portal.readBaseJSON(json);
        portal.adminUser = json.optString(WebGISConstants.PORTAL_USENAME, null);
        portal.password = json.optString(WebGISConstants.PORTAL_PASSWORD, null);
        portal.expiration = json.optInt(WebGISConstants.PORTAL_TOKEN_EXPIRATION, 60);
        portal.portalProvider = PortalProvider.fromValue(json.optString(WebGISConstants.PORTAL_PROVIDER_TYPE));
        portal.backupBucket = json.optString(WebGISConstants.PORTAL_BACKUP_BUCKET_NAME);
        portal.portalBackupS3Region = json.optString(WebGISConstants.PORTAL_BACKUP_REGION_NAME);
        JSONObject blob = json.optJSONObject(WebGISConstants.PORTAL_BACKUP_BLOB_CONNECTION);
        portal.portalBlobConnectionJSON = blob == null ? new JSONObject() : blob;
        portal.portalBlobUrl = json.optString(WebGISConstants.PORTAL_BACKUP_BLOB_URL);
        return portal;
    }

    /**
     * Of the portal's own fields, only the provider name and the token expiration are added to the
     * base JSON.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = baseJSON();
        json.put(WebGISConstants.PORTAL_PROVIDER_TYPE, portalProvider.name());
        json.put(WebGISConstants.PORTAL_TOKEN_EXPIRATION, expiration);
        return json;
    }

    @Override
    public ComponentType getComponentType() {
        return ComponentType.PORTAL;
    }

    @Override
    public String getProductName() {
        return "Portal";
    }

    /**
     * True only for AmazonS3 and AzureBlob; a FileSystem portal reports no cloud-based backup.
     */
    @Override
    public boolean isCloudBasedBackupSupported() {
        return portalProvider == PortalProvider.AmazonS3 || portalProvider == PortalProvider.AzureBlob;
    }

    @Override
    public WebGISComponent updateAdminUrl(String adminUrl) {
        Portal copy = copyPortal();
        copy.adminUrl = adminUrl;
        return copy;
    }

    @Override
    public WebGISComponent updateBackupLocation(String backupLocation) {
        Portal copy = copyPortal();
        copy.backupLocation = backupLocation;
        return copy;
    }

    /**
     * Base fields go through copyTo, and the backup fields are assigned by reference, so the copy
     * and this portal share one blob connection JSONObject.
     */
    private Portal copyPortal() {
        Portal copy = copyTo(new Portal());
        copy.portalProvider = portalProvider;
        copy.backupBucket = backupBucket;
        copy.portalBackupS3Region = portalBackupS3Region;
        copy.portalBlobConnectionJSON = portalBlobConnectionJSON;
        copy.portalBlobUrl = portalBlobUrl;
        return copy;
    }

    public PortalProvider getPortalProvider() {
        return portalProvider;
    }

    public String getBackupBucket() {
        return backupBucket;
    }

    public String getPortalBackupS3Region() {
        return portalBackupS3Region;
    }

    public JSONObject getPortalBlobConnectionJSON() {
        return portalBlobConnectionJSON;
    }

    public String getPortalBlobUrl() {
        return portalBlobUrl;
    }
}
