/*
 * Backs up and restores a Portal component by posting requests to its admin URL and turning the
 * reply into a JSON result that always carries a status and a message. The constructor copies the
 * storage settings from the Portal once. exportSite checks the settings the configured provider
 * needs and the backup folder, waits for the admin URL, gets a token, posts, and reads the
 * returned status; importSite follows the same path for a backup file. Every key, parameter name
 * and URL suffix comes from decodeString, which reads a table built once in the static block. Both
 * methods share the static flags ComponentDRServiceFactory.flowFlag and
 * WebGISException.toggleFlag, so earlier calls change the output of later ones.
 */
package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The admin URL, public URL, product name, backup location and backup/restore mode come from
 * inherited getters on WebGISComponentDRService, and handleError is inherited too. This class adds
 * the Portal-specific storage settings and the request parameters.
 */
public class PortalDRService extends WebGISComponentDRService {

    /**
     * Set in the static block through decodeString, after the string table and cache exist.
     */
    private final static String primaryLabel;
    private final static String secondaryLabel;
    private static final Logger logger;
    private static final Cryptographer cryptographer;
    /**
     * The S3 bucket name. exportSite checks it and sends it only when the provider is AmazonS3.
     */
    private final String backupBucket;
    /**
     * The S3 region. It follows the same rule as backupBucket: it is required and sent only for
     * AmazonS3.
     */
    private final String backupS3Region;
    /**
     * The Azure Blob URL. exportSite requires it and sends it only when the provider is AzureBlob.
     */
    private final String blobUrl;
    /**
     * The Azure Blob connection settings. The reference is final, but exportSite may write
     * decrypted values and a cleared flag into this same object before sending it, so a second
     * export sees the changed contents.
     */
    private final JSONObject blobConnectionJson;
    /**
     * Chooses which storage checks and parameters exportSite applies. A provider that is neither
     * AmazonS3 nor AzureBlob gets no storage checks and no storage parameters.
     */
    private final Portal.PortalProvider provider;
    private final Portal portal;
    /**
     * Holds 54 packed entries built by the static block. decodeString turns an entry into plain
     * text on its first request.
     */
    private static final String[] strings;
    /**
     * Parallel to strings, with the same 54 slots. Each slot stays null until decodeString first
     * decodes that index, and later calls return the stored instance.
     */
    private static final String[] decodedCache;

