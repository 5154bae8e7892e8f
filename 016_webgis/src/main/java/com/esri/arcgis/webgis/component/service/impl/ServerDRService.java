/*
 * Runs backup and restore of a Server component through its admin HTTP endpoint and returns a JSON
 * summary of each run. exportSite and importSite read the backup/restore mode from the base class
 * and dispatch to one of four private workers. Each worker checks the admin URL and backup
 * location, waits up to a minute for the URL to answer, gets a token from the shared Server
 * object, posts a form request and turns the reply into a result object. Replies that are not a
 * success go through handleError. Most keys, path suffixes and fixed values come from
 * decryptString, which decodes entries of a string table built once in the static initializer and
 * caches them.
 */
package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.component.Server;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds Server-specific behaviour to WebGISComponentDRService: the four workers that build the HTTP
 * request and read the reply, and its own reply parsing in handleError.
 */
public final class ServerDRService extends WebGISComponentDRService {
    
    /** Logger */
	private static final Logger logger = LoggerFactory.getLogger(ServerDRService.class);

    /** Text decoded when the class is loaded */
    private static final String INITIAL_TEXT;

    /** Encoded string table */
    private static final String[] ENCODED_STRINGS;

    /** Cache of decoded strings */
    private static final String[] DECODED_STRINGS;

    /** Object of Product Server  */
    private final Server server;

