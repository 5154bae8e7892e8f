/*
 * Implements StorageService for cloud object stores by sending HTTP PUT and GET requests to the
 * container URL plus an object key. Subclasses supply credentials through authHeaders and may
 * reshape URLs by overriding objectUrl. putBackup writes the configuration into the input folder,
 * zips the folder into a temporary directory and uploads the zip under the backup folder.
 * getBackup downloads the named package to a temp file and unzips it into the given folder. Both
 * return timings and a location. One HttpClient is shared by all instances.
 */
package com.esri.arcgis.webgis.storageservice;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.util.WebGISUtil;
import com.esri.arcgis.webgis.util.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Shared part of the cloud storage services: objects are put and fetched over HTTP under a
 * container URL (S3 bucket or Azure Blob container); the backup package is the zip of the
 * staging folder, stored under webgisdr-backup/.
 */
public abstract class ObjectStoreStorageService implements StorageService {
    /**
     * One client for every instance and request; authentication is added per request, not on the
     * client.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String containerUrl;
    private final String backupName;

    protected ObjectStoreStorageService(String containerUrl, String backupName) {
        if (containerUrl == null || containerUrl.isEmpty()) {
            throw new WebGISException(Messages.EMPTY_PARAMETER.getMessage(WebGISConstants.WEBGIS_LOCATION));
        }
        // A trailing delimiter is ensured so objectUrl can append keys directly; a URL given with
        // or without it yields the same object URLs.
        this.containerUrl = containerUrl.endsWith(WebGISConstants.CLOUD_DELIMITER) ? containerUrl
                : containerUrl + WebGISConstants.CLOUD_DELIMITER;
        this.backupName = backupName;
    }

    /** Headers or query of the provider's credentials. */
    protected abstract Map<String, String> authHeaders();

    /**
     * Every request, error message and reported location builds its URL here, so a subclass
     * override changes all of them.
     */
    protected String objectUrl(String key) {
        return containerUrl + key;
    }

    @Override
    public void put(String key, File inputFile) throws WebGISException {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(objectUrl(key)))
                    .PUT(HttpRequest.BodyPublishers.ofFile(inputFile.toPath()));
            // authHeaders is called for each request, so credential changes in a subclass take
            // effect without rebuilding anything.
            authHeaders().forEach(request::header);
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Integer division keeps only 2xx: 204 gives 2 and passes, while 404 gives 4 and fails
            // with the response body in the message.
            if (response.statusCode() / 100 != 2) {
                throw new WebGISException("HTTP " + response.statusCode() + " " + response.body());
            }
        } catch (WebGISException e) {
            throw e;
        } catch (Exception e) {
            throw new WebGISException(e.getMessage() + " " + objectUrl(key), e);
        }
    }

    @Override
    public InputStream getAsInputStream(String key) throws WebGISException {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(objectUrl(key))).GET();
            authHeaders().forEach(request::header);
            HttpResponse<InputStream> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() / 100 != 2) {
                // The stream is closed before throwing because the caller never receives it; any
                // non-2xx status is reported as a missing file.
                response.body().close();
                throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(objectUrl(key)));
            }
            // The caller owns the returned stream and must close it, as getBackup does with
            // try-with-resources.
            return response.body();
        } catch (WebGISException e) {
            throw e;
        } catch (Exception e) {
            throw new WebGISException(e.getMessage() + " " + objectUrl(key), e);
        }
    }

    @Override
    public JSONObject getBackup(String tmpdir, BackupRestoreMode mode) throws Exception {
        long start = System.currentTimeMillis();
        // The key is the backup folder, the delimiter, then the file path derived from the
        // configured backup name.
        String key = WebGISConstants.CLOUD_BACKUP_FOLDER_NAME + WebGISConstants.CLOUD_DELIMITER
                + WebGISUtil.getBackupFilePath(backupName, WebGISConstants.WEBGIS_BACKUP_EXTENSION);
        File zip = File.createTempFile("webgisdr", WebGISConstants.WEBGIS_BACKUP_EXTENSION);
        try {
            try (InputStream in = getAsInputStream(key)) {
                Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            JSONObject result = new JSONObject();
            // The download time is taken from start before unzipping begins.
            result.put(WebGISConstants.WEBGIS_DOWNLOAD_TIME, WebGISUtil.getExecutionTime(start, null, null));
            ZipUtil.unzip(zip.getPath(), tmpdir);
            Files.deleteIfExists(zip.toPath());
            result.put(WebGISConstants.WEBGIS_UNZIP_TIME, WebGISUtil.getExecutionTime(start, Messages.UNZIP_TIME_TAKEN, ""));
            result.put(WebGISConstants.WEBGIS_BACKUP_LOCATION, tmpdir);
            return result;
        } finally {
            // The finally block also removes the temp zip when the download or unzip fails; after
            // a success it finds nothing to delete.
            Files.deleteIfExists(zip.toPath());
        }
    }

    @Override
    public JSONObject putBackup(String input, JSONObject webGISJson, BackupRestoreMode mode) throws Exception {
        long start = System.currentTimeMillis();
        // The package name is the normalized start time, the delimiter, then the mode name such as
        // FULL.
        String name = WebGISUtil.normalizeDate(new Date(start)) + WebGISConstants.FILE_NAME_DELIMITER + mode.name();
        // The configuration is written into the input folder before zipping so that it is packaged
        // with the backup.
        WebGISUtil.storeWebGISConfig(input, name, webGISJson, start);
        File tmp = Files.createTempDirectory("webgisdr").toFile();
        try {
            String zip = ZipUtil.packageToZip(tmp.getPath(), input, name);
            JSONObject result = new JSONObject();
            result.put(WebGISConstants.WEBGIS_ZIP_TIME, WebGISUtil.getExecutionTime(start, Messages.ZIP_TIME_TAKEN, ""));
            // The key uses the file name packageToZip actually produced, so the uploaded object
            // and the reported location agree.
            String key = WebGISConstants.CLOUD_BACKUP_FOLDER_NAME + WebGISConstants.CLOUD_DELIMITER + new File(zip).getName();
            put(key, new File(zip));
            Files.deleteIfExists(new File(zip).toPath());
            result.put(WebGISConstants.WEBGIS_UPLOAD_TIME, WebGISUtil.getExecutionTime(start, null, null));
            result.put(WebGISConstants.WEBGIS_BACKUP_LOCATION, objectUrl(key));
            return result;
        } finally {
            // The temporary directory is removed quietly whether the upload succeeded or threw.
            FileUtils.deleteQuietly(tmp);
        }
    }

    @Override
    public boolean canPut() throws WebGISException {
        return true;
    }
}
