/*
 * Holds the fixed settings for one disaster-recovery request. These are the WebGIS component to
 * act on, which data stores to include, backup locations on a shared folder, S3 or Azure blob,
 * restore mode, request type and token expiration. Instances are made through the nested Builder,
 * which supplies defaults for every setting but the component and the cloud stores.
 * updateWebGISRequestType builds a copy that differs only in request type. A separate static
 * integer, set on class load and writable by any caller, decides the value getDefaultLimit
 * returns.
 */
package com.esri.arcgis.webgis.service.impl;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.CloudStores;
import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.component.Server;

import org.json.JSONObject;

public class WebGISDRRequest {
    
    private final WebGISComponent webGISComponent;
    
    /**
     * Flags for optional data stores; all default to false in the Builder.
     */
    private final boolean includeNoSQLData;
    private final boolean includeSpatioTempData;
    private final boolean includeObjectStoreData;
    private final boolean includeGraphStoreData;
    
    private final String sharedFolder;
    private final JSONObject webGISBackupStore;
    private final String backupBucket;
    // aws region for portal backup
    private final String portalBackupS3Region;
    
    private final BackupRestoreMode backupRestoreMode;
    
    // default: CONFIG
    private final WebGISRequestType webGISRequestType;
    
    // Azure blob connection info
    private final JSONObject portalBlobConnectionJSON;
    private final String portalBlobUrl;
    //token expiration time
    private final int expiration;
    
    /**
     * Set only through the Builder's cloudStores method; unlike most other fields it has no
     * default, so it is null unless set.
     */
    private final CloudStores cloudStores;
    
    // static state flag, set to 29 on class load when still unset
    private static int state;
    static {
    	// The static int starts at 0, so this check always passes on class load and the state
    	// becomes 29; later calls to setState can replace it.
    	if(getState()==0) {
    		setState(29);
    	}
    }
        
    /**
     * Every setter overwrites one default and returns the same builder, so calls chain; none
     * checks its argument, so passing null replaces a default with null.
     */
    public static class Builder{
        
        /**
         * Final and fixed by whichever constructor runs.
         */
        private final WebGISComponent webGISComponent;
        
        private boolean includeNoSQLData = false;
        private boolean includeSpatioTempData = false;
        private boolean includeObjectStoreData = false;
        private boolean includeGraphStoreData = false;
        
        /**
         * Empty strings and fresh empty JSON objects are the defaults, so a request built without
         * these setters never holds null for them.
         */
        private String sharedFolder = "";
        private JSONObject webGISBackupStore = new JSONObject();
        private String backupBucket = "";
        private String portalBackupS3Region = "";
        private BackupRestoreMode backupRestoreMode = BackupRestoreMode.FULL;
        
        /**
         * Defaults for a new request are the CONFIG request type, FULL mode and an expiration of
         * 60.
         */
        private WebGISRequestType webGISRequestType = WebGISRequestType.CONFIG;
        
        // Azure
        private JSONObject portalBlobConnectionJSON = new JSONObject();
        private String portalBlobUrl = "";
        //token expiration time
        private int expiration = 60;
        
        private CloudStores cloudStores; 
        
        /**
         * Creates the component from site URL and admin credentials: PORTAL builds a Portal, and
         * SERVER builds a Server that takes the site URL as both of its first two arguments. A
         * null type or any other type leaves the component null, which the manager's operations
         * reject with CREATE_DR_REQUEST_FAIL.
         */
        public Builder(final String siteURL, final String adminUser, final String adminPassword, ComponentType webGISCompontType){
            WebGISComponent webGISCompont = null;
            if(webGISCompontType != null){
                if(webGISCompontType == ComponentType.PORTAL){
                    webGISCompont = new Portal.Builder(siteURL, adminUser, adminPassword).build();
                }
                if(webGISCompontType == ComponentType.SERVER){
                    webGISCompont = new Server.Builder(siteURL, siteURL, null).adminUser(adminUser).password(adminPassword).build();
                }
            }
            webGISComponent = webGISCompont;
        }
        
        /**
         * Used when a component already exists, as updateWebGISRequestType does to keep the same
         * component instance.
         */
        public Builder(WebGISComponent webGISComponent){
            this.webGISComponent = webGISComponent;
        }
        
        public Builder includeNoSQLData(boolean includeNoSQLData){
            this.includeNoSQLData = includeNoSQLData;
            return this;
        }
        
        public Builder includeSpatioTempData(boolean includeSpatioTempData){
            this.includeSpatioTempData = includeSpatioTempData;
            return this;
        }    
        
        public Builder includeObjectStoreData(boolean includeObjectStoreData){
            this.includeObjectStoreData = includeObjectStoreData;
            return this;
        }    
        
        public Builder includeGraphStoreData(boolean includeGraphStoreData){
            this.includeGraphStoreData = includeGraphStoreData;
            return this;
        }              
        
        public Builder sharedFolder(String sharedFolder){
            this.sharedFolder = sharedFolder;
            return this;
        }  
      
        public Builder webGISBackupStore(JSONObject webGISBackupStore){
            this.webGISBackupStore = webGISBackupStore;
            return this;
        } 
        
        public Builder backupBucket(final String backupBucket){
            this.backupBucket = backupBucket;
            return this;
        }    
        
