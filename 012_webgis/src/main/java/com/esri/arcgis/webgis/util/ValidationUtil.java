/*
 * Checks local paths, URLs and ports, and compares a current set of portal, server and data store
 * settings with an incoming set. A hard conflict throws WebGISException; a soft one prints the
 * differing values and returns null; a match returns the current JSON with selected incoming
 * fields merged in. getValidatedPortals and getValidatedComponents drive the comparison, and both
 * reach validateBackupRestore, which matches backup modes and, for incremental mode, base
 * timestamps. Data store pairing can call validateDataStore, which asks the server for a token.
 * JSON keys and many labels come from lookupString, which decodes and caches entries of a table
 * filled once when the class loads.
 */
package com.esri.arcgis.webgis.util;

import com.esri.arcgis.discovery.util.DateTimeUtil;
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
 * All members are static, and the private constructor below stops the class from being
 * instantiated.
 */
public class ValidationUtil {

    private static final Logger log = LoggerFactory.getLogger(ValidationUtil.class);

    private ValidationUtil() {
    }

    /**
     * Validate whether the path is a existing writable directory or not.
     *
     */
    public static void validateDirectory(final String dir) throws Exception {

        // The checks run in a fixed order, so the first failing condition decides the message:
        // empty string, then missing path, then not a directory, then no write access as judged by
        // FileUtil.canWrite. A null dir fails at isEmpty with a NullPointerException rather than a
        // WebGISException.
        if (dir.isEmpty()) {
            throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
        }
        if (!new File(dir).exists()) {
            throw new WebGISException(Messages.FOLDER_NOT_EXISTS.getMessage(dir));
        }
        if (!new File(dir).isDirectory()) {
            throw new WebGISException(Messages.NOT_FOLDER.getMessage(dir));
        }
        if (!FileUtil.canWrite(dir)) {
            throw new WebGISException(Messages.FOLDER_HAS_NO_WRITE_ACCESS.getMessage(dir));
        }
    }

    /**
     * Validate whether the path is an existing file or not.
     *
     */
    public static void validateFile(final String filePath) throws Exception {
        // Delegates with a null message, so a missing file reports the plain FILE_NOT_EXISTS text.
        validateFile(filePath, null);
    }

