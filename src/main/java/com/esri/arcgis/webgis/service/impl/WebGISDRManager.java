/*
 * Builds a disaster-recovery service object around one WebGISDRRequest and runs config, export or
 * import through WebGISDRFrontController. Static factories build the request and pass it to a
 * private constructor, either from a config file plus a regions file or from explicit connection
 * and backup settings. Each public operation first checks that the request carries a WebGIS
 * component. It then takes a copy of the stored request retagged with the operation's
 * WebGISRequestType and passes that copy to a new front controller. The stored request is never
 * changed, so operations can be called in any order and repeatedly on one instance.
 */
package com.esri.arcgis.webgis.service.impl;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebAuthConfiguration;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConfig;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.service.WebGISDRService;

import java.nio.file.Path;

import org.json.JSONObject;

public class WebGISDRManager implements WebGISDRService {
    
    /**
     * Held for the object's lifetime; every operation derives its own retagged copy from it
     * instead of modifying it.
     */
    private final WebGISDRRequest request;   
    /**
     * Output location and ID handed to the front controller for export and import. Only the
     * config-file factory sets them, so instances from the newInstance factories pass null for
     * both.
     */
    private Path outputPath; 
    private String outputID;
    
    private WebGISDRManager(final WebGISDRRequest request){
        this.request = request;       
    }
    
    private WebGISDRManager(final WebGISDRRequest request, Path outputPath, String outputID){
        this.request = request; 
        this.outputPath = outputPath;
        this.outputID = outputID;
    }   
    
    public Path getOutputPath(){
        return this.outputPath;
    }
    
    public String getOutputID(){
        return this.outputID;
    }
    
    /**
     * The only factory that fills output path and ID; the request is built from the two files, and
     * exceptions from reading them propagate out.
     */
    public static WebGISDRService getInstanceFromConfigFile(final String cfgFile, final String regionsFile, Path outputPath, String outputID) throws Exception{
        WebGISDRRequest request =  WebGISDRRequestFactory.createFromConfigFile(cfgFile,regionsFile);
        return new WebGISDRManager(request, outputPath, outputID);          
    }
    
    public static WebGISDRService newInstance(final String sharedFolder, JSONObject webGISBackUpStorageJSON, final String siteURL, final String username, 
            final String password, int expiration, boolean nosqlData, boolean stisData, ComponentType componentType, BackupRestoreMode backupRestoreMode, final String backupS3BucketName, String backupS3Region, JSONObject portalBlobConnectionJSON, final String backupBlobURL){
        // Passes null for the web authentication settings, so this overload behaves like the next
        // one called with a null auth JSON.
        WebGISDRRequest request = WebGISDRRequestFactory.create(sharedFolder, webGISBackUpStorageJSON, siteURL, username, password, expiration, nosqlData, stisData, componentType, backupRestoreMode, backupS3BucketName, backupS3Region, portalBlobConnectionJSON, backupBlobURL, null);
        return new WebGISDRManager(request);
    }       
    
    public static WebGISDRService newInstance(final String sharedFolder, JSONObject webGISBackUpStorageJSON, final String siteURL, final String username, 
            final String password, int expiration, boolean nosqlData, boolean stisData, ComponentType componentType, BackupRestoreMode backupRestoreMode, final String backupS3BucketName, String backupS3Region, JSONObject portalBlobConnectionJSON, final String backupBlobURL, JSONObject webAuthConfigurationJSON) throws WebGISException{
        WebAuthConfiguration webAuthConfiguration = null;
        // A null or empty JSON object (length 0) leaves the auth configuration null; anything else
        // is parsed from its string form.
        if(webAuthConfigurationJSON != null &&  webAuthConfigurationJSON.length()>0){
             webAuthConfiguration = WebAuthConfiguration.fromJSONString(webAuthConfigurationJSON.toString());
        }   
        WebGISDRRequest request = WebGISDRRequestFactory.create(sharedFolder, webGISBackUpStorageJSON, siteURL, username, password, expiration, nosqlData, stisData, componentType, backupRestoreMode, backupS3BucketName, backupS3Region, portalBlobConnectionJSON, backupBlobURL, webAuthConfiguration);
        return new WebGISDRManager(request);
    }  
    
