/*
 * Wraps the site's configuration store and uploads manager so REST handlers can read a service's
 * item info, thumbnail and metadata, and manage the service's uploaded items, with results mostly
 * as org.json objects. Most methods first strip a folder prefix from serviceName, then reach
 * either the ConfigStore from the SiteManager singleton or the UploadsManager through the admin
 * client of the DiscoveryFactory connector. Items can be sent whole through uploadItem, or in
 * steps: registerItem creates an uncommitted item, uploadItemPart adds parts, getItemParts lists
 * them and commitItem finalizes them. Every method is static and keeps no state between calls.
 * prepareLoginContext is separate and copies login-related security values into request
 * attributes.
 */
package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.rest.framework.DiscoveryFactory;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.multipart.UploadedFile;
import com.esri.arcgis.rest.handler.root.security.SecurityContext;
import com.esri.arcgis.rest.server.services.ServiceInfoData;
import com.esri.arcgis.rest.service.DiscoverySecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class with methods to get service iteminfo from Admin API
 */
public class DiscoveryAdminUtil {
    
    /**
     * Get service iteminfo
     * @param folderName
     * @param serviceName
     * @param serviceType
     * @return
     * @throws Exception
     */
    public static JSONObject getServiceIteminfo(String folderName, String serviceName, String serviceType) throws Exception {
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        // Removes a folder prefix up to and including the first slash, so "Maps/Roads" becomes
        // "Roads" and "a/b/c" becomes "b/c"; a null name goes to the store unchanged.
        if (serviceName != null && serviceName.contains("/")) {
            serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
        }
        ServiceItemInfo serviceItemInfo = store.getServiceItemInfo(folderName, serviceName, serviceType);    
        // A missing item info yields an empty JSON object rather than null, so callers can read
        // fields without a null check; otherwise the store's JSON is converted to the org.json
        // type.
        return serviceItemInfo == null ? new JSONObject() : RUtil.convertArcgisJSONToOrgJSON(serviceItemInfo.toJSON());
    }
    
    /**
     * Get json with custom data provider info of a FeatureServer service
     * @param service
     * @param serviceType
     * @return
     */
    private static JSONObject getCustomdataProviderConfigJSON(Service service, String serviceType) {
        if (serviceType.equals(GISServiceTypes.FeatureServer.toString())) {    
            JSONObject jsonProps = RUtil.convertArcgisJSONToOrgJSON(service.getJsonProperties());              
            if (jsonProps != null) {
                return jsonProps.optJSONObject("customDataProviderInfo");         
            }
        }
        return null;
    }

    /**
     * Get custom data provider connection info
     * @param provider
     * @return
     */
    private static JSONObject getCustomdataProviderConnectionJSON(String provider) {
        TypeManager typeManager = TypeManager.getTypeManager();
        ProviderInfo providerInfo = typeManager.getProviderInfo(provider);          
        if (providerInfo != null) {
            JSONObject providerPropsJson = new JSONObject();   
            Map<String, String> providerPropsMap = providerInfo.getProperties();
            for (Map.Entry<String, String> entry : providerPropsMap.entrySet()) {                                
                providerPropsJson.put(entry.getKey(),entry.getValue());
            }    
            return providerPropsJson;
        }
        return null;
    }    

    /**
     * Get service thumbnail
     * @param folderName
     * @param serviceName
     * @param serviceType
     * @return
     * @throws Exception
     */
    public static ServiceInfoData getServiceThumbnail(String folderName, String serviceName, String serviceType) throws Exception {
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        if (serviceName != null && serviceName.contains("/")) {
            serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
        }
        ServiceItemInfo serviceItemInfo = store.getServiceItemInfo(folderName, serviceName, serviceType);        
        // Thumbnail data arrives as a plain Object, and only an InputStream is served; a null item
        // info, null data or any other type leaves the result null.
        Object obj = serviceItemInfo != null ? serviceItemInfo.getThumbNailData() : null;
        ServiceInfoData siData = null;
        if (obj != null && obj instanceof InputStream) {
            // The content type comes from the thumbnail's file name, which is also passed on as
            // the name of the returned data.
            String contentType = RUtil.guessContentTypeFromName(serviceItemInfo.getThumbnailFilename());
            siData = new ServiceInfoData((InputStream)obj, serviceItemInfo.getThumbnailFilename(), contentType, 0L);
        }        
        return siData;
    }
    
