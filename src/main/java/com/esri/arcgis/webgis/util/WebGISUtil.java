package com.esri.arcgis.webgis.util;

import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the front controller, the storage services and the DR services.
 */
public final class WebGISUtil {
    private static final Logger logger = LoggerFactory.getLogger(WebGISUtil.class);

    private WebGISUtil() {
    }

    /**
     * The time since start as "h:mm:ss.SSS"; with a message, that message is printed and logged
     * with the time and the argument.
     */
    public static String getExecutionTime(long startTime, Messages message, String arg) {
        long millis = Math.max(0L, System.currentTimeMillis() - startTime);
        String time = String.format("%d:%02d:%02d.%03d", millis / 3600000L, (millis / 60000L) % 60, (millis / 1000L) % 60,
                millis % 1000L);
        if (message != null) {
            String text = message.getMessage(time, arg == null ? "" : arg);
            logger.info(text);
            System.out.println(text);
        }
        return time;
    }

    /** The date as a file-name part: yyyy-MM-dd-HH-mm-ss. */
    public static String normalizeDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(date);
    }

    /**
     * Writes the config JSON, with the backup name and time, as webgis-config.json into the
     * folder; returns the file's path.
     */
    public static String storeWebGISConfig(String folder, String backupName, JSONObject config, long timeStamp)
            throws Exception {
        JSONObject json = new JSONObject(config.toString());
        json.put(WebGISConstants.BACKUP_NAME, backupName);
        json.put(WebGISConstants.BACKUP_TIMESTAMP, timeStamp);
        File file = new File(folder, WebGISConstants.WEBGIS_CONFIG_FILE);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** The path with the extension appended when it does not end with it already. */
    public static String getBackupFilePath(String path, String extension) {
        if (path == null || extension == null || extension.isEmpty() || path.endsWith(extension)) {
            return path;
        }
        return path + extension;
    }

    public static String replaceBackwardSlash(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    /**
     * True when the location config names a file store, or when there is none (the default
     * location is a file share).
     */
    public static boolean isFileLocationConfig(String locationConfig) {
        if (locationConfig == null || locationConfig.trim().isEmpty()) {
            return true;
        }
        JSONObject json = new JSONObject(locationConfig);
        return WebGISConstants.LOCATION_CONFIG_FILE_STORE.equalsIgnoreCase(json.optString(WebGISConstants.LOCATION_CONFIG_TYPE));
    }

    /**
     * Asks the server's admin API for its data stores (adminUrl/data/dataStores) and returns the
     * admin URL of the first PRIMARY machine that answers, or null.
     */
    public static String getPrimaryDataStoreAdminURL(String serverAdminUrl, String token, String referer) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("f", "json");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(WebGISConstants.X_ESRI_REQUEST_ID, WebGISConstants.RANDOM_REQUEST_ID);
        headers.put(WebGISConstants.X_ESRI_AUTHORIZATION_REQUEST_HEADER, "Bearer " + token);
        headers.put("Referer", referer);
        JSONObject reply = HttpUtil.httpPost(serverAdminUrl + "/data/dataStores", form, headers);
        JSONArray stores = reply.optJSONArray(WebGISConstants.WEBGIS_DATASTORE_JSON_NAME);
        for (int i = 0; stores != null && i < stores.length(); i++) {
            JSONArray machines = stores.getJSONObject(i).optJSONArray(WebGISConstants.DATASTORE_MACHINES);
            for (int m = 0; machines != null && m < machines.length(); m++) {
                JSONObject machine = machines.getJSONObject(m);
                String url = machine.optString(WebGISConstants.DATASTORE_ADMIN_URL_NAME);
                if (WebGISConstants.DATASTORE_ROLE_PRIMARY.equalsIgnoreCase(machine.optString(WebGISConstants.DATASTORE_ROLE_NAME))
                        && HttpUtil.isURLAvailable(url, System.currentTimeMillis())) {
                    return url;
                }
            }
        }
        return null;
    }
}