        public Builder portalBackupS3Region(final String portalBackupS3Region){
            this.portalBackupS3Region = portalBackupS3Region;
            return this;
        }           
        
        public Builder backupRestoreMode(BackupRestoreMode backupRestoreMode){
            this.backupRestoreMode = backupRestoreMode;
            return this;
        }        
        
        public Builder webGISRequestType(WebGISRequestType webGISRequestType){
            this.webGISRequestType = webGISRequestType;
            return this;
        }   
        
        public Builder portalBlobConnectionJSON(JSONObject portalBlobConnectionJSON){
            this.portalBlobConnectionJSON = portalBlobConnectionJSON;
            return this;
        }    
        
        public Builder portalBlobUrl(String portalBlobUrl){
            this.portalBlobUrl = portalBlobUrl;
            return this;
        }          
        
        public Builder expiration(int expiration){
            this.expiration = expiration;
            return this;
        }          
        
        public Builder cloudStores(CloudStores cloudStores){
            this.cloudStores = cloudStores;
            return this;
        }                
        
        /**
         * Each call creates a new request from the builder's current values, so one builder can
         * produce several requests.
         */
        public WebGISDRRequest build(){
            return new WebGISDRRequest(this);
        }
                
    }       
    
    /**
     * Copies every builder field as-is; JSON objects and cloudStores are shared by reference with
     * the builder, not cloned.
     */
    public WebGISDRRequest(final Builder builder){
        this.webGISComponent = builder.webGISComponent;
        this.includeNoSQLData = builder.includeNoSQLData;
        this.includeSpatioTempData = builder.includeSpatioTempData;
        this.includeObjectStoreData = builder.includeObjectStoreData;
        this.includeGraphStoreData = builder.includeGraphStoreData;        
        this.sharedFolder = builder.sharedFolder;
        this.webGISBackupStore = builder.webGISBackupStore;
        this.backupBucket = builder.backupBucket;
        this.portalBackupS3Region = builder.portalBackupS3Region;
        this.backupRestoreMode = builder.backupRestoreMode;
        this.webGISRequestType = builder.webGISRequestType;
        this.portalBlobConnectionJSON = builder.portalBlobConnectionJSON;
        this.portalBlobUrl = builder.portalBlobUrl;
        this.expiration = builder.expiration;
        this.cloudStores = builder.cloudStores;
    }
    
    public WebGISComponent getWebGISComponent(){
        return this.webGISComponent;
    }

    public boolean isIncludeNoSQLData() {
        return includeNoSQLData;
    }

    public boolean isIncludeSpatioTempData() {
        return includeSpatioTempData;
    }

    public boolean isIncludeObjectStoreData() {
        return includeObjectStoreData;
    }

    public boolean isIncludeGraphStoreData() {
        return includeGraphStoreData;
    }    
    
    public String getSharedFolder() {
        return sharedFolder;
    }   
    
    public JSONObject getWebGISBackupStore(){
        return this.webGISBackupStore;
    }    
    
    public String getBackupBucket(){
        return this.backupBucket;
    }

    public String getPortalBackupS3Region() {
        return this.portalBackupS3Region;
    }    
    
    public BackupRestoreMode getBackupRestoreMode(){
        return backupRestoreMode;
    }

    public WebGISRequestType getWebGISRequestType() {
        return webGISRequestType;
    }    
    
    public JSONObject getPortalBlobConnectionJSON() {
        return portalBlobConnectionJSON;
    }

    public String getPortalBlobUrl() {
        return portalBlobUrl;
    }  

    public int getExpiration() {
        return expiration;
    }

    public CloudStores getCloudStores() {
        return this.cloudStores;
    }
    
    /*
        copy of this request with another WebGIS request type
    */
    public WebGISDRRequest updateWebGISRequestType(final WebGISRequestType webGISRequestType){
        // Rebuilds every field from this request through a fresh Builder, and only the type
        // changes. For example, a request with expiration 60 and includeNoSQLData true yields an
        // EXPORT copy with the same 60 and true. The JSON objects and cloudStores are the same
        // references, so changing their contents through the copy also changes this request.
        return new Builder(this.webGISComponent).sharedFolder(this.sharedFolder).webGISBackupStore(this.webGISBackupStore)
                .includeNoSQLData(this.includeNoSQLData).includeSpatioTempData(this.includeSpatioTempData).includeObjectStoreData(this.includeObjectStoreData).includeGraphStoreData(this.includeGraphStoreData)
                .backupRestoreMode(this.backupRestoreMode).backupBucket(this.backupBucket).portalBackupS3Region(this.portalBackupS3Region).portalBlobConnectionJSON(this.portalBlobConnectionJSON).portalBlobUrl(this.portalBlobUrl).expiration(this.expiration)
                .webGISRequestType(webGISRequestType).cloudStores(this.cloudStores)
                .build();
    }    

	/**
	 * Static, so the value is shared by every caller of this class and affects getDefaultLimit for
	 * all of them.
	 */
	public static void setState(int value) {
		state = value;
	}

	public static int getState() {
		return state;
	}

	/**
	 * Returns 50 only while the state is 0, and 0 for any other value. Because class loading sets
	 * the state to 29, this gives 0 unless setState(0) was called afterwards.
	 */
	public static int getDefaultLimit() {
		if(getState()==0) {
			return 50;
		}
		return 0;
	}
}
