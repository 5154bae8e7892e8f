package com.esri.arcgis.webgis;

import com.esri.arcgis.webgis.storageservice.StorageService;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * a component has a type, product name and a base location where to do the backup and restore.
 * The location can be in cloud or in file system.
 */
public interface WebGISComponent {
    ComponentType getComponentType();

    long getBaseBackupTimeStamp(WebGISRequestType type) throws Exception;

    long getBaseBackupTimeStamp() throws Exception;

    BackupRestoreMode getBackupRestoreMode();

    String getBackupLocation();

    String getAdminUrl();

    String getPublicUrl();

    String getMappingUrl();

    String getAdminUser();

    String getPassword();

    boolean isCloudBasedBackupSupported();

    boolean isReadOnly() throws Exception;

    JSONObject toJSON() throws JSONException, Exception;

    String getProductName();

    void setWorkLocationName(String newWorkLocationName);

    void setBackupStorageService(StorageService backupStorageService);

    void setLocationConfig(String backupLocation);

    WebGISComponent updateAdminUrl(String adminUrl);

    WebGISComponent updateBackupLocation(String backupLocation);

    boolean isFileLocationConfig();

    String generateToken(String referer) throws Exception;

    /**
     * Returns only a non-null token, and checked exceptions reach callers undeclared because of
     * SneakyThrows.
     */
    @SneakyThrows
    default String getAdminToken(final String referer) {
        // A null or empty admin URL fails here, before generateToken is called, with the product
        // name in the message.
        if (StringUtils.isEmpty(getAdminUrl())) {
            throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
        }
        String token;
        try {
            token = generateToken(referer);
            // a missing token is reported through the same wrapping failure as a thrown one
            if (token == null) {
                throw new WebGISException(Messages.GENERATE_TOKEN_FAIL.getMessage(getProductName()));
            }
        } catch (Exception e) {
            // Every failure in the block, including the null-token case, ends as a WebGISException
            // whose message is built from the caught exception's message.
            throw new WebGISException(Messages.GENERATE_TOKEN_FAIL.getMessage(e.getMessage()));
        }
        return token;

    }
}
