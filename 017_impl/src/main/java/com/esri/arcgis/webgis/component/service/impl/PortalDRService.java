package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.storageservice.azureblob.CredentialType;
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
 * Portal DR Service Implementation
 * 
 * Backs up and restores a Portal site through its admin REST API,
 * with Amazon S3 or Azure Blob as backup storage.
 * 
 */
public class PortalDRService extends WebGISComponentDRService {

    // Masked string entries and their decoded forms
    private final static String[] encodedStrings;
    private final static String[] decodedStrings;

    static {
        String[] strings = new String[64];
        int count = 0;
        // Two packed tables of length-prefixed entries, each masked with its own key
        String packed = "";
        int packedLength = packed.length();
        char entryLength = '\u000b';
        int key = 56;
        boolean lastTable = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + entryLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: mask = 61; break;
                    case 1: mask = 113; break;
                    case 2: mask = 33; break;
                    case 3: mask = 71; break;
                    case 4: mask = 33; break;
                    case 5: mask = 91; break;
                    default: mask = 47; break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((pos += entryLength) < packedLength) {
                entryLength = packed.charAt(pos);
                continue;
            }
            if (lastTable) {
                break;
            }
            // Switch to the second table
            packed = "";
            packedLength = packed.length();
            entryLength = '\u001e';
            key = 89;
            lastTable = true;
            pos = -1;
        }
        encodedStrings = strings;
        decodedStrings = new String[64];
    }

    // Logger for diagnostic messages
    private final static Logger logger = LoggerFactory.getLogger(PortalDRService.class);
    
    // Backup S3 location details
    private final String backupBucket;
    private final String backupS3Region;    
    
    // Portal Blob connection properties 
    private final String portalBlobUrl;
    private final JSONObject portalBlobConnection;
    
    // Portal provider
    private final Portal.PortalProvider portalProvider;
    
    private final static String encryptedSettingName = decodeString(-13018, -15336);
    
    private final static String encryptedSettingKey = decodeString(-13055, 25115);
    
    // Reference to the parent Portal component 
    private final Portal portal;
    private final static Cryptographer cryptographer = new Cryptographer();
    
    public PortalDRService(Portal comp) throws Exception {
        super(comp);
        this.backupBucket = comp.getBackupBucket();
        this.backupS3Region = comp.getPortalBackupS3Region();        
        this.portalBlobUrl = comp.getPortalBlobUrl();
        this.portalBlobConnection = comp.getPortalBlobConnectionJSON();
        this.portalProvider = comp.getPortalProvider();
        this.portal = comp;
    }

    /**
     * Exports Portal site to backup location
     * 
     * This method is called when the backup operation is run.
     * It validates the settings of the AmazonS3 or AzureBlob provider,
     * posts the backup request to the admin url and reports the result.
     * An encrypted Azure Blob credential is decrypted before it is sent.
     * 
     * @return       Export operation status as a JSONObject
     * @throws       Exception if a general error occurs
     */
    @Override
    public JSONObject exportSite() throws Exception {   
        // Initialize
        String backupFile = null;
        long backupFileSize = 0;
        
        // Get the admin url
        String adminUrl = getAdminUrl();
        String publicUrl = getPublicUrl();
        String productName = getProductName();
        String backupLocation = getBackupLocation();
        BackupRestoreMode backupAction = getBackupRestoreMode();
        
        // Start the timer
        long timer = System.currentTimeMillis();
        int attempts = ComponentDRServiceFactory.getFlowState();
        
        // Prepare the response object
        JSONObject jsonResponseObj = new JSONObject();
        jsonResponseObj.put(decodeString(-13006,-13687),ResponseStatus.failure.getName());
        // Capture the error
        jsonResponseObj.put(decodeString(-13054,-19252),"");
        
        try {

            // Validate the parameters
            if (StringUtils.isEmpty(adminUrl)) {
                throw new WebGISException(Messages.URL_EMPTY.getMessage(productName));
            }
            
            // Set the admin URL
            jsonResponseObj.put(decodeString(-13051,17047), adminUrl);
            jsonResponseObj.put(decodeString(-13029,21859), getPublicUrl());            
            
            // Capture the component type
            String artifactType = portal.getComponentType().getName();
            if(StringUtils.isNotEmpty(artifactType)) {
                jsonResponseObj.put(decodeString(-13014,-9742), artifactType);                
            }
            
            // If the portal provider is AmazonS3, then we need the 
            // backup bucket and region settings provided
            if(this.portalProvider == Portal.PortalProvider.AmazonS3) {
                if(StringUtils.isEmpty(backupBucket)) {
                    throw new WebGISException(
                        Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(-13043,-21055)));
                }
                if(StringUtils.isEmpty(this.backupS3Region)) {
                    throw new WebGISException(
                        Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(-13034,27434)));
                }
            }
            
            // If the portal provider is AzureBlob, then we need the
            // portal blob JSON connection and the portal blob url
            if(this.portalProvider == Portal.PortalProvider.AzureBlob) {
                if(this.portalBlobConnection == null || this.portalBlobConnection.length() == 0) {
                    throw new WebGISException(
                        Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-12999,24662)));
                }
                if(StringUtils.isEmpty(this.portalBlobUrl)) {
                    throw new WebGISException(
                        Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-13044,6637)));
                }
            }
            
            // Validate the backup location
            if (StringUtils.isEmpty(backupLocation)) {
                throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
            }
            
            // Validate the backup folder
            ValidationUtil.validateDirectory(backupLocation);
            
            // Check if the service is available on the machine (wait up to a minute)
            long timeout = System.currentTimeMillis() + 60000L;
            boolean isRunning = HttpUtil.isURLAvailable(adminUrl, timeout);
            if (!isRunning) {
                // Not running, then cannot backup
                throw new WebGISException(Messages.NOT_RUN.getMessage(productName,adminUrl));
            }
            
            // Ensure that we have a valid Url
            if(!(StringUtils.isEmpty(adminUrl))) {
                String exportUrl  = adminUrl;
                
                // Generate a token
                String token = this.portal.generateToken(exportUrl);
                if(StringUtils.isEmpty(token)) {
                    throw new WebGISException(
                            Messages.TOKEN_EMPTY.getMessage(productName));
                }
                
                // Prepare the headers
                Map<String,String> header = this.createHeadersWithRequestId();
                header.put(decodeString(-13002,-11425), exportUrl);
                
                // Prepare the HTTP POST request parameters
                Map<String,String> params= new HashMap<String,String>();
                params.put("", decodeString(-13038,-13524));
                params.put(decodeString(-13031,10856), backupLocation);
                params.put(decodeString(-13005,-4376), decodeString(-13009,21066));
                if(backupAction != null) {
                    params.put(decodeString(-13019,-22393), backupAction.name());
                }
                        
                // If the provider is AmazonS3 then add relevant parameters
                if(this.portalProvider == Portal.PortalProvider.AmazonS3) {
                    params.put(decodeString(-13041,-29076), backupBucket);
                    params.put(decodeString(-13007,11270), this.backupS3Region);
                }
                
                // If the provider is AzureBlob then add relevant parameters
                if(this.portalProvider == Portal.PortalProvider.AzureBlob) {
                    if(this.portalBlobConnection != null && this.portalBlobConnection.length() > 0) {
                        CredentialType credentialType = CredentialType.ACCESS_KEY;
                        
                        // Use the credential type from the connection settings, if given
                        if(this.portalBlobConnection.has(decodeString(-13024,-5570))) {
                            String credentialTypeValue = this.portalBlobConnection.optString(decodeString(-13027,29388));
                            credentialType = CredentialType.fromValue(credentialTypeValue);
                        }
                        
                        switch (credentialType) {
                        case SAS_TOKEN:
                            String sasToken = this.portalBlobConnection.optString(decodeString(-13012,13267));
                            if(StringUtils.isEmpty(sasToken)) {
                                throw new WebGISException(
                                        Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-13046,-24107)));
                            }
                            break;
                        case SERVICE_PRINCIPAL:
                            String clientId = this.portalBlobConnection.optString(decodeString(-13013,-2811));
                            if(StringUtils.isEmpty(clientId)) {
                                throw new WebGISException(
                                    Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-13050,21020)));
                            }
                            String clientSecret = this.portalBlobConnection.optString(decodeString(-13010,8134));
                            if(StringUtils.isEmpty(clientSecret)) {
                                throw new WebGISException(
                                    Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-13000,-21967)));
                            }
                            
                            String domainId = this.portalBlobConnection.optString(decodeString(-13003,7751));
                            if(StringUtils.isEmpty(domainId)) {
                                throw new WebGISException(
                                    Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-13025,-1465)));
                            }
                            break;
                        case USER_ASSIGNED_IDENTITY:
                            // Validated only while the flow state is set
                            if(attempts != 0) {
                                String userId = this.portalBlobConnection.optString(decodeString(-13012,13267));
                                if(StringUtils.isEmpty(userId)) {
                                    throw new WebGISException(
                                        Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-13046,-24107)));
                                }
                            }
                            break;
                        default:
                            // ACCESS_KEY and any other type
                            String defaultAccessKey = this.portalBlobConnection.optString(decodeString(-13030,-15459));
                            if(StringUtils.isEmpty(defaultAccessKey)) {
                                throw new WebGISException(
                                    Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-13011,-13727)));
                            }
                            
                            // Decrypt the value if it is flagged as encrypted
                            boolean isEncryptedDefaultAccessKey = this.portalBlobConnection.optBoolean(decodeString(-13053,-5372));
                            if(StringUtils.isNotEmpty(defaultAccessKey) && isEncryptedDefaultAccessKey) {
                                String decryptedDefaultAccessKey = cryptographer.decrypt(defaultAccessKey);
                                this.portalBlobConnection.put(decodeString(-13011,-13727), decryptedDefaultAccessKey);
                                this.portalBlobConnection.put(decodeString(-13032,461), false);
                            } 
                            
                            break;
                        
                        }
                        
                        // Include the blob connection settings
                        params.put(decodeString(-13008,29820), this.portalBlobConnection.toString());
                        
                        // Also, include the portal blob url
                        params.put(decodeString(-13023,-7899), this.portalBlobUrl);
                    }
                    
                }
        
                // Append the token to the request URL
                String httpPostUrl = adminUrl + decodeString(-13056,3191) + token;
                
                // Post the request to the admin url
                JSONObject responseObj = HttpUtil.httpPost(httpPostUrl, params, header);
                if(responseObj == null) {
                    throw new WebGISException(
                            Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-13022,-27217)));
                }
                logger.debug(decodeString(-12998,-1338) + responseObj);
                
                // Get the status from the response
                if(responseObj.has(decodeString(-13006,-13687))) {
                    String status = responseObj.getString(decodeString(-13006,-13687));
                    // Set the status
                    jsonResponseObj.put(decodeString(-13006,-13687), status);
                    
                    // Get the backup file and size if the backup succeeded
                    backupCheck:
                    if(status.equals(decodeString(-13048,-6647))
                        || status.equals(decodeString(-13052,966))) {
                        
                        if(responseObj.has(decodeString(-13031,10856))) {
                            backupFile = responseObj.optString(decodeString(-13031,10856));
                        }
                        
                        if(responseObj.has(decodeString(-13037,14113))) {
                            backupFileSize = responseObj.optLong(decodeString(-13049,30513));
                        }
                        
                        // Without a backup file the backup is treated as failed
                        if(StringUtils.isEmpty(backupFile)) {
                            jsonResponseObj.put(decodeString(-13006,-13687),ResponseStatus.failure.getName());
                            // Error when backup is not accessed 
                            System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(productName,backupLocation));
                            // Store the error
                            jsonResponseObj.put(decodeString(-13054,-19252),Messages.BACKUP_FILE_NOT_ACCESS.getMessage(productName,backupLocation));
                            if(attempts == 0) {
                                break backupCheck;
                            }
                        }
                        
                        // Export was successful
                        System.out.println(Messages.BACKUP_SUCCESS.getMessage(productName,publicUrl,backupFile));
                        logger.info(Messages.BACKUP_SUCCESS.getMessage(productName,publicUrl,backupFile));

                        // Check for additional messages
                        JSONArray messages = responseObj.optJSONArray(decodeString(-13054,-19252));
                        if(messages != null && messages.length() > 0) {
                            for (int j=0; j < messages.length(); j++) {
                                String message = messages.optString(j);
                                if(StringUtils.isNotEmpty(message)) {
                                    // Output to console
                                    System.out.println(message);
                                    
                                    // On a partial backup keep the message as the error
                                    if(status.equals(decodeString(-13052,966))) {
                                        jsonResponseObj.put(decodeString(-13054,-19252), message);
                                        logger.warn(message);
                                        if(attempts == 0) {
                                            continue;
                                        }
                                    }
                                    logger.info(message);
                                }
                                if(attempts != 0) {
                                    break;
                                }
                            }
                        }
                        System.out.println();
                        jsonResponseObj.put(decodeString(-13031,10856), backupFile);
                        if(backupFileSize > 0) {
                            jsonResponseObj.put(decodeString(-13049,30513), backupFileSize);
                        }
                        // Stop the timer
                        String elapsedTime = WebGISUtil.getExecutionTime(timer, null, null);
                        jsonResponseObj.put(decodeString(-13036,24375), elapsedTime);
                        // Return the response
                        return jsonResponseObj;
                    }
                }
                
                // Check if there is any error in the response
                if(responseObj.has(decodeString(-13004,-22882))) {
                    jsonResponseObj = this.handleError(responseObj, jsonResponseObj, timer);
                }
                
                // Output on error
                System.out.println(Messages.BACKUP_FAIL.getMessage(productName,publicUrl));
                System.out.println(responseObj.toString());
                System.out.println();
                // Log on error
                logger.error(Messages.BACKUP_FAIL.getMessage(productName,publicUrl));
                logger.error(responseObj.toString());
            }
        } catch (Exception e) {    
            // Output on exception
            System.out.println(Messages.BACKUP_FAIL.getMessage(productName,publicUrl));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            // Capture the error
            jsonResponseObj.put(decodeString(-13054,-19252),
                                Messages.BACKUP_FAIL.getMessage(productName,publicUrl) 
                                + " " + e.getLocalizedMessage());
        }
        
        // Stop the timer
        String elapsedTime = WebGISUtil.getExecutionTime(timer, null, null);
        jsonResponseObj.put(decodeString(-13036,24375), elapsedTime);
        
        // Return response
        if(WebGISException.getFlowMarker() != null) {
            ComponentDRServiceFactory.setFlowState(++attempts);
        }
        return jsonResponseObj;      
    }
    
    /**
     * Imports a previous backup to Portal site
     * 
     * This method is called when the restore operation is run. It posts
     * the restore request for the backup file to the admin url and
     * reports the result. If a restore mode is set, it is included
     * in the request.
     * 
     * @return       Restore operation status as a JSONObject
     * @throws       Exception if a general error occurs
     */
    @Override
    public JSONObject importSite() throws Exception {
        // Get the admin url
        String adminUrl = getAdminUrl();
        String publicUrl = getPublicUrl();
        int attempts = ComponentDRServiceFactory.getFlowState();
        String token;
        
        // Get the product name
        String productName = getProductName();
        
        // Get the backup file
        String backupFile = getBackupLocation();
        
        // Get the restore mode
        BackupRestoreMode backupAction = getBackupRestoreMode();
                
        // Prepare the response object
        JSONObject jsonResponseObj = new JSONObject();
        jsonResponseObj.put(decodeString(-13040,-22722),ResponseStatus.failure.getName());
        // Capture the error
        jsonResponseObj.put(decodeString(-13026,11039),"");
        // Start the timer
        long timer = System.currentTimeMillis();
        try {

            // Validate the parameters
            if (StringUtils.isEmpty(adminUrl)) {
                throw new WebGISException(Messages.URL_EMPTY.getMessage(productName));
            }
            
            // Set the admin URl
            jsonResponseObj.put(decodeString(-13035,-26743), adminUrl);
            jsonResponseObj.put(decodeString(-13047,-19612), getPublicUrl());
            
            // Capture the component type
            String artifactType = portal.getComponentType().getName();
            if(StringUtils.isNotEmpty(artifactType)) {
                jsonResponseObj.put(decodeString(-13020,28715), artifactType);                
            }
            
            // Validate the backup file
            if (StringUtils.isEmpty(backupFile)) {
                throw new WebGISException(Messages.FILE_EMPTY.getMessage());
            }
            
            // Validate the backup file 
            ValidationUtil.validateFile(backupFile);
            
            // Check if the service is available on the machine (wait up to a minute)
            long timeout = System.currentTimeMillis() + 60000L;
            boolean isRunning = HttpUtil.isURLAvailable(adminUrl, timeout);
            if (!isRunning) {
                // Not running, then cannot restore
                throw new WebGISException(Messages.NOT_RUN.getMessage(productName,adminUrl));
            }
            
            // Ensure that we have a valid Url
            if(!(StringUtils.isEmpty(adminUrl))) {
                String exportUrl  = adminUrl;
                
                // Generate a token
                token = this.portal.generateToken(exportUrl);
                if(StringUtils.isEmpty(token)) {
                    throw new WebGISException(
                            Messages.TOKEN_EMPTY.getMessage(productName));
                }
                
                // Prepare the headers
                Map<String,String> header = this.createHeadersWithRequestId();
                header.put(decodeString(-13001,6860), exportUrl);

                // Prepare the HTTP POST request parameters
                Map<String,String> params= new HashMap<String,String>();
                params.put("", decodeString(-12993,20461));
                params.put(decodeString(-13045,-27651), backupFile);
                params.put(decodeString(-13028,6291), decodeString(-12994,5858));
                if(backupAction != null) {
                    params.put(decodeString(-13033,15357), backupAction.name());
                } 
                
                // Append the token to the request URL
                String httpPostUrl = adminUrl + decodeString(-13017,-12755) + token;
                
                // Post the request to the admin url
                JSONObject responseObj = HttpUtil.httpPost(httpPostUrl, params, header);
                if(responseObj == null) {
                    throw new WebGISException(
                            Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(-13042,-13793)));
                }
                logger.debug(decodeString(-13021,-3923) + responseObj);
                
                // Get the status from the response
                if(responseObj.has(decodeString(-13006,-13687))) {
                    String status = responseObj.getString(decodeString(-13006,-13687));
                    // Set the status
                    jsonResponseObj.put(decodeString(-13006,-13687), status);
                    
                    // Report the result if the restore succeeded
                    if(status.equals(decodeString(-12996,24041))
                        || status.equals(decodeString(-12997,-783))) {
                        // Restore/Import was successful
                        System.out.println(Messages.RESTORE_SUCCESS.getMessage(productName,publicUrl,backupFile));
                        logger.info(Messages.RESTORE_SUCCESS.getMessage(productName,publicUrl,backupFile));

                        // Check for additional messages
                        JSONArray messages = responseObj.optJSONArray(decodeString(-13054,-19252));
                        if(messages != null && messages.length() > 0) {
                            for (int j=0; j < messages.length(); j++) {
                                String message = messages.optString(j);
                                if(StringUtils.isNotEmpty(message)) {
                                    // Output to console
                                    System.out.println(message);
                                    
                                    // On a partial restore log the message as a warning
                                    if(status.equals(decodeString(-13052,966))) {
                                        logger.warn(message);
                                        if(attempts == 0) {
                                            continue;
                                        }
                                        WebGISException.setFlowMarker("");
                                    }
                                    logger.info(message);
                                }
                                if(attempts != 0) {
                                    break;
                                }
                            }
                        }
                        
                        System.out.println();
                        // Stop the timer
                        String elapsedTime = WebGISUtil.getExecutionTime(timer, null, null);
                        jsonResponseObj.put(decodeString(-13039,19248), elapsedTime);
                        // Return the response
                        return jsonResponseObj;
                    }
                }
                
                // Check if there is any error in the response
                if(responseObj.has(decodeString(-13016,18769))) {
                    jsonResponseObj = this.handleError(responseObj, jsonResponseObj, timer);
                    logger.debug(decodeString(-13015,-29109) + jsonResponseObj);

                    JSONObject errorObj = responseObj.getJSONObject(decodeString(-13004,-22882));
                    if(errorObj != null && errorObj.length() > 0) {
                        // Check for 498 Invalid token
                        int code = errorObj.optInt(decodeString(-12995,-11896));
                        if(code == 498) {
                            // Report twice the time spent so far, in minutes
                            long timeSpent = System.currentTimeMillis() - timer;
                            long minutesSpent =
                                TimeUnit.MILLISECONDS.toMinutes(timeSpent * 2);
                            
                            System.out.println(Messages.IMPORT_SITE_TOKEN_EXPIRED.
                                    getMessage(minutesSpent));
                            System.out.println();
                        }
                    } 
                }
                
                // Output on error
                System.out.println(Messages.RESTORE_FAIL.getMessage(productName,publicUrl,backupFile));
                System.out.println(responseObj.toString());
                System.out.println();
                // Log on error
                logger.error(Messages.RESTORE_FAIL.getMessage(productName,publicUrl,backupFile));
                logger.error(responseObj.toString());
            }
        } catch (Exception e) {    
            // Output on exception
            System.out.println(Messages.RESTORE_FAIL.getMessage(productName,publicUrl,backupFile));
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            // Capture the error
            jsonResponseObj.put(decodeString(-13054,-19252),
                    Messages.RESTORE_FAIL.getMessage(productName,publicUrl,backupFile) 
                    + " " + e.getLocalizedMessage());
        }
        
        // Stop the timer
        String elapsedTime = WebGISUtil.getExecutionTime(timer, null, null);
        jsonResponseObj.put(decodeString(-13036,24375), elapsedTime);
        
        // Return response
        return jsonResponseObj;
    }

    // Decodes the masked string entry selected by the id, caching the result
    private static String decodeString(int id, int seed) {
        int index = (id ^ 0xffffcd0e) & 0xffff;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int offset;
            switch (chars[0] & 0xff) {
                case 0: offset = 251; break;
                case 1: offset = 38; break;
                case 2: offset = 148; break;
                case 3: offset = 75; break;
                case 4: offset = 158; break;
                case 5: offset = 62; break;
                case 6: offset = 116; break;
                case 7: offset = 228; break;
                case 8: offset = 66; break;
                case 9: offset = 53; break;
                case 10: offset = 110; break;
                case 11: offset = 196; break;
                case 12: offset = 8; break;
                case 13: offset = 108; break;
                case 14: offset = 26; break;
                case 15: offset = 45; break;
                case 16: offset = 188; break;
                case 17: offset = 190; break;
                case 18: offset = 182; break;
                case 19: offset = 93; break;
                case 20: offset = 237; break;
                case 21: offset = 67; break;
                case 22: offset = 208; break;
                case 23: offset = 16; break;
                case 24: offset = 140; break;
                case 25: offset = 4; break;
                case 26: offset = 249; break;
                case 27: offset = 142; break;
                case 28: offset = 164; break;
                case 29: offset = 79; break;
                case 30: offset = 137; break;
                case 31: offset = 201; break;
                case 32: offset = 59; break;
                case 33: offset = 115; break;
                case 34: offset = 30; break;
                case 35: offset = 160; break;
                case 36: offset = 9; break;
                case 37: offset = 136; break;
                case 38: offset = 186; break;
                case 39: offset = 195; break;
                case 40: offset = 10; break;
                case 41: offset = 224; break;
                case 42: offset = 191; break;
                case 43: offset = 78; break;
                case 44: offset = 242; break;
                case 45: offset = 103; break;
                case 46: offset = 106; break;
                case 47: offset = 70; break;
                case 48: offset = 144; break;
                case 49: offset = 253; break;
                case 50: offset = 157; break;
                case 51: offset = 97; break;
                case 52: offset = 77; break;
                case 53: offset = 131; break;
                case 54: offset = 55; break;
                case 55: offset = 232; break;
                case 56: offset = 147; break;
                case 57: offset = 154; break;
                case 58: offset = 138; break;
                case 59: offset = 216; break;
                case 60: offset = 149; break;
                case 61: offset = 39; break;
                case 62: offset = 90; break;
                case 63: offset = 205; break;
                case 64: offset = 152; break;
                case 65: offset = 18; break;
                case 66: offset = 178; break;
                case 67: offset = 207; break;
                case 68: offset = 218; break;
                case 69: offset = 83; break;
                case 70: offset = 213; break;
                case 71: offset = 181; break;
                case 72: offset = 239; break;
                case 73: offset = 33; break;
                case 74: offset = 174; break;
                case 75: offset = 1; break;
                case 76: offset = 17; break;
                case 77: offset = 112; break;
                case 78: offset = 193; break;
                case 79: offset = 183; break;
                case 80: offset = 76; break;
                case 81: offset = 229; break;
                case 82: offset = 49; break;
                case 83: offset = 111; break;
                case 84: offset = 169; break;
                case 85: offset = 68; break;
                case 86: offset = 166; break;
                case 87: offset = 51; break;
                case 88: offset = 238; break;
                case 89: offset = 255; break;
                case 90: offset = 203; break;
                case 91: offset = 244; break;
                case 92: offset = 91; break;
                case 93: offset = 214; break;
                case 94: offset = 219; break;
                case 95: offset = 113; break;
                case 96: offset = 197; break;
                case 97: offset = 44; break;
                case 98: offset = 120; break;
                case 99: offset = 42; break;
                case 100: offset = 82; break;
                case 101: offset = 243; break;
                case 102: offset = 94; break;
                case 103: offset = 145; break;
                case 104: offset = 71; break;
                case 105: offset = 171; break;
                case 106: offset = 41; break;
                case 107: offset = 100; break;
                case 108: offset = 210; break;
                case 109: offset = 25; break;
                case 110: offset = 117; break;
                case 111: offset = 127; break;
                case 112: offset = 252; break;
                case 113: offset = 7; break;
                case 114: offset = 128; break;
                case 115: offset = 119; break;
                case 116: offset = 14; break;
                case 117: offset = 64; break;
                case 118: offset = 240; break;
                case 119: offset = 65; break;
                case 120: offset = 34; break;
                case 121: offset = 22; break;
                case 122: offset = 151; break;
                case 123: offset = 95; break;
                case 124: offset = 221; break;
                case 125: offset = 2; break;
                case 126: offset = 96; break;
                case 127: offset = 234; break;
                case 128: offset = 85; break;
                case 129: offset = 241; break;
                case 130: offset = 204; break;
                case 131: offset = 104; break;
                case 132: offset = 101; break;
                case 133: offset = 246; break;
                case 134: offset = 206; break;
                case 135: offset = 225; break;
                case 136: offset = 222; break;
                case 137: offset = 173; break;
                case 138: offset = 200; break;
                case 139: offset = 172; break;
                case 140: offset = 3; break;
                case 141: offset = 236; break;
                case 142: offset = 175; break;
                case 143: offset = 212; break;
                case 144: offset = 177; break;
                case 145: offset = 12; break;
                case 146: offset = 133; break;
                case 147: offset = 211; break;
                case 148: offset = 57; break;
                case 149: offset = 163; break;
                case 150: offset = 146; break;
                case 151: offset = 105; break;
                case 152: offset = 189; break;
                case 153: offset = 121; break;
                case 154: offset = 215; break;
                case 155: offset = 176; break;
                case 156: offset = 63; break;
                case 157: offset = 56; break;
                case 158: offset = 217; break;
                case 159: offset = 21; break;
                case 160: offset = 13; break;
                case 161: offset = 185; break;
                case 162: offset = 24; break;
                case 163: offset = 161; break;
                case 164: offset = 43; break;
                case 165: offset = 143; break;
                case 166: offset = 254; break;
                case 167: offset = 198; break;
                case 168: offset = 87; break;
                case 169: offset = 168; break;
                case 170: offset = 37; break;
                case 171: offset = 248; break;
                case 172: offset = 194; break;
                case 173: offset = 235; break;
                case 174: offset = 19; break;
                case 175: offset = 118; break;
                case 176: offset = 125; break;
                case 177: offset = 99; break;
                case 178: offset = 180; break;
                case 179: offset = 231; break;
                case 180: offset = 150; break;
                case 181: offset = 36; break;
                case 182: offset = 223; break;
                case 183: offset = 209; break;
                case 184: offset = 61; break;
                case 185: offset = 84; break;
                case 186: offset = 73; break;
                case 187: offset = 226; break;
                case 188: offset = 92; break;
                case 189: offset = 114; break;
                case 190: offset = 102; break;
                case 191: offset = 72; break;
                case 192: offset = 89; break;
                case 193: offset = 69; break;
                case 194: offset = 74; break;
                case 195: offset = 0; break;
                case 196: offset = 15; break;
                case 197: offset = 250; break;
                case 198: offset = 245; break;
                case 199: offset = 54; break;
                case 200: offset = 23; break;
                case 201: offset = 27; break;
                case 202: offset = 122; break;
                case 203: offset = 35; break;
                case 204: offset = 109; break;
                case 205: offset = 227; break;
                case 206: offset = 98; break;
                case 207: offset = 86; break;
                case 208: offset = 134; break;
                case 209: offset = 139; break;
                case 210: offset = 28; break;
                case 211: offset = 129; break;
                case 212: offset = 29; break;
                case 213: offset = 202; break;
                case 214: offset = 20; break;
                case 215: offset = 155; break;
                case 216: offset = 11; break;
                case 217: offset = 184; break;
                case 218: offset = 130; break;
                case 219: offset = 107; break;
                case 220: offset = 170; break;
                case 221: offset = 247; break;
                case 222: offset = 58; break;
                case 223: offset = 159; break;
                case 224: offset = 50; break;
                case 225: offset = 141; break;
                case 226: offset = 46; break;
                case 227: offset = 167; break;
                case 228: offset = 153; break;
                case 229: offset = 230; break;
                case 230: offset = 199; break;
                case 231: offset = 179; break;
                case 232: offset = 156; break;
                case 233: offset = 220; break;
                case 234: offset = 52; break;
                case 235: offset = 192; break;
                case 236: offset = 88; break;
                case 237: offset = 31; break;
                case 238: offset = 126; break;
                case 239: offset = 123; break;
                case 240: offset = 47; break;
                case 241: offset = 80; break;
                case 242: offset = 81; break;
                case 243: offset = 60; break;
                case 244: offset = 6; break;
                case 245: offset = 233; break;
                case 246: offset = 135; break;
                case 247: offset = 132; break;
                case 248: offset = 40; break;
                case 249: offset = 187; break;
                case 250: offset = 48; break;
                case 251: offset = 5; break;
                case 252: offset = 124; break;
                case 253: offset = 162; break;
                case 254: offset = 165; break;
                default: offset = 32; break;
            }
            int evenKey = (seed & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (i % 2 == 0) {
                    chars[i] = (char) (c ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (c ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
