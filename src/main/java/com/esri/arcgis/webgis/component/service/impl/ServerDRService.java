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
 * This class implements ArcGIS Server backup/restore (disaster recovery)
 */
public final class ServerDRService extends WebGISComponentDRService {

    private static final Logger logger = LoggerFactory.getLogger(ServerDRService.class);

    private final Server server;

    private final static String lookupKeyA;

    private final static String lookupKeyB;

    private final static String lookupKeyC;

    private static final String[] encodedStrings;

    private static final String[] decodedStrings;

    static {
        String[] strings = new String[42];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u000b';
        int position = -1;
        int key = 83;
        boolean lastPart = false;
        while (true) {
            String part = data.substring(++position, position + partLength);
            char[] chars = part.toCharArray();
            int index = 0;
            // each character is masked with the part key and a repeating seven-value pattern
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 75;
                        break;
                    case 1:
                        mask = 117;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 42;
                        break;
                    case 5:
                        mask = 105;
                        break;
                    default:
                        mask = 75;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            partLength = '\r';
            position = -1;
            key = 87;
            lastPart = true;
        }
        encodedStrings = strings;
        decodedStrings = new String[42];
        lookupKeyA = decodeString(-3555, 24027);
        lookupKeyC = decodeString(-3533, 26912);
        lookupKeyB = decodeString(-3566, -13669);
    }

    /**
     * Constructor
     * @param server
     */
    public ServerDRService(Server server) {
        super(server);
        this.server = server;
    }