    static {
        // Holds one entry per decoded chunk across both sources. Its 36 slots match
        // DECODED_STRINGS, and the slot numbers that decryptString computes must fall inside this
        // range.
        final String[] table = new String[36];
        // Shared by both sources, so the chunks of the second source are stored after those of the
        // first.
        int count = 0;
        // Two packed sources; every chunk after the first is preceded by its length character
        final String[] packedSources = { "", "" };
        // The length of a source's first chunk is not stored in the source itself, so it is given
        // here: 2 characters for the first source and 7 for the second.
        final int[] firstChunkLengths = { 2, 7 };
        for (int source = 0; source < packedSources.length; source++) {
            final String packed = packedSources[source];
            final int packedLength = packed.length();
            int chunkLength = firstChunkLengths[source];
            // Starts at -1 because each pass increments before reading. The first chunk therefore
            // starts at 0, and each later chunk starts one past its length character.
            int position = -1;
            while (true) {
                position++;
                // Trace with a first length of 2: position 0 gives chunk [0,2), position moves to
                // 2, the character at 2 gives the next length L, and the next pass reads [3,3+L).
                final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    final int mask;
                    // The mask depends only on the index within the current chunk and repeats
                    // every seven characters, so index 8 uses the same mask as index 1. n restarts
                    // at 0 for every chunk, so every chunk begins with the same mask.
                    switch (n % 7) {
                        case 0: mask = 22; break;
                        case 1: mask = 4; break;
                        case 2: mask = 114; break;
                        case 3: mask = 94; break;
                        case 4: mask = 58; break;
                        case 5: mask = 15; break;
                        default: mask = 5; break;
                    }
                    // All seven masks are below 128, so only the low seven bits of each character
                    // can change.
                    chars[n] = (char) (chars[n] ^ mask);
                }
                // Interning makes identical decoded chunks share one String instance.
                table[count++] = new String(chars).intern();
                position += chunkLength;
                // The loop ends once the position reaches or passes the end of the source. No
                // length character is read after the last chunk.
                if (position >= packedLength) {
                    break;
                }
                // The next chunk's length is the numeric code of this character. For example, a
                // character with code 5 means the next chunk is 5 characters long.
                chunkLength = packed.charAt(position);
            }
        }
        // Both arrays must be assigned before the decryptString call below, because that method
        // reads ENCODED_STRINGS and writes DECODED_STRINGS.
        ENCODED_STRINGS = table;
        // Same size as the encoded table. A null slot means that entry has not been decoded yet.
        DECODED_STRINGS = new String[36];
        // Decoded eagerly at class load. This fills one cache slot before any instance exists.
        INITIAL_TEXT = decryptString(499, -7363);
    }

    /**
     * Constructor
     *
     * @param server  Object of Product Server
     */
    public ServerDRService(final Server server) {
        super(server);
        // A typed reference is kept alongside the base-class copy so the workers can call
        // Server-only methods: generateToken and getComponentType.
        this.server = server;
    }

    /**
     * Invoke export site operation for Server product. 
     * Based on Publisher mode invokes backup operation or backupIncremental operation
     * of Server product
     *
     * @return Response of the respective operation performed on Server product
     *
     * @throws Exception  Problem in performing export site operation of Server product
     */
    @Override
    public JSONObject exportSite() throws Exception {
        // Stays null when there is no mode or the mode is not handled below. Callers must be ready
        // for a null result.
        JSONObject response = null;

        try {
            final BackupRestoreMode publisherMode = getBackupRestoreMode();
            // A null mode means there is nothing to export, so the method returns null without
            // contacting the server.
            if (getBackupRestoreMode() == null) {
                return response;
            }

            // FULL and BACKUP both lead to a full backup and INCREMENTAL leads to an incremental
            // one. Any other mode falls to default and leaves the response null.
            switch (publisherMode) {
                case BACKUP:
                case FULL:
                    response = backup();
                    break;
                case INCREMENTAL:
                    response = backupIncremental();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Exceptions are passed to the caller unchanged. The workers catch most of their own
            // failures and record them in the result object.
            throw ex;
        }

        return response;
    }

    /**
     * Invoke import site operation for Server product. 
     * Based on Publisher mode invokes restore operation or restoreIncremental operation
     * of Server product
     *
     * @return Response of the respective operation performed on Server product
     *
     * @throws Exception  Problem in performing import site operation of Server product
     */
    @Override
    public JSONObject importSite() throws Exception {
        // Stays null when there is no mode or the mode is not handled below.
        JSONObject response = null;

        try {
            final BackupRestoreMode publisherMode = getBackupRestoreMode();
            if (publisherMode == null) {
                return response;
            }

            // Mirrors exportSite: FULL and BACKUP restore a full backup, INCREMENTAL restores an
            // incremental one, and other modes return null.
            switch (publisherMode) {
                case FULL:
                case BACKUP:
                    response = restore();
                    break;
                case INCREMENTAL:
                    response = restoreIncremental();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            throw ex;
        }

        return response;
    }

    /**
     * Perform backup operation on Server product.
     *
     * @return Response of backup operation
     *
     * @throws Exception  Problem in performing backup operation of the Server product
     */
    private JSONObject backup() throws Exception {
        // Read before the try block, so an exception thrown by this getter or by getBackupLocation
        // leaves the method instead of being recorded in the result.
        String adminUrl = getAdminUrl();
        final String backupFolder = getBackupLocation();
        String backupFile = null;
        long backupFileSize = 0;
        JSONObject backupResponse;
        // Starts as the failure name. The status becomes something else only if the server's reply
        // supplies one.
        String productStatus = ResponseStatus.failure.getName();
        final long startTime = System.currentTimeMillis();

        // Seeded before the try block, so even an early failure returns an object that has the
        // status and message entries.
        JSONObject result = new JSONObject();
        result.put(decryptString(505, 21284), productStatus);
        result.put(decryptString(496, 15671), StringUtils.EMPTY);

        try {
            if (StringUtils.isEmpty(adminUrl)) {
                throw (new WebGISException(Messages.URL_EMPTY.getMessage(getProductName())));
            }

            // The admin and public URLs are recorded before the folder is checked, so a failed
            // result still shows which server was targeted.
            result.put(decryptString(489, -17279), adminUrl);
            result.put(decryptString(492, -12027), getPublicUrl());
            // The version comes from the component type's name and is added only when it is
            // non-empty.
            final String version = server.getComponentType().getName();
            if (StringUtils.isNotEmpty(version)) {
                result.put(decryptString(487, 1749), version);
            }

            if (StringUtils.isEmpty(backupFolder)) {
                throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
            }

            // A backup needs an existing directory; the restore workers instead check that the
            // location is a file.
            ValidationUtil.validateDirectory(backupFolder);

            // This is an absolute deadline (now plus 60,000 ms), not a duration. isURLAvailable
            // receives a point in time.
            final long maxWait60Secs = System.currentTimeMillis() + 60 * 1000L;
            if (!HttpUtil.isURLAvailable(adminUrl, maxWait60Secs)) {
                throw (new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), adminUrl)));
            }

            if (StringUtils.isNotEmpty(adminUrl)) {
                // A new token is requested for every call, and an empty token stops the run before
                // any request is sent.
                final String token = server.generateToken(adminUrl);
                if (StringUtils.isEmpty(token)) {
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
                }

                final Map<String, String> headers = new HashMap<String, String>();
                // The admin URL is sent as a header value with the POST.
                headers.put(decryptString(501, -30315), adminUrl);

                // Form fields for the POST. The backup folder is the only value taken from
                // configuration; the other values are fixed table entries.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("", decryptString(509, -9306));

                parameters.put(decryptString(500, -19002), backupFolder);
                parameters.put(decryptString(459, -12137), decryptString(491, 1055));

                // The request URL is built as the admin URL, then a fixed suffix, then the token,
                // in that order.
                final String requestUrl = adminUrl + decryptString(480, -5318) + token;
                backupResponse = HttpUtil.httpPost(requestUrl, parameters, headers);

                // A missing reply is turned into an exception so the catch block records a
                // NO_RESPONSE-based message in the result.
                if (backupResponse == null) {
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decryptString(482, 25193)));
                }

                logger.debug(backupResponse.toString());
                // If the reply has no status entry, handleError is skipped. The run ends in the
                // failure output below and the result keeps the seeded failure status.
                if (backupResponse.has(decryptString(484, 6947))) {
                    productStatus = backupResponse.getString(decryptString(484, 6947));

                    // The server's status is copied into the result before success is known, so
                    // the result reflects the raw reply even when handleError later changes
                    // nothing.
                    result.put(decryptString(484, 6947), productStatus);

                    // Success needs two things: a matching status and a non-empty file name. A
                    // success status with no file name is reported as a failure with the
                    // BACKUP_FILE_NOT_ACCESS message.
                    if (productStatus.equals(decryptString(494, -18670))) {
                        if (backupResponse.has(decryptString(503, 27222))) {
                            backupFile = backupResponse.optString(decryptString(503, 27222));
                        }

                        if (backupResponse.has(decryptString(483, 20572))) {
                            // optLong returns 0 when the value is missing or not numeric, and a
                            // size is written to the result only when it is above 0.
                            backupFileSize = backupResponse.optLong(decryptString(504, 31501));
                        }

                        if (StringUtils.isEmpty(backupFile)) {
                            result.put(decryptString(484, 6947), ResponseStatus.failure);

                            System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupFolder));
                            result.put(decryptString(493, -25724), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupFolder));
                        } else {
                            System.out.println(Messages.BACKUP_SUCCESS.getMessage(getProductName(), getPublicUrl(), backupFile));
                            System.out.println();
                            logger.info(Messages.BACKUP_SUCCESS.getMessage(getProductName(), getPublicUrl(), backupFile));

                            result.put(decryptString(503, 27222), backupFile);
                            if (backupFileSize > 0) {
                                result.put(decryptString(504, 31501), backupFileSize);
                            }

                            final String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                            result.put(decryptString(486, -20514), executionTime);

                            // Returning here skips the failure output and the final timing step,
                            // because the execution time was already recorded.
                            return (result);
                        }
                    }

                    // handleError may rewrite the status and message entries. The result is
                    // replaced by whatever it returns.
                    result = handleError(backupResponse, result, startTime);
                }

                // Reached for every reply that is not a complete success, including one that has
                // no status entry.
                System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
                logger.error(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
                System.out.println(backupResponse.toString());
                System.out.println();
            }
        } catch (Exception ex) {
            // Any exception thrown inside the try block ends here. The stored message is the
            // BACKUP_FAIL text, a single space, then the exception's message.
            logger.error(ex.getLocalizedMessage());
            System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
            System.out.println(ex.getLocalizedMessage());
            System.out.println();

            result.put(decryptString(493, -25724), Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()) + " " + ex.getLocalizedMessage());
        }

        final String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        // Every path that falls through writes the execution time here. This overwrites any time
        // handleError set, so the time includes the failure handling.
        result.put(decryptString(481, -2772), executionTime);

        return (result);
    }

    /**
     * Perform backup operation incrementally on Server product.
     *
     * @return Response of backup operation
     *
     * @throws Exception  Problem in performing backup operation of the Server product
     */
    private JSONObject backupIncremental() throws Exception {
        // Unlike the full backup, the admin URL and backup location are read inside the try block,
        // so failures in those getters are recorded in the result instead of thrown.
        String adminUrl;
        final String backupFolder;
        String backupFile = null;
        long backupFileSize = 0;
        Map<String, String> parameters;
        JSONObject backupResponse = null;
        // Starts as the failure name, so without a status in the reply the run counts as failed.
        String productStatus = ResponseStatus.failure.getName();
        final long startTime = System.currentTimeMillis();

        JSONObject result = new JSONObject();
        // Seeded before the try block so every return carries a status and a message entry.
        result.put(decryptString(484, 6947), ResponseStatus.failure.getName());
        result.put(decryptString(493, -25724), StringUtils.EMPTY);

        try {
            adminUrl = getAdminUrl();
            if (StringUtils.isEmpty(adminUrl)) {
                throw (new WebGISException(Messages.URL_EMPTY.getMessage(getProductName())));
            }

            // The URLs are recorded first, so a failure later in the run still shows which server
            // was used.
            result.put(decryptString(490, 25963), adminUrl);
            result.put(decryptString(507, -1467), getPublicUrl());

            backupFolder = getBackupLocation();

            final String version = server.getComponentType().getName();
            if (StringUtils.isNotEmpty(version)) {
                result.put(decryptString(485, -30059), version);
            }

            if (StringUtils.isEmpty(backupFolder)) {
                throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
            }

            // An incremental backup also writes into a directory, which must exist and pass
            // validation.
            ValidationUtil.validateDirectory(backupFolder);

            // The absolute deadline is 60,000 ms from now.
            final long maxWait60Secs = System.currentTimeMillis() + 60 * 1000L;
            if (!HttpUtil.isURLAvailable(adminUrl, maxWait60Secs)) {
                throw (new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), adminUrl)));
            }

            if (StringUtils.isNotEmpty(adminUrl)) {
                final String token = server.generateToken(adminUrl);
                if (StringUtils.isEmpty(token)) {
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
                }

                Map<String, String> headers = new HashMap<String, String>();
                headers.put(decryptString(495, 28196), adminUrl);

                // Form fields: the configured folder plus fixed table entries.
                parameters = new HashMap<String, String>();
                parameters.put("", decryptString(458, -1275));

                parameters.put(decryptString(503, 27222), backupFolder);
                parameters.put(decryptString(456, -6305), decryptString(498, 9184));

                // The request URL is the admin URL, then this worker's own suffix, then the token.
                final String requestUrl = adminUrl + decryptString(502, -21379) + token;
                backupResponse = HttpUtil.httpPost(requestUrl, parameters, headers);

                // A null reply becomes an exception so the catch block records why the run
                // stopped.
                if (backupResponse == null) {
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decryptString(488, -20703)));
                }

                if (backupResponse.has(decryptString(484, 6947))) {
                    productStatus = backupResponse.getString(decryptString(484, 6947));

                    result.put(decryptString(484, 6947), productStatus);
                    // Success again needs both a matching status and a non-empty file name before
                    // the early return.
                    if (productStatus.equals(decryptString(457, -9287))) {
                        if (backupResponse.has(decryptString(503, 27222))) {
                            backupFile = backupResponse.optString(decryptString(503, 27222));
                        }

                        if (backupResponse.has(decryptString(504, 31501))) {
                            // A missing or non-numeric size reads as 0 and is left out of the
                            // result.
                            backupFileSize = backupResponse.optLong(decryptString(504, 31501));
                        }

                        // A success reply without a file name is downgraded to failure and
                        // explained with BACKUP_FILE_NOT_ACCESS.
                        if (StringUtils.isEmpty(backupFile)) {
                            result.put(decryptString(484, 6947), ResponseStatus.failure.getName());

                            System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupFolder));
                            result.put(decryptString(493, -25724), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupFolder));
                        } else {
                            System.out.println(Messages.BACKUP_SUCCESS.getMessage(getProductName(), getPublicUrl(), backupFile));
                            logger.info(Messages.BACKUP_SUCCESS.getMessage(getProductName(), getPublicUrl(), backupFile));
                            System.out.println();

                            result.put(decryptString(503, 27222), backupFile);
                            if (backupFileSize > 0) {
                                result.put(decryptString(504, 31501), backupFileSize);
                            }

                            final String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                            result.put(decryptString(481, -2772), executionTime);

                            return (result);
                        }
                    }

                    // Non-success replies are passed to handleError, then fall through to the
                    // failure output.
                    result = handleError(backupResponse, result, startTime);
                }

                System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
                logger.error(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
                System.out.println(backupResponse.toString());
                // Unlike the full backup, the raw reply is also written to the error log.
                logger.error(backupResponse.toString());
                System.out.println();
            }
        } catch (Exception ex) {
            logger.error(ex.getLocalizedMessage());
            System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
            System.out.println(ex.getLocalizedMessage());
            System.out.println();

            // The stored message is the BACKUP_FAIL text, a space, then the exception's message.
            result.put(decryptString(493, -25724), Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()) + " " + ex.getLocalizedMessage());
        }

        final String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        // Records the total time for every run that did not return early.
        result.put(decryptString(481, -2772), executionTime);

        return (result);
    }

    /**
     * Perform restore operation on Server product.
     *
     * @return Response of restore operation
     *
     * @throws Exception  Problem in performing restore operation of the Server product
     */
    private JSONObject restore() throws Exception {
        String adminUrl;
        Map<String, String> parameters;
        JSONObject restoreResponse = null;
        final long startTime = System.currentTimeMillis();

        // Stays null until the location is read. A failure before that point builds the
        // RESTORE_FAIL message with a null file.
        String backupFile = null;
        JSONObject result = new JSONObject();
        // Seeded so every exit returns a status and a message entry.
        result.put(decryptString(484, 6947), ResponseStatus.failure.getName());
        result.put(decryptString(493, -25724), StringUtils.EMPTY);

        try {
            adminUrl = getAdminUrl();
            if (StringUtils.isEmpty(adminUrl)) {
                throw (new WebGISException(Messages.URL_EMPTY.getMessage(getProductName())));
            }

            // The URLs and version are recorded before the file is checked, so a failed result
            // still identifies the server.
            result.put(decryptString(490, 25963), adminUrl);
            result.put(decryptString(507, -1467), getPublicUrl());
            final String version = server.getComponentType().getName();
            if (StringUtils.isNotEmpty(version)) {
                result.put(decryptString(485, -30059), version);
            }

            // For a restore, the configured location names a single backup file rather than a
            // folder.
            backupFile = getBackupLocation();
            if (StringUtils.isEmpty(backupFile)) {
                throw new WebGISException(Messages.FILE_EMPTY.getMessage());
            }

            // The file is validated locally before any network wait or token request.
            ValidationUtil.validateFile(backupFile);

            // The deadline is 60,000 ms from now, passed as a point in time.
            final long maxWait60Secs = System.currentTimeMillis() + 60 * 1000L;
            if (!HttpUtil.isURLAvailable(adminUrl, maxWait60Secs)) {
                throw (new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), adminUrl)));
            }

            if (StringUtils.isNotEmpty(adminUrl)) {
                final String token = server.generateToken(adminUrl);
                if (StringUtils.isEmpty(token)) {
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
                }

                final Map<String, String> headers = new HashMap<String, String>();
                headers.put(decryptString(495, 28196), adminUrl);

                // Form fields: the backup file path plus fixed table entries.
                parameters = new HashMap<String, String>();
                parameters.put("", decryptString(458, -1275));

                parameters.put(decryptString(503, 27222), backupFile);
                parameters.put(decryptString(456, -6305), decryptString(498, 9184));

                // The URL is the admin URL, then the restore suffix, then the token.
                final String requestUrl = adminUrl + decryptString(510, -28425) + token;
                restoreResponse = HttpUtil.httpPost(requestUrl, parameters, headers);

                // A null reply becomes an exception and is recorded through the catch block.
                if (restoreResponse == null) {
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decryptString(497, 27554)));
                }

                if (restoreResponse.has(decryptString(484, 6947))) {
                    final String productStatus = restoreResponse.getString(decryptString(484, 6947));
                    result.put(decryptString(484, 6947), productStatus);
                    // Unlike backup, success depends only on the status. No file name or size is
                    // read from the reply.
                    if (productStatus.equals(decryptString(457, -9287))) {
                        System.out.println(Messages.RESTORE_SUCCESS.getMessage(getProductName(), getPublicUrl(), backupFile));
                        logger.info(Messages.RESTORE_SUCCESS.getMessage(getProductName(), getPublicUrl(), backupFile));
                        System.out.println();

                        final String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                        result.put(decryptString(481, -2772), executionTime);

                        return (result);
                    } else {
                        // After handleError runs, control falls through to the failure output
                        // below. Only the success branch returns early.
                        result = handleError(restoreResponse, result, startTime);
                    }
                }

                // Reached for every non-success reply and for a reply that has no status entry.
                System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
                logger.error(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
                System.out.println(restoreResponse.toString());
                logger.error(restoreResponse.toString());
                System.out.println();
            }
        } catch (Exception e) {
            // The exception is printed and stored in the result, but this worker does not send it
            // to the logger.
            System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
            System.out.println(e.getLocalizedMessage());
            System.out.println();

            result.put(decryptString(493, -25724), Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile) + " " + e.getLocalizedMessage());
        }

        final String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        // Records the execution time for every run that did not return early.
        result.put(decryptString(481, -2772), executionTime);

        return (result);
    }


    /**
     * Perform restore operation incrementally on Server product.
     *
     * @return Response of restore operation
     *
     * @throws Exception  Problem in performing restore operation of the Server product
     */
    private JSONObject restoreIncremental() throws Exception {
        String adminUrl;
        Map<String, String> parameters;
        JSONObject restoreResponse = null;
        final long startTime = System.currentTimeMillis();

        // Null until the location is read, so an early failure reports a null file in the
        // RESTORE_FAIL text.
        String backupFile = null;
        JSONObject result = new JSONObject();
        result.put(decryptString(484, 6947), ResponseStatus.failure.getName());
        result.put(decryptString(493, -25724), StringUtils.EMPTY);
        try {
            adminUrl = getAdminUrl();
            if (StringUtils.isEmpty(adminUrl)) {
                throw (new WebGISException(Messages.URL_EMPTY.getMessage(getProductName())));
            }

            result.put(decryptString(490, 25963), adminUrl);
            result.put(decryptString(507, -1467), getPublicUrl());
            final String version = server.getComponentType().getName();
            if (StringUtils.isNotEmpty(version)) {
                result.put(decryptString(485, -30059), version);
            }

            // The location must name an existing file, which validateFile checks below.
            backupFile = getBackupLocation();
            if (StringUtils.isEmpty(backupFile)) {
                throw new WebGISException(Messages.FILE_EMPTY.getMessage());
            }

            ValidationUtil.validateFile(backupFile);

            // The deadline is 60,000 ms from now.
            final long maxWait60Secs = System.currentTimeMillis() + 60 * 1000L;
            if (!HttpUtil.isURLAvailable(adminUrl, maxWait60Secs)) {
                throw (new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), adminUrl)));
            }

            if (StringUtils.isNotEmpty(adminUrl)) {
                final String token = server.generateToken(adminUrl);
                if (StringUtils.isEmpty(token)) {
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
                }

                final Map<String, String> headers = new HashMap<String, String>();
                headers.put(decryptString(495, 28196), adminUrl);

                // Form fields: the backup file path plus fixed table entries.
                parameters = new HashMap<String, String>();

                parameters.put("", decryptString(458, -1275));
                parameters.put(decryptString(503, 27222), backupFile);
                parameters.put(decryptString(456, -6305), decryptString(498, 9184));

                // The URL is the admin URL, then the incremental restore suffix, then the token.
                final String requestUrl = adminUrl + decryptString(506, -29693) + token;
                restoreResponse = HttpUtil.httpPost(requestUrl, parameters, headers);

                // A null reply is turned into an exception and reported through the catch block.
                if (restoreResponse == null) {
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decryptString(508, -10941)));
                }

                if (restoreResponse.has(decryptString(484, 6947))) {
                    final String productStatus = restoreResponse.getString(decryptString(484, 6947));

                    result.put(decryptString(484, 6947), productStatus);
                    // Compares the raw reply value with Object.equals, so the branch is taken only
                    // when that value equals the decoded text exactly, case included.
                    if (restoreResponse.get(decryptString(484, 6947)).equals(decryptString(457, -9287))) {
                        System.out.println(Messages.RESTORE_SUCCESS.getMessage(getProductName(), getPublicUrl(), backupFile));
                        logger.info(Messages.RESTORE_SUCCESS.getMessage(getProductName(), getPublicUrl(), backupFile));
                        System.out.println();

                        final String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                        result.put(decryptString(481, -2772), executionTime);

                        return (result);
                    } else {
                        // Error replies are passed to handleError and then reach the failure
                        // output.
                        result = handleError(restoreResponse, result, startTime);
                    }
                }

                System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
                logger.error(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
                System.out.println(restoreResponse.toString());
                logger.error(restoreResponse.toString());
                System.out.println();
            }
        } catch (Exception ex) {
            // The only worker that logs the exception at debug level with its stack trace.
            logger.debug(ex.getLocalizedMessage(), ex);
            System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
            System.out.println(ex.getLocalizedMessage());
            System.out.println();

            // The stored message is the RESTORE_FAIL text, a space, then the exception's message.
            result.put(decryptString(493, -25724), Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile) + " " + ex.getLocalizedMessage());
        }

        final String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        // Writes the total time, replacing any value handleError stored.
        result.put(decryptString(481, -2772), executionTime);

        return (result);
    }
    
    /**
     * Parses the error from Server product.
     *
     * @param serverResponse  Response from Server product
     * @param result          JSONObject to store error
     * @param startTime       Start time of the product operation     
     *
     * @return Result of the product operation
     */
    @Override
    protected JSONObject handleError(final JSONObject serverResponse, final JSONObject result, final long startTime) {
        try {
            // If the reply or result is null, or the reply has no status entry, the result is
            // returned untouched.
            if ((serverResponse != null) && (result != null) && serverResponse.has(decryptString(484, 6947))) {
                // The result is rewritten only when the reply's status matches one fixed decoded
                // value, ignoring case. Any other status leaves the result as the caller built it.
                if (serverResponse.getString(decryptString(484, 6947)).equalsIgnoreCase(decryptString(511, -1039))) {
                    result.put(decryptString(484, 6947), ResponseStatus.failure.getName());

                    // optJSONArray gives null when the entry is missing or is not an array. In
                    // that case the message entry keeps its previous text.
                    final JSONArray messageArray = serverResponse.optJSONArray(decryptString(493, -25724));
                    if ((messageArray != null) && (messageArray.length() > 0)) {
                        final StringBuilder errorBuilder = new StringBuilder();
                        // Non-blank entries are joined with no separator. For example, ["Disk
                        // full", " ", "retry"] becomes "Disk fullretry" because the blank middle
                        // entry is skipped.
                        for (int i = 0; i < messageArray.length(); i++) {
                            final String errorMessage = messageArray.optString(i);
                            if (StringUtils.isNotBlank(errorMessage)) {
                                errorBuilder.append(errorMessage);
                            }
                        }
                        
                        result.put(decryptString(493, -25724), errorBuilder.toString());
                    }

                    final String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                    // Records the time at the moment the error was parsed. The callers overwrite
                    // this entry later with their own total.
                    result.put(decryptString(481, -2772), executionTime);
                }
            }
        } catch (WebGISException ex) {
            throw ex;
        }

        return (result);
    }

    /**
     * Decodes an entry of the encoded string table and caches it.
     *
     * @param index  Encoded index of the table entry
     * @param key    Key used to decode the entry
     *
     * @return Decoded string
     */
    private static String decryptString(final int index, final int key) {
        // XOR with 0x1eb, kept to 16 bits, turns the caller's index into a table slot. For
        // example, index 491 gives slot 0 and index 492 gives slot 7. The result must fall within
        // 0..35 or the array access fails.
        final int slot = (index ^ 0x1eb) & 0xffff;
        // An entry is decoded only on its first request. After that, every call for the same slot
        // returns the cached string, so the key passed later has no effect.
        if (DECODED_STRINGS[slot] == null) {
            final char[] chars = ENCODED_STRINGS[slot].toCharArray();
            final int seed;
            // The seed is chosen by the low byte of the first encoded character. This is read
            // before the loop below overwrites that character.
            switch (chars[0] & 0xff) {
                case 0: seed = 10; break;
                case 1: seed = 117; break;
                case 2: seed = 199; break;
                case 3: seed = 54; break;
                case 4: seed = 206; break;
                case 5: seed = 84; break;
                case 6: seed = 215; break;
                case 7: seed = 154; break;
                case 8: seed = 128; break;
                case 9: seed = 93; break;
                case 10: seed = 167; break;
                case 11: seed = 126; break;
                case 12: seed = 145; break;
                case 13: seed = 209; break;
                case 14: seed = 69; break;
                case 15: seed = 45; break;
                case 16: seed = 43; break;
                case 17: seed = 5; break;
                case 18: seed = 186; break;
                case 19: seed = 177; break;
                case 20: seed = 248; break;
                case 21: seed = 16; break;
                case 22: seed = 81; break;
                case 23: seed = 211; break;
                case 24: seed = 134; break;
                case 25: seed = 56; break;
                case 26: seed = 114; break;
                case 27: seed = 27; break;
                case 28: seed = 59; break;
                case 29: seed = 142; break;
                case 30: seed = 46; break;
                case 31: seed = 227; break;
                case 32: seed = 200; break;
                case 33: seed = 100; break;
                case 34: seed = 68; break;
                case 35: seed = 8; break;
                case 36: seed = 115; break;
                case 37: seed = 97; break;
                case 38: seed = 176; break;
                case 39: seed = 80; break;
                case 40: seed = 53; break;
                case 41: seed = 205; break;
                case 42: seed = 221; break;
                case 43: seed = 178; break;
                case 44: seed = 133; break;
                case 45: seed = 11; break;
                case 46: seed = 111; break;
                case 47: seed = 159; break;
                case 48: seed = 98; break;
                case 49: seed = 208; break;
                case 50: seed = 212; break;
                case 51: seed = 66; break;
                case 52: seed = 127; break;
                case 53: seed = 195; break;
                case 54: seed = 180; break;
                case 55: seed = 163; break;
                case 56: seed = 122; break;
                case 57: seed = 217; break;
                case 58: seed = 7; break;
                case 59: seed = 21; break;
                case 60: seed = 74; break;
                case 61: seed = 3; break;
                case 62: seed = 112; break;
                case 63: seed = 228; break;
                case 64: seed = 42; break;
                case 65: seed = 138; break;
                case 66: seed = 62; break;
                case 67: seed = 120; break;
                case 68: seed = 41; break;
                case 69: seed = 164; break;
                case 70: seed = 79; break;
                case 71: seed = 113; break;
                case 72: seed = 83; break;
                case 73: seed = 179; break;
                case 74: seed = 153; break;
                case 75: seed = 110; break;
                case 76: seed = 34; break;
                case 77: seed = 253; break;
                case 78: seed = 229; break;
                case 79: seed = 207; break;
                case 80: seed = 118; break;
                case 81: seed = 188; break;
                case 82: seed = 78; break;
                case 83: seed = 38; break;
                case 84: seed = 181; break;
                case 85: seed = 76; break;
                case 86: seed = 137; break;
                case 87: seed = 39; break;
                case 88: seed = 61; break;
                case 89: seed = 210; break;
                case 90: seed = 172; break;
                case 91: seed = 157; break;
                case 92: seed = 123; break;
                case 93: seed = 156; break;
                case 94: seed = 136; break;
                case 95: seed = 1; break;
                case 96: seed = 174; break;
                case 97: seed = 73; break;
                case 98: seed = 201; break;
                case 99: seed = 63; break;
                case 100: seed = 214; break;
                case 101: seed = 143; break;
                case 102: seed = 15; break;
                case 103: seed = 67; break;
                case 104: seed = 242; break;
                case 105: seed = 49; break;
                case 106: seed = 57; break;
                case 107: seed = 232; break;
                case 108: seed = 86; break;
                case 109: seed = 92; break;
                case 110: seed = 225; break;
                case 111: seed = 23; break;
                case 112: seed = 146; break;
                case 113: seed = 250; break;
                case 114: seed = 101; break;
                case 115: seed = 149; break;
                case 116: seed = 91; break;
                case 117: seed = 29; break;
                case 118: seed = 36; break;
                case 119: seed = 226; break;
                case 120: seed = 33; break;
                case 121: seed = 50; break;
                case 122: seed = 135; break;
                case 123: seed = 28; break;
                case 124: seed = 22; break;
                case 125: seed = 204; break;
                case 126: seed = 31; break;
                case 127: seed = 247; break;
                case 128: seed = 184; break;
                case 129: seed = 105; break;
                case 130: seed = 165; break;
                case 131: seed = 32; break;
                case 132: seed = 224; break;
                case 133: seed = 246; break;
                case 134: seed = 235; break;
                case 135: seed = 51; break;
                case 136: seed = 223; break;
                case 137: seed = 216; break;
                case 138: seed = 148; break;
                case 139: seed = 12; break;
                case 140: seed = 82; break;
                case 141: seed = 70; break;
                case 142: seed = 236; break;
                case 143: seed = 255; break;
                case 144: seed = 75; break;
                case 145: seed = 244; break;
                case 146: seed = 107; break;
                case 147: seed = 130; break;
                case 148: seed = 88; break;
                case 149: seed = 231; break;
                case 150: seed = 190; break;
                case 151: seed = 203; break;
                case 152: seed = 65; break;
                case 153: seed = 119; break;
                case 154: seed = 131; break;
                case 155: seed = 243; break;
                case 156: seed = 71; break;
                case 157: seed = 144; break;
                case 158: seed = 108; break;
                case 159: seed = 37; break;
                case 160: seed = 141; break;
                case 161: seed = 241; break;
                case 162: seed = 9; break;
                case 163: seed = 150; break;
                case 164: seed = 234; break;
                case 165: seed = 147; break;
                case 166: seed = 116; break;
                case 167: seed = 254; break;
                case 168: seed = 185; break;
                case 169: seed = 160; break;
                case 170: seed = 106; break;
                case 171: seed = 40; break;
                case 172: seed = 182; break;
                case 173: seed = 94; break;
                case 174: seed = 220; break;
                case 175: seed = 161; break;
                case 176: seed = 171; break;
                case 177: seed = 72; break;
                case 178: seed = 222; break;
                case 179: seed = 194; break;
                case 180: seed = 124; break;
                case 181: seed = 218; break;
                case 182: seed = 219; break;
                case 183: seed = 35; break;
                case 184: seed = 151; break;
                case 185: seed = 89; break;
                case 186: seed = 132; break;
                case 187: seed = 24; break;
                case 188: seed = 109; break;
                case 189: seed = 87; break;
                case 190: seed = 240; break;
                case 191: seed = 251; break;
                case 192: seed = 192; break;
                case 193: seed = 48; break;
                case 194: seed = 158; break;
                case 195: seed = 25; break;
                case 196: seed = 239; break;
                case 197: seed = 187; break;
                case 198: seed = 58; break;
                case 199: seed = 230; break;
                case 200: seed = 140; break;
                case 201: seed = 77; break;
                case 202: seed = 183; break;
                case 203: seed = 95; break;
                case 204: seed = 166; break;
                case 205: seed = 20; break;
                case 206: seed = 152; break;
                case 207: seed = 2; break;
                case 208: seed = 44; break;
                case 209: seed = 55; break;
                case 210: seed = 193; break;
                case 211: seed = 191; break;
                case 212: seed = 0; break;
                case 213: seed = 90; break;
                case 214: seed = 170; break;
                case 215: seed = 125; break;
                case 216: seed = 249; break;
                case 217: seed = 238; break;
                case 218: seed = 198; break;
                case 219: seed = 64; break;
                case 220: seed = 139; break;
                case 221: seed = 237; break;
                case 222: seed = 102; break;
                case 223: seed = 19; break;
                case 224: seed = 155; break;
                case 225: seed = 173; break;
                case 226: seed = 197; break;
                case 227: seed = 175; break;
                case 228: seed = 26; break;
                case 229: seed = 52; break;
                case 230: seed = 13; break;
                case 231: seed = 30; break;
                case 232: seed = 104; break;
                case 233: seed = 99; break;
                case 234: seed = 6; break;
                case 235: seed = 162; break;
                case 236: seed = 85; break;
                case 237: seed = 47; break;
                case 238: seed = 129; break;
                case 239: seed = 168; break;
                case 240: seed = 245; break;
                case 241: seed = 202; break;
                case 242: seed = 14; break;
                case 243: seed = 4; break;
                case 244: seed = 18; break;
                case 245: seed = 60; break;
                case 246: seed = 233; break;
                case 247: seed = 252; break;
                case 248: seed = 103; break;
                case 249: seed = 169; break;
                case 250: seed = 196; break;
                case 251: seed = 189; break;
                case 252: seed = 121; break;
                case 253: seed = 213; break;
                case 254: seed = 17; break;
                default: seed = 96; break;
            }

            // Low byte of the key minus the seed, wrapped into 0..255. For example, key 1749
            // (0x06D5) has low byte 213, so with a seed of 10 the even mask is 203.
            int evenMask = (key & 0xff) - seed;
            if (evenMask < 0) {
                evenMask += 256;
            }
            // The second byte of the key minus the seed, wrapped the same way. With key 1749 the
            // byte is 6, so with a seed of 10 the result is -4 + 256 = 252.
            int oddMask = ((key & 0xffff) >>> 8) - seed;
            if (oddMask < 0) {
                oddMask += 256;
            }

            // Even and odd positions use separate rolling masks fed by the decoded characters
            for (int n = 0; n < chars.length; n++) {
                // After each character is decoded, its mask is rotated right three bits within a
                // byte and XORed with the decoded character; a mask of 1 rotates to 32. Each
                // position therefore depends on every earlier decoded character of the same
                // parity, so decoding must run front to back.
                if (n % 2 == 0) {
                    chars[n] = (char) (chars[n] ^ evenMask);
                    evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[n]) & 0xff;
                } else {
                    chars[n] = (char) (chars[n] ^ oddMask);
                    oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[n]) & 0xff;
                }
            }
            // Interned before caching, so repeated requests and equal strings share one instance.
            DECODED_STRINGS[slot] = new String(chars).intern();
        }
        // Returns the cached entry whether it was decoded just now or on an earlier call.
        return DECODED_STRINGS[slot];
    }
}