    /**
     * Get service metadata xml
     * @param folderName
     * @param serviceName
     * @param serviceType
     * @return
     * @throws Exception
     */
    public static ServiceInfoData getServiceMetadata(String folderName, String serviceName, String serviceType) throws Exception  {
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        if (serviceName != null && serviceName.contains("/")) {
            serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
        }
        // The metadata is read from the item's uploaded content at "metadata" plus the platform
        // separator plus "metadata.xml", so the separator is a backslash on Windows and a slash
        // elsewhere.
        ServiceItemInfo.UploadContent uploadContent = store.getServiceItemInfoUploadedContent(folderName, serviceName, serviceType, 
                "metadata" + File.separatorChar +"metadata.xml");       
        ServiceInfoData siData = null;
        // Returns null unless both the upload content and its stream exist; when found, the
        // content type is fixed to UTF-8 XML whatever the file holds.
        if (uploadContent != null && uploadContent.getContentStream() != null) {
            siData = new ServiceInfoData(uploadContent.getContentStream(), uploadContent.getFilename(), "text/xml;charset=UTF-8", 0L);
        }   
        return siData;
    }
    
    // =======================================================================           
    public static JSONObject uploadItem(String folderName, String serviceName, String serviceType, UploadedFile uploadedFile) throws Exception {
        // Declared outside the try so the finally block can close the stream whether the upload
        // returns or throws.
        FileInputStream fileInStream = null;
        try {
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();

            Item item = new Item();
            // Only the file-name part of the client-supplied path becomes the item name.
            item.setItemName(RUtil.getFilenameFromPath(uploadedFile.getClientFileName()));
            item.setDescription(uploadedFile.getDescription());
            // The item's date is the current time in milliseconds since the epoch.
            item.setDate(System.currentTimeMillis());
            
            fileInStream = new FileInputStream(uploadedFile.getUploadedFilePath());
            
            // The same uploaded file is handed over both as an open stream and as its path on
            // disk.
            String itemID = uploadsMgr.uploadServiceItem(item, folderName, serviceName, serviceType, fileInStream, uploadedFile.getUploadedFilePath());
            
            JSONObject jsonObj = new JSONObject();
            // A null or empty item id is reported as success false with an empty item object, not
            // as an exception.
            if (!RUtil.isEmptyString(itemID)) {
                jsonObj.put("success", true);
                item.setItemID(itemID);
                // Marked committed because the whole file went up in one call, unlike
                // registerItem, which leaves its item uncommitted.
                item.setCommitted(true);
                // Item.toJSON returns a different JSON type, so its text is parsed again into an
                // org.json object.
                jsonObj.put("item", new JSONObject(Item.toJSON(item, false).toString()));
            } else {
                jsonObj.put("success", false);
                jsonObj.put("item", new JSONObject());
            }    
            return jsonObj;
        } catch (Exception e) {
            throw e;
        }
        finally {
            if (fileInStream != null)
                fileInStream.close();
        }
    }
      
    // =======================================================================    
    public static JSONObject registerItem(String folderName, String serviceName, String serviceType, final String itemName, final String description) throws Exception {
        try {
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();

            // Only the name and description are registered here; no content is sent, and the
            // returned id is what later part uploads and the commit refer to.
            String itemID = uploadsMgr.registerServiceItem(itemName, folderName, serviceName, serviceType, description);

            Item item = new Item();
            item.setItemName(itemName);
            item.setDescription(description);
            item.setDate(System.currentTimeMillis());
            // Defaults to application/octet-stream and is replaced only when a type can be guessed
            // from the name's extension, e.g. "notes.txt" gives text/plain while "data.xyz" keeps
            // the default.
            item.setContentType("application/octet-stream");
            String contentType = URLConnection.guessContentTypeFromName(itemName); //guess from filename only
            if (contentType != null && contentType.length() > 0)
                item.setContentType(contentType);

            JSONObject jsonObj = new JSONObject();
            if (!RUtil.isEmptyString(itemID)) {
                jsonObj.put("success", true);
                item.setItemID(itemID);
                // Left uncommitted so parts can be added with uploadItemPart before commitItem
                // finalizes the item.
                item.setCommitted(false);
                jsonObj.put("item", new JSONObject(Item.toJSON(item, false).toString()));
            } else {
                jsonObj.put("success", false);
                jsonObj.put("item", new JSONObject());
            }    
            return jsonObj;
        } catch (Exception e) {
            throw e;
        }
    }
    
    // =======================================================================    
    public static JSONObject item(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        try {
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();

            // The lookup uses the item id alone; folder, service and type are not passed to the
            // uploads manager.
            Item item = uploadsMgr.getItem(itemId);

            JSONObject jsonObj = new JSONObject();
            // An unknown id yields an empty object with no success key, unlike the upload methods.
            if (item == null)
                return jsonObj;
                
            return new JSONObject(Item.toJSON(item, false).toString());
        } catch (Exception e) {
            throw e;
        }
    }
    