    /**
     * This method initiates backup
     *
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject exportSite() throws Exception {
        JSONObject response = null;
        BackupRestoreMode backupRestoreMode = getBackupRestoreMode();
        if (getBackupRestoreMode() == null) {
            return response;
        }
        switch (backupRestoreMode) {
            case INCREMENTAL:
                response = backupSiteIncremental();
                break;
            case BACKUP:
            case FULL:
                response = backupSite();
                break;
            default:
                break;
        }
        return response;
    }

    /**
     * This method initiates restore
     *
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject importSite() throws Exception {
        JSONObject response = null;
        BackupRestoreMode backupRestoreMode = getBackupRestoreMode();
        if (backupRestoreMode == null) {
            return response;
        }
        switch (backupRestoreMode) {
            case INCREMENTAL:
                response = restoreSiteIncremental();
                break;
            case BACKUP:
            case FULL:
                response = restoreSite();
                break;
            default:
                break;
        }
        return response;
    }

    /**
     * This method backups Server site and provide the backup file path in the response
     *
     * @return
     * @throws Exception
     */
    private JSONObject backupSite() throws Exception {
        String adminUrl = getAdminUrl();
        String backupLocation = getBackupLocation();
        long size = 0;
        long startTime = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        result.put(decodeString(-3575, -4328), ResponseStatus.failure.getName());
        result.put(decodeString(-3583, 21308), StringUtils.EMPTY);
        String location = null;
        try {
            if (StringUtils.isEmpty(adminUrl))
                throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
            result.put(decodeString(-3560, 10931), adminUrl);
            result.put(decodeString(-3527, 9550), this.getPublicUrl());

            // add the component type name to the response
            String componentType = server.getComponentType().getName();
            if (StringUtils.isNotEmpty(componentType)) {
                result.put(decodeString(-3562, -3396), componentType);
            }

            if (StringUtils.isEmpty(backupLocation))
                throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
            ValidationUtil.validateDirectory(backupLocation);

            boolean isEndPointAvailable = HttpUtil.isURLAvailable(adminUrl, System.currentTimeMillis() + 60000);
            if (!isEndPointAvailable)
                throw new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), adminUrl));
            if (!StringUtils.isEmpty(adminUrl)) {
                String referer = adminUrl;
                String token = server.generateToken(referer);
                if (StringUtils.isEmpty(token))
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
                Map<String, String> headers = createHeadersWithRequestId();
                headers.put(decodeString(-3553, 29484), referer);
                Map<String, String> tokenParams = new HashMap<String, String>();
                tokenParams.put("", decodeString(-3569, 4249));
                tokenParams.put(decodeString(-3525, -19666), backupLocation);
                tokenParams.put(decodeString(-3559, 17705), decodeString(-3578, 30797));
                JSONObject response = HttpUtil.httpPost(adminUrl + decodeString(-3556, -30288) + token, tokenParams, headers);
                if (response == null)
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-3534, 26557)));
                logger.debug(response.toString());
                if (response.has(decodeString(-3575, -4328))) {
                    String status = response.getString(decodeString(-3575, -4328));
                    result.put(decodeString(-3575, -4328), status);
                    if (status.equals(decodeString(-3584, 6971))) {
                        if (response.has(decodeString(-3525, -19666))) {
                            location = response.optString(decodeString(-3525, -19666));
                        }
                        if (response.has(decodeString(-3568, -9673))) {
                            size = response.optLong(decodeString(-3561, 25115));
                        }
                        if (StringUtils.isEmpty(location)) {
                            result.put(decodeString(-3575, -4328), ResponseStatus.failure);
                            System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupLocation));
                            result.put(decodeString(-3583, 21308), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupLocation));
                        } else {
                            System.out.println(Messages.BACKUP_SUCCESS.getMessage(getProductName(), this.getPublicUrl(), location));
                            System.out.println();
                            logger.info(Messages.BACKUP_SUCCESS.getMessage(getProductName(), this.getPublicUrl(), location));
                            result.put(decodeString(-3525, -19666), location);
                            if (size > 0) {
                                result.put(decodeString(-3561, 25115), size);
                            }
                            String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                            result.put(decodeString(-3554, 487), executionTime);
                            return result;
                        }
                    }
                    result = handleError(response, result, startTime);
                }
                System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), this.getPublicUrl()));
                logger.error(Messages.BACKUP_FAIL.getMessage(getProductName(), this.getPublicUrl()));
                System.out.println(response.toString());
                System.out.println();
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), this.getPublicUrl()));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            result.put(decodeString(-3583, 21308), Messages.BACKUP_FAIL.getMessage(getProductName(), this.getPublicUrl()) + " " + e.getLocalizedMessage());
        }
        String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        result.put(decodeString(-3554, 487), executionTime);
        return result;
    }

    /**
     * This method backups Server site incrementally and provide the backup file path in the response
     *
     * @return
     * @throws Exception
     */
    private JSONObject backupSiteIncremental() throws Exception {
        long size = 0;
        long startTime = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        result.put(decodeString(-3575, -4328), ResponseStatus.failure.getName());
        result.put(decodeString(-3583, 21308), StringUtils.EMPTY);
        String location = null;
        try {
            String adminUrl = getAdminUrl();
            if (StringUtils.isEmpty(adminUrl))
                throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
            result.put(decodeString(-3560, 10931), adminUrl);
            result.put(decodeString(-3527, 9550), this.getPublicUrl());

            String backupLocation = getBackupLocation();

            // add the component type name to the response
            String componentType = server.getComponentType().getName();
            if (StringUtils.isNotEmpty(componentType)) {
                result.put(decodeString(-3562, -3396), componentType);
            }

            if (StringUtils.isEmpty(backupLocation))
                throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
            ValidationUtil.validateDirectory(backupLocation);

            boolean isEndPointAvailable = HttpUtil.isURLAvailable(adminUrl, System.currentTimeMillis() + 60000);
            if (!isEndPointAvailable)
                throw new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), adminUrl));

            if (!StringUtils.isEmpty(adminUrl)) {
                String referer = adminUrl;
                String token = server.generateToken(referer);
                if (StringUtils.isEmpty(token))
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
                Map<String, String> headers = createHeadersWithRequestId();
                headers.put(decodeString(-3553, 29484), referer);
                Map<String, String> tokenParams = new HashMap<String, String>();
                tokenParams.put("", decodeString(-3569, 4249));
                tokenParams.put(decodeString(-3525, -19666), backupLocation);
                tokenParams.put(decodeString(-3559, 17705), decodeString(-3578, 30797));
                JSONObject response = HttpUtil.httpPost(adminUrl + decodeString(-3574, 27987) + token, tokenParams, headers);
                if (response == null)
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-3570, 16826)));
                if (response.has(decodeString(-3575, -4328))) {
                    String status = response.getString(decodeString(-3575, -4328));
                    result.put(decodeString(-3575, -4328), status);
                    if (status.equals(decodeString(-3584, 6971))) {
                        if (response.has(decodeString(-3525, -19666))) {
                            location = response.optString(decodeString(-3525, -19666));
                        }
                        if (response.has(decodeString(-3561, 25115))) {
                            size = response.optLong(decodeString(-3561, 25115));
                        }
                        if (StringUtils.isEmpty(location)) {
                            result.put(decodeString(-3575, -4328), ResponseStatus.failure.getName());
                            System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupLocation));
                            result.put(decodeString(-3583, 21308), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupLocation));
                        } else {
                            System.out.println(Messages.BACKUP_SUCCESS.getMessage(getProductName(), this.getPublicUrl(), location));
                            logger.info(Messages.BACKUP_SUCCESS.getMessage(getProductName(), this.getPublicUrl(), location));
                            System.out.println();
                            result.put(decodeString(-3525, -19666), location);
                            if (size > 0) {
                                result.put(decodeString(-3561, 25115), size);
                            }
                            String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                            result.put(decodeString(-3554, 487), executionTime);
                            return result;
                        }
                    }
                    result = handleError(response, result, startTime);
                }
                System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), this.getPublicUrl()));
                logger.error(Messages.BACKUP_FAIL.getMessage(getProductName(), this.getPublicUrl()));
                System.out.println(response.toString());
                logger.error(response.toString());
                System.out.println();
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), this.getPublicUrl()));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            result.put(decodeString(-3583, 21308), Messages.BACKUP_FAIL.getMessage(getProductName(), this.getPublicUrl()) + " " + e.getLocalizedMessage());
        }
        String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        result.put(decodeString(-3554, 487), executionTime);
        return result;
    }

    /**
     * This method restores Server site
     *
     * @return
     * @throws Exception
     */
    private JSONObject restoreSite() throws Exception {
        String backupLocation = null;
        long startTime = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        result.put(decodeString(-3575, -4328), ResponseStatus.failure.getName());
        result.put(decodeString(-3583, 21308), StringUtils.EMPTY);
        try {
            String adminUrl = getAdminUrl();
            if (StringUtils.isEmpty(adminUrl))
                throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
            result.put(decodeString(-3560, 10931), adminUrl);
            result.put(decodeString(-3527, 9550), this.getPublicUrl());

            // add the component type name to the response
            String componentType = server.getComponentType().getName();
            if (StringUtils.isNotEmpty(componentType)) {
                result.put(decodeString(-3562, -3396), componentType);
            }

            backupLocation = getBackupLocation();
            if (StringUtils.isEmpty(backupLocation))
                throw new WebGISException(Messages.FILE_EMPTY.getMessage());
            ValidationUtil.validateFile(backupLocation);

            boolean isEndPointAvailable = HttpUtil.isURLAvailable(adminUrl, System.currentTimeMillis() + 60000);
            if (!isEndPointAvailable)
                throw new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), adminUrl));
            if (!StringUtils.isEmpty(adminUrl)) {
                String referer = adminUrl;
                String token = server.generateToken(referer);
                if (StringUtils.isEmpty(token))
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
                Map<String, String> headers = createHeadersWithRequestId();
                headers.put(decodeString(-3553, 29484), referer);
                Map<String, String> tokenParams = new HashMap<String, String>();
                tokenParams.put("", decodeString(-3569, 4249));
                tokenParams.put(decodeString(-3525, -19666), backupLocation);
                tokenParams.put(decodeString(-3559, 17705), decodeString(-3578, 30797));
                JSONObject response = HttpUtil.httpPost(adminUrl + decodeString(-3565, 22145) + token, tokenParams, headers);
                if (response == null)
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-3557, 23750)));
                if (response.has(decodeString(-3575, -4328))) {
                    String status = response.getString(decodeString(-3575, -4328));
                    result.put(decodeString(-3575, -4328), status);
                    if (status.equals(decodeString(-3584, 6971))) {
                        System.out.println(Messages.RESTORE_SUCCESS.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                        logger.info(Messages.RESTORE_SUCCESS.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                        System.out.println();
                        String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                        result.put(decodeString(-3554, 487), executionTime);
                        try {
                            tokenParams.clear();
                            tokenParams.put("", decodeString(-3569, 4249));
                            JSONObject followUpResponse = HttpUtil.httpPost(adminUrl + decodeString(-3522, -20963) + decodeString(-3582, 27595) + token, tokenParams, headers);
                            logger.debug(decodeString(-3524, -13254) + followUpResponse);
                        } catch (Exception ex) {
                            logger.debug(decodeString(-3579, 32649), ex);
                        }
                        return result;
                    } else {
                        result = handleError(response, result, startTime);
                        System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                        logger.error(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                        System.out.println(response.toString());
                        logger.error(response.toString());
                        System.out.println();
                    }
                } else {
                    System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                    logger.error(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                    System.out.println(response.toString());
                    logger.error(response.toString());
                    System.out.println();
                }
            }
        } catch (Exception e) {
            System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            result.put(decodeString(-3583, 21308), Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation) + " " + e.getLocalizedMessage());
        }
        String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        result.put(decodeString(-3554, 487), executionTime);
        return result;
    }

    /**
     * This method restores Server site incrementally
     *
     * @return
     * @throws Exception
     */
    private JSONObject restoreSiteIncremental() throws Exception {
        String backupLocation = null;
        long startTime = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        result.put(decodeString(-3567, -11650), ResponseStatus.failure.getName());
        result.put(decodeString(-3580, -1338), StringUtils.EMPTY);
        try {
            String adminUrl = getAdminUrl();
            if (StringUtils.isEmpty(adminUrl))
                throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
            result.put(decodeString(-3521, 7224), adminUrl);
            result.put(decodeString(-3572, 7695), this.getPublicUrl());


            // add the component type name to the response
            String componentType = server.getComponentType().getName();
            if (StringUtils.isNotEmpty(componentType)) {
                result.put(decodeString(-3581, -4296), componentType);
            }

            backupLocation = getBackupLocation();
            if (StringUtils.isEmpty(backupLocation))
                throw new WebGISException(Messages.FILE_EMPTY.getMessage());
            ValidationUtil.validateFile(backupLocation);

            boolean isEndPointAvailable = HttpUtil.isURLAvailable(adminUrl, System.currentTimeMillis() + 60000);
            if (!isEndPointAvailable)
                throw new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), adminUrl));
            if (!StringUtils.isEmpty(adminUrl)) {
                String referer = adminUrl;
                String token = server.generateToken(referer);
                if (StringUtils.isEmpty(token))
                    throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
                Map<String, String> headers = createHeadersWithRequestId();
                headers.put(decodeString(-3576, -6820), referer);
                Map<String, String> tokenParams = new HashMap<String, String>();
                tokenParams.put("", decodeString(-3558, -11736));
                tokenParams.put(decodeString(-3577, -25047), backupLocation);
                tokenParams.put(decodeString(-3526, -2268), decodeString(-3523, 14405));
                JSONObject response = HttpUtil.httpPost(adminUrl + decodeString(-3573, 24892) + token, tokenParams, headers);
                if (response == null)
                    throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-3564, -14567)));

                if (response.has(decodeString(-3575, -4328))) {
                    String status = response.getString(decodeString(-3575, -4328));
                    result.put(decodeString(-3575, -4328), status);
                    if (response.get(decodeString(-3575, -4328)).equals(decodeString(-3571, 26644))) {
                        System.out.println(Messages.RESTORE_SUCCESS.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                        logger.info(Messages.RESTORE_SUCCESS.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                        System.out.println();
                        String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                        result.put(decodeString(-3528, -1759), executionTime);
                        return result;
                    } else {
                        result = handleError(response, result, startTime);
                        System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                        logger.error(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                        System.out.println(response.toString());
                        logger.error(response.toString());
                        System.out.println();
                    }
                } else {
                    System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                    logger.error(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
                    System.out.println(response.toString());
                    logger.error(response.toString());
                    System.out.println();
                }
            }
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage(), e);
            System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            result.put(decodeString(-3583, 21308), Messages.RESTORE_FAIL.getMessage(getProductName(), this.getPublicUrl(), backupLocation) + " " + e.getLocalizedMessage());
        }
        String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
        result.put(decodeString(-3554, 487), executionTime);
        return result;
    }

    /**
     * This method handles error occured in backup/restore request
     *
     * @param response
     * @param result
     * @param startTime
     * @return
     */
    @Override
    protected JSONObject handleError(JSONObject response, JSONObject result, long startTime) {
        if (response != null && result != null) {
            if (response.has(decodeString(-3575, -4328))) {
                if (response.getString(decodeString(-3575, -4328)).equalsIgnoreCase(decodeString(-3563, 27863))) {
                    result.put(decodeString(-3575, -4328), ResponseStatus.failure.getName());
                    JSONArray alert = response.optJSONArray(decodeString(-3583, 21308));
                    if (alert != null && alert.length() > 0) {
                        StringBuilder alerts = new StringBuilder();
                        for (int i = 0; i < alert.length(); i++) {
                            String alertEntry = alert.optString(i);
                            if (StringUtils.isNotBlank(alertEntry)) {
                                alerts.append(alertEntry);
                            }
                        }
                        result.put(decodeString(-3583, 21308), alerts.toString());
                    }
                    String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
                    result.put(decodeString(-3554, 487), executionTime);
                }
            }
        }
        return result;
    }

    private static String decodeString(int index, int seed) {
        int slot = (index ^ 0xfffff21b) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] chars = encodedStrings[slot].toCharArray();
            int offset;
            switch (chars[0] & 0xff) {
                case 0: offset = 124; break;
                case 1: offset = 137; break;
                case 2: offset = 71; break;
                case 3: offset = 174; break;
                case 4: offset = 1; break;
                case 5: offset = 163; break;
                case 6: offset = 39; break;
                case 7: offset = 62; break;
                case 8: offset = 191; break;
                case 9: offset = 98; break;
                case 10: offset = 78; break;
                case 11: offset = 42; break;
                case 12: offset = 52; break;
                case 13: offset = 204; break;
                case 14: offset = 230; break;
                case 15: offset = 40; break;
                case 16: offset = 27; break;
                case 17: offset = 173; break;
                case 18: offset = 74; break;
                case 19: offset = 47; break;
                case 20: offset = 178; break;
                case 21: offset = 150; break;
                case 22: offset = 115; break;
                case 23: offset = 0; break;
                case 24: offset = 112; break;
                case 25: offset = 149; break;
                case 26: offset = 168; break;
                case 27: offset = 148; break;
                case 28: offset = 77; break;
                case 29: offset = 215; break;
                case 30: offset = 125; break;
                case 31: offset = 64; break;
                case 32: offset = 205; break;
                case 33: offset = 153; break;
                case 34: offset = 193; break;
                case 35: offset = 5; break;
                case 36: offset = 197; break;
                case 37: offset = 8; break;
                case 38: offset = 123; break;
                case 39: offset = 242; break;
                case 40: offset = 113; break;
                case 41: offset = 226; break;
                case 42: offset = 212; break;
                case 43: offset = 117; break;
                case 44: offset = 185; break;
                case 45: offset = 76; break;
                case 46: offset = 51; break;
                case 47: offset = 67; break;
                case 48: offset = 156; break;
                case 49: offset = 166; break;
                case 50: offset = 89; break;
                case 51: offset = 172; break;
                case 52: offset = 223; break;
                case 53: offset = 251; break;
                case 54: offset = 116; break;
                case 55: offset = 208; break;
                case 56: offset = 31; break;
                case 57: offset = 139; break;
                case 58: offset = 65; break;
                case 59: offset = 252; break;
                case 60: offset = 247; break;
                case 61: offset = 154; break;
                case 62: offset = 181; break;
                case 63: offset = 131; break;
                case 64: offset = 213; break;
                case 65: offset = 96; break;
                case 66: offset = 190; break;
                case 67: offset = 237; break;
                case 68: offset = 209; break;
                case 69: offset = 207; break;
                case 70: offset = 75; break;
                case 71: offset = 235; break;
                case 72: offset = 118; break;
                case 73: offset = 20; break;
                case 74: offset = 86; break;
                case 75: offset = 176; break;
                case 76: offset = 29; break;
                case 77: offset = 33; break;
                case 78: offset = 220; break;
                case 79: offset = 236; break;
                case 80: offset = 25; break;
                case 81: offset = 30; break;
                case 82: offset = 10; break;
                case 83: offset = 243; break;
                case 84: offset = 141; break;
                case 85: offset = 54; break;
                case 86: offset = 88; break;
                case 87: offset = 7; break;
                case 88: offset = 225; break;
                case 89: offset = 151; break;
                case 90: offset = 91; break;
                case 91: offset = 234; break;
                case 92: offset = 126; break;
                case 93: offset = 99; break;
                case 94: offset = 58; break;
                case 95: offset = 231; break;
                case 96: offset = 182; break;
                case 97: offset = 81; break;
                case 98: offset = 177; break;
                case 99: offset = 165; break;
                case 100: offset = 241; break;
                case 101: offset = 171; break;
                case 102: offset = 49; break;
                case 103: offset = 183; break;
                case 104: offset = 26; break;
                case 105: offset = 100; break;
                case 106: offset = 240; break;
                case 107: offset = 135; break;
                case 108: offset = 122; break;
                case 109: offset = 244; break;
                case 110: offset = 95; break;
                case 111: offset = 87; break;
                case 112: offset = 120; break;
                case 113: offset = 130; break;
                case 114: offset = 164; break;
                case 115: offset = 104; break;
                case 116: offset = 203; break;
                case 117: offset = 15; break;
                case 118: offset = 14; break;
                case 119: offset = 147; break;
                case 120: offset = 184; break;
                case 121: offset = 227; break;
                case 122: offset = 179; break;
                case 123: offset = 83; break;
                case 124: offset = 79; break;
                case 125: offset = 94; break;
                case 126: offset = 43; break;
                case 127: offset = 201; break;
                case 128: offset = 84; break;
                case 129: offset = 61; break;
                case 130: offset = 109; break;
                case 131: offset = 105; break;
                case 132: offset = 199; break;
                case 133: offset = 114; break;
                case 134: offset = 80; break;
                case 135: offset = 188; break;
                case 136: offset = 160; break;
                case 137: offset = 138; break;
                case 138: offset = 72; break;
                case 139: offset = 50; break;
                case 140: offset = 155; break;
                case 141: offset = 107; break;
                case 142: offset = 38; break;
                case 143: offset = 186; break;
                case 144: offset = 253; break;
                case 145: offset = 63; break;
                case 146: offset = 233; break;
                case 147: offset = 228; break;
                case 148: offset = 159; break;
                case 149: offset = 18; break;
                case 150: offset = 202; break;
                case 151: offset = 187; break;
                case 152: offset = 167; break;
                case 153: offset = 249; break;
                case 154: offset = 37; break;
                case 155: offset = 119; break;
                case 156: offset = 45; break;
                case 157: offset = 214; break;
                case 158: offset = 216; break;
                case 159: offset = 34; break;
                case 160: offset = 196; break;
                case 161: offset = 56; break;
                case 162: offset = 12; break;
                case 163: offset = 210; break;
                case 164: offset = 189; break;
                case 165: offset = 28; break;
                case 166: offset = 200; break;
                case 167: offset = 11; break;
                case 168: offset = 180; break;
                case 169: offset = 146; break;
                case 170: offset = 238; break;
                case 171: offset = 255; break;
                case 172: offset = 175; break;
                case 173: offset = 132; break;
                case 174: offset = 108; break;
                case 175: offset = 229; break;
                case 176: offset = 6; break;
                case 177: offset = 140; break;
                case 178: offset = 3; break;
                case 179: offset = 102; break;
                case 180: offset = 22; break;
                case 181: offset = 143; break;
                case 182: offset = 221; break;
                case 183: offset = 248; break;
                case 184: offset = 101; break;
                case 185: offset = 55; break;
                case 186: offset = 136; break;
                case 187: offset = 157; break;
                case 188: offset = 13; break;
                case 189: offset = 239; break;
                case 190: offset = 41; break;
                case 191: offset = 110; break;
                case 192: offset = 129; break;
                case 193: offset = 169; break;
                case 194: offset = 103; break;
                case 195: offset = 16; break;
                case 196: offset = 35; break;
                case 197: offset = 60; break;
                case 198: offset = 134; break;
                case 199: offset = 53; break;
                case 200: offset = 85; break;
                case 201: offset = 66; break;
                case 202: offset = 46; break;
                case 203: offset = 97; break;
                case 204: offset = 128; break;
                case 205: offset = 90; break;
                case 206: offset = 121; break;
                case 207: offset = 195; break;
                case 208: offset = 23; break;
                case 209: offset = 21; break;
                case 210: offset = 170; break;
                case 211: offset = 158; break;
                case 212: offset = 2; break;
                case 213: offset = 218; break;
                case 214: offset = 152; break;
                case 215: offset = 44; break;
                case 216: offset = 36; break;
                case 217: offset = 224; break;
                case 218: offset = 19; break;
                case 219: offset = 4; break;
                case 220: offset = 106; break;
                case 221: offset = 219; break;
                case 222: offset = 32; break;
                case 223: offset = 206; break;
                case 224: offset = 93; break;
                case 225: offset = 144; break;
                case 226: offset = 246; break;
                case 227: offset = 133; break;
                case 228: offset = 59; break;
                case 229: offset = 127; break;
                case 230: offset = 145; break;
                case 231: offset = 48; break;
                case 232: offset = 217; break;
                case 233: offset = 250; break;
                case 234: offset = 73; break;
                case 235: offset = 162; break;
                case 236: offset = 194; break;
                case 237: offset = 254; break;
                case 238: offset = 211; break;
                case 239: offset = 111; break;
                case 240: offset = 69; break;
                case 241: offset = 222; break;
                case 242: offset = 198; break;
                case 243: offset = 68; break;
                case 244: offset = 57; break;
                case 245: offset = 24; break;
                case 246: offset = 92; break;
                case 247: offset = 82; break;
                case 248: offset = 161; break;
                case 249: offset = 232; break;
                case 250: offset = 70; break;
                case 251: offset = 17; break;
                case 252: offset = 245; break;
                case 253: offset = 9; break;
                case 254: offset = 192; break;
                default: offset = 142; break;
            }
            int evenKey = (seed & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // even and odd positions use separate rolling keys
            for (int position = 0; position < chars.length; position++) {
                if (position % 2 == 0) {
                    chars[position] = (char) (chars[position] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
                } else {
                    chars[position] = (char) (chars[position] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
                }
            }
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }
}