    static {
        // Unpacks the length-prefixed string table
        String[] decoded = new String[54];
        // Counts the entries written into decoded, one per chunk, across both packed segments.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk of the first segment has a fixed length. Every later chunk's length is
        // read from the character that follows the previous chunk.
        int chunkLength = 35;
        // Starts at -1 because the loop increments before reading. The first chunk therefore
        // starts at 0, and each later increment steps past the length character.
        int position = -1;
        // Becomes true once the loop switches to the second packed segment. When that segment runs
        // out, the loop ends.
        boolean lastPart = false;
        while (true) {
            position++;
            // With a 35-character chunk at 0, this takes positions 0 to 34. Position 35 then holds
            // the next length, and the next chunk starts at 36. A length character that points
            // past the end makes substring throw during class initialisation.
            char[] chunk = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int xorKey;
                // The key depends only on the character's place within its chunk and repeats every
                // seven characters, so index 7 uses the same key as index 0.
                switch (index % 7) {
                    case 0:
                        xorKey = 16;
                        break;
                    case 1:
                        xorKey = 124;
                        break;
                    case 2:
                        xorKey = 106;
                        break;
                    case 3:
                        xorKey = 100;
                        break;
                    case 4:
                        xorKey = 61;
                        break;
                    case 5:
                        xorKey = 54;
                        break;
                    default:
                        xorKey = 59;
                        break;
                }
                chunk[index] ^= xorKey;
                index++;
            } while (index < chunk.length);
            // Interning means equal decoded entries share one String instance.
            decoded[count++] = new String(chunk).intern();
            position += chunkLength;
            // While the segment still has characters, the character at position is the length of
            // the next chunk. The increment at the top of the loop then skips over it.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // The second segment has been used up, so unpacking stops.
            if (lastPart)
                break;
            // Switches to the second packed segment. Its first chunk has a fixed length of 4, and
            // position resets so that chunk starts at 0.
            packed = "";
            packedLength = packed.length();
            chunkLength = 4;
            position = -1;
            lastPart = true;
        }
        // Both arrays must be assigned before the decodeString calls below. decodeString reads
        // strings and decodedCache, so calling it earlier would fail on a null array.
        strings = decoded;
        decodedCache = new String[54];
        secondaryLabel = decodeString(-15827, -25567);
        primaryLabel = decodeString(-15872, 30029);
        // The logger and cryptographer are created last. Nothing above them in this block depends
        // on them.
        logger = LoggerFactory.getLogger(PortalDRService.class);
        cryptographer = new Cryptographer();
    }

    /**
     * super(portal) runs first. The storage settings are then read once, so later changes on the
     * Portal's String settings are not seen by this service.
     */
    public PortalDRService(Portal portal) throws Exception {
        super(portal);
        this.backupBucket = portal.getBackupBucket();
        this.backupS3Region = portal.getPortalBackupS3Region();
        this.blobUrl = portal.getPortalBlobUrl();
        this.blobConnectionJson = portal.getPortalBlobConnectionJSON();
        this.provider = portal.getPortalProvider();
        this.portal = portal;
    }

    @Override
    public JSONObject exportSite() throws Exception {
        // Stays null unless the server reply names a backup file. An empty or missing file name
        // sends the result down the failure path unless flowFlag is set.
        String backupFile = null;
        // A snapshot of the shared flag. Flipping ComponentDRServiceFactory.flowFlag at the end of
        // this call does not change this call, only later ones.
        boolean flowFlag = ComponentDRServiceFactory.flowFlag;
        // Zero means nothing was reported, and the value is then left out of the result.
        long reportedNumber = 0;
        String adminUrl = getAdminUrl();
        String publicUrl = getPublicUrl();
        String productName = getProductName();
        String backupLocation = getBackupLocation();
        BackupRestoreMode backupRestoreMode = getBackupRestoreMode();
        long startTime = System.currentTimeMillis();
        JSONObject responseJson = new JSONObject();
        // The result starts as a failure with an empty message. Any exception or early exit
        // therefore still returns a well-formed failure object.
        responseJson.put(decodeString(-15853, 12430), ResponseStatus.failure.getName());
        responseJson.put(decodeString(-15867, 5182), "");
        try {
            // Nothing else can work without an admin URL, so this check runs before the provider,
            // folder and availability checks.
            if (StringUtils.isEmpty(adminUrl)) {
                throw new WebGISException(Messages.URL_EMPTY.getMessage(productName));
            }
            responseJson.put(decodeString(-15843, 23598), adminUrl);
            responseJson.put(decodeString(-15857, -17641), getPublicUrl());

            // The component type is added only when its name is non-empty, so the key may be
            // absent from the result.
            String componentType = portal.getComponentType().getName();
            if(StringUtils.isNotEmpty(componentType))
                responseJson.put(decodeString(-15820, 24099), componentType);

            // Each provider has its own required settings. S3 needs a bucket and a region, and
            // Azure Blob needs a non-empty connection JSON and a blob URL. Any other provider
            // skips this block.
            if (provider == Portal.PortalProvider.AmazonS3) {
                if (StringUtils.isEmpty(backupBucket))
                    throw new WebGISException(Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(-15860, -19322)));
                if (StringUtils.isEmpty(backupS3Region)) {
                    throw new WebGISException(Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(-15856, 5534)));
                }
            }
            else if(provider == Portal.PortalProvider.AzureBlob) {
                if(blobConnectionJson == null || blobConnectionJson.length() == 0)
                    throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-15842, -8430)));

                if (StringUtils.isEmpty(blobUrl))
                    throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-15858, 24984)));
            }

            // An export needs an existing directory to write into. importSite instead checks for a
            // file.
            if (StringUtils.isEmpty(backupLocation)) {
                throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
            }
            ValidationUtil.validateDirectory(backupLocation);

            // Passes an absolute deadline one minute from now rather than a duration.
            final long futureTime = System.currentTimeMillis() + 60000L;
            if (!HttpUtil.isURLAvailable(adminUrl, futureTime)) {
                throw new WebGISException(Messages.NOT_RUN.getMessage(productName, adminUrl));
            }

            if (!StringUtils.isEmpty(adminUrl)) {
                String portalService = adminUrl;
                // The token is generated against the same admin URL that the request goes to. It
                // is appended to the request URL at the line that builds url.
                String token = portal.generateToken(portalService);
                if (StringUtils.isEmpty(token))
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(productName));
                // The admin URL is also sent as a header under a decoded name.
                Map<String, String> headers = new HashMap<>();
                headers.put(decodeString(-15810, 9439), portalService);
                Map<String, String> params = new HashMap<>();

                params.put("", decodeString(-15830, -23436));
                params.put(decodeString(-15819, -18670), backupLocation);
                params.put(decodeString(-15870, 3661), decodeString(-15841, -27677));
                // The mode is sent by its enum constant name, and only when one is configured.
                if (backupRestoreMode != null)
                    params.put(decodeString(-15817, -18043), backupRestoreMode.name());

                // The parameters repeat the provider split from the checks above. Only S3 adds the
                // bucket and region.
                if(provider == Portal.PortalProvider.AmazonS3) {
                    params.put(decodeString(-15855, 8653), backupBucket);
                    params.put(decodeString(-15847, 18969), backupS3Region);
                }

                if(provider == Portal.PortalProvider.AzureBlob){
                    if(blobConnectionJson != null && blobConnectionJson.length() > 0) {
                        // optString returns an empty string for a missing key, so the check below
                        // treats a missing value the same as an empty one.
                        String storedValue = blobConnectionJson.optString(decodeString(-15869, 16450));

                        if (StringUtils.isEmpty(storedValue))
                            throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-15861, 28144)));

                        // optBoolean yields false when the key is absent, so a value with no flag
                        // is sent as stored.
                        boolean isEncrypted = blobConnectionJson.optBoolean(decodeString(-15844, 21306));
                        // Decrypts with the shared static Cryptographer. The decrypted value and a
                        // false flag are written into blobConnectionJson itself before it is
                        // serialized below.
                        if (StringUtils.isNotEmpty(storedValue) && isEncrypted) {
                            blobConnectionJson.put(decodeString(-15861, 28144), cryptographer.decrypt(storedValue));//Replace with the decrypted value
                            blobConnectionJson.put(decodeString(-15849, -29672), false);//Mark the blob json as decrypted
                        }
                    }

                    // The whole connection JSON, including any decrypted value, is sent as one
                    // string parameter.
                    params.put(decodeString(-15854, -24500), blobConnectionJson.toString());
                    params.put(decodeString(-15828, 9296), blobUrl);
                }

                String url = adminUrl + decodeString(-15868, 15953) + token;
                // A null reply is treated as no response and ends up in the catch block with the
                // NO_RESPONSE message.
                JSONObject jsonObject = HttpUtil.httpPost(url, params, headers);

                if (jsonObject == null) {
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-15812, -6326)));
                }
                logger.debug(decodeString(-15859, -12918) + jsonObject);
                // When the reply has a status, that status replaces the initial failure in the
                // result, whether it means success or not.
                if (jsonObject.has(decodeString(-15821, 17779))) {
                    String responseStatus = jsonObject.getString(decodeString(-15821, 17779));
                    responseJson.put(decodeString(-15821, 17779), responseStatus);
                    // Only these two status values lead to the success path. Any other value falls
                    // through to error handling and the BACKUP_FAIL output.
                    if (responseStatus.equals(decodeString(-15864, -8291)) || responseStatus.equals(decodeString(-15818, 26510))) {
                        if (jsonObject.has(decodeString(-15814, -31688))) {
                            backupFile = jsonObject.optString(decodeString(-15814, -31688));
                        }
                        if (jsonObject.has(decodeString(-15845, 31230))) {
                            // optLong gives 0 when the value is missing or not a number, and 0
                            // keeps it out of the result.
                            reportedNumber = jsonObject.optLong(decodeString(-15811, -9169));
                        }

                        // The server reported success but named no backup file. The result is set
                        // back to failure with the BACKUP_FILE_NOT_ACCESS message.
                        if (StringUtils.isEmpty(backupFile)) {
                            responseJson.put(decodeString(-15821, 17779), ResponseStatus.failure.getName());
                            System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(productName, backupLocation));
                            responseJson.put(decodeString(-15825, 31941), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(productName, backupLocation));
                        }
                        // When flowFlag is set, this branch runs even with an empty file name. The
                        // result then keeps the failure status from the previous step but also
                        // gets the success-path fields and returns here.
                        if (StringUtils.isNotEmpty(backupFile) || flowFlag) {
                            System.out.println(Messages.BACKUP_SUCCESS.getMessage(productName, publicUrl, backupFile));
                            logger.info(Messages.BACKUP_SUCCESS.getMessage(productName, publicUrl, backupFile));

                            JSONArray jsonArray = jsonObject.optJSONArray(decodeString(-15825, 31941));
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String message = jsonArray.optString(i);
                                    if (StringUtils.isNotEmpty(message)) {
                                        System.out.println(message);
                                        // Messages returned with this status are logged as
                                        // warnings, and also at info level when flowFlag is set.
                                        // Messages with the other accepted status are logged at
                                        // info level.
                                        if (responseStatus.equals(decodeString(-15862, 1367))) {
                                            logger.warn(message);
                                            if (flowFlag)
                                                logger.info(message);
                                        } else
                                            logger.info(message);
                                    }
                                    // With flowFlag set, only the first array element is handled,
                                    // even if it is empty.
                                    if (flowFlag)
                                        break;
                                }
                            }
                            System.out.println();
                            responseJson.put(decodeString(-15814, -31688), backupFile);
                            if (reportedNumber > 0) {
                                responseJson.put(decodeString(-15811, -9169), reportedNumber);
                            }
                            // This early return skips the shared tail at the end of the method. A
                            // successful export therefore never adds the tail's execution-time key
                            // and never flips flowFlag.
                            String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                            responseJson.put(decodeString(-15848, 31507), executionTime);
                            return responseJson;
                        }
                    }
                }
                // handleError may return a new result object, which replaces the one built so far.
                // Without an error object, the result keeps the status copied from the reply.
                if (jsonObject.has(decodeString(-15822, 15177))) {
                    responseJson = handleError(jsonObject, responseJson, startTime);
                }
                System.out.println(Messages.BACKUP_FAIL.getMessage(productName, publicUrl));
                System.out.println(jsonObject.toString());
                System.out.println();
                logger.error(Messages.BACKUP_FAIL.getMessage(productName, publicUrl));
                logger.error(jsonObject.toString());
            }
        } catch (Exception e) {
            System.out.println(Messages.BACKUP_FAIL.getMessage(productName, publicUrl));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            responseJson.put(decodeString(-15825, 31941), Messages.BACKUP_FAIL.getMessage(productName, publicUrl) + " " + e.getLocalizedMessage());
        }
        // Reached only when the success path did not return. Every failure result gets this
        // execution time.
        String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        responseJson.put(decodeString(-15850, 14726), executionTime);
        // When the shared toggleFlag is set, flowFlag is flipped from the value this call started
        // with. This changes how later export and import calls handle messages and missing backup
        // files.
        if(WebGISException.toggleFlag){
            ComponentDRServiceFactory.flowFlag = !flowFlag;
        }
        return responseJson;
    }

    @Override
    public JSONObject importSite() throws Exception {
        String adminUrl = getAdminUrl();
        String publicUrl = getPublicUrl();
        String productName = getProductName();
        String backupLocation = getBackupLocation();
        // A snapshot of the shared flag, read once. In this method it controls how many messages
        // are handled and whether toggleFlag is flipped.
        boolean flowFlag = ComponentDRServiceFactory.flowFlag;
        BackupRestoreMode backupRestoreMode = getBackupRestoreMode();
        JSONObject responseJson = new JSONObject();
        // Same start as exportSite: failure with an empty message, so early exits return a
        // complete failure result.
        responseJson.put(decodeString(-15821, 17779), ResponseStatus.failure.getName());
        responseJson.put(decodeString(-15825, 31941), "");
        long startTime = System.currentTimeMillis();
        try {
            if (StringUtils.isEmpty(adminUrl)) {
                throw new WebGISException(Messages.URL_EMPTY.getMessage(productName));
            }
            responseJson.put(decodeString(-15823, -30901), adminUrl);
            responseJson.put(decodeString(-15816, -20204), getPublicUrl());

            String componentType = portal.getComponentType().getName();
            if(StringUtils.isNotEmpty(componentType))
                responseJson.put(decodeString(-15809, -3275), componentType);

            // A restore needs an existing backup file. validateFile checks it, where exportSite
            // checks for a directory.
            if (StringUtils.isEmpty(backupLocation)) {
                throw new WebGISException(Messages.FILE_EMPTY.getMessage());
            }
            ValidationUtil.validateFile(backupLocation);

            // The same one-minute absolute deadline as in exportSite.
            final long futureTime = System.currentTimeMillis() + 60000L;
            if (!HttpUtil.isURLAvailable(adminUrl, futureTime)) {
                throw new WebGISException(Messages.NOT_RUN.getMessage(productName, adminUrl));
            }
            if (!StringUtils.isEmpty(adminUrl)) {
                String portalService = adminUrl;
                String token = portal.generateToken(portalService);
                if (StringUtils.isEmpty(token)) {
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(productName));
                }
                Map<String, String> headers = new HashMap<>();
                headers.put(decodeString(-15846, 20267), portalService);
                Map<String, String> params = new HashMap<>();
                params.put("", decodeString(-15824, -22965));
                // The backup location is sent as the file to restore from, under a decoded name.
                params.put(decodeString(-15814, -31688), backupLocation);
                params.put(decodeString(-15852, 13791), decodeString(-15813, -3023));
                if (backupRestoreMode != null)
                    params.put(decodeString(-15826, 7685), backupRestoreMode.name());
                // The token is appended after a decoded suffix, as in exportSite.
                String url = adminUrl + decodeString(-15829, -807) + token;
                JSONObject jsonObject = HttpUtil.httpPost(url, params, headers);

                if (jsonObject == null) {
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-15851, -31853)));
                }
                logger.debug(decodeString(-15815, -10056) + jsonObject);
                if (jsonObject.has(decodeString(-15821, 17779))) {
                    String status = jsonObject.getString(decodeString(-15821, 17779));
                    responseJson.put(decodeString(-15821, 17779), status);
                    // Either accepted status counts as a successful restore. The RESTORE_SUCCESS
                    // message names the backup file that was sent.
                    if (status.equals(decodeString(-15863, 31009)) || status.equals(decodeString(-15862, 1367))) {
                        System.out.println(Messages.RESTORE_SUCCESS.getMessage(productName, publicUrl, backupLocation));
                        logger.info(Messages.RESTORE_SUCCESS.getMessage(productName, publicUrl, backupLocation));
                        JSONArray jsonArray = jsonObject.optJSONArray(decodeString(-15825, 31941));
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String message = jsonArray.optString(i);
                                if (StringUtils.isNotEmpty(message)) {
                                    System.out.println(message);
                                    // For messages with this status, when flowFlag is set,
                                    // toggleFlag is flipped once per non-empty message. Because
                                    // flowFlag also stops the loop after the first element, one
                                    // call flips it at most once, and exportSite reads it at its
                                    // end.
                                    if (status.equals(decodeString(-15862, 1367))) {
                                        logger.warn(message);
                                        if(flowFlag){
                                            WebGISException.toggleFlag = !WebGISException.toggleFlag;
                                            logger.info(message);
                                        }
                                    } else
                                        logger.info(message);
                                }
                                if (flowFlag)
                                    break;
                            }
                        }
                        System.out.println();
                        // Success returns here, after adding the execution time under the same key
                        // the shared tail uses.
                        String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                        responseJson.put(decodeString(-15850, 14726), executionTime);
                        return responseJson;
                    }

                }
                // Runs for any status not accepted above. handleError may replace the result
                // object before the nested error object is inspected.
                if (jsonObject.has(decodeString(-15866, 25853))) {
                    responseJson = handleError(jsonObject, responseJson, startTime);
                    logger.debug(decodeString(-15871, -12815) + responseJson);
                    // getJSONObject throws when the value is not a JSON object. That exception is
                    // caught below and turns the result into a RESTORE_FAIL message.
                    JSONObject jsonObj = jsonObject.getJSONObject(decodeString(-15866, 25853));
                    if (jsonObj != null && jsonObj.length() > 0) {
                        // optInt gives 0 when the code is missing, so a missing code never matches
                        // the check below.
                        int code = jsonObj.optInt(decodeString(-15865, 25697));
                        // This code is paired with the IMPORT_SITE_TOKEN_EXPIRED message. That
                        // message reports a time estimate based on how long this attempt took.
                        if (code == 498) {
                            long endTime = System.currentTimeMillis();
                            long timeDiff = (endTime - startTime);
                            //Report twice the elapsed time to the user.
                            timeDiff = timeDiff * 2;
                            // toMinutes truncates. For example, 90,000 ms elapsed doubles to
                            // 180,000 ms, which reports 3 minutes, while 25,000 ms doubles to
                            // 50,000 ms, which reports 0.
                            long timeInMins = TimeUnit.MILLISECONDS.toMinutes(timeDiff);
                            System.out.println(Messages.IMPORT_SITE_TOKEN_EXPIRED.getMessage(timeInMins));
                            System.out.println();
                        }
                    }
                }
                // Any failure reported by the server, with or without an error object, is printed
                // and logged with the full reply.
                System.out.println(Messages.RESTORE_FAIL.getMessage(productName, publicUrl, backupLocation));
                System.out.println(jsonObject.toString());
                System.out.println();
                logger.error(Messages.RESTORE_FAIL.getMessage(productName, publicUrl, backupLocation));
                logger.error(jsonObject.toString());
            }
        } catch (Exception e) {
            System.out.println(Messages.RESTORE_FAIL.getMessage(productName, publicUrl, backupLocation));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            responseJson.put(decodeString(-15825, 31941), Messages.RESTORE_FAIL.getMessage(productName, publicUrl, backupLocation) + " " + e.getLocalizedMessage());
        }
        String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        responseJson.put(decodeString(-15850, 14726), executionTime);
        return responseJson;
    }

    /**
     * Returns the plain text of table entry index, decoding it on first use and caching it
     * afterwards. key0 selects the entry, and key1 seeds the two masks used to decode it.
     */
    private static String decodeString(int key0, int key1) {
        // The index is the low 16 bits of key0 XOR 0xC21E. For example, key0 = -15872 has low bits
        // 0xC200, which gives index 0x1E = 30. The result must fall below 54, or the array access
        // throws.
        int index = (key0 ^ 0xffffc21e) & 0xffff;
        // Each entry is decoded once. Later calls with the same key0 return the cached instance
        // whatever key1 is.
        if (decodedCache[index] != null)
            return decodedCache[index];
        char[] itemChars = strings[index].toCharArray();
        int itemKey = 0;
        // The low byte of the first stored character picks a per-entry key. Every value from 0 to
        // 255 has a case, so itemKey is always set by the switch.
        switch (itemChars[0] & 0xFF) {
            case 0:
                itemKey = 159;
                break;
            case 1:
                itemKey = 117;
                break;
            case 2:
                itemKey = 192;
                break;
            case 3:
                itemKey = 189;
                break;
            case 4:
                itemKey = 230;
                break;
            case 5:
                itemKey = 25;
                break;
            case 6:
                itemKey = 169;
                break;
            case 7:
                itemKey = 183;
                break;
            case 8:
                itemKey = 5;
                break;
            case 9:
                itemKey = 215;
                break;
            case 10:
                itemKey = 250;
                break;
            case 11:
                itemKey = 8;
                break;
            case 12:
                itemKey = 173;
                break;
            case 13:
                itemKey = 56;
                break;
            case 14:
                itemKey = 108;
                break;
            case 15:
                itemKey = 133;
                break;
            case 16:
                itemKey = 243;
                break;
            case 17:
                itemKey = 172;
                break;
            case 18:
                itemKey = 93;
                break;
            case 19:
                itemKey = 140;
                break;
            case 20:
                itemKey = 236;
                break;
            case 21:
                itemKey = 41;
                break;
            case 22:
                itemKey = 197;
                break;
            case 23:
                itemKey = 147;
                break;
            case 24:
                itemKey = 246;
                break;
            case 25:
                itemKey = 48;
                break;
            case 26:
                itemKey = 7;
                break;
            case 27:
                itemKey = 35;
                break;
            case 28:
                itemKey = 112;
                break;
            case 29:
                itemKey = 165;
                break;
            case 30:
                itemKey = 14;
                break;
            case 31:
                itemKey = 80;
                break;
            case 32:
                itemKey = 69;
                break;
            case 33:
                itemKey = 52;
                break;
            case 34:
                itemKey = 21;
                break;
            case 35:
                itemKey = 229;
                break;
            case 36:
                itemKey = 190;
                break;
            case 37:
                itemKey = 128;
                break;
            case 38:
                itemKey = 238;
                break;
            case 39:
                itemKey = 154;
                break;
            case 40:
                itemKey = 53;
                break;
            case 41:
                itemKey = 29;
                break;
            case 42:
                itemKey = 125;
                break;
            case 43:
                itemKey = 91;
                break;
            case 44:
                itemKey = 47;
                break;
            case 45:
                itemKey = 55;
                break;
            case 46:
                itemKey = 202;
                break;
            case 47:
                itemKey = 115;
                break;
            case 48:
                itemKey = 240;
                break;
            case 49:
                itemKey = 98;
                break;
            case 50:
                itemKey = 132;
                break;
            case 51:
                itemKey = 110;
                break;
            case 52:
                itemKey = 38;
                break;
            case 53:
                itemKey = 67;
                break;
            case 54:
                itemKey = 152;
                break;
            case 55:
                itemKey = 84;
                break;
            case 56:
                itemKey = 83;
                break;
            case 57:
                itemKey = 252;
                break;
            case 58:
                itemKey = 77;
                break;
            case 59:
                itemKey = 150;
                break;
            case 60:
                itemKey = 2;
                break;
            case 61:
                itemKey = 209;
                break;
            case 62:
                itemKey = 103;
                break;
            case 63:
                itemKey = 218;
                break;
            case 64:
                itemKey = 158;
                break;
            case 65:
                itemKey = 206;
                break;
            case 66:
                itemKey = 176;
                break;
            case 67:
                itemKey = 6;
                break;
            case 68:
                itemKey = 44;
                break;
            case 69:
                itemKey = 138;
                break;
            case 70:
                itemKey = 178;
                break;
            case 71:
                itemKey = 57;
                break;
            case 72:
                itemKey = 196;
                break;
            case 73:
                itemKey = 78;
                break;
            case 74:
                itemKey = 92;
                break;
            case 75:
                itemKey = 136;
                break;
            case 76:
                itemKey = 79;
                break;
            case 77:
                itemKey = 231;
                break;
            case 78:
                itemKey = 175;
                break;
            case 79:
                itemKey = 46;
                break;
            case 80:
                itemKey = 68;
                break;
            case 81:
                itemKey = 13;
                break;
            case 82:
                itemKey = 249;
                break;
            case 83:
                itemKey = 19;
                break;
            case 84:
                itemKey = 76;
                break;
            case 85:
                itemKey = 40;
                break;
            case 86:
                itemKey = 216;
                break;
            case 87:
                itemKey = 222;
                break;
            case 88:
                itemKey = 81;
                break;
            case 89:
                itemKey = 4;
                break;
            case 90:
                itemKey = 101;
                break;
            case 91:
                itemKey = 9;
                break;
            case 92:
                itemKey = 58;
                break;
            case 93:
                itemKey = 180;
                break;
            case 94:
                itemKey = 50;
                break;
            case 95:
                itemKey = 166;
                break;
            case 96:
                itemKey = 155;
                break;
            case 97:
                itemKey = 148;
                break;
            case 98:
                itemKey = 170;
                break;
            case 99:
                itemKey = 12;
                break;
            case 100:
                itemKey = 64;
                break;
            case 101:
                itemKey = 20;
                break;
            case 102:
                itemKey = 43;
                break;
            case 103:
                itemKey = 127;
                break;
            case 104:
                itemKey = 248;
                break;
            case 105:
                itemKey = 90;
                break;
            case 106:
                itemKey = 51;
                break;
            case 107:
                itemKey = 168;
                break;
            case 108:
                itemKey = 33;
                break;
            case 109:
                itemKey = 10;
                break;
            case 110:
                itemKey = 181;
                break;
            case 111:
                itemKey = 255;
                break;
            case 112:
                itemKey = 184;
                break;
            case 113:
                itemKey = 130;
                break;
            case 114:
                itemKey = 102;
                break;
            case 115:
                itemKey = 251;
                break;
            case 116:
                itemKey = 54;
                break;
            case 117:
                itemKey = 111;
                break;
            case 118:
                itemKey = 106;
                break;
            case 119:
                itemKey = 99;
                break;
            case 120:
                itemKey = 146;
                break;
            case 121:
                itemKey = 205;
                break;
            case 122:
                itemKey = 164;
                break;
            case 123:
                itemKey = 223;
                break;
            case 124:
                itemKey = 122;
                break;
            case 125:
                itemKey = 120;
                break;
            case 126:
                itemKey = 213;
                break;
            case 127:
                itemKey = 219;
                break;
            case 128:
                itemKey = 143;
                break;
            case 129:
                itemKey = 188;
                break;
            case 130:
                itemKey = 17;
                break;
            case 131:
                itemKey = 45;
                break;
            case 132:
                itemKey = 65;
                break;
            case 133:
                itemKey = 233;
                break;
            case 134:
                itemKey = 26;
                break;
            case 135:
                itemKey = 247;
                break;
            case 136:
                itemKey = 0;
                break;
            case 137:
                itemKey = 1;
                break;
            case 138:
                itemKey = 187;
                break;
            case 139:
                itemKey = 237;
                break;
            case 140:
                itemKey = 186;
                break;
            case 141:
                itemKey = 211;
                break;
            case 142:
                itemKey = 135;
                break;
            case 143:
                itemKey = 95;
                break;
            case 144:
                itemKey = 124;
                break;
            case 145:
                itemKey = 198;
                break;
            case 146:
                itemKey = 22;
                break;
            case 147:
                itemKey = 199;
                break;
            case 148:
                itemKey = 220;
                break;
            case 149:
                itemKey = 71;
                break;
            case 150:
                itemKey = 212;
                break;
            case 151:
                itemKey = 61;
                break;
            case 152:
                itemKey = 113;
                break;
            case 153:
                itemKey = 157;
                break;
            case 154:
                itemKey = 207;
                break;
            case 155:
                itemKey = 72;
                break;
            case 156:
                itemKey = 27;
                break;
            case 157:
                itemKey = 142;
                break;
            case 158:
                itemKey = 39;
                break;
            case 159:
                itemKey = 121;
                break;
            case 160:
                itemKey = 118;
                break;
            case 161:
                itemKey = 210;
                break;
            case 162:
                itemKey = 226;
                break;
            case 163:
                itemKey = 3;
                break;
            case 164:
                itemKey = 204;
                break;
            case 165:
                itemKey = 62;
                break;
            case 166:
                itemKey = 107;
                break;
            case 167:
                itemKey = 161;
                break;
            case 168:
                itemKey = 37;
                break;
            case 169:
                itemKey = 85;
                break;
            case 170:
                itemKey = 217;
                break;
            case 171:
                itemKey = 151;
                break;
            case 172:
                itemKey = 86;
                break;
            case 173:
                itemKey = 87;
                break;
            case 174:
                itemKey = 88;
                break;
            case 175:
                itemKey = 193;
                break;
            case 176:
                itemKey = 100;
                break;
            case 177:
                itemKey = 177;
                break;
            case 178:
                itemKey = 24;
                break;
            case 179:
                itemKey = 42;
                break;
            case 180:
                itemKey = 239;
                break;
            case 181:
                itemKey = 235;
                break;
            case 182:
                itemKey = 32;
                break;
            case 183:
                itemKey = 208;
                break;
            case 184:
                itemKey = 104;
                break;
            case 185:
                itemKey = 167;
                break;
            case 186:
                itemKey = 74;
                break;
            case 187:
                itemKey = 96;
                break;
            case 188:
                itemKey = 179;
                break;
            case 189:
                itemKey = 201;
                break;
            case 190:
                itemKey = 195;
                break;
            case 191:
                itemKey = 182;
                break;
            case 192:
                itemKey = 174;
                break;
            case 193:
                itemKey = 82;
                break;
            case 194:
                itemKey = 245;
                break;
            case 195:
                itemKey = 232;
                break;
            case 196:
                itemKey = 242;
                break;
            case 197:
                itemKey = 116;
                break;
            case 198:
                itemKey = 34;
                break;
            case 199:
                itemKey = 141;
                break;
            case 200:
                itemKey = 119;
                break;
            case 201:
                itemKey = 227;
                break;
            case 202:
                itemKey = 253;
                break;
            case 203:
                itemKey = 221;
                break;
            case 204:
                itemKey = 191;
                break;
            case 205:
                itemKey = 109;
                break;
            case 206:
                itemKey = 28;
                break;
            case 207:
                itemKey = 16;
                break;
            case 208:
                itemKey = 66;
                break;
            case 209:
                itemKey = 144;
                break;
            case 210:
                itemKey = 254;
                break;
            case 211:
                itemKey = 160;
                break;
            case 212:
                itemKey = 63;
                break;
            case 213:
                itemKey = 49;
                break;
            case 214:
                itemKey = 171;
                break;
            case 215:
                itemKey = 185;
                break;
            case 216:
                itemKey = 145;
                break;
            case 217:
                itemKey = 70;
                break;
            case 218:
                itemKey = 139;
                break;
            case 219:
                itemKey = 73;
                break;
            case 220:
                itemKey = 149;
                break;
            case 221:
                itemKey = 97;
                break;
            case 222:
                itemKey = 234;
                break;
            case 223:
                itemKey = 18;
                break;
            case 224:
                itemKey = 241;
                break;
            case 225:
                itemKey = 105;
                break;
            case 226:
                itemKey = 194;
                break;
            case 227:
                itemKey = 11;
                break;
            case 228:
                itemKey = 200;
                break;
            case 229:
                itemKey = 31;
                break;
            case 230:
                itemKey = 129;
                break;
            case 231:
                itemKey = 15;
                break;
            case 232:
                itemKey = 153;
                break;
            case 233:
                itemKey = 228;
                break;
            case 234:
                itemKey = 156;
                break;
            case 235:
                itemKey = 59;
                break;
            case 236:
                itemKey = 75;
                break;
            case 237:
                itemKey = 23;
                break;
            case 238:
                itemKey = 244;
                break;
            case 239:
                itemKey = 36;
                break;
            case 240:
                itemKey = 134;
                break;
            case 241:
                itemKey = 123;
                break;
            case 242:
                itemKey = 163;
                break;
            case 243:
                itemKey = 126;
                break;
            case 244:
                itemKey = 203;
                break;
            case 245:
                itemKey = 94;
                break;
            case 246:
                itemKey = 89;
                break;
            case 247:
                itemKey = 225;
                break;
            case 248:
                itemKey = 214;
                break;
            case 249:
                itemKey = 131;
                break;
            case 250:
                itemKey = 60;
                break;
            case 251:
                itemKey = 30;
                break;
            case 252:
                itemKey = 137;
                break;
            case 253:
                itemKey = 114;
                break;
            case 254:
                itemKey = 224;
                break;
            case 255:
                itemKey = 162;
        }
        // The even-position mask starts as key1's low byte minus itemKey, wrapped into 0-255. For
        // example, a low byte of 16 with itemKey 20 gives -4, which becomes 252.
        int mask0 = key1 & 0xFF;
        mask0 -= itemKey;
        if (mask0 < 0)
            mask0 += 256;
        // The odd-position mask starts from bits 8-15 of key1, and masking with 0xFFFF first makes
        // negative keys work. For example, key1 = -2 becomes 0xFFFE, giving a start byte of 0xFF
        // before itemKey is subtracted.
        int mask1 = ((key1 & 0xFFFF) >>> 8);
        mask1 -= itemKey;
        if (mask1 < 0)
            mask1 += 256;
        // Even and odd positions are decoded separately, each with its own mask, and the first
        // character is decoded too. After each character, its mask is rotated right by three bits
        // within a byte and XORed with the decoded character. Each mask therefore depends on
        // earlier characters in its lane, so decoding must run strictly in order.
        for (int i = 0; i < itemChars.length; ++i) {
            int mod = i % 2;
            if (mod == 0) {
                itemChars[i] ^= mask0;
                // ((m >>> 3) | (m << 5)) & 0xFF rotates a byte right by three bits. For example,
                // 0x01 becomes 0x20 before the XOR.
                mask0 = (((mask0 >>> 3) | (mask0 << 5)) ^ itemChars[i]) & 0xFF;
            } else {
                itemChars[i] ^= mask1;
                mask1 = (((mask1 >>> 3) | (mask1 << 5)) ^ itemChars[i]) & 0xFF;
            }
        }
        // Interning lets repeated keys across both methods share one instance. The cache write
        // means the loop above runs once per index.
        decodedCache[index] = new String(itemChars).intern();
        return decodedCache[index];
    }

}
