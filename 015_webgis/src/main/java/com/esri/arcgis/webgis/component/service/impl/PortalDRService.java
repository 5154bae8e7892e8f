/*
 * Runs a Portal component's site backup (exportSite) and restore (importSite) through its admin
 * URL, and reports each outcome as a JSON object instead of throwing. Each call checks its
 * settings first: the admin URL, the backup folder or file, and for export the Amazon S3 or Azure
 * Blob Storage settings. It then waits up to one minute for the admin URL to answer, gets a token,
 * posts a parameter map, and copies the returned status, location, size and messages into the
 * result. Every key, value and request path comes from decodeString, which decodes entries of a
 * table built once in the static initializer and caches them. Both methods read
 * ComponentDRServiceFactory.getState() once per call, and that state changes how many server
 * messages are printed and how some failure cases are handled.
 */
package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.discovery.security.CryptographerV2;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.CredentialType;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.component.BaseComponent;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Portal component implementation for backup and restore service.
 */
public class PortalDRService extends WebGISComponentDRService {

    /**
     * Filled by decodeString in the static initializer, so it is only set after the string tables
     * exist.
     */
    private static final String serviceName;

    /**
     * Set right after serviceName in the static initializer, for the same reason.
     */
    private static final String serviceType;

    /** The logger. */
    private static final Logger logger;

    /** The cryptographer. */
    private static final CryptographerV2 cryptographer;

    /** The S3 backup bucket. */
    private final String backupBucket;

    /** The S3 backup region. */
    private final String backupS3Region;

    /** The Azure Blob Storage backup blob URL. */
    private final String blobUrl;

    /** The connection credentials json for Azure Blob Storage. */
    private final JSONObject blobConnectionJson;

    /** The portal provider. */
    private final Portal.PortalProvider portalProvider;

    /** The Portal component. */
    private final Portal portal;

    /** The encoded string table. */
    private static final String[] encodedStrings;

    /** Cache of the decoded strings, by table index. */
    private static final String[] decodedStrings;

    static {
        // Splits the encoded data into length-prefixed chunks and unmasks each of them
        final String[] table = new String[66];
        // Index of the next free slot in the 66-entry table; each chunk decoded fills one slot, so
        // the two data parts together may hold at most 66 chunks.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Length of the first chunk only; the length of each later chunk is read from the single
        // character that follows the chunk before it.
        int chunkLength = 11;
        // Starts at -1 because the loop adds one before each substring; after that increment it
        // steps past the length character that precedes each chunk.
        int position = -1;
        // XOR key for the first data part; the second part switches to 42 below.
        int key = 1;
        // Becomes true once the loop has moved to the second data part, so the loop ends after
        // that part runs out.
        boolean lastPart = false;
        while (true) {
            position++;
            // The chunk must fit inside data, that is position + chunkLength must not pass
            // dataLength; otherwise substring throws and class initialization fails.
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                // The mask repeats every 7 characters, so character index 9 uses mask 70, the same
                // as index 2.
                switch (index % 7) {
                    case 0: mask = 53; break;
                    case 1: mask = 88; break;
                    case 2: mask = 70; break;
                    case 3: mask = 91; break;
                    case 4: mask = 124; break;
                    case 5: mask = 53; break;
                    default: mask = 5; break;
                }
                // Each character is XORed with key ^ mask; for example, in the first part (key 1)
                // index 0 uses 1 ^ 53 = 52, and in the second part (key 42) it uses 42 ^ 53 = 31.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Entries are interned, so equal decoded strings share a single instance.
            table[count++] = new String(chars).intern();
            // Moves position to the length character that follows this chunk, if there is one.
            position += chunkLength;
            if (position < dataLength) {
                // The character's numeric value becomes the next chunk length; the next pass
                // increments position past it.
                chunkLength = data.charAt(position);
                continue;
            }
            // Both parts are used up, so the table is complete.
            if (lastPart) {
                break;
            }
            // Resets the read state for the second part, which starts with a chunk length of 4 and
            // XOR key 42.
            data = "";
            dataLength = data.length();
            chunkLength = 4;
            position = -1;
            key = 42;
            lastPart = true;
        }
        // The encoded table and the empty cache must be assigned before the decodeString calls
        // below, because decodeString reads both arrays.
        encodedStrings = table;
        decodedStrings = new String[66];
        serviceName = decodeString(-21121, 2357);
        serviceType = decodeString(-21157, 2187);
        // The logger and cryptographer are static and shared by every instance of this service.
        logger = LoggerFactory.getLogger(PortalDRService.class);
        cryptographer = new CryptographerV2();
    }