    /**
     * Validate whether the path is an existing file or not.
     *
     */
    public static void validateFile(final String filePath, final String message) throws Exception {
        // A null path throws NullPointerException here. The existence test comes before the isFile
        // test, so a missing path is reported as missing, and an existing directory is reported
        // with NOT_FILE.
        if (filePath.isEmpty()) {
            throw new WebGISException(Messages.FILE_EMPTY.getMessage());
        }
        if (!new File(filePath).exists()) {
            // StringUtil.isEmpty on the caller's message picks one of the two not-found texts. A
            // non-empty message is passed as the first argument of FILE_NOT_EXISTS_MSG, together
            // with the path.
            if (StringUtil.isEmpty(message)) {
                throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(filePath));
            }
            throw new WebGISException(Messages.FILE_NOT_EXISTS_MSG.getMessage(message, filePath));
        }
        if (!new File(filePath).isFile()) {
            throw new WebGISException(Messages.NOT_FILE.getMessage(filePath));
        }
    }

    public static void validateWebGISInfo(JSONObject currentConfig) throws MalformedURLException {
        // This method only checks shape and returns nothing. The portal array must exist and be
        // non-empty, and index 0 must hold a JSON object; later entries are never examined. Each
        // failure is logged before an exception with matching text is thrown.
        JSONArray portalArray = currentConfig.optJSONArray(ComponentType.PORTAL.getJSONName());
        if (portalArray == null || portalArray.length() == 0) {
            log.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
            throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
        }
        // optJSONObject gives null when element 0 is not an object, for example a plain string
        // entry. That case fails here even though the array itself is non-empty.
        JSONObject portalJSON = portalArray.optJSONObject(0);
        if (portalJSON == null) {
            log.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
            throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getName()));
        }
    }

    /**
     * Compares only the first portal object of each array and returns one of three outcomes. An
     * empty array means there was nothing incoming to check. Null means a mismatch was printed. A
     * one-element array holds the current portal object, changed in place. Hard failures throw
     * WebGISException, and getLong throws JSONException when a backup time field is absent.
     * Callers must tell null from empty.
     */
    public static JSONArray getValidatedPortals(final JSONArray currentPortalsJSON, final JSONArray incomingPortalsJSON) throws MalformedURLException {
        final JSONArray portalsJSON = new JSONArray();
        final JSONObject incomingPortalJSON = incomingPortalsJSON.optJSONObject(0);
        final JSONObject currentPortalJSON = currentPortalsJSON.optJSONObject(0);
        // A missing incoming portal, or one with no keys, ends the check with an empty result
        // before any current data is read.
        if (incomingPortalJSON == null || incomingPortalJSON.length() <= 0) {
            return portalsJSON;
        }
        // optString returns an empty string, not null, for an absent key, so the later tests on
        // these four values check for emptiness only.
        String internalComponentId = incomingPortalJSON.optString(lookupString(11996, 4702));
        String incomingProductName = incomingPortalJSON.optString(lookupString(12005, 10360));
        String incomingPortalPrimaryURL = incomingPortalJSON.optString(lookupString(11982, 18534));
        String incomingPortalFailoverURL = incomingPortalJSON.optString(lookupString(11992, 28433));
        // With no current portal, the outcome depends on the incoming internal id read above.
        // Without an id there is nothing to match, and an empty array comes back. With an id, the
        // id is printed and null is returned.
        if (currentPortalJSON == null || currentPortalJSON.length() == 0) {
            System.out.println(Messages.FAIL_GET_INFO.getMessage(lookupString(12028, -21801), WebGISConfigType.CURRENT.getName()));
            log.error(Messages.FAIL_GET_INFO.getMessage(lookupString(12004, 23306), WebGISConfigType.CURRENT.getName()));

            if (StringUtils.isEmpty(internalComponentId)) {
                return portalsJSON;
            }
            System.out.println(lookupString(11976, -31033) + internalComponentId);
            log.error(lookupString(11989, -28866) + internalComponentId);
            return null;
        }
        String currentProductName = currentPortalJSON.optString(lookupString(12007, 8221));
        String currentPortalPrimaryURL = currentPortalJSON.optString(lookupString(11984, 26550));

        // An empty incoming product name skips this check. Otherwise the names are compared
        // ignoring case, so a current name that differs only in case passes. On a mismatch both
        // names are printed, the current one only when it is non-empty, and null is returned.
        if (!StringUtils.isEmpty(incomingProductName) && !StringUtils.equalsIgnoreCase(incomingProductName, currentProductName)) {
            System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(lookupString(12007, 8221), lookupString(12004, 23306)));
            log.error(Messages.VALIDATE_PARAM_FAIL.getMessage(lookupString(12007, 8221), lookupString(12004, 23306)));
            System.out.println();
            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(12007, 8221), lookupString(12004, 23306), lookupString(11972, -9083)));
            log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(12007, 8221), lookupString(12004, 23306), lookupString(11972, -9083)));
            System.out.println(incomingProductName);
            log.info(incomingProductName);
            System.out.println();
            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(12007, 8221), lookupString(12004, 23306), WebGISConfigType.CURRENT.getName()));
            log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(12007, 8221), lookupString(12004, 23306), WebGISConfigType.CURRENT.getName()));
            if (!currentProductName.isEmpty()) {
                System.out.println(currentProductName);
                log.info(currentProductName);
            }
            System.out.println();
            return null;
        }

        // This branch runs only when the incoming portal has neither a primary URL nor a product
        // name, which leaves the failover URL as the only thing that identifies it.
        if (StringUtils.isEmpty(incomingPortalPrimaryURL) && StringUtils.isEmpty(incomingProductName)) {
            // The failover URL must be empty or equal, ignoring case, to the current primary URL.
            // Any other value prints both URLs and returns null. Example: a failover URL equal to
            // the current primary fails this condition, skips the empty test below and goes on to
            // the timestamp checks.
            if (!(StringUtils.isEmpty(incomingPortalFailoverURL) || StringUtils.equalsIgnoreCase(incomingPortalFailoverURL, currentPortalPrimaryURL))) {
                System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11984, 26550), lookupString(12004, 23306), lookupString(11972, -9083)));
                log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11984, 26550), lookupString(12004, 23306), lookupString(11972, -9083)));
                System.out.println(incomingPortalFailoverURL);
                log.info(incomingPortalFailoverURL);
                System.out.println();
                System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11984, 26550), lookupString(12004, 23306), WebGISConfigType.CURRENT.getName()));
                log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11984, 26550), lookupString(12004, 23306), WebGISConfigType.CURRENT.getName()));
                if (!currentPortalPrimaryURL.isEmpty()) {
                    System.out.println(currentPortalPrimaryURL);
                    log.info(currentPortalPrimaryURL);
                }
                System.out.println();
                System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(lookupString(11984, 26550), lookupString(12004, 23306)));
                log.error(Messages.VALIDATE_PARAM_FAIL.getMessage(lookupString(11984, 26550), lookupString(12004, 23306)));
                System.out.println();
                return null;
            }
            // An empty failover URL here means the incoming portal has no identifying URL or name
            // at all. That is treated as a hard error, not a reported mismatch.
            if (StringUtils.isEmpty(incomingPortalFailoverURL)) {
                log.error(Messages.FAIL_GET_INFO.getMessage(lookupString(12004, 23306), WebGISConfigType.INCOMING.getName()));
                throw new WebGISException(Messages.FAIL_GET_INFO.getMessage(lookupString(12004, 23306), WebGISConfigType.INCOMING.getName()));
            }
        }

        // getLong throws JSONException when either field is missing or not numeric. Both
        // configurations must therefore carry backup times, even when the mode turns out to be
        // full.
        final long currentPortalBackupTime = currentPortalJSON.getLong(lookupString(12014, -31486));
        final long incomingPortalBackupTime = incomingPortalJSON.getLong(lookupString(11980, 4310));

        BackupRestoreMode currentBackupMode = null;
        BackupRestoreMode incomingBackupMode = null;
        // A mode string that is not the exact name of a BackupRestoreMode constant makes valueOf
        // throw IllegalArgumentException. An empty string leaves the mode null, which
        // validateBackupRestore treats as no mode.
        String str = currentPortalJSON.optString(lookupString(12024, -23700));
        if (!StringUtils.isEmpty(str)) {
            currentBackupMode = BackupRestoreMode.valueOf(str);
        }
        str = incomingPortalJSON.optString(lookupString(12017, 1808));
        if (!StringUtils.isEmpty(str)) {
            incomingBackupMode = BackupRestoreMode.valueOf(str);
        }

        // When this incoming flag is true, the current mode is forced to FULL and written back
        // into the current portal JSON. validateBackupRestore then requires any incoming mode to
        // be FULL as well, and it skips the timestamp rules.
        if (incomingPortalJSON.optBoolean(lookupString(11970, -21595))) {
            currentBackupMode = BackupRestoreMode.FULL;
            currentPortalJSON.put(lookupString(12017, 1808), currentBackupMode.name());
        }
        // Any mode or timestamp conflict throws here. Only when this returns is the incoming value
        // below copied into the current object and that object returned.
        validateBackupRestore(lookupString(12018, -14270) + internalComponentId, currentBackupMode, incomingBackupMode, currentPortalBackupTime, incomingPortalBackupTime);
        // This put changes the caller's current portal JSON, which is the same object placed in
        // the result array.
        currentPortalJSON.put(lookupString(11990, -10765), incomingPortalJSON.optString(lookupString(11985, 16527)));
        portalsJSON.put(currentPortalJSON);
        return portalsJSON;
    }

    /**
     * Enforces two rules in order. First, an incoming mode requires a current mode, and the two
     * must be equal. Second, only for a current INCREMENTAL mode, the current base time must be
     * non-zero, and a positive incoming time must equal it. productName only labels the messages.
     * Traces: current 1000 against incoming 2000 throws INVALID_BASE_TIMESTAMP; current 0 and
     * incoming 0 throws FULL_BACKUP_REQUIRED; current 0 and incoming 500 throws
     * FULL_RESTORE_REQUIRED; current 1000 and incoming 0 passes.
     */
    public static void validateBackupRestore(final String productName, final BackupRestoreMode currentBackupMode, final BackupRestoreMode incomingBackupMode, final long currentPortalBackupTime, final long incomingPortalBackupTime) {
        if (incomingBackupMode != null) {
            if (currentBackupMode == null) {
                log.error(Messages.NO_BACKUP_RESTORE_MODE.getMessage(productName));
                throw new WebGISException(Messages.NO_BACKUP_RESTORE_MODE.getMessage(productName));
            }
            if (currentBackupMode != incomingBackupMode) {
                log.error(Messages.INVALID_BACKUP_FILE.getMessage(incomingBackupMode.name(), currentBackupMode.name(), productName));
                throw new WebGISException(Messages.INVALID_BACKUP_FILE.getMessage(incomingBackupMode.name(), currentBackupMode.name(), productName));
            }
        }
        // A null current mode, or any mode other than INCREMENTAL, ends the check here, so the
        // time values are ignored in that case.
        if (currentBackupMode == null || currentBackupMode != BackupRestoreMode.INCREMENTAL) {
            return;
        }
        if (currentPortalBackupTime == 0) {
            if (incomingPortalBackupTime == 0) {
                log.error(Messages.FULL_BACKUP_REQUIRED.getMessage(productName));
                throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(productName));
            }
            log.error(Messages.FULL_RESTORE_REQUIRED.getMessage(productName));
            throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(productName));
        }
        // A zero or negative incoming time is accepted as long as the current time is non-zero;
        // only a positive incoming time has to match exactly.
        if (incomingPortalBackupTime > 0) {
            // The comparison uses the raw long values. DateTimeUtil formatting is applied only to
            // build the message text.
            if (incomingPortalBackupTime != currentPortalBackupTime) {
                log.error(Messages.INVALID_BASE_TIMESTAMP.getMessage(productName, DateTimeUtil.getFormattedZonedDateTime(incomingPortalBackupTime),
                        DateTimeUtil.getFormattedZonedDateTime(currentPortalBackupTime)));
                throw new WebGISException(Messages.INVALID_BASE_TIMESTAMP.getMessage(productName, DateTimeUtil.getFormattedZonedDateTime(incomingPortalBackupTime),
                        DateTimeUtil.getFormattedZonedDateTime(currentPortalBackupTime)));
            }
        }
    }

    /**
     * Applies the incremental rule to one side only. With a current INCREMENTAL mode and a zero
     * backup time, EXPORT requests fail with FULL_BACKUP_REQUIRED and IMPORT requests fail with
     * FULL_RESTORE_REQUIRED. Any other request type, mode or non-zero time returns without effect.
     */
    public static void validateComponentBackupRestoreModeAndTimeStamp(final WebGISRequestType requestType, final String productName, final BackupRestoreMode currentBackupMode,
            final long currentComponentBackupTime) {
        if (currentBackupMode == null || currentBackupMode != BackupRestoreMode.INCREMENTAL) {
            return;
        }
        if (currentComponentBackupTime == 0) {
            if (requestType == WebGISRequestType.EXPORT) {
                log.error(Messages.FULL_BACKUP_REQUIRED.getMessage(productName));
                throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(productName));
            } else if (requestType == WebGISRequestType.IMPORT) {
                log.error(Messages.FULL_RESTORE_REQUIRED.getMessage(productName));
                throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(productName));
            }
        }
    }

    /**
     * Checks one current/incoming pair of component JSON objects. When the pair is accepted, it
     * returns the current object after copying selected incoming fields into it. A null on either
     * side returns null. Mismatched product names throw. A data store pair with no shared store
     * type returns null, as does any component type other than server and data store. Both objects
     * must carry the backup time field, because getLong throws JSONException when it is missing.
     */
    public static JSONObject getValidatedComponent(final JSONObject currentComponentJSON, final JSONObject incomingComponentJSON, final ComponentType componentType,
            final BackupRestoreMode currentPortalBackupRestoreMode) {
        if (currentComponentJSON == null || incomingComponentJSON == null) {
            return null;
        }
        String currentProductName = currentComponentJSON.optString(lookupString(12023, -22112));
        String incomingProductName = incomingComponentJSON.optString(lookupString(11997, -802));

        // Names are compared ignoring case, so two empty names are equal and pass. On a mismatch,
        // output is printed only when the current object has a public URL, but the exception is
        // thrown either way.
        if (!StringUtils.equalsIgnoreCase(incomingProductName, currentProductName)) {
            String publicURL = currentComponentJSON.optString(lookupString(12030, 16641));
            if (!StringUtils.isEmpty(publicURL)) {
                // The host label is the part of the public URL before the separator read through
                // lookupString. If the separator is absent, substringBefore returns the whole URL.
                final String host = StringUtils.substringBefore(publicURL, lookupString(11981, -29750));
                if (!StringUtils.isEmpty(currentProductName)) {
                    System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11997, -802), host, lookupString(12025, -4474)));
                    log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11997, -802), host, lookupString(11978, 23793)));
                    System.out.println(" " + currentProductName);
                    log.info(currentProductName);
                    System.out.println();
                }
                if (!StringUtils.isEmpty(incomingProductName)) {
                    System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11997, -802), host, lookupString(11972, -9083)));
                    log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11997, -802), host, lookupString(11972, -9083)));
                    System.out.println(" " + incomingProductName);
                    log.info(incomingProductName);
                    System.out.println();
                }
            }
            log.error(Messages.SERVER_VALIDATION_FAIL.getMessage(lookupString(11997, -802)));
            throw new WebGISException(Messages.SERVER_VALIDATION_FAIL.getMessage(lookupString(11997, -802)));
        }
        final long currentComponentBackupTime = currentComponentJSON.getLong(lookupString(11980, 4310));
        final long incomingComponentBackupTime = incomingComponentJSON.getLong(lookupString(11980, 4310));
        BackupRestoreMode currentComponentBackupMode = null;
        BackupRestoreMode incomingComponentBackupMode = null;
        String str = currentComponentJSON.optString(lookupString(12017, 1808));
        if (!StringUtils.isEmpty(str)) {
            currentComponentBackupMode = BackupRestoreMode.valueOf(str);
        }
        str = incomingComponentJSON.optString(lookupString(12017, 1808));
        if (!StringUtils.isEmpty(str)) {
            incomingComponentBackupMode = BackupRestoreMode.valueOf(str);
        }
        // In the server branch the component's own parsed modes and times go through
        // validateBackupRestore, labelled with the current public URL.
        if (componentType == ComponentType.SERVER) {
            final String ssPublicURL = currentComponentJSON.optString(lookupString(12030, 16641));
            final String compareText = lookupString(11987, 6357) + ssPublicURL;
            validateBackupRestore(compareText, currentComponentBackupMode, incomingComponentBackupMode, currentComponentBackupTime, incomingComponentBackupTime);
            // This changes and returns the caller's current object. The incoming value is copied
            // through optString, so a missing incoming field becomes an empty string.
            currentComponentJSON.put(lookupString(11985, 16527), incomingComponentJSON.optString(lookupString(11985, 16527)));
            return currentComponentJSON;
        } else if (componentType == ComponentType.DATASTORE) {
            // The ancestry checks apply only when the portal mode passed in is INCREMENTAL,
            // whatever mode the data store itself carries.
            if (currentPortalBackupRestoreMode == BackupRestoreMode.INCREMENTAL) {
                // Both directory arrays must be non-empty. Each failure message carries a side
                // label from lookupString and that side's public URL.
                final JSONArray incomingDirectoryJSON = incomingComponentJSON.optJSONArray(lookupString(11983, 25573));
                if (incomingDirectoryJSON == null || incomingDirectoryJSON.length() == 0) {
                    final String dsPublicURL = incomingComponentJSON.optString(lookupString(11995, 2439));
                    throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS.getMessage(lookupString(11977, 15343), dsPublicURL));
                }
                final JSONArray currentDirectoryJSON = currentComponentJSON.optJSONArray(lookupString(12015, 27946));
                if (currentDirectoryJSON == null || currentDirectoryJSON.length() == 0) {
                    final String dsPublicURL = currentComponentJSON.optString(lookupString(11995, 2439));
                    throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS.getMessage(lookupString(12027, 16717), dsPublicURL));
                }

                // Only the common prefix is compared, entry by entry and ignoring case, so extra
                // entries on the longer side are never checked. Example: incoming [a, b, c]
                // against current [A, b] compares two pairs and passes, while [a, x] against [a,
                // b] fails at index 1.
                final int minLen = Math.min(incomingDirectoryJSON.length(), currentDirectoryJSON.length());
                for (int i = 0; i < minLen; ++i) {
                    if (!StringUtils.equalsIgnoreCase(incomingDirectoryJSON.optString(i), currentDirectoryJSON.optString(i))) {
                        throw new WebGISException(Messages.DATASTORE_BACKUP_NOT_MATCH.getMessage(lookupString(12022, -7328), currentPortalBackupRestoreMode.name(), incomingDirectoryJSON.get(i), currentDirectoryJSON.get(i)));
                    }
                }
            }
            // DataStore.fromJSONStoreTypes turns each side's type array into a set. The
            // intersection is computed on a new set, so neither source set changes, and it decides
            // whether the pair matches.
            final JSONArray incomingProductTypes = incomingComponentJSON.optJSONArray(lookupString(11988, 8871));
            final JSONArray currentProductTypes = currentComponentJSON.optJSONArray(lookupString(11988, 8871));
            final Set incomingStoreTypes = DataStore.fromJSONStoreTypes(incomingProductTypes);
            final Set currentStoreTypes = DataStore.fromJSONStoreTypes(currentProductTypes);
            final Set validatedStoreTypes = new HashSet<>();
            validatedStoreTypes.addAll(incomingStoreTypes);
            validatedStoreTypes.retainAll(currentStoreTypes);
            // With at least one shared type, three incoming values replace the current ones and
            // the current object is returned. With none, the pair is dropped by returning null,
            // with no output.
            if (validatedStoreTypes.size() > 0) {
                currentComponentJSON.put(lookupString(12001, -9608), incomingComponentJSON.optString(lookupString(11998, -15828)));
                currentComponentJSON.put(lookupString(11993, 9397), incomingComponentJSON.optString(lookupString(12029, 27587)));
                currentComponentJSON.put(lookupString(12015, 27946), incomingComponentJSON.optJSONArray(lookupString(12015, 27946)));
                return currentComponentJSON;
            }
            return null;
        }
        return null;
    }

    /**
     * Pairs incoming and current components by mapping URL and checks each pair through
     * getValidatedComponent, collecting the accepted current objects. If any incoming mapping URL
     * has no current counterpart, reportMissingComponents prints the differences and null is
     * returned before any pair is checked. Otherwise the result holds zero or more validated JSON
     * objects. Exceptions from validation propagate unchanged.
     */
    public static JSONArray getValidatedComponents(final Collection<WebGISComponent> currentComponents, final Collection<WebGISComponent> incomingComponents, final ComponentType componentType,
            final BackupRestoreMode currentPortalBackupRestoreMode) throws JSONException, Exception {
        final JSONArray validatedComponentsJSON = new JSONArray();
        final Set<String> incomingComponentsMappingURL = collectMappingUrls(incomingComponents);
        final Set<String> currentComponentsMappingURL = collectMappingUrls(currentComponents);
        // This is a set difference: incoming URLs minus current URLs. Example: incoming {A, B}
        // against current {A} leaves {B}, so the call reports B and returns null. Extra current
        // URLs do not affect the result.
        final Set<String> missingComponentsMappingURL = new HashSet<>(incomingComponentsMappingURL);
        missingComponentsMappingURL.removeAll(currentComponentsMappingURL);
        if (missingComponentsMappingURL.size() > 0) {
            reportMissingComponents(missingComponentsMappingURL, incomingComponents);
            return null;
        }
        // Every URL here is also in the current set, so the current list for it holds at least the
        // exact match, and get(0) below finds an element.
        for (final String mappingUrl : incomingComponentsMappingURL) {
            final List<WebGISComponent> incomingComponentsByMappingUrl = filterByMappingUrl(incomingComponents, mappingUrl);
            final List<WebGISComponent> currentComponentsByMappingUrl = filterByMappingUrl(currentComponents, mappingUrl);
            if (incomingComponentsByMappingUrl != null && incomingComponentsByMappingUrl.size() > 0) {
                // For servers only the first component on each side of a mapping URL is compared;
                // any further servers under the same URL are not looked at.
                if (componentType == ComponentType.SERVER) {
                    final JSONObject incomingServerJSON = incomingComponentsByMappingUrl.get(0).toJSON();
                    final JSONObject validatedServerJSON = getValidatedComponent(currentComponentsByMappingUrl.get(0).toJSON(), incomingServerJSON, componentType,
                            currentPortalBackupRestoreMode);
                    if (validatedServerJSON != null) {
                        validatedComponentsJSON.put(validatedServerJSON);
                    }
                } else if (componentType == ComponentType.DATASTORE) {
                    // Each incoming data store is handled on its own. Several incoming stores
                    // under one URL can each add an entry, and they may add the same current store
                    // more than once.
                    for (final WebGISComponent component : incomingComponentsByMappingUrl) {
                        if (component == null || !(component instanceof DataStore)) {
                            continue;
                        }
                        final DataStore incomingDatastore = (DataStore) component;
                        final Set incomingStoreTypes = incomingDatastore.getStoreTypes();
                        boolean continueMatch = false;
                        // An incoming store with no types skips this search and goes straight to
                        // the fallback below.
                        if (incomingStoreTypes != null && incomingStoreTypes.size() > 0) {
                            for (final WebGISComponent component2 : currentComponentsByMappingUrl) {
                                if (component2 instanceof DataStore) {
                                    final DataStore currentDatastore = (DataStore) component2;
                                    final Set currentStoreTypes = currentDatastore.getStoreTypes();
                                    final Set validatedStoreTypes = new HashSet<>();
                                    validatedStoreTypes.addAll(incomingStoreTypes);
                                    validatedStoreTypes.retainAll(currentStoreTypes);
                                    // validateDataStore is called for its checks, which throw when
                                    // the server gives no token or no primary admin URL. The pair
                                    // compared is then component2's JSON against the incoming
                                    // component's JSON.
                                    if (validatedStoreTypes.size() > 0) {
                                        continueMatch = true;
                                        validateDataStore(currentDatastore);
                                        final JSONObject validatedDatastoreJSON = getValidatedComponent(component2.toJSON(), component.toJSON(), componentType,
                                                currentPortalBackupRestoreMode);
                                        if (validatedDatastoreJSON != null) {
                                            validatedComponentsJSON.put(validatedDatastoreJSON);
                                        }
                                        // only the first current data store sharing a store type is used
                                        break;
                                    }
                                }
                            }
                        }

                        // Fallback when no current data store shares a type. The first current
                        // component under the URL is cast to DataStore, refreshed through
                        // validateDataStore and compared. getValidatedComponent returns null when
                        // the store types do not intersect, and in that case nothing is added.
                        if (!continueMatch) {
                            final DataStore secondaryDatastore = (DataStore) currentComponentsByMappingUrl.get(0);
                            final DataStore validatedDatastore = validateDataStore(secondaryDatastore);
                            final JSONObject validatedDatastoreJSON = getValidatedComponent(validatedDatastore.toJSON(), component.toJSON(), componentType, currentPortalBackupRestoreMode);
                            if (validatedDatastoreJSON != null) {
                                validatedComponentsJSON.put(validatedDatastoreJSON);
                            }
                        }
                    }
                }
            }
        }
        return validatedComponentsJSON;
    }

    /**
     * Returns null for null input, and returns the store unchanged when it has no server.
     * Otherwise it gets a token from the server's admin URL, asks WebGISUtil for the primary data
     * store admin URL, and returns the result of updateAdminUrl with that URL. An empty token or
     * an empty primary URL throws WebGISException, so this path needs the server to answer.
     */
    public static DataStore validateDataStore(final DataStore currentDataStore) throws Exception {
        if (currentDataStore == null) {
            return null;
        }
        final Server currentServer = currentDataStore.getServer();
        if (currentServer == null) {
            return currentDataStore;
        }
        String token = currentServer.generateToken(currentServer.getAdminUrl());
        if (StringUtils.isEmpty(token)) {
            throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY.getMessage(currentServer.getProductName()));
        }
        String primaryAdminUrl = WebGISUtil.getPrimaryDataStoreAdminURL(currentServer.getAdminUrl(), token, currentServer.getAdminUrl());
        if (StringUtils.isEmpty(primaryAdminUrl)) {
            throw new WebGISException(Messages.NO_ALIVE_PRIAMRY_DATASTORE_URL.getMessage(currentDataStore.getPublicUrl()));
        }
        final DataStore validatedDataStore = currentDataStore.updateAdminUrl(primaryAdminUrl);
        return validatedDataStore;
    }

    /**
     * Returns true only when, for every non-null incoming object, a field read with one key
     * equals, ignoring case, a different field of some current object. The first incoming object
     * without a match prints its value and returns false at once, so later misses are not
     * reported. Null incoming entries are skipped, and an empty incoming array yields true.
     */
    private static boolean allNamesPresent(final JSONArray currentComponents, final JSONArray incomingComponents) throws MalformedURLException {
        boolean b = true;
        for (int j = 0; j < incomingComponents.length(); ++j) {
            final JSONObject component = incomingComponents.optJSONObject(j);
            boolean match = false;
            if (component != null) {
                final String name = component.optString(lookupString(12019, -19953));
                for (int i = 0; i < currentComponents.length(); ++i) {
                    final JSONObject currentComponent = currentComponents.optJSONObject(i);
                    if (currentComponent != null && StringUtils.equalsIgnoreCase(name, currentComponent.optString(lookupString(12030, 16641)))) {
                        match = true;
                        break;
                    }
                }
                // b can only become false on this line, and the return below follows at once, so b
                // is still true whenever the loop finishes.
                b = (b && match);
                if (!b) {
                    System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(12006, 21159), lookupString(11971, 7915), lookupString(11972, -9083)));
                    log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(12006, 21159), lookupString(12009, -31926), lookupString(11972, -9083)));
                    if (!name.isEmpty()) {
                        System.out.println(name);
                        log.info(name);
                    }
                    System.out.println();
                    System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(lookupString(12006, 21159), lookupString(12009, -31926)));
                    log.error(Messages.VALIDATE_PARAM_FAIL.getMessage(lookupString(12006, 21159), name, lookupString(12009, -31926)));
                    System.out.println();
                    return false;
                }
            }
        }
        return b;
    }

    /**
     * Accepts a URL whose port agrees with the configured ports and throws otherwise, so it never
     * returns false. An empty URL throws URL_EMPTY and an unparsable one throws INVALID_URL, both
     * as WebGISException. A port mismatch throws MalformedURLException naming the port.
     */
    public static boolean validateURLPort(final String url, final Integer httpPort, final Integer httpsPort, final String productName) throws Exception {
        if (StringUtils.isEmpty(url)) {
            throw new WebGISException(Messages.URL_EMPTY.getMessage(productName));
        }
        final URL urlObject = toUrl(url);
        if (urlObject == null) {
            throw new WebGISException(Messages.INVALID_URL.getMessage(url));
        }
        // The first test passes when no HTTP port is set, when the protocol is not the scheme read
        // through lookupString, or when the port equals the configured one, 80, or -1. URL.getPort
        // returns -1 when the URL has no explicit port. Example: with httpPort 8080, a URL of that
        // scheme on port 9000 fails here, while one on port 8080 goes on to the second test.
        // httpPort is unboxed only after it is known to be non-null.
        if ((httpPort == null || !urlObject.getProtocol().equalsIgnoreCase(lookupString(11999, -21184))) || urlObject.getPort() == httpPort || urlObject.getPort() == 80 || urlObject.getPort() == -1) {
            // The second test mirrors the first, using httpsPort and 443. Example: with httpsPort
            // 7443, a URL of this scheme on port 8443 throws, while a URL with no explicit port
            // gives -1 and passes both tests.
            if (httpsPort == null || !urlObject.getProtocol().equalsIgnoreCase(lookupString(11974, 8432)) || urlObject.getPort() == httpsPort || urlObject.getPort() == 443 || urlObject.getPort() == -1) {
                return true;
            }
            throw new MalformedURLException(Messages.INVALID_URL_PORT.getMessage(urlObject.getPort(), productName + lookupString(12008, -32231) + url));
        }
        throw new MalformedURLException(Messages.INVALID_URL_PORT.getMessage(urlObject.getPort(), productName + lookupString(12002, 28136) + url));
    }

    /**
     * A null or empty URL gives false. An unparsable URL throws WebGISException rather than
     * returning false. Otherwise the protocol is compared, ignoring case, with the scheme name
     * read through lookupString.
     */
    public static boolean isHttps(final String url) {
        if (!StringUtils.isEmpty(url)) {
            URL urlObject = toUrl(url);
            if (urlObject == null) {
                throw new WebGISException(Messages.INVALID_URL.getMessage(url));
            }
            return urlObject.getProtocol().equalsIgnoreCase(lookupString(12016, 7521));
        }
        return false;
    }

    /**
     * Works in two stages: a quick availability probe of the admin URL with a 5-second deadline,
     * then polling for a token until endTime. It returns false only when the probe fails, returns
     * true once a token is non-empty, and throws when endTime passes first. endTime is an absolute
     * System.currentTimeMillis value, not a duration.
     */
    public static boolean isComponentReachable(final WebGISComponent component, final long endTime) throws Exception {
        final boolean returnTrue = true;
        final boolean returnFalse = false;
        Args.checkForNull(component);
        try {
            final String adminUrl = component.getAdminUrl();
            if (HttpUtil.isURLAvailable(adminUrl, System.currentTimeMillis() + 5000)) {
                final String url = adminUrl;
                String token = component.generateToken(url);
                // The deadline is checked before each 5-second sleep, so the method can run past
                // endTime by one sleep plus a token request. Example: with endTime 12 seconds
                // ahead, attempts run at about 0, 5, 10 and 15 seconds, and the check at 15
                // seconds throws.
                while (StringUtils.isEmpty(token)) {
                    if (System.currentTimeMillis() > endTime) {
                        log.error(Messages.COMPONENT_TOKEN_EMPTY.getMessage(component.getComponentType().getName()));
                        throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY.getMessage(component.getComponentType().getName()));
                    }
                    try {
                        Thread.sleep(5000);
                        token = component.generateToken(url);
                    } catch (final InterruptedException ex) {
                        // an interrupted wait is ignored and the wait goes on
                    }
                }
                return returnTrue;
            }
            log.error(Messages.NOT_RUN.getMessage(component.getProductName(), adminUrl));
            return returnFalse;
        } catch (final WebGISException ex) {
            throw ex;
        } catch (final Exception ex2) {
            log.debug(ex2.getLocalizedMessage(), ex2);
            throw new WebGISException(ex2.getLocalizedMessage(), ex2);
        }
    }

    /**
     * Returns null for null or empty input. Otherwise java.net.URL parses the text, throwing
     * MalformedURLException when it cannot, and its host is returned; the host is an empty string
     * for URLs that have none.
     */
    public static String getHostName(final String url) throws MalformedURLException {
        String host = null;
        if (!StringUtils.isEmpty(url)) {
            final URL urlObj = new URL(url);
            if (urlObj != null) {
                host = urlObj.getHost();
            }
        }
        return host;
    }

    /**
     * Two URLs count as the same when they are equal or share the same host.
     */
    public static boolean isSameUrl(final String url1, final String url2) throws Exception {
        // Any exception ends in false: a URISyntaxException from bad syntax, or a
        // NullPointerException when a URI has no host and getHost returns null.
        try {
            if (StringUtil.isEmpty(url1) || StringUtil.isEmpty(url2)) {
                return false;
            }
            final URI uri1 = new URI(url1);
            final URI uri2 = new URI(url2);
            if (uri1 == null || uri2 == null) {
                return false;
            }
            // Equal URIs match first; otherwise the hosts alone decide, ignoring case. Example:
            // two URLs with different schemes, ports and paths but the same host in different
            // letter case return true.
            if (uri1.equals(uri2)) {
                return true;
            }
            if (uri1.getHost().equalsIgnoreCase(uri2.getHost())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the provider type field and returns the same object it was given. An empty type
     * throws WebGISException, and ProviderType.fromValue maps the string to a provider. For a file
     * system provider, getString requires a further field to be present and throws JSONException
     * when it is missing. An Amazon S3 provider gets no further checks.
     */
    public static JSONObject validateStorageson(final JSONObject current) throws Exception {
        final String type = current.optString(lookupString(11975, 13195));
        if (type == null || type.length() == 0) {
            throw new WebGISException(lookupString(11991, -13763));
        }
        if (type == null || type.length() == 0) {
            throw new WebGISException(lookupString(12011, 6035));
        }
        final ProviderType providerType = ProviderType.fromValue(type);
        if (providerType == ProviderType.FileSystem) {
            current.getString(lookupString(11968, 20881));
        } else if (providerType == ProviderType.AmazonS3) {

        }
        return current;
    }

    /**
     * Parses with java.net.URL and then calls toURI, which adds the stricter URI syntax rules that
     * URL alone does not apply, such as rejecting unescaped spaces. Either failure is logged at
     * debug and returns null, and both callers turn that null into INVALID_URL.
     */
    private static URL toUrl(final String url) {
        URL urlType = null;
        try {
            urlType = new URL(url);
            urlType.toURI();
            return urlType;
        } catch (final MalformedURLException ex) {
            log.debug(ex.getLocalizedMessage());
            return null;
        } catch (URISyntaxException e) {
            log.debug(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Builds a map from each object's value of fieldName to the object. Null entries and empty
     * values are skipped, and a later object with the same value replaces an earlier one. A null
     * or empty array yields an empty map.
     */
    private static Map<String, JSONObject> indexByField(final JSONArray jsonArray, final String fieldName) {
        final Map<String, JSONObject> componentsMap = new HashMap<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject component = jsonArray.optJSONObject(i);
                if (component != null) {
                    final String name = component.optString(fieldName);
                    if (!StringUtils.isEmpty(name)) {
                        componentsMap.put(name, component);
                    }
                }
            }
        }
        return componentsMap;
    }

    /**
     * Gathers the distinct non-empty mapping URLs. Strings are kept exactly as given, so URLs
     * differing only in case are separate entries. A null or empty collection gives an empty set.
     */
    private static Set<String> collectMappingUrls(final Collection<WebGISComponent> components) {
        final Set<String> mappingUrls = new HashSet<>();
        if (components != null && components.size() > 0) {
            for (final WebGISComponent component : components) {
                final String mappingUrl = component.getMappingUrl();
                if (!StringUtils.isEmpty(mappingUrl)) {
                    mappingUrls.add(mappingUrl);
                }
            }
        }
        return mappingUrls;
    }

    /**
     * Returns the components whose mapping URL equals the given one, ignoring case, in iteration
     * order. It returns an empty list, never null, for a null or empty collection or an empty URL.
     */
    private static List<WebGISComponent> filterByMappingUrl(final Collection<WebGISComponent> components, final String mappingUrl) {
        final List<WebGISComponent> componentsByMappingUrl = new ArrayList<>();
        if (components == null || components.size() <= 0 || StringUtils.isEmpty(mappingUrl)) {
            return componentsByMappingUrl;
        }
        for (final WebGISComponent component : components) {
            if (StringUtils.equalsIgnoreCase(component.getMappingUrl(), mappingUrl)) {
                componentsByMappingUrl.add(component);
            }
        }
        return componentsByMappingUrl;
    }

    /**
     * For each missing mapping URL, prints and logs the incoming components that carry it. Servers
     * get a validation failure line, the mapping URL and the admin URL. Data stores get a failure
     * line, the mapping URL, the admin URL and their store type array. Other component types are
     * passed over. Nothing is thrown here; the caller returns null after this.
     */
    private static void reportMissingComponents(final Set<String> missingComponentsMappingURL, final Collection<WebGISComponent> incomingComponents) throws JSONException, Exception {
        if (missingComponentsMappingURL == null || missingComponentsMappingURL.size() <= 0) {
            return;
        }
        for (String mappingUrl : missingComponentsMappingURL) {
            final List<WebGISComponent> currentComponents = filterByMappingUrl(incomingComponents, mappingUrl);
            if (currentComponents != null && currentComponents.size() > 0) {
                for (final WebGISComponent component : currentComponents) {
                    String adminURL = component.getAdminUrl();
                    if (component instanceof Server) {
                        System.out.println(Messages.SERVER_VALIDATION_FAIL.getMessage(lookupString(12031, -14601)));
                        log.error(Messages.SERVER_VALIDATION_FAIL.getMessage(lookupString(11986, -29182)));
                        System.out.println();
                        if (!mappingUrl.isEmpty()) {
                            // mappingUrl is reassigned to its part before a separator, so any
                            // later component in this list under the same URL prints the shortened
                            // form.
                            mappingUrl = StringUtils.substringBefore(mappingUrl, lookupString(12010, -27081));
                            System.out.println(mappingUrl);
                            log.info(mappingUrl);
                            System.out.println();
                        }
                        if (!adminURL.isEmpty()) {
                            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11994, 8935), lookupString(12012, -20568), lookupString(12003, 7006)));
                            log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11973, 3580), lookupString(11969, -8667), lookupString(11972, -9083)));
                            System.out.println(adminURL);
                            log.info(adminURL);
                            System.out.println();
                        }
                    } else if (component instanceof DataStore) {
                        // The store types are read from the component's JSON rather than from
                        // getStoreTypes, and they are printed as the raw array text.
                        final JSONArray storeName = component.toJSON().optJSONArray(lookupString(12026, -10427));
                        System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(lookupString(12000, 3689), lookupString(12013, 26813)));
                        log.error(Messages.VALIDATE_PARAM_FAIL.getMessage(lookupString(12022, -7328), lookupString(12020, -31977)));
                        System.out.println();
                        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(12021, -20238), lookupString(12022, -7328), lookupString(11972, -9083)));
                        log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(12006, 21159), lookupString(12022, -7328), lookupString(11972, -9083)));
                        if (!mappingUrl.isEmpty()) {
                            System.out.println(mappingUrl);
                            log.info(mappingUrl);
                        }
                        System.out.println();
                        if (!adminURL.isEmpty()) {
                            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11973, 3580), lookupString(12022, -7328), lookupString(11972, -9083)));
                            log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11973, 3580), lookupString(12022, -7328), lookupString(11972, -9083)));
                            System.out.println(adminURL);
                            log.info(adminURL);
                            System.out.println();
                        }
                        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11988, 8871), lookupString(12022, -7328), lookupString(11972, -9083)));
                        log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(lookupString(11988, 8871), lookupString(12022, -7328), lookupString(11972, -9083)));
                        if (storeName != null && storeName.length() > 0) {
                            System.out.println(storeName.toString());
                            log.info(storeName.toString());
                        }
                        System.out.println();
                    }
                }
            }
        }
    }

    /**
     * Holds the 63 table entries filled by the static block below; lookupString reads from it by
     * index.
     */
    private static final String[] decodedStrings = new String[63];
    /**
     * A per-index cache of lookupString results, the same size as the table, where null means not
     * yet decoded. Writes are not synchronised, so concurrent callers may decode one entry twice
     * and store equal strings.
     */
    private static final String[] decodeCache = new String[decodedStrings.length];
    /**
     * Runs once at class load, before any method can call lookupString, and fills decodedStrings
     * in order.
     */
    static
    {
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // partLength starts as the length of the first part. After that, each part's length is the
        // character stored just before it.
        int partLength = 11;
        int pos = -1;
        boolean secondPart = false;
        // each part is preceded by its length; the table is stored in two packed blocks
        while (true) {
            // ++pos steps over the length character, or moves to 0 on the first pass. pos then
            // points at the part's first character, which is what the later pos += partLength
            // needs.
            final char[] charArray = packed.substring(++pos, pos + partLength).toCharArray();
            int k = 0;
            do {
                final int key;
                // Each character is XORed with one of seven fixed values, chosen by its position
                // within the part.
                switch (k % 7) {
                case 0: key = 83; break;
                case 1: key = 6; break;
                case 2: key = 59; break;
                case 3: key = 54; break;
                case 4: key = 20; break;
                case 5: key = 117; break;
                default : key = 5;
                }
                charArray[k] ^= key;
                k++;
            } while (k < charArray.length);
            // The result is interned and stored in the next free slot. The counter runs on across
            // both blocks.
            decodedStrings[count++] = new String(charArray).intern();
            // If this block has more text, the character at pos gives the next part's length.
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            // At the end of a block: after the second block the loop stops; after the first, the
            // state resets to read the second block, whose first part length is 8.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = 8;
            pos = -1;
            secondPart = true;
        }
    }

    /**
     * Returns the table string for ordinal, decoding it on first use with keys derived from seed
     * and caching the result. Because the cache is indexed by ordinal alone, later calls with the
     * same ordinal return the cached string whatever seed they pass.
     */
    private static String lookupString(final int ordinal, final int seed) 
    {
        // Maps ordinal to a table index by XOR with 0x2EF4, keeping 16 bits. Example: 12031 is
        // 0x2EFF, which gives index 0x0B, that is 11.
        final int index = (ordinal ^ 0x2EF4) & 0xFFFF; 
        String decoded = decodeCache[index];
        if(decoded == null) 
        {
            final char[] chars = decodedStrings[index].toCharArray();
            final int keyH;
            // The low byte of the entry's first character picks keyH from this fixed 256-way
            // switch. That first character is itself decoded in the loop below.
            switch (chars[0] & 255)
            {
                case 0:
                    keyH = 1;
                    break;
                case 1:
                    keyH = 250;
                    break;
                case 2:
                    keyH = 244;
                    break;
                case 3:
                    keyH = 177;
                    break;
                case 4:
                    keyH = 129;
                    break;
                case 5:
                    keyH = 158;
                    break;
                case 6:
                    keyH = 204;
                    break;
                case 7:
                    keyH = 83;
                    break;
                case 8:
                    keyH = 198;
                    break;
                case 9:
                    keyH = 148;
                    break;
                case 10:
                    keyH = 136;
                    break;
                case 11:
                    keyH = 59;
                    break;
                case 12:
                    keyH = 11;
                    break;
                case 13:
                    keyH = 159;
                    break;
                case 14:
                    keyH = 121;
                    break;
                case 15:
                    keyH = 37;
                    break;
                case 16:
                    keyH = 154;
                    break;
                case 17:
                    keyH = 170;
                    break;
                case 18:
                    keyH = 208;
                    break;
                case 19:
                    keyH = 169;
                    break;
                case 20:
                    keyH = 43;
                    break;
                case 21:
                    keyH = 0;
                    break;
                case 22:
                    keyH = 179;
                    break;
                case 23:
                    keyH = 128;
                    break;
                case 24:
                    keyH = 16;
                    break;
                case 25:
                    keyH = 192;
                    break;
                case 26:
                    keyH = 13;
                    break;
                case 27:
                    keyH = 110;
                    break;
                case 28:
                    keyH = 111;
                    break;
                case 29:
                    keyH = 45;
                    break;
                case 30:
                    keyH = 122;
                    break;
                case 31:
                    keyH = 120;
                    break;
                case 32:
                    keyH = 112;
                    break;
                case 33:
                    keyH = 150;
                    break;
                case 34:
                    keyH = 47;
                    break;
                case 35:
                    keyH = 173;
                    break;
                case 36:
                    keyH = 25;
                    break;
                case 37:
                    keyH = 20;
                    break;
                case 38:
                    keyH = 126;
                    break;
                case 39:
                    keyH = 30;
                    break;
                case 40:
                    keyH = 14;
                    break;
                case 41:
                    keyH = 210;
                    break;
                case 42:
                    keyH = 178;
                    break;
                case 43:
                    keyH = 51;
                    break;
                case 44:
                    keyH = 67;
                    break;
                case 45:
                    keyH = 61;
                    break;
                case 46:
                    keyH = 238;
                    break;
                case 47:
                    keyH = 97;
                    break;
                case 48:
                    keyH = 247;
                    break;
                case 49:
                    keyH = 143;
                    break;
                case 50:
                    keyH = 5;
                    break;
                case 51:
                    keyH = 26;
                    break;
                case 52:
                    keyH = 94;
                    break;
                case 53:
                    keyH = 236;
                    break;
                case 54:
                    keyH = 116;
                    break;
                case 55:
                    keyH = 202;
                    break;
                case 56:
                    keyH = 50;
                    break;
                case 57:
                    keyH = 248;
                    break;
                case 58:
                    keyH = 218;
                    break;
                case 59:
                    keyH = 139;
                    break;
                case 60:
                    keyH = 78;
                    break;
                case 61:
                    keyH = 74;
                    break;
                case 62:
                    keyH = 194;
                    break;
                case 63:
                    keyH = 219;
                    break;
                case 64:
                    keyH = 166;
                    break;
                case 65:
                    keyH = 207;
                    break;
                case 66:
                    keyH = 216;
                    break;
                case 67:
                    keyH = 31;
                    break;
                case 68:
                    keyH = 19;
                    break;
                case 69:
                    keyH = 27;
                    break;
                case 70:
                    keyH = 243;
                    break;
                case 71:
                    keyH = 230;
                    break;
                case 72:
                    keyH = 40;
                    break;
                case 73:
                    keyH = 222;
                    break;
                case 74:
                    keyH = 137;
                    break;
                case 75:
                    keyH = 209;
                    break;
                case 76:
                    keyH = 44;
                    break;
                case 77:
                    keyH = 203;
                    break;
                case 78:
                    keyH = 200;
                    break;
                case 79:
                    keyH = 92;
                    break;
                case 80:
                    keyH = 132;
                    break;
                case 81:
                    keyH = 206;
                    break;
                case 82:
                    keyH = 214;
                    break;
                case 83:
                    keyH = 185;
                    break;
                case 84:
                    keyH = 142;
                    break;
                case 85:
                    keyH = 156;
                    break;
                case 86:
                    keyH = 100;
                    break;
                case 87:
                    keyH = 197;
                    break;
                case 88:
                    keyH = 70;
                    break;
                case 89:
                    keyH = 98;
                    break;
                case 90:
                    keyH = 39;
                    break;
                case 91:
                    keyH = 36;
                    break;
                case 92:
                    keyH = 108;
                    break;
                case 93:
                    keyH = 113;
                    break;
                case 94:
                    keyH = 22;
                    break;
                case 95:
                    keyH = 35;
                    break;
                case 96:
                    keyH = 131;
                    break;
                case 97:
                    keyH = 145;
                    break;
                case 98:
                    keyH = 237;
                    break;
                case 99:
                    keyH = 115;
                    break;
                case 100:
                    keyH = 196;
                    break;
                case 101:
                    keyH = 103;
                    break;
                case 102:
                    keyH = 105;
                    break;
                case 103:
                    keyH = 146;
                    break;
                case 104:
                    keyH = 228;
                    break;
                case 105:
                    keyH = 149;
                    break;
                case 106:
                    keyH = 140;
                    break;
                case 107:
                    keyH = 24;
                    break;
                case 108:
                    keyH = 29;
                    break;
                case 109:
                    keyH = 49;
                    break;
                case 110:
                    keyH = 18;
                    break;
                case 111:
                    keyH = 182;
                    break;
                case 112:
                    keyH = 144;
                    break;
                case 113:
                    keyH = 212;
                    break;
                case 114:
                    keyH = 186;
                    break;
                case 115:
                    keyH = 232;
                    break;
                case 116:
                    keyH = 76;
                    break;
                case 117:
                    keyH = 151;
                    break;
                case 118:
                    keyH = 21;
                    break;
                case 119:
                    keyH = 114;
                    break;
                case 120:
                    keyH = 155;
                    break;
                case 121:
                    keyH = 118;
                    break;
                case 122:
                    keyH = 234;
                    break;
                case 123:
                    keyH = 160;
                    break;
                case 124:
                    keyH = 127;
                    break;
                case 125:
                    keyH = 180;
                    break;
                case 126:
                    keyH = 168;
                    break;
                case 127:
                    keyH = 201;
                    break;
                case 128:
                    keyH = 106;
                    break;
                case 129:
                    keyH = 205;
                    break;
                case 130:
                    keyH = 91;
                    break;
                case 131:
                    keyH = 225;
                    break;
                case 132:
                    keyH = 176;
                    break;
                case 133:
                    keyH = 32;
                    break;
                case 134:
                    keyH = 147;
                    break;
                case 135:
                    keyH = 130;
                    break;
                case 136:
                    keyH = 133;
                    break;
                case 137:
                    keyH = 224;
                    break;
                case 138:
                    keyH = 17;
                    break;
                case 139:
                    keyH = 46;
                    break;
                case 140:
                    keyH = 251;
                    break;
                case 141:
                    keyH = 71;
                    break;
                case 142:
                    keyH = 138;
                    break;
                case 143:
                    keyH = 245;
                    break;
                case 144:
                    keyH = 187;
                    break;
                case 145:
                    keyH = 96;
                    break;
                case 146:
                    keyH = 239;
                    break;
                case 147:
                    keyH = 41;
                    break;
                case 148:
                    keyH = 8;
                    break;
                case 149:
                    keyH = 52;
                    break;
                case 150:
                    keyH = 88;
                    break;
                case 151:
                    keyH = 255;
                    break;
                case 152:
                    keyH = 63;
                    break;
                case 153:
                    keyH = 125;
                    break;
                case 154:
                    keyH = 162;
                    break;
                case 155:
                    keyH = 141;
                    break;
                case 156:
                    keyH = 161;
                    break;
                case 157:
                    keyH = 4;
                    break;
                case 158:
                    keyH = 55;
                    break;
                case 159:
                    keyH = 235;
                    break;
                case 160:
                    keyH = 119;
                    break;
                case 161:
                    keyH = 246;
                    break;
                case 162:
                    keyH = 66;
                    break;
                case 163:
                    keyH = 75;
                    break;
                case 164:
                    keyH = 93;
                    break;
                case 165:
                    keyH = 15;
                    break;
                case 166:
                    keyH = 65;
                    break;
                case 167:
                    keyH = 3;
                    break;
                case 168:
                    keyH = 87;
                    break;
                case 169:
                    keyH = 28;
                    break;
                case 170:
                    keyH = 72;
                    break;
                case 171:
                    keyH = 57;
                    break;
                case 172:
                    keyH = 242;
                    break;
                case 173:
                    keyH = 53;
                    break;
                case 174:
                    keyH = 195;
                    break;
                case 175:
                    keyH = 48;
                    break;
                case 176:
                    keyH = 9;
                    break;
                case 177:
                    keyH = 184;
                    break;
                case 178:
                    keyH = 102;
                    break;
                case 179:
                    keyH = 164;
                    break;
                case 180:
                    keyH = 34;
                    break;
                case 181:
                    keyH = 226;
                    break;
                case 182:
                    keyH = 181;
                    break;
                case 183:
                    keyH = 175;
                    break;
                case 184:
                    keyH = 165;
                    break;
                case 185:
                    keyH = 231;
                    break;
                case 186:
                    keyH = 79;
                    break;
                case 187:
                    keyH = 99;
                    break;
                case 188:
                    keyH = 223;
                    break;
                case 189:
                    keyH = 109;
                    break;
                case 190:
                    keyH = 157;
                    break;
                case 191:
                    keyH = 58;
                    break;
                case 192:
                    keyH = 189;
                    break;
                case 193:
                    keyH = 81;
                    break;
                case 194:
                    keyH = 240;
                    break;
                case 195:
                    keyH = 153;
                    break;
                case 196:
                    keyH = 152;
                    break;
                case 197:
                    keyH = 241;
                    break;
                case 198:
                    keyH = 211;
                    break;
                case 199:
                    keyH = 163;
                    break;
                case 200:
                    keyH = 215;
                    break;
                case 201:
                    keyH = 23;
                    break;
                case 202:
                    keyH = 86;
                    break;
                case 203:
                    keyH = 172;
                    break;
                case 204:
                    keyH = 69;
                    break;
                case 205:
                    keyH = 68;
                    break;
                case 206:
                    keyH = 190;
                    break;
                case 207:
                    keyH = 56;
                    break;
                case 208:
                    keyH = 73;
                    break;
                case 209:
                    keyH = 217;
                    break;
                case 210:
                    keyH = 33;
                    break;
                case 211:
                    keyH = 213;
                    break;
                case 212:
                    keyH = 77;
                    break;
                case 213:
                    keyH = 117;
                    break;
                case 214:
                    keyH = 124;
                    break;
                case 215:
                    keyH = 2;
                    break;
                case 216:
                    keyH = 54;
                    break;
                case 217:
                    keyH = 107;
                    break;
                case 218:
                    keyH = 135;
                    break;
                case 219:
                    keyH = 101;
                    break;
                case 220:
                    keyH = 191;
                    break;
                case 221:
                    keyH = 104;
                    break;
                case 222:
                    keyH = 221;
                    break;
                case 223:
                    keyH = 233;
                    break;
                case 224:
                    keyH = 6;
                    break;
                case 225:
                    keyH = 193;
                    break;
                case 226:
                    keyH = 174;
                    break;
                case 227:
                    keyH = 227;
                    break;
                case 228:
                    keyH = 253;
                    break;
                case 229:
                    keyH = 123;
                    break;
                case 230:
                    keyH = 252;
                    break;
                case 231:
                    keyH = 62;
                    break;
                case 232:
                    keyH = 10;
                    break;
                case 233:
                    keyH = 254;
                    break;
                case 234:
                    keyH = 229;
                    break;
                case 235:
                    keyH = 12;
                    break;
                case 236:
                    keyH = 64;
                    break;
                case 237:
                    keyH = 82;
                    break;
                case 238:
                    keyH = 249;
                    break;
                case 239:
                    keyH = 38;
                    break;
                case 240:
                    keyH = 85;
                    break;
                case 241:
                    keyH = 220;
                    break;
                case 242:
                    keyH = 171;
                    break;
                case 243:
                    keyH = 90;
                    break;
                case 244:
                    keyH = 84;
                    break;
                case 245:
                    keyH = 167;
                    break;
                case 246:
                    keyH = 89;
                    break;
                case 247:
                    keyH = 80;
                    break;
                case 248:
                    keyH = 7;
                    break;
                case 249:
                    keyH = 60;
                    break;
                case 250:
                    keyH = 188;
                    break;
                case 251:
                    keyH = 95;
                    break;
                case 252:
                    keyH = 199;
                    break;
                case 253:
                    keyH = 42;
                    break;
                case 254:
                    keyH = 134;
                    break;
                default:
                    keyH = 183;
                    break;
            }
            // keyA and keyB are the low byte and the next byte of seed, each minus keyH and
            // wrapped into 0 to 255. Example: a seed byte of 16 with keyH 200 gives 16 - 200 + 256
            // = 72.
            int keyL = keyH;
            int keyA = (seed & 0xFF) - keyL; if(keyA < 0) keyA += 256;
            int keyB = ((seed & 0xFFFF) >>> 8) - keyL; if(keyB < 0) keyB += 256;
            // Even positions use keyA and odd positions use keyB. After each character, the key
            // used becomes that decoded character XOR the key rotated right by three bits within a
            // byte, so each output depends on all earlier characters of the same parity.
            for(int i = 0; i < chars.length; ++i) 
            {
                if(i % 2 == 0)
                {
                    chars[i] ^= keyA;
                    keyA = (chars[i] ^ (keyA >>> 3 | keyA << 5)) & 0xFF;
                }
                else
                {
                    chars[i] ^= keyB;
                    keyB = (chars[i] ^ (keyB >>> 3 | keyB << 5)) & 0xFF;
                }
            } 
            // The result is interned and cached, so repeated lookups return the same String
            // instance.
            decodeCache[index] = decoded = new String(chars).intern();
        } 
        return decoded;
    }

}