    /**
     * Short form for a site and credentials, with null web authentication settings.
     */
    public static WebGISDRService newInstance(final String siteURL, final String username,
            final String password, ComponentType componentType) throws Exception{
        WebGISDRRequest request = WebGISDRRequestFactory.create(siteURL, username, password, componentType, null);
        return new WebGISDRManager(request);
    }       
    
    public static WebGISDRService newInstance(final String siteURL, final String username, 
            final String password, ComponentType componentType, JSONObject webAuthConfigurationJSON) throws Exception{
        WebAuthConfiguration webAuthConfiguration = null;
        if(webAuthConfigurationJSON != null &&  webAuthConfigurationJSON.length()>0){
             webAuthConfiguration = WebAuthConfiguration.fromJSONString(webAuthConfigurationJSON.toString());
        }                
        WebGISDRRequest request = WebGISDRRequestFactory.create(siteURL, username, password, componentType, webAuthConfiguration);
        return new WebGISDRManager(request);
    }     
        
    /*
    *  return detailed WebGIS settings
    */
    @Override
    public WebGISConfig getWebGISConfig() throws Exception{
        return fetchWebGISConfig(request);
    } 
    
    private WebGISConfig fetchWebGISConfig(final WebGISDRRequest request) throws Exception{
        // Guard shared by all three operations: with no component the call fails with
        // CREATE_DR_REQUEST_FAIL before any controller is created.
        WebGISComponent webGISComp = request.getWebGISComponent();
        if(webGISComp == null){
            throw new WebGISException(Messages.CREATE_DR_REQUEST_FAIL.getMessage());
        }
        // Copy of the request tagged CONFIG; the stored request keeps its own type, whatever that
        // is.
        WebGISDRRequest drRequest = request.updateWebGISRequestType(WebGISRequestType.CONFIG);
        WebGISDRFrontController frontController = new WebGISDRFrontController(drRequest);
        // Config retrieval is given no output, so both path and ID are null; the returned JSON is
        // round-tripped through its string form into a WebGISConfig.
        JSONObject configJSON = frontController.service(null, null);
        return WebGISConfig.fromJSONString(configJSON.toString());
    }
    /*
    *  Export the WebGIS and return the result.
    */
    @Override
    public JSONObject exportWebGIS() throws Exception{
         return runExport(request); 
    }    
    
    private JSONObject runExport(final WebGISDRRequest request) throws Exception {
        WebGISComponent webGISComp = request.getWebGISComponent();
        if(webGISComp == null){
            throw new WebGISException(Messages.CREATE_DR_REQUEST_FAIL.getMessage());
        }
        // Same pattern as config, but tagged EXPORT and given this instance's output path and ID,
        // which may be null as described on the fields.
        WebGISDRRequest drRequest = request.updateWebGISRequestType(WebGISRequestType.EXPORT);
        WebGISDRFrontController frontController = new WebGISDRFrontController(drRequest);
        return  frontController.service(getOutputPath(), getOutputID());       
    } 
           
    /*
    *  Import the WebGIS and return the result.
    */
    @Override
    public JSONObject importWebGIS() throws Exception{
        return runImport(request);
    }     
    
    private JSONObject runImport(final WebGISDRRequest request) throws Exception {
        WebGISComponent webGISComp = request.getWebGISComponent();
        if(webGISComp == null){
            throw new WebGISException(Messages.CREATE_DR_REQUEST_FAIL.getMessage());
        }
        // Tagged IMPORT; it reads the same path and ID fields as export, so export and import on
        // one instance receive identical values.
        WebGISDRRequest drRequest = request.updateWebGISRequestType(WebGISRequestType.IMPORT);
        WebGISDRFrontController frontController = new WebGISDRFrontController(drRequest);
        return frontController.service(getOutputPath(), getOutputID());       
    }    
}
