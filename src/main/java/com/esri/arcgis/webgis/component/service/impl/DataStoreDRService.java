/*
 * Backs up or restores a data store by posting a form to its admin URL, authenticated with a token
 * that the DataStore generates. Export and import share call, which builds a result JSON that
 * starts out as a failure and becomes a success only on a successful reply. Every failed check and
 * every exception therefore ends in a failure result that carries the message, and the elapsed
 * time is recorded on each path.
 */
package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.component.DataStore;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backup and restore of a data store through the admin API of its primary machine
 * (adminUrl/backup, adminUrl/restore), with the server's token.
 */
public class DataStoreDRService extends WebGISComponentDRService {
    private static final Logger logger = LoggerFactory.getLogger(DataStoreDRService.class);

    private final DataStore dataStore;

    public DataStoreDRService(DataStore dataStore) {
        super(dataStore);
        this.dataStore = dataStore;
    }

    @Override
    public JSONObject exportSite() throws Exception {
        return call(WebGISRequestType.EXPORT);
    }

    @Override
    public JSONObject importSite() throws Exception {
        return call(WebGISRequestType.IMPORT);
    }

    private JSONObject call(WebGISRequestType type) throws Exception {
        boolean export = type == WebGISRequestType.EXPORT;
        long startTime = System.currentTimeMillis();
        String adminUrl = getAdminUrl();
        String location = WebGISUtil.replaceBackwardSlash(getBackupLocation());
        BackupRestoreMode mode = getBackupRestoreMode();
        JSONObject result = new JSONObject();
        // Preset to failure, so any exception caught below returns a failure without further
        // changes to the status.
        result.put(WebGISConstants.WEBGIS_STATUS, ResponseStatus.failure.getName());
        result.put(WebGISConstants.WEBGIS_URL, getPublicUrl());
        result.put(WebGISConstants.WEBGIS_COMPONENT_TYPE, dataStore.getComponentType().getName());
        // The failure text is built up front because both the error-reply path and the catch block
        // print it.
        String failure = export ? Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl())
                : Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), location);
        try {
            if (adminUrl == null || adminUrl.isEmpty()) {
                throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
            }
            // Reachability is checked, with a time 60000 ms past now, before any token is
            // requested; an unreachable admin URL fails with NOT_RUN.
            if (!HttpUtil.isURLAvailable(adminUrl, System.currentTimeMillis() + 60000L)) {
                throw new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), adminUrl));
            }
            String token = dataStore.generateToken(adminUrl);
            if (token == null || token.isEmpty()) {
                throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
            }
            Map<String, String> headers = getTokenHeaders(token);
            // Referer is set to the same admin URL the request goes to, as in the controller's
            // adminCall.
            headers.put("Referer", adminUrl);
            Map<String, String> form = new HashMap<String, String>();
            form.put(WebGISConstants.DATASTORE_BACKUP_FOLDER_NAME, location);
            // A missing mode is sent as FULL.
            form.put(WebGISConstants.DATASTORE_MODE, mode == null ? BackupRestoreMode.FULL.name() : mode.name());
            JSONArray types = new JSONArray();
            // Store types are sent as a JSON array string of their titles, e.g. two types titled
            // t1 and t2 give ["t1","t2"].
            dataStore.getStoreTypes().forEach(storeType -> types.put(storeType.getTitle()));
            form.put(WebGISConstants.DATASTORE_STORE_TYPES, types.toString());
            form.put(WebGISConstants.DATASTORE_INCLUDE_NOSQLDATA_NAME, String.valueOf(dataStore.isIncludeNoSQLData()));
            form.put(WebGISConstants.DATASTORE_SPATIOTEMPORAL_DATA_NAME, String.valueOf(dataStore.isIncludeSpatioTempData()));
            form.put("f", "json");
            // Export posts to adminUrl/backup and import to adminUrl/restore, both with the same
            // form.
            JSONObject response = HttpUtil.httpPost(adminUrl + (export ? "/backup" : "/restore"), form, headers);
            logger.debug(Messages.REQUEST_RESPONSE.getMessage(adminUrl, response));
            // The status is compared ignoring case, and a location in the reply takes precedence
            // over the one requested.
            if (ResponseStatus.success.getName().equalsIgnoreCase(response.optString(WebGISConstants.WEBGIS_STATUS))) {
                result.put(WebGISConstants.WEBGIS_STATUS, ResponseStatus.success.getName());
                result.put(WebGISConstants.WEBGIS_LOCATION, response.optString(WebGISConstants.WEBGIS_LOCATION, location));
                result.put(WebGISConstants.WEBGIS_ELAPSED_TIME, WebGISUtil.getExecutionTime(startTime, null, null));
                String done = export ? Messages.BACKUP_SUCCESS.getMessage(getProductName(), getPublicUrl(), location)
                        : Messages.RESTORE_SUCCESS.getMessage(getProductName(), getPublicUrl(), location);
                logger.info(done);
                System.out.println(done);
                return result;
            }
            // Any other reply becomes a failure carrying the reply's messages; for an import that
            // failed with error code 498, the message also gives the whole minutes elapsed.
            result = handleError(response, result, startTime, type);
            logger.error(failure);
            System.out.println(failure);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            System.out.println(failure);
            System.out.println(e.getLocalizedMessage());
            // Exceptions are not rethrown: the caller gets the failure text plus the exception
            // message in the messages field.
            result.put(WebGISConstants.WEBGIS_MESSAGES, failure + " " + e.getLocalizedMessage());
        }
        // Reached on both failure paths; the success path returns earlier with its own elapsed
        // time.
        result.put(WebGISConstants.WEBGIS_ELAPSED_TIME, WebGISUtil.getExecutionTime(startTime, null, null));
        return result;
    }
}
