/*
 * Reads a service's item info, thumbnail and metadata from the config store, and manages uploaded
 * service items through the site's uploads manager. Methods that take a service name first trim
 * any folder prefix from it, then call either the store from ConfigStoreFactory or the
 * UploadsManager reached through the connector's admin client. An item is either uploaded whole,
 * or registered and then filled with uploadItemPart and finished with commitItem. Its parts can be
 * listed, and it can be fetched or deleted. Results are JSONObjects, often with "success" and
 * "item" keys, or ServiceInfoData wrapping a content stream, and exceptions reach the caller
 * unchanged.
 */
package com.esri.discovery.app.util;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.services.ServiceInfoData;
import com.esri.discovery.app.DiscoveryFactory;
import com.esri.rf.multipart.UploadedFile;
import com.esri.rf.util.RUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class DiscoveryAdminUtil {

    /**
     * Returns the stored item info as JSON, or an empty JSONObject when the store has none for
     * that folder, service and type.
     */
    public static JSONObject getServiceIteminfo(String folderName, String serviceName, String serviceType) throws Exception {       
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // Everything up to and including the first slash is dropped, so "Folder/Roads" becomes
        // "Roads" and "A/B/C" becomes "B/C". A name without a slash, or a null one, is passed on
        // as given.
        if (serviceName != null && serviceName.contains("/")) {
            serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
        }
        ServiceItemInfo serviceItemInfo = store.getServiceItemInfo(folderName, serviceName, serviceType);
        return ((serviceItemInfo != null) ? serviceItemInfo.toJSON() : new JSONObject());
    }
    
    /**
     * Returns null when the service has no item info, or when its thumbnail data is missing or not
     * an InputStream.
     */
    public static ServiceInfoData getServiceThumbnail(String folderName, String serviceName, String serviceType) throws Exception {       
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        if (serviceName != null && serviceName.contains("/")) {
            serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
        }
        ServiceItemInfo serviceItemInfo = store.getServiceItemInfo(folderName, serviceName, serviceType);        
        if (serviceItemInfo == null) {
            return null;
        }
        Object obj = serviceItemInfo.getThumbNailData();
        ServiceInfoData siData = null;
        if (obj != null && obj instanceof InputStream) {
            // The content type is guessed from the thumbnail's file name, and the same name is
            // handed to ServiceInfoData.
            String contentType = RUtil.guessContentTypeFromName(serviceItemInfo.getThumbnailFilename());
            siData = new ServiceInfoData((InputStream) obj, serviceItemInfo.getThumbnailFilename(), contentType, 0);
        }
        return siData;
    }
    
    /**
     * Reads the uploaded file "metadata.xml" inside the item's "metadata" folder and always labels
     * it "text/xml". Returns null when there is no upload or it has no content.
     */
    public static ServiceInfoData getServiceMetadata(String folderName, String serviceName, String serviceType) throws Exception {       
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        if (serviceName != null && serviceName.contains("/")) {
            serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
        }
        ServiceItemInfo.UploadContent uploadContent = store.getServiceItemInfoUploadedContent(folderName, serviceName, serviceType, 
                        "metadata" + File.separatorChar + "metadata.xml");
        ServiceInfoData siData = null;
        if (uploadContent != null && uploadContent.getContent() != null) {
            siData = new ServiceInfoData(uploadContent.getContent(), uploadContent.getFilename(), "text/xml", 0);           
        }
        return siData;
    }
    
    /**
     * Streams a file already saved on the server to the uploads manager as a new item. The item
     * name is the last path component of the client's file name, and the date is the current time.
     */
    public static JSONObject uploadItem(String folderName, String serviceName, String serviceType, UploadedFile uploadedFile) throws Exception {
        FileInputStream fileInStream = null;
        try {               
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
        
            Item item = new Item();                      
            item.setItemName(RUtil.getFilenameFromPath(uploadedFile.getClientFileName()));
            item.setDescription(uploadedFile.getDescription());
            item.setDate(System.currentTimeMillis());
            // The stream is closed in the finally block, so it is released even when the upload
            // throws.
            fileInStream = new FileInputStream(uploadedFile.getUploadedFilePath());
            
            String itemID = uploadsMgr.uploadServiceItem(item, folderName, serviceName, serviceType, fileInStream);
            JSONObject jsonObj = new JSONObject();
            // An empty or null item ID from the uploads manager is answered with success false.
            if (!RUtil.isEmptyString(itemID)) {
                jsonObj.put("success", true);
                item.setItemID(itemID);
                // Here the item is marked committed, whereas registerItem marks its item
                // uncommitted.
                item.setCommitted(true);               
                jsonObj.put("item", Item.toJSON(item, false));
            } else {                
                jsonObj.put("success", false);
                jsonObj.put("item", new Item());
            }
            return jsonObj;
        } catch (Exception e) {
            throw(e);
        } finally {
            if (fileInStream != null) {
               fileInStream.close();
            }
        }
    }
    
    /**
     * Registers an item by name and description without sending content. The Item echoed back is
     * built locally, with the current time as its date.
     */
    public static JSONObject registerItem(String folderName, String serviceName, String serviceType, String itemName, String description) throws Exception {
        try {               
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
        
            String itemID = uploadsMgr.registerServiceItem(itemName, folderName, serviceName, serviceType, description);
            
            Item item = new Item();
            item.setItemName(itemName);
            item.setDescription(description);
            item.setDate(System.currentTimeMillis());
            
            JSONObject jsonObj = new JSONObject();
            if (!RUtil.isEmptyString(itemID)) {
                jsonObj.put("success", true);
                item.setItemID(itemID);
                // A registered item starts uncommitted. Its parts arrive through uploadItemPart
                // and are finished by commitItem.
                item.setCommitted(false);
                jsonObj.put("item", Item.toJSON(item, false));
            } else {                
                jsonObj.put("success", false);
                jsonObj.put("item", new Item());
            }
            return jsonObj;
        } catch (Exception e) {
            throw(e);
        }
    }
    
    /**
     * Looks the item up by ID alone. Returns an empty JSONObject when the uploads manager has no
     * item with that ID.
     */
    public static JSONObject item(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        try {
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
            Item item = uploadsMgr.getItem(itemId);
            JSONObject jsonObj = new JSONObject();            
            if (item == null) {
                return jsonObj;
            }
            return Item.toJSON(item, false);
        } catch (Exception e) {
            throw(e);
        }
    }
        
    /**
     * Commits the given parts, then reads the item again to report its state. If that lookup
     * returns null, the result is an empty object with no "success" key.
     */
    public static JSONObject commitItem(String folderName, String serviceName, String serviceType, String itemId, String parts, String checkSum) throws Exception {
        try {               
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();         
            // Part IDs are split on commas, so "1,2,3" becomes ["1","2","3"]. A null parts string
            // throws NullPointerException before anything is committed.
            uploadsMgr.commitItem(itemId, parts.split(","), checkSum);
            
            Item item = uploadsMgr.getItem(itemId);
            JSONObject jsonObj = new JSONObject();            
            if (item != null) {            
                jsonObj.put("success", true);                
                jsonObj.put("item", Item.toJSON(item, false));
            }
            return jsonObj;
        } catch (Exception e) {
            throw(e);
        }
    }
    
    /**
     * Answers success true whenever the uploads manager's delete returns without throwing.
     */
    public static JSONObject deleteItem(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        try {               
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
            uploadsMgr.deleteItem(itemId);            
            JSONObject jsonObj = RUtil.successJson(true);
            return jsonObj;
        } catch (Exception e) {
            throw(e);
        }
    }
    
    /**
     * Returns {"parts": [...]} only when the item has at least one part. A null or empty list
     * gives an empty JSONObject.
     */
    public static JSONObject getItemParts(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        try {               
            if (serviceName != null && serviceName.contains("/")) {
                serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
            }
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
            String[] itemParts = uploadsMgr.listItemParts(itemId);
            
            JSONObject jsonObj = new JSONObject();            
            if (itemParts != null && itemParts.length > 0) {                
                JSONArray jarr = new JSONArray(Arrays.asList(itemParts));
                jsonObj.put("parts", jarr);
            }
            return jsonObj;
            
        } catch (Exception e) {
            throw(e);
        }
    }
    
    /**
     * Streams one saved part file into the given item, then reports the item's current state. A
     * null item lookup is answered with success false.
     */
    public static JSONObject uploadItemPart(String itemId, String partId, UploadedFile uploadedFile) throws Exception {
        FileInputStream fileInStream = null;
        try {            
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
            // The part is read from the server-side path of the upload, not from the client's file
            // name.
            fileInStream = new FileInputStream(uploadedFile.getUploadedFilePath());
            uploadsMgr.uploadPart(itemId, partId, fileInStream);                   
        
            Item item = uploadsMgr.getItem(itemId);
            JSONObject jsonObj = new JSONObject();
            if (item != null) {
                jsonObj.put("success", true);
                jsonObj.put("item", Item.toJSON(item, false));
            } else {                
                jsonObj.put("success", false);
                jsonObj.put("item", new Item());
            }
            return jsonObj;
        } catch (Exception e) {
            throw(e);
        } finally {
            // The part's input stream is closed here on both success and failure. A failure while
            // closing replaces any earlier exception.
            if (fileInStream != null) {
               fileInStream.close();
            }
        }
    }
}
