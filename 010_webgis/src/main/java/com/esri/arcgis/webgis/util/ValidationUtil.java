/*
 * Static validation helpers for a backup and restore job: they check filesystem paths, compare the
 * job's configuration JSON for portals, servers and datastores against the current configuration,
 * validate URLs and ports, wait for a component to issue a token, and encrypt or decrypt storage
 * JSON. getValidatedComponents first collects mapping URLs from both sides and reports any job URL
 * missing from the current side; it then hands each matched pair to getValidatedComponent, which,
 * like getValidatedPortals, calls validateBackupRestore for the mode and base-timestamp rules.
 * Accepted entries are returned as the current JSON object with a few job fields copied into it.
 * Some failures print to the console and log, then return null; others log and throw
 * WebGISException. All JSON keys and message fragments come from a shared string table that is
 * filled once at class load, so every method can rely on it.
 */
package com.esri.arcgis.webgis.util;

import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConfigType;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.component.DataStore;
import com.esri.arcgis.webgis.component.Server;
import com.esri.arcgis.webgis.storageservice.ProviderType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; the logger, cryptographer and string table are static and final, and
 * every method is static.
 */
public class ValidationUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ValidationUtil.class);
    /**
     * One instance is shared by encryptStorageJson and decryptStorageJson, so both use the same
     * cipher setup.
     */
    private static final Cryptographer CRYPTOGRAPHER = new Cryptographer();
    // String table, decoded once when the class is loaded
    private static final String[] STRINGS = new String[153];

    static {
        // Fills all 153 slots, and every index used below falls between 0 and 152. Because this
        // runs during class initialisation, the table is complete before any static method can
        // read it.
        for (int i = 0; i < STRINGS.length; i++) {
            STRINGS[i] = decode("");
        }
    }

    /*
     * XORs every character with a rotating five value key.
     */
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the argument string itself is never changed.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by position modulo 5. For example, index 7 gives 7 % 5 = 2, which
            // selects the third key, and index 10 wraps back to the first.
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 63;
                    break;
            }
            // XOR is its own inverse, so running decode again on its output gives back the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal table entries share one String object.
        return new String(chars).intern();
    }

    /**
     * This method is used to validate work directory exists are not. or have
     * access or not
     *
     * @throws Exception
     */
    public static void validateDirectory(String path) throws Exception {

        // Check Folder Path is not empty
        if (path.isEmpty()) {
            // Checks run in this order: empty, existence, directory, writability. Each message
            // therefore describes the first problem found. A null path fails with
            // NullPointerException before this message can be built.
            throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
        }
        // Check Folder Path is Exists or Not.
        if (!new File(path).exists()) {
            // An existence check comes before the type check, so a missing path reports "not
            // exists" rather than "not a folder".
            throw new WebGISException(Messages.FOLDER_NOT_EXISTS.getMessage(path));
        }

        // Check the path is a folder
        if (!new File(path).isDirectory()) {
            // This rejects a path that exists but is a regular file.
            throw new WebGISException(Messages.NOT_FOLDER.getMessage(path));
        }

        // Check has Write access or not..
        if (!FileUtil.canWrite(path)) {
            // Runs last, so this message is only reached for an existing directory.
            throw new WebGISException(Messages.FOLDER_HAS_NO_WRITE_ACCESS.getMessage(path));
        }

    }

    /*
	 * This to check webgisfile exits or not.
     */
    public static void validateFile(String path) throws Exception {
        // Check File Path is not empty
        if (path.isEmpty()) {
            // Same order as validateDirectory, but the path must be a regular file and no access
            // right is checked.
            throw new WebGISException(Messages.FILE_EMPTY.getMessage());
        }

        // Check File Path is Exists or Not.
        if (!new File(path).exists()) {
            // A missing path is reported here before the file-type test runs.
            throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(path));
        }

        // Check the path is a file
        if (!new File(path).isFile()) {
            // This rejects an existing directory or any other non-file entry.
            throw new WebGISException(Messages.NOT_FILE.getMessage(path));
        }
    }

    /*
	 * This method is used to validate WebGIS info from full job package or
	 * resilient file
     */
    public static void validateWebGISInfo(JSONObject info) throws MalformedURLException {
        // Get Portal JSON Array from WebGISInfo.
        JSONArray portals = info.optJSONArray(ComponentType.PORTAL.getJSONName());

        // optJSONArray gives null when the key is absent or not an array, so both a missing and an
        // empty portal list fail here.
        if (portals == null || portals.length() == 0) {
            LOG.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
            // The same message is logged and then thrown, so the failure reaches both the log and
            // the caller.
            throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
        }

        //check for null value
        JSONObject portal = portals.optJSONObject(0);
        // Only the first element is checked; null here means that element is not a JSON object.
        if (portal == null) {
            LOG.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
            // Unlike the log line above, the thrown message is built from the component's display
            // name.
            throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getName()));
        }
    }

    /*
     * This method is used to validate Portal between job zip War file overwrite
     * configuration and current overwrite parameters.
     */
    public static JSONArray getValidatedPortals(JSONArray currentOverwriteJSONArray, JSONArray jobOverwriteJSONArray)
            throws MalformedURLException {
        // The method has three outcomes. It returns an empty array when there is nothing to apply,
        // null when the URLs do not match (after printing why), or an array holding the merged
        // current object. Missing admin URLs or backup-mode problems throw instead.
        JSONArray validOverwritePortals = new JSONArray();

        // check the job JSON
        JSONObject jobOverwirteJSON = jobOverwriteJSONArray.optJSONObject(0);
        JSONObject currentOverwriteJSON = currentOverwriteJSONArray.optJSONObject(0);

        // An absent or empty job entry skips every check and yields the empty array.
        if (jobOverwirteJSON != null && jobOverwirteJSON.length() > 0) {
            String jobPortalName = jobOverwirteJSON.optString(STRINGS[69]);
            String jobUrl = jobOverwirteJSON.optString(STRINGS[58]);
            String jobAdminName = jobOverwirteJSON.optString(STRINGS[70]);
            String jobAdminUrl = jobOverwirteJSON.optString(STRINGS[71]);

            // check the current store JSONOject
            if (currentOverwriteJSON == null || currentOverwriteJSON.length() == 0) {
                // With no current entry, the failure goes to both the console and the error log.
                System.out.println(Messages.FAIL_GET_INFO.getMessage(STRINGS[85], WebGISConfigType.CURRENT.getName()));
                LOG.error(Messages.FAIL_GET_INFO.getMessage(STRINGS[62], WebGISConfigType.CURRENT.getName()));

                // without a current configuration only a nameless job entry can be skipped
                if (StringUtils.isEmpty(jobPortalName)) {
                    return validOverwritePortals;
                }
                System.out.println(STRINGS[66] + jobPortalName);
                LOG.error(STRINGS[90] + jobPortalName);
                // A named job portal with no current counterpart returns null, which callers can
                // tell apart from the empty-array result.
                return null;
            } else {
                // check the admin url
                String currentUrl = currentOverwriteJSON.optString(STRINGS[92]);
                String currentAdminURL = currentOverwriteJSON.optString(STRINGS[104]);
                // job url is not equal to current url or ""
                if (!StringUtils.isEmpty(jobUrl) && !StringUtils.equalsIgnoreCase(jobUrl, currentUrl)) {
                    System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(STRINGS[76], STRINGS[93]));
                    LOG.error(Messages.VALIDATE_PARAM_FAIL.getMessage(STRINGS[84], STRINGS[63]));
                    System.out.println();
                    // Prints the job URL and then the current URL, each under its own heading, so
                    // the mismatch can be read off the console.
                    System.out.println(
                            Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[77], STRINGS[95], STRINGS[87]));
                    LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[102], STRINGS[94], STRINGS[80]));
                    System.out.println(jobUrl);
                    LOG.info(jobUrl);
                    System.out.println();
                    System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[67], STRINGS[64],
                            WebGISConfigType.CURRENT.getName()));
                    LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[59], STRINGS[61],
                            WebGISConfigType.CURRENT.getName()));
                    if (!currentUrl.isEmpty()) {
                        System.out.println(currentUrl);
                        LOG.info(currentUrl);
                    }
                    System.out.println();
                    // The mismatch was reported above, so the method returns null instead of
                    // throwing.
                    return null;
                }
                // neither job admin name nor job url given: the admin urls must match
                if (StringUtils.isEmpty(jobAdminName) && StringUtils.isEmpty(jobUrl)) {
                    // Comparison ignores case, just as the URL check above does; a mismatch prints
                    // both values and returns null.
                    if (!StringUtils.isEmpty(jobAdminUrl)
                            && !StringUtils.equalsIgnoreCase(jobAdminUrl, currentAdminURL)) {
                        System.out.println(
                                Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[79], STRINGS[74], STRINGS[97]));
                        LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[99], STRINGS[78], STRINGS[91]));
                        System.out.println(jobAdminUrl);
                        LOG.info(jobAdminUrl);
                        System.out.println();
                        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[96], STRINGS[103],
                                WebGISConfigType.CURRENT.getName()));
                        LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[72], STRINGS[101],
                                WebGISConfigType.CURRENT.getName()));
                        if (!currentAdminURL.isEmpty()) {
                            System.out.println(currentAdminURL);
                            LOG.info(currentAdminURL);
                        }
                        System.out.println();
                        System.out.println(
                                Messages.VALIDATE_PARAM_FAIL.getMessage(STRINGS[73], STRINGS[83]));
                        LOG.error(Messages.VALIDATE_PARAM_FAIL.getMessage(STRINGS[75], STRINGS[86]));
                        System.out.println();
                        return null;

                    }
                    // With no admin name, URL or admin URL, the job entry cannot be identified, so
                    // this is treated as an error rather than a skip.
                    if (StringUtils.isEmpty(jobAdminUrl)) {
                        LOG.error(Messages.FAIL_GET_INFO.getMessage(STRINGS[82], WebGISConfigType.INCOMING.getName()));
                        throw new WebGISException(
                                Messages.FAIL_GET_INFO.getMessage(STRINGS[100], WebGISConfigType.INCOMING.getName()));
                    }
                }
                // check the timestamp
                long currentBaseTimestamp = currentOverwriteJSON.getLong(STRINGS[98]);
                long jobBaseTimestamp = jobOverwirteJSON.getLong(STRINGS[81]);

                // check the backupRestoreMode
                BackupRestoreMode currentBackupRestoreMode = null;
                BackupRestoreMode jobBackupRestoreMode = null;
                String currentBackupModeStr = currentOverwriteJSON.optString(STRINGS[68]);
                if (!StringUtils.isEmpty(currentBackupModeStr)) {
                    // valueOf matches enum names exactly, including case, and throws
                    // IllegalArgumentException for an unknown name. An empty string leaves the
                    // mode null.
                    currentBackupRestoreMode = BackupRestoreMode.valueOf(currentBackupModeStr);
                }

                String jobBackupmodeStr = jobOverwirteJSON.optString(STRINGS[65]);
                if (!StringUtils.isEmpty(jobBackupmodeStr)) {
                    jobBackupRestoreMode = BackupRestoreMode.valueOf(jobBackupmodeStr);
                }
                // backup Restore Mode validation check
                String componentInfo = STRINGS[60] + jobPortalName;
                // Throws on a mode or timestamp mismatch, so nothing is added to the result array
                // in that case.
                validateBackupRestore(componentInfo, currentBackupRestoreMode, jobBackupRestoreMode, currentBaseTimestamp,
                        jobBaseTimestamp);

                // push the portal
                currentOverwriteJSON.put(STRINGS[88], jobOverwirteJSON.optString(STRINGS[89]));
                validOverwritePortals.put(currentOverwriteJSON);
            }

        }
        return validOverwritePortals;
    }

    /*
     * This method is used to validate WebGIS backup restore mode and check full
     * restore is performed in job or not.
     */
    public static void validateBackupRestore(String hostName, BackupRestoreMode currentBackupRestoreMode,
            BackupRestoreMode jobBackupRestoreMode, long currentBaseBackupTimestamp, long jobBaseBackupTimestamp) {

        // validation : a job mode must exist in the config and be the same
        if (jobBackupRestoreMode != null) {
            // When the job names a mode, the current side must name one too; a missing current
            // mode is an error.
            if (currentBackupRestoreMode == null) {
                LOG.error(Messages.NO_BACKUP_RESTORE_MODE.getMessage(hostName));
                throw new WebGISException(Messages.NO_BACKUP_RESTORE_MODE.getMessage(hostName));
            }

            // Enum constants are singletons, so identity comparison is enough here.
            if (currentBackupRestoreMode != jobBackupRestoreMode) {
                LOG.error(Messages.INVALID_BACKUP_FILE.getMessage(jobBackupRestoreMode.name(),
                        currentBackupRestoreMode.name(), hostName));
                throw new WebGISException(Messages.INVALID_BACKUP_FILE.getMessage(jobBackupRestoreMode.name(),
                        currentBackupRestoreMode.name(), hostName));
            }
        }

        // check the full backup is perfermed or not.
        if (currentBackupRestoreMode != null && currentBackupRestoreMode == BackupRestoreMode.INCREMENTAL) {
            if (currentBaseBackupTimestamp == 0) {
                if (jobBaseBackupTimestamp == 0) {
                    LOG.error(Messages.FULL_BACKUP_REQUIRED.getMessage(hostName));
                    throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(hostName));
                } else {
                    LOG.error(Messages.FULL_RESTORE_REQUIRED.getMessage(hostName));
                    throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(hostName));
                }
            } else if (jobBaseBackupTimestamp > 0 && jobBaseBackupTimestamp != currentBaseBackupTimestamp) {
                // Both timestamps are read as milliseconds since the epoch and formatted with
                // WebGISUtil.getlocalizedDate for the message.
                LOG.error(Messages.INVALID_BASE_TIMESTAMP.getMessage(hostName,
                        WebGISUtil.getlocalizedDate(new Date(jobBaseBackupTimestamp)),
                        WebGISUtil.getlocalizedDate(new Date(currentBaseBackupTimestamp))));
                throw new WebGISException(Messages.INVALID_BASE_TIMESTAMP.getMessage(hostName,
                        WebGISUtil.getlocalizedDate(new Date(jobBaseBackupTimestamp)),
                        WebGISUtil.getlocalizedDate(new Date(currentBaseBackupTimestamp))));
            }
        }
    }

    /*
     * This method is used to validate component backup restore and check
     * component backup /restore and Full import / Export
     */
    public static void validateComponentBackupRestore(WebGISRequestType fullRequestType, String componentInfo,
            BackupRestoreMode backupRestoreMode, long baseBackupTimestamp) {
        // Fails only for INCREMENTAL with a zero base timestamp. EXPORT asks for a full backup and
        // IMPORT for a full restore; any other request type passes even in that state.
        if (backupRestoreMode != null && backupRestoreMode == BackupRestoreMode.INCREMENTAL
                && baseBackupTimestamp == 0) {
            if (fullRequestType == WebGISRequestType.EXPORT) {
                LOG.error(Messages.FULL_BACKUP_REQUIRED.getMessage(componentInfo));
                throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(componentInfo));
            } else if (fullRequestType == WebGISRequestType.IMPORT) {
                LOG.error(Messages.FULL_RESTORE_REQUIRED.getMessage(componentInfo));
                throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(componentInfo));
            }
        }
    }

    /*
     * This method is used to validate the overwrite component and job
     * overwrite. And check the excluded and datastore list.
     */
    public static JSONObject getValidatedComponent(JSONObject currentOverwriteJSON, JSONObject jobOverwirteJSON,
            ComponentType validationComponentType, BackupRestoreMode backupRestoreMode) {
        // If either side is missing, null is returned and no check runs.
        if (currentOverwriteJSON == null || jobOverwirteJSON == null) {
            return null;
        }

        // check the component adminUrl are identical otherwise exclude
        String currentAdminUrl = currentOverwriteJSON.optString(STRINGS[40]);
        String incomingAdminUrl = jobOverwirteJSON.optString(STRINGS[32]);
        // Case is ignored, and optString's non-null default means two missing admin URLs count as
        // equal.
        if (!StringUtils.equalsIgnoreCase(incomingAdminUrl, currentAdminUrl)) {
            String name = currentOverwriteJSON.optString(STRINGS[29]);
            if (!StringUtils.isEmpty(name)) {
                // Cuts the name at the first occurrence of a separator from the table, so only the
                // leading part is printed.
                name = StringUtils.substringBefore(name, STRINGS[9]);
                if (!StringUtils.isEmpty(currentAdminUrl)) {
                    // print followed by println with a leading space puts the label and the URL on
                    // one line.
                    System.out.print(
                            Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[35], name, STRINGS[34]));
                    LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[16], name, STRINGS[20]));
                    System.out.println(" " + currentAdminUrl);
                    LOG.info(currentAdminUrl);
                    System.out.println();
                }
                if (!StringUtils.isEmpty(incomingAdminUrl)) {
                    System.out.print(
                            Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[37], name, STRINGS[36]));
                    LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[18], name, STRINGS[38]));
                    System.out.println(" " + incomingAdminUrl);
                    LOG.info(incomingAdminUrl);
                    System.out.println();
                }

            }
            LOG.error(Messages.SERVER_VALIDATION_FAIL.getMessage(STRINGS[33]));
            // Throws whether or not a name was available to print, so any admin URL mismatch stops
            // the validation.
            throw new WebGISException(Messages.SERVER_VALIDATION_FAIL.getMessage(STRINGS[31]));
        }
        // read the base backup timestamps
        long currentBaseTimestamp = currentOverwriteJSON.getLong(STRINGS[39]);
        long jobBaseTimestamp = jobOverwirteJSON.getLong(STRINGS[25]);

        BackupRestoreMode currentBackupRestoreMode = null;
        BackupRestoreMode jobBackupRestoreMode = null;
        String currentBackupModeStr = currentOverwriteJSON.optString(STRINGS[43]);
        if (!StringUtils.isEmpty(currentBackupModeStr)) {
            currentBackupRestoreMode = BackupRestoreMode.valueOf(currentBackupModeStr);
        }

        String jobBackupModeStr = jobOverwirteJSON.optString(STRINGS[17]);
        if (!StringUtils.isEmpty(jobBackupModeStr)) {
            jobBackupRestoreMode = BackupRestoreMode.valueOf(jobBackupModeStr);
        }
        // if component is server then check base mode of server and job
        if (validationComponentType == ComponentType.SERVER) {
            String host = currentOverwriteJSON.optString(STRINGS[44]);
            String componentInfo = STRINGS[15] + host;
            validateBackupRestore(componentInfo, currentBackupRestoreMode,
                    jobBackupRestoreMode, currentBaseTimestamp, jobBaseTimestamp);

            // push the excluded folders
            currentOverwriteJSON.put(STRINGS[26], jobOverwirteJSON.optString(STRINGS[22]));
            return currentOverwriteJSON;

        }
        // Only SERVER and DATASTORE produce a result; any other type returns null.
        if (validationComponentType != ComponentType.DATASTORE) {
            return null;
        }

        // incremental mode: the datastore ancestors of job and current must match
        if (backupRestoreMode == BackupRestoreMode.INCREMENTAL) {

            JSONArray jobFSDIds = jobOverwirteJSON.optJSONArray(STRINGS[21]);

            // The job side must list at least one ancestor id; otherwise validation fails and
            // names the job datastore.
            if (jobFSDIds == null || jobFSDIds.length() == 0) {
                String dataStoreName = jobOverwirteJSON.optString(STRINGS[27]);
                throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS
                        .getMessage(STRINGS[19], dataStoreName));
            }

            JSONArray currentFSDIds = currentOverwriteJSON.optJSONArray(STRINGS[30]);

            // The current side must also list at least one ancestor id.
            if (currentFSDIds == null || currentFSDIds.length() == 0) {
                String dataStoreName = currentOverwriteJSON.optString(STRINGS[24]);
                throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS
                        .getMessage(STRINGS[45], dataStoreName));
            }

            // Only the common prefix is compared, with case ignored. For example, job [a,b,c]
            // against current [A,B] compares two pairs and passes.
            int length = Math.min(jobFSDIds.length(), currentFSDIds.length());
            for (int i = 0; i < length; i++) {
                String jobFSDId = jobFSDIds.optString(i);
                String currentFSDId = currentFSDIds.optString(i);
                if (!StringUtils.equalsIgnoreCase(jobFSDId, currentFSDId)) {
                    // The message shows the raw values at the first differing position.
                    throw new WebGISException(Messages.DATASTORE_BACKUP_NOT_MATCH
                            .getMessage(STRINGS[14], backupRestoreMode.name(), jobFSDIds.get(i), currentFSDIds.get(i)));
                }
            }
        }

        // every store type of the job must exist in the current datastore
        JSONArray jobStoreTypesJSON = jobOverwirteJSON.optJSONArray(STRINGS[28]);
        JSONArray currentStoreTypesJSON = currentOverwriteJSON.optJSONArray(STRINGS[12]);

        Set<?> jobRootFolders = DataStore.fromJSONStoreTypes(jobStoreTypesJSON);
        Set<?> currentRootFolders = DataStore.fromJSONStoreTypes(currentStoreTypesJSON);

        // Computes the set of job store types minus current store types. For example, job {x,y}
        // with current {x} leaves {y}, so the method returns null.
        Set<Object> scanFolderRemaingStoreFolders = new HashSet<>();
        scanFolderRemaingStoreFolders.addAll(jobRootFolders);
        scanFolderRemaingStoreFolders.removeAll(currentRootFolders);

        // The current datastore covers every job store type, so three job fields are copied into
        // the current object, which is then returned.
        if (scanFolderRemaingStoreFolders.size() == 0) {
            // push the root folder
            currentOverwriteJSON.put(STRINGS[41], jobOverwirteJSON.optString(STRINGS[10]));
            // push the excluded folders
            currentOverwriteJSON.put(STRINGS[13], jobOverwirteJSON.optString(STRINGS[11]));

            // pushing the exclude provider
            currentOverwriteJSON.put(STRINGS[23],
                    jobOverwirteJSON.optJSONArray(STRINGS[42]));
            return currentOverwriteJSON;
        }
        // Some job store type is missing from the current datastore, so the component is left out
        // without an error.
        return null;
    }

    /*
     * Validates the job components against the current ones, matched by mapping
     * url. Returns null if a job mapping url is missing in the current config.
     */
    public static JSONArray getValidatedComponents(
            Collection<WebGISComponent> currentConfigComponents,
            Collection<WebGISComponent> jobConfigComponents,
            ComponentType storingComponentType,
            BackupRestoreMode backupRestoreMode)
            throws JSONException, Exception {
        JSONArray returnArray = new JSONArray();

        // Empty mapping URLs are dropped, and duplicates collapse into one entry.
        Set<String> jobMappingURLS = collectMappingUrls(jobConfigComponents);
        Set<String> currentMappingURLS = collectMappingUrls(currentConfigComponents);

        Set<String> remainingURLS = new HashSet<>(jobMappingURLS);
        // The set difference is case-sensitive, so a job URL that differs from a current one only
        // in case counts as missing. The filtering further down ignores case.
        remainingURLS.removeAll(currentMappingURLS);
        if (remainingURLS.size() > 0) {
            // Every unmatched job component is printed before returning null, and the null result
            // skips all further checks.
            reportMismatches(remainingURLS, jobConfigComponents);
            return null;
        }

        // Every URL here also exists on the current side, so currents always holds at least one
        // entry and currents.get(0) below cannot miss.
        for (String mappingURL : jobMappingURLS) {
            List<WebGISComponent> jobs = filterByMappingUrl(jobConfigComponents,
                    mappingURL);
            List<WebGISComponent> currents = filterByMappingUrl(
                    currentConfigComponents, mappingURL);

            if (jobs != null && jobs.size() > 0) {
                // For servers, only the first job and first current component sharing a URL are
                // compared.
                if (storingComponentType == ComponentType.SERVER) {
                    JSONObject jobJSON = jobs.get(0).toJSON();
                    JSONObject currentJSON = currents.get(0).toJSON();
                    JSONObject returnJSON = getValidatedComponent(
                            currentJSON, jobJSON, storingComponentType,
                            backupRestoreMode);
                    if (returnJSON != null) {
                        returnArray.put(returnJSON);
                    }
                } else if (storingComponentType == ComponentType.DATASTORE) {
                    for (WebGISComponent job : jobs) {
                        // Job entries that are not DataStore objects are skipped.
                        if (job == null || !(job instanceof DataStore)) {
                            continue;
                        }
                        DataStore jobDS = (DataStore) job;
                        Set<?> jobStoreTypes = jobDS.getStoreTypes();
                        Set<Object> jobStoreTypesCopy = new HashSet<>();
                        jobStoreTypesCopy.addAll(jobStoreTypes);
                        boolean valid = false;
                        for (WebGISComponent current : currents) {
                            if (!(current instanceof DataStore)) {
                                continue;
                            }
                            DataStore currentDS = (DataStore) current;
                            Set<?> currentStoreTypes = currentDS.getStoreTypes();

                            // The copy is not refilled for each current store, so each store
                            // removes more of the job's types. With job {a,b}, current1 {a} and
                            // current2 {b}, the set becomes empty at current2, and current2 is
                            // then passed on.
                            jobStoreTypesCopy.removeAll(currentStoreTypes);
                            if (jobStoreTypesCopy.size() == 0) {
                                valid = true;
                                JSONObject currentJSON = current.toJSON();
                                JSONObject jobJSON = job.toJSON();

                                // getValidatedComponent repeats the store-type check using only
                                // this one current store. In the {a,b} example it finds {a} still
                                // missing and returns null.
                                JSONObject returnJSON = getValidatedComponent(
                                        currentJSON, jobJSON,
                                        storingComponentType, backupRestoreMode);

                                if (returnJSON != null) {
                                    returnArray.put(returnJSON);
                                }
                                // Stops at the first current store that empties the set, so each
                                // job datastore adds at most one entry from this loop.
                                break;
                            }
                        }
                        // If no current store covered the types, the first current component is
                        // used. It then usually fails the store-type check, or throws on an admin
                        // URL mismatch.
                        if (!valid) {
                            JSONObject currentJSON = currents.get(0).toJSON();
                            JSONObject jobJSON = job.toJSON();
                            JSONObject returnJSON = getValidatedComponent(
                                    currentJSON, jobJSON,
                                    storingComponentType, backupRestoreMode);

                            if (returnJSON != null) {
                                returnArray.put(returnJSON);
                            }
                        }
                    }
                }

            }
        }
        // Any exception from getValidatedComponent propagates, and the partly filled array is
        // discarded.
        return returnArray;
    }

    /**
     * Every current entry must match some job entry by URL, ignoring case. The first current entry
     * without a match prints both sides and returns false. Null current entries are skipped, and
     * an empty current array returns true.
     */
    private static boolean allPortalsMatch(JSONArray jobOverwriteJSONArray, JSONArray currentJSONArray)
            throws MalformedURLException {

        boolean portalMatch = true;
        for (int i = 0; i < currentJSONArray.length(); i++) {
            JSONObject currentJSONObject = currentJSONArray.optJSONObject(i);
            boolean tempPortalMatch = false;
            if (currentJSONObject != null) {
                String currentPortalUrl = currentJSONObject.optString(STRINGS[46]);
                for (int j = 0; j < jobOverwriteJSONArray.length(); j++) {
                    JSONObject overwriteSetting = jobOverwriteJSONArray.optJSONObject(j);
                    if (overwriteSetting != null) {
                        if (StringUtils.equalsIgnoreCase(currentPortalUrl,
                                overwriteSetting.optString(STRINGS[55]))) {
                            tempPortalMatch = true;
                        }
                    }
                }
                // portalMatch can only be true at this point, so it takes the value of
                // tempPortalMatch.
                portalMatch = portalMatch && tempPortalMatch;
                if (!portalMatch) {
                    System.out
                            .println(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[50], STRINGS[56], STRINGS[51]));
                    LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[47], STRINGS[53], STRINGS[54]));
                    if (!currentPortalUrl.isEmpty()) {
                        System.out.println(currentPortalUrl);
                        LOG.info(currentPortalUrl);
                    }
                    System.out.println();
                    System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(STRINGS[52], STRINGS[48]));
                    LOG.error(Messages.VALIDATE_PARAM_FAIL.getMessage(STRINGS[57], currentPortalUrl, STRINGS[49]));
                    System.out.println();
                    return false;
                }
            }
        }
        return portalMatch;
    }

    /**
     * Performs validation on the incoming URL and check and type and port (if specified) to the current URL Standards
     *
     * @param urlStr    - The incoming URL that needs validation
     * @param httpPort  - HTTP Port
     * @param httpsPort - HTTPS Port
     * @param compName  - Name of the component
     */
    public static boolean validateURLPort(String urlStr, Integer httpPort, Integer httpsPort, String compName)
            throws Exception {
        // Check if the URL string is null or empty
        if (StringUtils.isEmpty(urlStr)) {
            // Checks run in this order: empty string, parse, HTTP port, HTTPS port. The method
            // either returns true or throws; it never returns false.
            throw new WebGISException(Messages.URL_EMPTY.getMessage(compName));
        }

        // Check if this URL can be converted to "URL" datatype
        URL url = toUrl(urlStr);
        // toUrl returns null for strings that either URL or URI parsing rejects.
        if (url == null) {
            throw new WebGISException(Messages.INVALID_URL.getMessage(urlStr));

        }

        // Http Port init
        if (httpPort != null) {
            if (url.getProtocol().equalsIgnoreCase(STRINGS[141])) {
                if (url.getPort() != httpPort && url.getPort() != 80 && url.getPort() != -1) {
                    throw new MalformedURLException(Messages.INVALID_URL_PORT
                            .getMessage(url.getPort(), compName + STRINGS[143] + urlStr));
                }
            }
        }

        // Https Port Init
        if (httpsPort != null) {
            if (url.getProtocol().equalsIgnoreCase(STRINGS[142])) {
                // Same rule for the secure scheme: the configured port, 443, or no port are
                // accepted.
                if (url.getPort() != httpsPort && url.getPort() != 443 && url.getPort() != -1) {
                    throw new MalformedURLException(Messages.INVALID_URL_PORT
                            .getMessage(url.getPort(), compName + STRINGS[144] + urlStr));
                }
            }
        }

        return true;
    }

    /**
     * Determine if URL is secure
     *
     * @param urlStr
     * @return
     */
    public static boolean isHttps(String urlStr) {
        // An empty or null string returns false; a non-empty string that cannot be parsed throws
        // rather than returning false.
        if (!StringUtils.isEmpty(urlStr)) {
            URL url = toUrl(urlStr);
            if (url == null) {
                throw new WebGISException(Messages.INVALID_URL.getMessage(urlStr));

            }
            // The scheme is compared without regard to case.
            return (url.getProtocol().equalsIgnoreCase(STRINGS[152]));
        }
        return false;
    }

    public static boolean isComponentReachable(WebGISComponent component, long endTime) throws Exception {
        Args.checkForNull(component);
        String token = null;
        try {
            String url = component.getAdminUrl();
            // Check if the component is up and running
            if (!HttpUtil.isURLAvailable(url, System.currentTimeMillis() + (5000))) {
                LOG.error(Messages.NOT_RUN.getMessage(component.getProductName(), url));
                return false;
            }
            //Check if the admin credentials are OK
            token = component.generateToken(url);
            // Polls for a token every five seconds until endTime has passed. With endTime at now +
            // 12 s, tokens are requested at about 0, 5, 10 and 15 s; the check after the last
            // request throws.
            while (StringUtils.isEmpty(token)) {
                if (System.currentTimeMillis() > endTime) {
                    LOG.error(Messages.COMPONENT_TOKEN_EMPTY.getMessage(component.getComponentType().getName()));
                    throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY.getMessage(component.getComponentType().getName()));
                }
                // When the sleep is interrupted, the loop skips that token request and checks the
                // deadline again; the catch also clears the thread's interrupt flag.
                try {
                    Thread.sleep(5000);
                    token = component.generateToken(url);
                } catch (InterruptedException e) {
                    // keep waiting until the end time is reached
                }
            }
        } catch (WebGISException we) {
            // WebGISException, including the timeout thrown above, passes through unchanged. Any
            // other exception is wrapped once, keeping its cause.
            throw we;
        } catch (Exception e) {
            LOG.debug(e.getLocalizedMessage(), e);
            throw new WebGISException(e.getLocalizedMessage(), e);
        }

        // Reached only once a non-empty token has been obtained.
        return true;
    }

    /**
     * Get the hostname from the URL
     *
     * @param url - The incoming URL string
     * @return
     * @throws MalformedURLException
     */
    public static String getHostName(String url) throws MalformedURLException {
        String hostName = null;
        // An empty or null input returns null. A non-empty string that is not a valid URL throws
        // MalformedURLException from the URL constructor.
        if (!StringUtils.isEmpty(url)) {
            URL u = new URL(url);
            if (u != null) {
                hostName = u.getHost();
            }
        }
        return hostName;
    }

    public static boolean isSameUrl(String url1, String url2) throws Exception {

        if (StringUtil.isEmpty(url1) || StringUtil.isEmpty(url2)) {
            return false;
        }

        try {
            URI u1 = new URI(url1);
            URI u2 = new URI(url2);
            if (u1 == null || u2 == null) {
                return false;
            }

            if (u1.equals(u2)) {
                return true;
            }

            if (u1.getHost().equalsIgnoreCase(u2.getHost())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // Every failure, including a missing host, is turned into false rather than thrown.
            return false;
        }
    }

    public static String decryptStorageJson(String storageJsonObject) {
        try {
            /* If Storage JSON Object is to be decrypted */
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(storageJsonObject);
            } catch (Exception e) {
                // Input that is not JSON fails with a fixed message instead of the parser's
                // exception.
                throw new WebGISException(STRINGS[0]);
            }

            /*Whether encryption has to be enabled or not */
            boolean encryptionEnabled = false;
            // The flag stays false unless present. getBoolean throws for a non-boolean value, and
            // the outer catch wraps that error.
            if (jsonObject.has(STRINGS[8])) {
                encryptionEnabled = jsonObject.getBoolean(STRINGS[3]);
            }

            // Decrypts only when the flag is set and the encrypted field is present. Otherwise the
            // JSON is returned as parsed, re-serialised.
            if (encryptionEnabled && jsonObject.has(STRINGS[4])) {
                /*Encrypted Json String */
                String encryptedJson = jsonObject.getString(STRINGS[1]);
                String decryptedString = CRYPTOGRAPHER.decrypt(encryptedJson);
                try {
                    // If the decrypted text parses as JSON it is stored as an object; otherwise it
                    // is stored as a plain string.
                    jsonObject.put(STRINGS[5], new JSONObject(decryptedString));
                } catch (Exception e) {
                    jsonObject.put(STRINGS[6], decryptedString);
                }
                // The flag is reset so the returned JSON is marked as no longer encrypted.
                jsonObject.put(STRINGS[2], false);
            }

            return jsonObject.toString();
        } catch (Exception e) {
            // The parse failure above is rethrown as it is, so it keeps its own message instead of
            // being wrapped a second time.
            if (e instanceof WebGISException) {
                throw (WebGISException) e;
            }
            throw new WebGISException(STRINGS[7], e);
        }
    }

    /**
     * Does the opposite of decryptStorageJson: when the object is not flagged as encrypted and
     * carries the plain field, that field's text is encrypted and stored, and the flag is set to
     * true.
     */
    public static String encryptStorageJson(String storageJsonObject) {
        try {
            /* If Storage JSON Object is to be encrypted */
            JSONObject jsonObject = new JSONObject(storageJsonObject);
            /*Whether the object is already encrypted or not */
            boolean encryptionEnabled = false;
            if (jsonObject.has(STRINGS[147])) {
                encryptionEnabled = jsonObject.getBoolean(STRINGS[146]);
            }

            if (!encryptionEnabled && jsonObject.has(STRINGS[148])) {
                /*Not Encrypted Json String */
                String jsonString = jsonObject.get(STRINGS[149]).toString();
                String encryptedString = CRYPTOGRAPHER.encrypt(jsonString);
                jsonObject.put(STRINGS[145], encryptedString);
                jsonObject.put(STRINGS[150], true);
            }

            return jsonObject.toString();
        } catch (Exception e) {
            // Every failure, including input that is not JSON, is wrapped in one WebGISException
            // with a fixed message and the original cause.
            throw new WebGISException(STRINGS[151], e);
        }
    }

    /**
     * Method to validate the JSON object used to configure storages
     *
     * @param jsonObject
     * @return
     * @throws Exception
     */
    public static JSONObject validateStorageson(JSONObject jsonObject) throws Exception {
        // optString never returns null, so a missing provider key comes through as empty and is
        // rejected here.
        String providerStr = jsonObject.optString(STRINGS[106]);
        if (providerStr == null || providerStr.length() == 0) {
            throw new WebGISException(STRINGS[108]);
        }

        if (providerStr == null || providerStr.length() == 0) {
            throw new WebGISException(STRINGS[105]);
        }
        //Enumerator based on string value
        ProviderType provider = ProviderType.fromValue(providerStr);
        if (provider == ProviderType.FileSystem) {
            // the root folder entry must be present
            jsonObject.getString(STRINGS[107]);
        } else if (provider == ProviderType.AmazonS3) {
            // no further checks
        }
        return jsonObject;
    }

    /*
	 * Helper function to convert string url's to url type. URL must have a
	 * valid format. TCP requests will be made using this data type
     */
    private static URL toUrl(String srcUrl) {
        URL url = null;
        try {
            // The URL constructor checks the scheme and overall form; failures are logged at debug
            // level only and give null.
            url = new URL(srcUrl);
        } catch (MalformedURLException e) {
            LOG.debug(e.getLocalizedMessage());
            return null;
        }
        //additional validation to check if this is a URI
        try {
            if (url != null) {
                url.toURI();
            }
        } catch (URISyntaxException e) {
            LOG.debug(e.getLocalizedMessage());
            return null;
        }
        return url;
    }

    /*
	 * Creates a map from source component objects, using the given key. Note:
	 * No validation is performed on the keys.
     */
    private static Map<String, JSONObject> mapByKey(JSONArray components, String key) {
        // A null array gives an empty map.
        Map<String, JSONObject> map = new HashMap<String, JSONObject>();
        if (components == null) {
            return map;
        }
        if (components.length() > 0) {
            for (int i = 0; i < components.length(); i++) {
                JSONObject current = components.optJSONObject(i);
                // Elements that are not objects, and objects with an empty key value, are skipped.
                // When two entries share a key, the later one replaces the earlier.
                if (current != null) {
                    String keyValue = current.optString(key);
                    if (!StringUtils.isEmpty(keyValue)) {
                        map.put(keyValue, current);
                    }
                }
            }
        }
        return map;
    }

    /*
	 * Fetch and prepare full set of mapping urls
     */
    private static Set<String> collectMappingUrls(Collection<WebGISComponent> components) {
        // A null or empty collection gives an empty set.
        Set<String> mappingUrls = new HashSet<String>();
        if (components != null && components.size() > 0) {
            for (WebGISComponent component : components) {
                String mappingURL = component.getMappingUrl();
                // Components with an empty mapping URL are not collected, so they never take part
                // in matching.
                if (!StringUtils.isEmpty(mappingURL)) {
                    mappingUrls.add(mappingURL);
                }
            }
        }

        return mappingUrls;
    }

    /*
	 * Filter components using the given mapping url
     */
    private static List<WebGISComponent> filterByMappingUrl(
            Collection<WebGISComponent> components, String mappingURL) {

        // The result is a new list, so callers can change it without touching the input
        // collection.
        List<WebGISComponent> filtered = new ArrayList<WebGISComponent>();

        if (components == null || components.size() <= 0) {
            return filtered;
        }

        // An empty URL matches nothing, even components whose own mapping URL is empty.
        if (StringUtils.isEmpty(mappingURL)) {
            return filtered;
        }

        for (WebGISComponent component : components) {
            // Comparison ignores case, and the input's iteration order is kept.
            if (StringUtils.equalsIgnoreCase(component.getMappingUrl(), mappingURL)) {
                filtered.add(component);
            }
        }

        return filtered;
    }

    /*
	 * Prints the job components of the given mapping urls to the logger and
	 * console.
     */
    private static void reportMismatches(Set<String> mappingURLS, Collection<WebGISComponent> jobConfigComponents)
            throws JSONException, Exception {
        // Nothing is printed for a null or empty set.
        if (mappingURLS == null || mappingURLS.size() <= 0) {
            return;
        }

        for (String mappingURL : mappingURLS) {
            List<WebGISComponent> mismatched = filterByMappingUrl(jobConfigComponents, mappingURL);
            if (mismatched != null && mismatched.size() > 0) {
                for (WebGISComponent m : mismatched) {
                    String adminURL = m.getAdminUrl();
                    if (m instanceof Server) {
                        System.out.println(Messages.SERVER_VALIDATION_FAIL.getMessage(STRINGS[130]));
                        LOG.error(Messages.SERVER_VALIDATION_FAIL.getMessage(STRINGS[127]));
                        System.out.println();
                        if (!mappingURL.isEmpty()) {
                            // The loop variable is trimmed at a separator from the table. Later
                            // components under the same URL therefore print the trimmed value as
                            // well.
                            mappingURL = StringUtils.substringBefore(mappingURL, STRINGS[111]);
                            System.out.println(mappingURL);
                            LOG.info(mappingURL);
                            System.out.println();
                        }
                        // The admin URL is printed only when present, under its own heading.
                        if (!adminURL.isEmpty()) {
                            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[138], STRINGS[133], STRINGS[134]));
                            LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[139], STRINGS[120], STRINGS[140]));
                            System.out.println(adminURL);
                            LOG.info(adminURL);
                            System.out.println();
                        }

                    } else if (m instanceof DataStore) {
                        // The data sources are read from the component's JSON form so they can be
                        // printed below.
                        JSONArray currentDataSources = m.toJSON().optJSONArray(STRINGS[116]);

                        // Datastores get a parameter-failure message, then the mapping URL, the
                        // admin URL and the data sources, each under its own heading. Components
                        // that are neither servers nor datastores print nothing.
                        System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(STRINGS[118], STRINGS[112]));
                        LOG.error(Messages.VALIDATE_PARAM_FAIL.getMessage(STRINGS[109], STRINGS[122]));
                        System.out.println();
                        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[137], STRINGS[119], STRINGS[113]));
                        LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[110], STRINGS[131], STRINGS[132]));

                        if (!mappingURL.isEmpty()) {
                            System.out.println(mappingURL);
                            LOG.info(mappingURL);
                        }
                        System.out.println();

                        if (!adminURL.isEmpty()) {
                            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[136], STRINGS[123], STRINGS[117]));
                            LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[114], STRINGS[124], STRINGS[115]));
                            if (!adminURL.isEmpty()) {
                                System.out.println(adminURL);
                                LOG.info(adminURL);

                            }
                            System.out.println();
                        }

                        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[125], STRINGS[135], STRINGS[129]));
                        LOG.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(STRINGS[128], STRINGS[126], STRINGS[121]));

                        // The data source array is printed as compact JSON text only when it is
                        // present and not empty.
                        if (currentDataSources != null && currentDataSources.length() > 0) {
                            System.out.println(currentDataSources.toString());
                            LOG.info(currentDataSources.toString());
                        }
                        System.out.println();
                    }
                }

            }
        }
    }
}