    // =======================================================================       
    public static JSONObject commitItem(String folderName, String serviceName, String serviceType, String itemId, String parts, String checkSum) throws Exception {
        try {
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();

            // A list such as "1,2,3" becomes three part ids; an empty or null list becomes a null
            // array. Entries are not trimmed, so "1, 2" keeps the id " 2".
            String[] partsArray = RUtil.isEmptyString(parts) ? null : parts.split(",");
            uploadsMgr.commitItem(itemId, partsArray, checkSum);
                
            // The item is read again after the commit so the response shows its stored state; if
            // it is not found, the result is an empty object with no success key.
            Item item = uploadsMgr.getItem(itemId);
            
            JSONObject jsonObj = new JSONObject();
            if (item != null) {
                jsonObj.put("success", true);
                jsonObj.put("item", new JSONObject(Item.toJSON(item, false).toString()));
            }
            return jsonObj;
        } catch (Exception e) {
            throw e;
        }
    }   
        
    public static JSONObject deleteItem(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        try {
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
                
            // Success true is returned once the call finishes; any failure reaches the caller as
            // an exception.
            uploadsMgr.deleteItem(itemId, folderName, serviceName, serviceType);
            return RUtil.successJson(true);
        } catch (Exception e) {
            throw e;
        }
    }
    
    public static JSONObject deleteItems(String folderName, String serviceName, String serviceType, List<String> itemIds) throws Exception {
        try {
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
                
            // The whole id list goes to the uploads manager in one call, with the same folder,
            // service and type for every id.
            uploadsMgr.deleteItems(itemIds, folderName, serviceName, serviceType);

            return RUtil.successJson(true);
        } catch (Exception e) {
            throw e;
        }
    }
    
    // =======================================================================  
    public static JSONObject getItemParts(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        try {
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
            // When no parts exist the result is an empty object, so callers must treat a missing
            // "parts" key as no parts rather than expect an empty array.
            String[] itemParts = uploadsMgr.listItemParts(itemId);
            JSONObject jsonObj = new JSONObject();
            if (itemParts != null && itemParts.length > 0) {
                JSONArray jarr = new JSONArray(Arrays.asList(itemParts));
                jsonObj.put("parts", jarr);
            }    
            return jsonObj;
        } catch (Exception e) {
            throw e;
        }
    }
        
    // =======================================================================  
    public static JSONObject uploadItemPart(String itemId, String partId, UploadedFile uploadedFile) throws Exception {
        FileInputStream fileInStream = null;
        try {
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
            // The stream is opened here and closed in the finally block, after uploadPart has
            // returned or thrown.
            fileInStream = new FileInputStream(uploadedFile.getUploadedFilePath());
            // Only the item id and part id locate the target; the part id is passed on exactly as
            // received.
            uploadsMgr.uploadPart(itemId, fileInStream, partId, false, uploadedFile.getUploadedFilePath());
        
            // The item is read back after the part upload so the response carries its current
            // state; success false means the item could not be found by its id.
            Item item = uploadsMgr.getItem(itemId);
            
            JSONObject jsonObj = new JSONObject();
            if (item != null) {
                jsonObj.put("success", true);
                jsonObj.put("item", new JSONObject(Item.toJSON(item, false).toString()));
            } else {
                jsonObj.put("success", false);
                jsonObj.put("item", new JSONObject());
            }    
            return jsonObj;
        } catch (Exception e) {
            throw e;
        }
        finally {
            if (fileInStream != null)
                fileInStream.close();
        }
    }
       
    public static void prepareLoginContext(RRequest rreq) {        
        DiscoverySecurity discoverySecurity = SecurityContext.getSecurityContext();
        // The RSA public exponent and modulus become request attributes only when crypto is
        // configured; otherwise neither attribute is set.
        RSACrypto rsaCrypto = discoverySecurity.getRSACrypto();
        if(rsaCrypto != null){
            rreq.set("PUBLIC_KEY", rsaCrypto.getPublicE());
            rreq.set("MODULUS", rsaCrypto.getModulus());
        }

        // A server counts as federated when its authentication mode is portal token; the flag is
        // set on every request, true or false.
        boolean isFederatedServer = discoverySecurity.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN;
        rreq.set("isFederatedServer", isFederatedServer);
        if(isFederatedServer) {
            UserStore userStore = discoverySecurity.getUserStore();
            // The owning system URL is added only for a portal identity store; any other user
            // store leaves that attribute unset even on a federated server.
            if((userStore != null) && (userStore instanceof ArcGISPortalIdentityStore)){
                ArcGISPortalIdentityStore identityStore = (ArcGISPortalIdentityStore)userStore;
                rreq.set("owningSystemUrl", identityStore.getOwningSystemUrl());
            }
        }
    }
    
}
