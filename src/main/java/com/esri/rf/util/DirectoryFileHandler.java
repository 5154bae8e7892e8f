/*
 * Serves files and folder listings from named directories registered through static methods, which
 * fill three shared maps keyed by the lowercased, trimmed name. Each instance holds a directory
 * name and a relative path. service resolves the name to a registered path, confirms that the
 * target stays inside that path and exists, then either streams the file or returns a JSON or HTML
 * listing for a folder. A folder listing needs browsing enabled for that name, unless the path is
 * a cache export folder in an output directory. Registration must precede service calls.
 */
package com.esri.rf.util;

import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

public class DirectoryFileHandler implements RHandler {
    
	
    /** Directory Settings **/
    private static final Map<String, String> namedDirectories = new HashMap<String, String>();
    /**
     * addNamedDirectory writes all three maps together and clearDirectoryMappings clears them
     * together, so they hold the same keys.
     */
    private static final Map<String, Boolean> directoryBrowsingMap = new HashMap<String, Boolean>();
    private static final Map<String, String> directoryTypeMap = new HashMap<String, String>();
    
    
    /** Instance Variables */
    private String directoryName, relFilePath;
    
    
    /** 
     * @param directoryName Directory Name used in the map
     * @param relFilePath Path of the file relative to map Directory 
     */
    public DirectoryFileHandler(String directoryName, String relFilePath) {
        // Both values must be non-empty. The name is stored as given and normalized only at
        // lookup.
        if(RUtil.isEmptyString(directoryName) || RUtil.isEmptyString(relFilePath))
            throw new IllegalArgumentException("Invalid parameters");
        this.directoryName = directoryName;
        this.relFilePath = relFilePath;
    }
    
    
    /* (non-Javadoc)
     * @see com.esri.rf.RHandler#service(com.esri.rf.RRequest)
     */
    public void service(RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In DirectoryFileHandler");
        // Registered names are stored lowercased and trimmed, so the name is normalized the same
        // way before lookup.
        String directoryKey = directoryName.toLowerCase().trim();
        String directoryPath = namedDirectories.get(directoryKey);
        // The checks run in order (registered name, containment, existence), and each failing
        // condition is passed to throwInvalidUrlHE.
        rreq.throwInvalidUrlHE(directoryPath == null);
        
        String filePath = directoryPath+"/"+relFilePath;
        java.io.File file = new java.io.File(filePath);
        // Containment compares canonical paths, so a relFilePath such as '../other' that resolves
        // outside the registered directory is rejected.
        rreq.throwInvalidUrlHE(!isWithinDirectory(new java.io.File(directoryPath), file));
        rreq.throwInvalidUrlHE(!file.exists());
        
        if(file.isDirectory()) {
            rreq.throwInvalidUrlHE(!directoryBrowsingMap.get(directoryKey) && 
                !isCacheExportDirectory(directoryKey,filePath));
            subDirectory(rreq,file);
        }
        else
            directoryFile(rreq,file,filePath);
    }
    
    
    private static boolean isWithinDirectory(java.io.File directory, java.io.File file) throws IOException
    {
        String basePath = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator keeps a sibling like /data/dirs from matching the base /data/dir.
        // The base itself also counts as inside.
        String prefix = basePath.endsWith(java.io.File.separator) ? basePath : basePath + java.io.File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
    
    private void directoryFile(RRequest rreq, java.io.File file, String filePath) throws IOException, ServletException
    {
        RUtil.logger().finest("In directoryFile");
        // The last-modified time in hex acts as the ETag. On a match, the method returns without
        // writing a body.
        if(rreq.etagMatch(Long.toHexString(file.lastModified())))
            return;
        
        String contentType = rreq.getContext().getMimeType(filePath);
        if(RUtil.isEmptyString(contentType)) {
            // Retries with the lowercased path, so an extension such as '.PNG' still resolves if
            // the MIME lookup is case-sensitive.
            contentType = rreq.getContext().getMimeType(filePath.toLowerCase());
            if(RUtil.isEmptyString(contentType))
                contentType = "application/octet-stream";   
        }
        
        Map<String, Object> headers = RUtil.<String,Object>toMap(
            "Cache-Control", "max-age=86400",
            "Content-Type", contentType
        );
        rreq.writeResponse(new FileInputStream(file), headers);
    }
    
    private void subDirectory(RRequest rreq, java.io.File dir) throws IOException, ServletException
    {
        RUtil.logger().finest("In subDirectory");
        // Listings are offered only in JSON or HTML format.
        rreq.throwInvalidFormatHE(RFormat.JSON,RFormat.HTML);
        
        if(rreq.etagMatch(Long.toHexString(dir.lastModified())))
            return;
            
        final JSONArray folders = new JSONArray(), files = new JSONArray();
        java.io.File[] fileList = dir.listFiles();
        final String absoluteBaseUrl = RUtil.absoluteBaseUrl(rreq);
        for(java.io.File file : fileList) {
            final String name = file.getName();
            // Each entry's URL is made absolute with the base URL and built from the directory
            // name plus the relative path extended by the entry name.
            final String url = absoluteBaseUrl + RUtil.directoryFileUrl(rreq, directoryName, relFilePath+"/" + name);
            final JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("url", url);
            if(file.isDirectory())
                folders.put(json);
            else
                files.put(json);
        }
        JSONObject jobj = new JSONObject();
        jobj.put("folders",folders);
        jobj.put("files",files);
        
        if(rreq.isFormatIn(RFormat.JSON)) {
            rreq.jsonObjectResponse(jobj);            
        }
        else {
            String path = null;
            for(String relPath : relFilePath.split("/")) {
                // Builds cumulative paths: 'a/b/c' yields breadcrumbs for 'a', 'a/b' and 'a/b/c',
                // each labelled with its last segment.
                path = (path==null) ? relPath : (path+"/"+relPath);
                rreq.addResourceBreadcrumb(RUtil.directoryFileUrl(rreq, directoryName, path),relPath);
            }
            rreq.set("subDirectoryResponse",jobj);
            RView view = RView.newInstanceWithDefaultJsonUrl(RView.frameworkFilePath("/directories/subDirectory.jsp"), "Sub-Directory: /"+directoryName+"/"+relFilePath);
            rreq.forward(view);
        }
    }
    
    
    /******************************************************************************
     *                                STATIC METHODS
     ******************************************************************************/

    public static void clearDirectoryMappings() {
        namedDirectories.clear();
        directoryBrowsingMap.clear();
        directoryTypeMap.clear();
    }
    
    public static void addNamedDirectory(String directoryName, String directoryPath, String directoryType, boolean allowDirectoryBrowsing) {
        if(RUtil.isEmptyString(directoryName) || RUtil.isEmptyString(directoryPath))
            throw new IllegalArgumentException("Invalid parameters");
        // Lowercased and trimmed to match the normalization service applies before lookup.
        directoryName = directoryName.toLowerCase().trim();
        RUtil.logger().finer("Adding named directory: "+directoryName+" => "+directoryPath);
        namedDirectories.put(directoryName.toLowerCase(),directoryPath);
        directoryBrowsingMap.put(directoryName.toLowerCase(),allowDirectoryBrowsing);
        directoryTypeMap.put(directoryName.toLowerCase(),directoryType);
    }
    
    
    public static String getDirectoryType(String directoryName) {
        return directoryTypeMap.get(directoryName.toLowerCase());
    }
    
    /**
     * Returns true only for a registered OUTPUT-type directory whose given path contains
     * 'Server/LMapCache', case-insensitively. Such folders may be listed even when browsing is
     * off.
     */
    public static boolean isCacheExportDirectory(String directoryName, String subDirectoryName) {
        if( !RUtil.isEmptyString(subDirectoryName) &&
            directoryTypeMap.get(directoryName.toLowerCase()).equals(ServerDirectoryType.OUTPUT.name()) && 
            subDirectoryName.matches("(?i)^.*Server/LMapCache.*") 
        ) {
            return true;
        }
        
        return false;
    }
    
}
