/*
 * Keeps storage keys as files under one base directory and creates and reads zip backups there.
 * The constructor validates the base directory from the storage JSON and, optionally, a backup
 * file name under it. put and getAsInputStream map a key to a path through keyToFullPath, which
 * rejects any path that resolves outside the base directory. putBackup stores the configuration in
 * the input folder and zips it into the base directory, and getBackup unzips the configured backup
 * into a temporary directory.
 */
package com.esri.arcgis.webgis.storageservice.file;

import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.storageservice.ProviderType;
import com.esri.arcgis.webgis.storageservice.StorageService;
import com.esri.arcgis.webgis.util.Args;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;
import com.esri.arcgis.webgis.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStorageService implements StorageService {
    private static final String[] STRINGS = decodeAll(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "");
    private final static Logger logger = LoggerFactory.getLogger(FileStorageService.class);
    /**
     * Assigned only after the directory passes validation, so every method after construction sees
     * a validated directory.
     */
    private String basedir = null;
    /**
     * Stays empty when no backup name is given or the named file fails validation.
     */
    private String backupName = "";

    // string constants are kept XOR-encoded and decoded once at class load
    private static String[] decodeAll(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 7;
                        break;
                    case 2:
                        mask = 27;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    public FileStorageService(JSONObject storageJSON) {
        // The base directory is required; an empty or missing value ends construction with an
        // exception.
        String baseDir = storageJSON.optString(STRINGS[6]);

        try {
            if (StringUtils.isEmpty(baseDir)) {
                throw new WebGISException(STRINGS[7]);
            }
        } catch (Exception e) {
            throw e;
        }

        try {
            ValidationUtil.validateDirectory(baseDir);
            basedir = baseDir;
        } catch (Exception e) {
            logger.debug(STRINGS[11] + baseDir, e);
            throw new WebGISException(STRINGS[11] + baseDir, e);
        }

        // only the backup file name is configured; it is resolved against basedir
        String name = storageJSON.optString(STRINGS[10]);

        if (!StringUtils.isEmpty(name)) {
            try {
                String path = basedir + File.separator + name;
                ValidationUtil.validateFile(path);
                backupName = name;
            } catch (Exception e) {
                // A backup name that does not resolve to a valid file is only logged, so
                // construction still succeeds.
                logger.debug(STRINGS[8] + basedir + File.separator + name, e);
            }
        }
        logger.info(STRINGS[9] + basedir);
    }

    public String getBasedir() {
        return basedir;
    }

    public String getBackupName() {
        return backupName;
    }

    // this method stores the file at the given key location. intermediate directories are created if needed
    @Override
    public void put(String key, File inputFile) throws WebGISException {
        logger.debug(STRINGS[4] + key);
        // Resolving the key first means a key that escapes basedir fails before any directory or
        // file is created.
        String full_path = keyToFullPath(key);
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            createDirs(full_path);
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(full_path);
            IOUtils.copy(in, out);
        } catch (Exception e) {
            throw new WebGISException(STRINGS[5] + full_path, e);
        } finally {
            // Both streams are closed even if the copy fails; either may still be null if opening
            // failed.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    // this method returns a file as an InputStream
    @Override
    public InputStream getAsInputStream(String key) throws WebGISException {
        logger.debug(STRINGS[0] + key);
        String full_path = keyToFullPath(key);
        try {
            // A missing file is reported with its own message, separate from other read failures.
            return new BufferedInputStream(new FileInputStream(full_path));
        } catch (FileNotFoundException e) {
            throw new WebGISException(STRINGS[2] + full_path, e);
        } catch (Exception e) {
            throw new WebGISException(STRINGS[1] + full_path, e);
        }
    }

    // this method maps the given key to a path under basedir
    protected String keyToFullPath(String key) throws WebGISException {
        String full_path;
        boolean inside;
        try {
            full_path = basedir + File.separator + key;
            full_path = full_path.replace('/', File.separatorChar);
            // Any failure while resolving the path, such as an I/O error during canonicalization,
            // is reported as an invalid key.
            inside = isUnderBasedir(full_path);
        } catch (Exception e) {
            throw new WebGISException(STRINGS[3] + key, e);
        }
        if (!inside) {
            throw new WebGISException(STRINGS[3] + key);
        }
        return full_path;
    }

    // this method checks that the given path resolves to basedir or a location below it
    private boolean isUnderBasedir(String path) throws java.io.IOException {
        // Both paths are made canonical, so "." and ".." segments are resolved before the
        // comparison.
        String base = new File(basedir + File.separator).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator in the prefix keeps a sibling such as /data2/x from matching base
        // /data, while /data/a/b.txt matches and /data/../x, which becomes /x, is rejected.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    // this method creates all the directories except the last part of the filename (key)
    protected void createDirs(String fullpath) throws WebGISException {
        try {
            File file = new File(fullpath);
            File parentFile = file.getParentFile();
            // The parent always exists because the full path is built as basedir plus a separator
            // plus the key.
            parentFile.mkdirs();
        } catch (Exception e) {
            throw new WebGISException(STRINGS[19], e);
        }
    }

    // this method unzips the configured backup file into the directory given in the argument.
    @Override
    public JSONObject getBackup(String tmpdir, BackupRestoreMode mode) throws Exception {
        long startTime = System.currentTimeMillis();

        try {
            if (StringUtils.isEmpty(basedir)) {
                throw new WebGISException(Messages.EMPTY_PARAMETER.getMessage(STRINGS[25]));
            }
        } catch (Exception e) {
            throw e;
        }

        // With an empty backupName this is basedir followed by a separator; the final backup file
        // path comes from WebGISUtil.getBackupFilePath.
        String backupDir = basedir + File.separator + backupName;
        backupDir = WebGISUtil.getBackupFilePath(backupDir, STRINGS[26]);
        logger.info(Messages.UNZIP_BACKUP_FILE.getMessage(backupDir));
        System.out.println(Messages.UNZIP_BACKUP_FILE.getMessage(backupDir));
        System.out.println();
        ZipUtil.unzip(backupDir, tmpdir);
        String totalTime = WebGISUtil.getExecutionTime(startTime, Messages.UNZIP_TIME_TAKEN, "");
        JSONObject retJson = new JSONObject();

        try {
            retJson.put(STRINGS[20], totalTime);
            // The result reports success only when the temporary directory holds at least one
            // entry after unzipping, and then also returns that directory.
            if (new File(tmpdir).list().length > 0) {
                retJson.put(STRINGS[22], STRINGS[24]);
                retJson.put(STRINGS[27], tmpdir);
            } else {
                retJson.put(STRINGS[23], STRINGS[21]);
            }
        } catch (Exception e) {
            throw e;
        }

        return retJson;
    }

    /*
     * This method stores the webgis config under the input folder and then
     * zips that folder into basedir, named after the backup time and mode.
     */
    @Override
    public JSONObject putBackup(String input, JSONObject webGISJson, BackupRestoreMode mode) throws Exception {
        Args.checkForNull(mode);
        JSONObject retJson = new JSONObject();
        String backupDir;
        long startTime = System.currentTimeMillis();
        String Date_Time = WebGISUtil.normalizeDate(new Date(startTime));
        // The backup name joins the normalized start time with the mode name, with no separator
        // between them.
        backupDir = Date_Time + "" + mode.name();
        String configPath = WebGISUtil.storeWebGISConfig(input, backupDir, webGISJson, startTime);
        try {
            // When no configuration file was written, an empty JSON object is returned and nothing
            // is zipped.
            if (StringUtils.isEmpty(configPath) || !new File(configPath).exists()) {
                return retJson;
            }
        } catch (Exception e) {
            throw e;
        }
        logger.debug(Messages.ZIP_BACKUP_FILE.getMessage());
        System.out.println(Messages.ZIP_BACKUP_FILE.getMessage());
        // The zip is written into basedir from the input folder, and an empty result is treated as
        // failure.
        String result = ZipUtil.packageToZip(basedir, input, backupDir);
        String totalTime = WebGISUtil.getExecutionTime(startTime, Messages.ZIP_TIME_TAKEN, "");

        try {
            retJson.put(STRINGS[15], totalTime);
            if (!StringUtils.isEmpty(result)) {
                retJson.put(STRINGS[13], STRINGS[16]);
                retJson.put(STRINGS[12], result);
                // On success the result also names the file system provider type, so the backup
                // can later be matched to this storage.
                retJson.put(STRINGS[18], ProviderType.FileSystem.getValue());
                logger.info(Messages.BACKUP_FILE_CREATE_SUCCESS.getMessage(result));
                System.out.println(Messages.BACKUP_FILE_CREATE_SUCCESS.getMessage(result));
                System.out.println();
            } else {
                retJson.put(STRINGS[17], STRINGS[14]);
            }
        } catch (Exception e) {
            throw e;
        }
        return retJson;
    }

    @Override
    public boolean canPut() throws WebGISException {
        // Either true is returned or an exception is thrown; false is never returned.
        if (hasWritePermission(basedir)) {
            return true;
        } else {
            throw new WebGISException(Messages.FILESYSTEM_NO_WRITE_PERMISSION.getMessage(basedir));
        }
    }

    // this method checks if it has permissions to write in the given path
    private boolean hasWritePermission(String path) throws WebGISException {
        // An empty path counts as not writable, which makes canPut throw.
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        String abspath;
        try {
            File file = new File(path);
            // The check runs against the absolute form of the path, so a relative basedir is
            // resolved against the current working directory.
            abspath = file.getAbsolutePath();
            return FileUtil.canWrite(abspath);
        } catch (WebGISException e) {
            throw e;
        }
    }

}