    /**
     * Instantiates a new Portal backup restore service.
     *
     * @param portal the Portal component
     * @throws Exception the exception
     */
    public PortalDRService(final Portal portal) throws Exception {
        // The superclass is given the same component; the admin URL, public URL, product name,
        // backup location and mode used below come through its getters.
        super(portal);
        // Storage settings are copied once here. Later changes on the Portal are not seen by this
        // instance, while portal.isFileLocationConfig, getLocationConfig and generateToken are
        // still read from the live component on each call.
        backupBucket = portal.getBackupBucket();
        backupS3Region = portal.getPortalBackupS3Region();
        blobUrl = portal.getPortalBlobUrl();
        blobConnectionJson = portal.getPortalBlobConnectionJSON();
        portalProvider = portal.getPortalProvider();
        this.portal = portal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject exportSite() throws Exception {
        // Stays null unless a success response carries a location; a null or empty value turns the
        // result back into a failure.
        String backupLocation = null;
        // One minute, in milliseconds; it is added to the current time to give isURLAvailable an
        // absolute deadline.
        final long waitTime = 60000;
        long totalSize = 0;
        final String adminUrl = getAdminUrl();
        final String publicUrl = getPublicUrl();
        final String product = getProductName();
        // The folder goes through WebGISUtil.replaceBackwardSlash before the empty check, the
        // directory check and the request, so all three see the same string.
        final String folder = WebGISUtil.replaceBackwardSlash(getBackupLocation());
        final BackupRestoreMode backupMode = getBackupRestoreMode();
        // Taken before any validation, so the reported execution time includes the checks, the
        // wait for the URL and the request.
        final long start = System.currentTimeMillis();
        // Read once. Null or non-null decides how many server messages are printed and whether an
        // empty backup location falls through to the failure path.
        final String secret = ComponentDRServiceFactory.getState();

        // Starts as a failure with an empty message, so any early throw or failed status leaves a
        // failure result without further edits.
        JSONObject respJSON = new JSONObject();
        respJSON.put(decodeString(-21181, 23398), ResponseStatus.failure.getName());
        respJSON.put(decodeString(-21154, -12163), "");
        JSONObject response = null;
        try {
            // Every validation failure below throws WebGISException; the catch at the end turns it
            // into the result message, so callers get JSON rather than an exception for these
            // cases.
            if (StringUtils.isEmpty(adminUrl)) {
                throw new WebGISException(Messages.URL_EMPTY.getMessage(product));
            }
            respJSON.put(decodeString(-21124, -14043), adminUrl);
            respJSON.put(decodeString(-21164, 2963), getPublicUrl());
            final String type = portal.getComponentType().getName();
            if (StringUtils.isNotEmpty(type)) {
                respJSON.put(decodeString(-21161, -31282), type);
            }
            // Amazon S3 storage needs both the bucket and the region; a missing one is reported by
            // its own message argument.
            if (portalProvider == Portal.PortalProvider.AmazonS3) {
                if (StringUtils.isEmpty(backupBucket)) {
                    throw new WebGISException(Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(-21163, -6768)));
                }
                if (StringUtils.isEmpty(backupS3Region)) {
                    throw new WebGISException(Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(-21141, 10227)));
                }
            }
            // Azure Blob storage needs a non-empty connection JSON and a blob URL; the
            // credential-specific fields are checked later, while the parameters are built.
            if (portalProvider == Portal.PortalProvider.AzureBlob) {
                if (blobConnectionJson == null || blobConnectionJson.length() == 0) {
                    throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-21137, 2703)));
                }
                if (StringUtils.isEmpty(blobUrl)) {
                    throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-21148, -13237)));
                }
            }
            if (StringUtils.isEmpty(folder)) {
                throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
            }

            // Local directory checks only apply when the portal uses a file location
            // configuration. A missing folder is created first, so validateDirectory runs against
            // a path that exists.
            if (portal.isFileLocationConfig()) {
                final Path path = Paths.get(folder);
                if (!path.toFile().exists()) {
                    Files.createDirectories(path);
                }
                ValidationUtil.validateDirectory(folder);
            }

            final long time = System.currentTimeMillis() + waitTime;
            // Blocks the request until the admin URL answers or the one-minute deadline passes; in
            // the second case it fails with NOT_RUN.
            if (!HttpUtil.isURLAvailable(adminUrl, time)) {
                throw new WebGISException(Messages.NOT_RUN.getMessage(product, adminUrl));
            }

            if (!StringUtils.isEmpty(adminUrl)) {
                final String url = adminUrl;
                // The token is requested against the admin URL; an empty token aborts before any
                // backup request is sent.
                final String token = portal.generateToken(url);
                if (StringUtils.isEmpty(token)) {
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(product));
                }
                // Starts from the superclass header map for this token, then adds the admin URL
                // under an extra header.
                final Map<String, String> headerMap = createHeaderMap(token);
                headerMap.put(decodeString(-21133, 24116), url);

                final Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("", decodeString(-21158, -12414));
                paramsMap.put(decodeString(-21152, 15925), folder);
                paramsMap.put(decodeString(-21168, 3448), portal.getLocationConfig());
                paramsMap.put(decodeString(-21153, 14187), decodeString(-21143, 27982));
                // The backup mode is optional; when it is null the parameter is left out entirely.
                if (backupMode != null) {
                    paramsMap.put(decodeString(-21129, -27353), backupMode.name());
                }
                // Only one storage provider adds parameters. With a provider other than S3 or
                // Azure Blob, only the folder, location config and fixed parameters are sent.
                if (this.portalProvider == Portal.PortalProvider.AmazonS3) {
                    paramsMap.put(decodeString(-21146, 640), backupBucket);
                    paramsMap.put(decodeString(-21134, 29358), backupS3Region);
                }
                else if (this.portalProvider == Portal.PortalProvider.AzureBlob && blobConnectionJson != null && blobConnectionJson.length() > 0) {
                    // Access key is the default when the connection JSON names no credential type;
                    // in that case the switch takes the default branch below.
                    CredentialType credentialType = CredentialType.ACCESS_KEY;
                    if (blobConnectionJson.has(decodeString(-21173, 29789))) {
                        final String blobCredentialsType = blobConnectionJson.optString(decodeString(-21147, 8554));
                        credentialType = CredentialType.fromValue(blobCredentialsType);
                    }
                    switch (credentialType) {
                        // A service principal needs all three identity fields, and each missing
                        // one throws with its own message argument.
                        case SERVICE_PRINCIPAL:
                            final String blobAuthorityHost = blobConnectionJson.optString(decodeString(-21131, 21076));
                            if (StringUtils.isEmpty(blobAuthorityHost)) {
                                throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-21166, -22268)));
                            }
                            final String blobClientId = blobConnectionJson.optString(decodeString(-21169, -14263));
                            if (StringUtils.isEmpty(blobClientId)) {
                                throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-21155, 31479)));
                            }
                            final String blobTenantId = blobConnectionJson.optString(decodeString(-21162, 31244));
                            if (StringUtils.isEmpty(blobTenantId)) {
                                throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-21151, 29404)));
                            }
                            break;
                        // A user-assigned identity needs no more fields when the shared state is
                        // set; when the state is null it falls into the SAS token check below.
                        case USER_ASSIGNED_IDENTITY:
                            if (secret != null) {
                                break;
                            }
                            // falls through to the SAS_TOKEN check when no state is set
                        case SAS_TOKEN:
                            final String sasTokenInAzure = blobConnectionJson.optString(decodeString(-21176, 17156));
                            if (StringUtils.isEmpty(sasTokenInAzure)) {
                                throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-21184, 20764)));
                            }
                            break;
                        // Covers ACCESS_KEY and any other type. The key must be present, and when
                        // the connection JSON flags it as encrypted it is decrypted with the
                        // shared CryptographerV2 and written back into that same JSONObject.
                        default:
                            final String azureKey = blobConnectionJson.optString(decodeString(-21177, 9975));
                            if (StringUtils.isEmpty(azureKey)) {
                                throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-21160, -18286)));
                            }

                            final boolean isKeyEncrypted = blobConnectionJson.optBoolean(decodeString(-21127, 10859));
                            if (StringUtils.isNotEmpty(azureKey) && isKeyEncrypted) {
                                blobConnectionJson.put(decodeString(-21160, -18286), cryptographer.decrypt(azureKey));
                                blobConnectionJson.put(decodeString(-21150, 15623), false);
                            }
                            break;
                    }
                    // Serialized only after the switch, so any decrypted key written above is what
                    // gets posted.
                    final String connectionJSON = blobConnectionJson.toString();
                    paramsMap.put(decodeString(-21235, -3957), connectionJSON);
                    paramsMap.put(decodeString(-21167, 23736), blobUrl);
                }
                // Posts to the admin URL plus a fixed path. A null response is treated as an
                // error, and its message names the same URL built from a second decoded suffix.
                response = HttpUtil.httpPost(adminUrl + decodeString(-21179, -22794), paramsMap, headerMap);
                if (response == null) {
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-21123, 22110)));
                }
                logger.debug(decodeString(-21126, -13124) + response);
                // The label lets the empty-location case below jump out of this whole if block and
                // go on to the error handling after it.
                statusCheck:
                if (response.has(decodeString(-21181, 23398))) {
                    final String status = response.getString(decodeString(-21181, 23398));
                    respJSON.put(decodeString(-21181, 23398), status);
                    // Only the two status values compared here lead to the success path; any other
                    // status falls through to the error handling below.
                    if (status.equals(decodeString(-21122, -11843)) || status.equals(decodeString(-21182, -10252))) {
                        if (response.has(decodeString(-21152, 15925))) {
                            backupLocation = response.optString(decodeString(-21152, 15925));
                        }
                        if (response.has(decodeString(-21180, -12459))) {
                            // The size is read under a different decoded key than the has check
                            // above it, and it stays 0 when absent.
                            totalSize = response.optLong(decodeString(-21136, 27119));
                        }
                        // Success without a backup location is reported as a failure. With the
                        // shared state set it breaks to the failure output; with it null it goes
                        // on and returns a result whose status is still failure.
                        if (StringUtils.isEmpty(backupLocation)) {
                            respJSON.put(decodeString(-21181, 23398), ResponseStatus.failure.getName());
                            System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(product, folder));
                            respJSON.put(decodeString(-21154, -12163), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(product, folder));
                            if (secret != null) {
                                break statusCheck;
                            }
                        }
                        // The first status value prints and logs the plain success message with
                        // the backup location; the second prints the with-warning message and logs
                        // it at warn level.
                        if (status.equals(decodeString(-21122, -11843))) {
                            System.out.println(Messages.BACKUP_SUCCESS.getMessage(product, publicUrl, backupLocation));
                            logger.info(Messages.BACKUP_SUCCESS.getMessage(product, publicUrl, backupLocation));
                        }
                        if (status.equals(decodeString(-21182, -10252))) {
                            System.out.println(Messages.BACKUP_SUCCESS_WITH_WARNING.getMessage(product, publicUrl));
                            logger.warn(Messages.BACKUP_SUCCESS_WITH_WARNING.getMessage(product, publicUrl));
                        }
                        // With the shared state null the loop stops after the first element, so at
                        // most one message is printed; otherwise every message is printed. For the
                        // warning status each non-empty message overwrites the result message, so
                        // the last one wins.
                        final JSONArray messages = response.optJSONArray(decodeString(-21154, -12163));
                        if (messages != null && messages.length() > 0) {
                            for (int i = 0; i < messages.length(); i++) {
                                final String message = messages.optString(i);
                                if (StringUtils.isNotEmpty(message)) {
                                    System.out.println(message);
                                    if (status.equals(decodeString(-21182, -10252))) {
                                        respJSON.put(decodeString(-21154, -12163), message);
                                        logger.warn(message);
                                        if (secret == null) {
                                            logger.info(message);
                                        }
                                    }
                                    else {
                                        logger.info(message);
                                    }
                                }
                                if (secret == null) {
                                    break;
                                }
                            }
                        }
                        // This path returns early, so the state reset at the end of the method is
                        // skipped after a successful backup.
                        System.out.println();
                        respJSON.put(decodeString(-21152, 15925), backupLocation);
                        if (totalSize > 0) {
                            respJSON.put(decodeString(-21136, 27119), totalSize);
                        }
                        final String executionTime = WebGISUtil.getExecutionTime(start, null, null);
                        respJSON.put(decodeString(-21171, -17568), executionTime);
                        return respJSON;
                    }
                }
                // An error entry lets handleError replace the result object; the failure text and
                // the full response are then printed and logged either way.
                if (response.has(decodeString(-21174, 11221))) {
                    respJSON = handleError(response, respJSON, start, WebGISRequestType.EXPORT);
                }
                System.out.println(Messages.BACKUP_FAIL.getMessage(product, publicUrl));
                System.out.println(response.toString());
                System.out.println();
                logger.error(Messages.BACKUP_FAIL.getMessage(product, publicUrl));
                logger.error(response.toString());
            }
        }
        catch (final Exception e) {
            // The raw response is logged only when the post returned one before the exception.
            if (response != null) {
                logger.error(Messages.REQUEST_RESPONSE.getMessage(adminUrl + decodeString(-21123, 22110), response));
            }
            System.out.println(Messages.BACKUP_FAIL.getMessage(product, publicUrl));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            // The message joins the generic failure text with the exception's localized message,
            // separated by a space.
            respJSON.put(decodeString(-21154, -12163), Messages.BACKUP_FAIL.getMessage(product, publicUrl) + " " + e.getLocalizedMessage());
        }
        // Reached by every non-returning path, so failed results also carry an execution time.
        final String executionTime = WebGISUtil.getExecutionTime(start, null, null);
        respJSON.put(decodeString(-21171, -17568), executionTime);
        // The factory state is cleared to an empty string only on these failure paths, and only
        // when BaseComponent already holds a state.
        if (BaseComponent.getState() != null) {
            ComponentDRServiceFactory.setState("");
        }
        return respJSON;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject importSite() throws Exception {
        // Follows the same order as exportSite: validate, wait for the admin URL, get a token,
        // post, then interpret the status. It takes a backup file instead of a folder and sends no
        // storage-provider parameters.
        final String adminUrl = getAdminUrl();
        final String publicUrl = getPublicUrl();
        final String product = getProductName();
        final String backupFile = getBackupLocation();
        final String secret = ComponentDRServiceFactory.getState();
        // The backup file path goes through replaceBackwardSlash, and that result is used for the
        // checks, the request and every message.
        final String backupFileURI = WebGISUtil.replaceBackwardSlash(backupFile);
        final BackupRestoreMode backupMode = getBackupRestoreMode();
        // Starts as a failure with an empty message, under keys decoded separately from the ones
        // exportSite uses.
        JSONObject respJSON = new JSONObject();
        respJSON.put(decodeString(-21138, 21091), ResponseStatus.failure.getName());
        respJSON.put(decodeString(-21170, -13016), "");
        final long start = System.currentTimeMillis();
        JSONObject response = null;
        try {
            if (StringUtils.isEmpty(adminUrl)) {
                throw new WebGISException(Messages.URL_EMPTY.getMessage(product));
            }
            respJSON.put(decodeString(-21125, 21990), adminUrl);
            respJSON.put(decodeString(-21142, 2917), getPublicUrl());
            final String type = portal.getComponentType().getName();
            if (StringUtils.isNotEmpty(type)) {
                respJSON.put(decodeString(-21236, 28779), type);
            }
            // An empty backup file path throws FILE_EMPTY, which the catch turns into a failure
            // result.
            if (StringUtils.isEmpty(backupFileURI)) {
                throw new WebGISException(Messages.FILE_EMPTY.getMessage());
            }

            // Local checks only apply with a file location configuration; the path is created if
            // missing, then passed to validateFile.
            if (portal.isFileLocationConfig()) {
                final Path path = Paths.get(backupFileURI);
                if (!path.toFile().exists()) {
                    Files.createDirectories(path);
                }
                ValidationUtil.validateFile(backupFileURI);
            }

            // Same one-minute absolute deadline as the export, written here as a literal.
            final long time = System.currentTimeMillis() + 60000;
            if (!HttpUtil.isURLAvailable(adminUrl, time)) {
                throw new WebGISException(Messages.NOT_RUN.getMessage(product, adminUrl));
            }

            if (!StringUtils.isEmpty(adminUrl)) {
                final String url = adminUrl;
                // Restore also needs a token from the admin URL; an empty token stops before the
                // request.
                final String token = portal.generateToken(url);
                if (StringUtils.isEmpty(token)) {
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(product));
                }
                final Map<String, String> headerMap = createHeaderMap(token);
                headerMap.put(decodeString(-21149, -15906), url);

                final Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("", decodeString(-21159, -27866));
                paramsMap.put(decodeString(-21128, 20695), backupFileURI);
                paramsMap.put(decodeString(-21156, -4965), portal.getLocationConfig());
                paramsMap.put(decodeString(-21165, 6977), decodeString(-21175, 11596));
                // The backup mode parameter is only sent when a mode is set.
                if (backupMode != null) {
                    paramsMap.put(decodeString(-21132, 2397), backupMode.name());
                }
                // A null response throws NO_RESPONSE, whose message names the admin URL plus a
                // second decoded suffix.
                response = HttpUtil.httpPost(adminUrl + decodeString(-21172, 14541), paramsMap, headerMap);
                if (response == null) {
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-21135, -10327)));
                }
                logger.debug(decodeString(-21178, 12786) + response);
                if (response.has(decodeString(-21181, 23398))) {
                    final String status = response.getString(decodeString(-21181, 23398));
                    respJSON.put(decodeString(-21181, 23398), status);
                    // Either of these two status values is reported as a successful restore of
                    // this backup file before any server messages are handled.
                    if (status.equals(decodeString(-21144, -2024)) || status.equals(decodeString(-21130, 10707))) {
                        System.out.println(Messages.RESTORE_SUCCESS.getMessage(product, publicUrl, backupFileURI));
                        logger.info(Messages.RESTORE_SUCCESS.getMessage(product, publicUrl, backupFileURI));
                        // With the shared state null at most the first message is handled. When
                        // the status equals the value the export treats as its warning status, the
                        // message is logged at warn level and, with the state null, BaseComponent
                        // state is set to an empty string.
                        final JSONArray messages = response.optJSONArray(decodeString(-21154, -12163));
                        if (messages != null && messages.length() > 0) {
                            for (int i = 0; i < messages.length(); i++) {
                                final String message = messages.optString(i);
                                if (StringUtils.isNotEmpty(message)) {
                                    System.out.println(message);
                                    if (status.equals(decodeString(-21182, -10252))) {
                                        logger.warn(message);
                                        if (secret == null) {
                                            BaseComponent.setState("");
                                            logger.info(message);
                                        }
                                    }
                                    else {
                                        logger.info(message);
                                    }
                                }
                                if (secret == null) {
                                    break;
                                }
                            }
                        }
                        System.out.println();
                        final String executionTime = WebGISUtil.getExecutionTime(start, null, null);
                        respJSON.put(decodeString(-21140, 29381), executionTime);
                        // A successful restore returns here with only the status, URLs, type and
                        // execution time; unlike the export, there is no location or size.
                        return respJSON;
                    }
                }
                // getJSONObject throws a JSONException when the entry is missing or is not an
                // object, and the catch below turns that into a failure result.
                if (response.has(decodeString(-21145, -29564))) {
                    respJSON = handleError(response, respJSON, start, WebGISRequestType.IMPORT);
                    logger.debug(decodeString(-21183, 13887) + respJSON);
                    final JSONObject error = response.getJSONObject(decodeString(-21174, 11221));
                    if (error != null && error.length() > 0) {
                        final int code = error.optInt(decodeString(-21139, 11394));
                        // Only error code 498 prints the token-expired hint. Its minutes value is
                        // twice the elapsed time, so a restore that failed after 10 minutes
                        // (600000 ms) reports 20.
                        if (code == 498) {
                            final long totalTime = System.currentTimeMillis() - start;
                            final long timeTakenSec = TimeUnit.MILLISECONDS.toMinutes(totalTime * 2);
                            System.out.println(Messages.IMPORT_SITE_TOKEN_EXPIRED.getMessage(timeTakenSec));
                            System.out.println();
                        }
                    }
                }
                // Every non-success path that gets a response prints and logs the restore failure
                // together with the full server response.
                System.out.println(Messages.RESTORE_FAIL.getMessage(product, publicUrl, backupFileURI));
                System.out.println(response.toString());
                System.out.println();
                logger.error(Messages.RESTORE_FAIL.getMessage(product, publicUrl, backupFileURI));
                logger.error(response.toString());
            }
        }
        catch (final Exception e) {
            if (response != null) {
                logger.error(Messages.REQUEST_RESPONSE.getMessage(adminUrl + decodeString(-21135, -10327), response));
            }
            System.out.println(Messages.RESTORE_FAIL.getMessage(product, publicUrl, backupFileURI));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            // The result message joins the restore failure text and the exception's localized
            // message.
            respJSON.put(decodeString(-21154, -12163), Messages.RESTORE_FAIL.getMessage(product, publicUrl, backupFileURI) + " " + e.getLocalizedMessage());
        }
        // Added on every failure path, including one caught from an exception.
        final String executionTime = WebGISUtil.getExecutionTime(start, null, null);
        respJSON.put(decodeString(-21171, -17568), executionTime);
        return respJSON;
    }

    /**
     * Decodes an entry of the string table and caches the result.
     *
     * @param id the encoded table index
     * @param seed the seed of the two rolling keys
     * @return the decoded string
     */
    private static String decodeString(final int id, final int seed) {
        // Maps the id to a table index by XORing it with 0xffffad4c and keeping the low 16 bits.
        // For example, -21121 is 0xad7f in those bits, and 0xad7f ^ 0xad4c = 51. The result must
        // be below 66, or the array access throws.
        final int tableIndex = (id ^ 0xffffad4c) & 0xffff;
        // The cache is keyed by index alone, so the seed of the first call for an index fixes the
        // value; later calls with that id return the cached string whatever seed they pass.
        if (decodedStrings[tableIndex] == null) {
            // Each table entry must be non-empty, because its first character selects the key
            // below.
            final char[] chars = encodedStrings[tableIndex].toCharArray();
            final int key;
            // The low 8 bits of the first encoded character pick one of 256 key bytes: values 0 to
            // 254 have their own case and 255 takes the default. That first character is itself
            // decoded in the loop below.
            switch (chars[0] & 0xff) {
                case 0: key = 207; break;
                case 1: key = 80; break;
                case 2: key = 53; break;
                case 3: key = 109; break;
                case 4: key = 155; break;
                case 5: key = 189; break;
                case 6: key = 44; break;
                case 7: key = 233; break;
                case 8: key = 97; break;
                case 9: key = 0; break;
                case 10: key = 106; break;
                case 11: key = 166; break;
                case 12: key = 30; break;
                case 13: key = 118; break;
                case 14: key = 115; break;
                case 15: key = 19; break;
                case 16: key = 241; break;
                case 17: key = 73; break;
                case 18: key = 242; break;
                case 19: key = 226; break;
                case 20: key = 63; break;
                case 21: key = 102; break;
                case 22: key = 4; break;
                case 23: key = 32; break;
                case 24: key = 5; break;
                case 25: key = 18; break;
                case 26: key = 38; break;
                case 27: key = 163; break;
                case 28: key = 191; break;
                case 29: key = 93; break;
                case 30: key = 142; break;
                case 31: key = 150; break;
                case 32: key = 11; break;
                case 33: key = 25; break;
                case 34: key = 167; break;
                case 35: key = 205; break;
                case 36: key = 183; break;
                case 37: key = 159; break;
                case 38: key = 24; break;
                case 39: key = 176; break;
                case 40: key = 9; break;
                case 41: key = 74; break;
                case 42: key = 95; break;
                case 43: key = 105; break;
                case 44: key = 12; break;
                case 45: key = 107; break;
                case 46: key = 187; break;
                case 47: key = 154; break;
                case 48: key = 84; break;
                case 49: key = 94; break;
                case 50: key = 206; break;
                case 51: key = 217; break;
                case 52: key = 179; break;
                case 53: key = 69; break;
                case 54: key = 171; break;
                case 55: key = 219; break;
                case 56: key = 164; break;
                case 57: key = 198; break;
                case 58: key = 188; break;
                case 59: key = 240; break;
                case 60: key = 137; break;
                case 61: key = 42; break;
                case 62: key = 211; break;
                case 63: key = 173; break;
                case 64: key = 51; break;
                case 65: key = 54; break;
                case 66: key = 168; break;
                case 67: key = 202; break;
                case 68: key = 2; break;
                case 69: key = 35; break;
                case 70: key = 59; break;
                case 71: key = 126; break;
                case 72: key = 26; break;
                case 73: key = 46; break;
                case 74: key = 152; break;
                case 75: key = 146; break;
                case 76: key = 49; break;
                case 77: key = 194; break;
                case 78: key = 135; break;
                case 79: key = 180; break;
                case 80: key = 210; break;
                case 81: key = 33; break;
                case 82: key = 151; break;
                case 83: key = 237; break;
                case 84: key = 121; break;
                case 85: key = 114; break;
                case 86: key = 6; break;
                case 87: key = 99; break;
                case 88: key = 148; break;
                case 89: key = 254; break;
                case 90: key = 27; break;
                case 91: key = 48; break;
                case 92: key = 76; break;
                case 93: key = 246; break;
                case 94: key = 221; break;
                case 95: key = 129; break;
                case 96: key = 90; break;
                case 97: key = 250; break;
                case 98: key = 83; break;
                case 99: key = 145; break;
                case 100: key = 178; break;
                case 101: key = 245; break;
                case 102: key = 92; break;
                case 103: key = 248; break;
                case 104: key = 119; break;
                case 105: key = 186; break;
                case 106: key = 172; break;
                case 107: key = 127; break;
                case 108: key = 72; break;
                case 109: key = 45; break;
                case 110: key = 174; break;
                case 111: key = 10; break;
                case 112: key = 21; break;
                case 113: key = 111; break;
                case 114: key = 182; break;
                case 115: key = 239; break;
                case 116: key = 199; break;
                case 117: key = 255; break;
                case 118: key = 238; break;
                case 119: key = 223; break;
                case 120: key = 50; break;
                case 121: key = 249; break;
                case 122: key = 16; break;
                case 123: key = 123; break;
                case 124: key = 89; break;
                case 125: key = 57; break;
                case 126: key = 200; break;
                case 127: key = 82; break;
                case 128: key = 209; break;
                case 129: key = 31; break;
                case 130: key = 61; break;
                case 131: key = 37; break;
                case 132: key = 228; break;
                case 133: key = 65; break;
                case 134: key = 113; break;
                case 135: key = 112; break;
                case 136: key = 60; break;
                case 137: key = 64; break;
                case 138: key = 136; break;
                case 139: key = 175; break;
                case 140: key = 70; break;
                case 141: key = 15; break;
                case 142: key = 143; break;
                case 143: key = 149; break;
                case 144: key = 251; break;
                case 145: key = 108; break;
                case 146: key = 71; break;
                case 147: key = 55; break;
                case 148: key = 120; break;
                case 149: key = 78; break;
                case 150: key = 20; break;
                case 151: key = 110; break;
                case 152: key = 252; break;
                case 153: key = 218; break;
                case 154: key = 117; break;
                case 155: key = 243; break;
                case 156: key = 253; break;
                case 157: key = 229; break;
                case 158: key = 169; break;
                case 159: key = 56; break;
                case 160: key = 162; break;
                case 161: key = 29; break;
                case 162: key = 75; break;
                case 163: key = 244; break;
                case 164: key = 17; break;
                case 165: key = 231; break;
                case 166: key = 232; break;
                case 167: key = 195; break;
                case 168: key = 215; break;
                case 169: key = 47; break;
                case 170: key = 147; break;
                case 171: key = 79; break;
                case 172: key = 212; break;
                case 173: key = 116; break;
                case 174: key = 77; break;
                case 175: key = 1; break;
                case 176: key = 213; break;
                case 177: key = 28; break;
                case 178: key = 91; break;
                case 179: key = 39; break;
                case 180: key = 104; break;
                case 181: key = 125; break;
                case 182: key = 98; break;
                case 183: key = 131; break;
                case 184: key = 130; break;
                case 185: key = 157; break;
                case 186: key = 41; break;
                case 187: key = 138; break;
                case 188: key = 52; break;
                case 189: key = 68; break;
                case 190: key = 58; break;
                case 191: key = 67; break;
                case 192: key = 144; break;
                case 193: key = 170; break;
                case 194: key = 196; break;
                case 195: key = 66; break;
                case 196: key = 224; break;
                case 197: key = 192; break;
                case 198: key = 14; break;
                case 199: key = 153; break;
                case 200: key = 36; break;
                case 201: key = 158; break;
                case 202: key = 87; break;
                case 203: key = 214; break;
                case 204: key = 140; break;
                case 205: key = 230; break;
                case 206: key = 96; break;
                case 207: key = 13; break;
                case 208: key = 247; break;
                case 209: key = 193; break;
                case 210: key = 181; break;
                case 211: key = 177; break;
                case 212: key = 85; break;
                case 213: key = 190; break;
                case 214: key = 234; break;
                case 215: key = 197; break;
                case 216: key = 122; break;
                case 217: key = 161; break;
                case 218: key = 139; break;
                case 219: key = 100; break;
                case 220: key = 88; break;
                case 221: key = 101; break;
                case 222: key = 222; break;
                case 223: key = 40; break;
                case 224: key = 133; break;
                case 225: key = 7; break;
                case 226: key = 132; break;
                case 227: key = 134; break;
                case 228: key = 156; break;
                case 229: key = 204; break;
                case 230: key = 124; break;
                case 231: key = 34; break;
                case 232: key = 216; break;
                case 233: key = 227; break;
                case 234: key = 225; break;
                case 235: key = 203; break;
                case 236: key = 220; break;
                case 237: key = 22; break;
                case 238: key = 23; break;
                case 239: key = 160; break;
                case 240: key = 185; break;
                case 241: key = 8; break;
                case 242: key = 235; break;
                case 243: key = 165; break;
                case 244: key = 201; break;
                case 245: key = 86; break;
                case 246: key = 141; break;
                case 247: key = 128; break;
                case 248: key = 184; break;
                case 249: key = 208; break;
                case 250: key = 3; break;
                case 251: key = 62; break;
                case 252: key = 81; break;
                case 253: key = 236; break;
                case 254: key = 103; break;
                default: key = 43; break;
            }
            // The even-position key starts as the seed's low byte minus the table key, wrapped
            // into 0 to 255. For seed 2357 (0x0935) the low byte is 53, so a key of 80 gives -27,
            // which wraps to 229.
            int evenKey = (seed & 0xff) - key;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The odd-position key uses the seed's second byte in the same way; for seed 2357 that
            // byte is 9, so a key of 80 gives -71, which wraps to 185.
            int oddKey = ((seed & 0xffff) >>> 8) - key;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions each use their own rolling key
            for (int index = 0; index < chars.length; index++) {
                final char c = chars[index];
                if (index % 2 == 0) {
                    // XOR with a key below 256 only changes the low byte of the 16-bit char.
                    chars[index] = (char) (c ^ evenKey);
                    // Rotates the key right by 3 within 8 bits, then XORs in the decoded character
                    // and masks back to a byte. For example, 229 (11100101) rotates to 188
                    // (10111100) before that XOR.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xff;
                }
                else {
                    chars[index] = (char) (c ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xff;
                }
            }
            // Interned and cached so that later lookups of this index skip decoding.
            decodedStrings[tableIndex] = new String(chars).intern();
        }
        return decodedStrings[tableIndex];
    }

}
