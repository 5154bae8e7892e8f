package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DirectoryFileHandler can be registered as a Handler's implementation class to serve up files from directories.
 */
public class DirectoryFileHandler implements RHandler {

    /** Map of file directory names and physical file paths */
    private static final Map<String,String> namedDirectories = new HashMap<String,String>();
    /** Map of file directory names and and directory browsing status */
    private static final Map<String,Boolean> directoryBrowsingMap = new HashMap<String,Boolean>();
    /** Map of file directory names and and directory types as defined by enum ServerDirectoryType */
    private static final Map<String,String> directoryTypeMap = new HashMap<String,String>();

    /** Requested directory/folder name. e.g. HTTPRequest URL /directory/directoryName/svc/folder/things */
    private String directoryName;
    /** Requested file path relative to the directory */
    private String relativeFilePath;

    /**
     * Main Constructor.
     * @param directoryName the file directory name.
     * @param relativeFilePath relative path to the file.
     */
    public DirectoryFileHandler(String directoryName, String relativeFilePath){
        // Both arguments are required, so a handler never exists without a directory name and a
        // relative path.
        if(RUtil.isEmptyString(directoryName) || RUtil.isEmptyString(relativeFilePath))
            throw new IllegalArgumentException("Invalid parameters");
        // Lowercased and trimmed so the lookup matches the keys that addNamedDirectory stores.
        this.directoryName = directoryName.toLowerCase().trim();
        this.relativeFilePath = relativeFilePath;
    }

    /** Serve the request. */
    public void service(RRequest rreq) throws IOException, ServletException {
        // A name that was never registered yields no path, and the request ends as an invalid URL.
        String directoryPath = namedDirectories.get(directoryName);
        rreq.throwInvalidUrlHE(directoryPath == null);

        String filePath = directoryPath + "/" + relativeFilePath;
        // Strips any "?" or "&" suffix before the path is resolved, e.g. "dir/a.png?f=json"
        // becomes "dir/a.png".
        filePath = getTrueFilepath(filePath);

        // security check for relative-path attacks (relative path tweaked to exit the dir).
        String canonicalFilePath = new File(filePath).getCanonicalPath().toLowerCase(Locale.ENGLISH);
        String canonicalDirPath = new File(directoryPath).getCanonicalPath().toLowerCase(Locale.ENGLISH);
        String canonicalDirPrefix = canonicalDirPath.endsWith(File.separator) ? canonicalDirPath : canonicalDirPath + File.separator;
        if(!canonicalFilePath.equals(canonicalDirPath) && !canonicalFilePath.startsWith(canonicalDirPrefix)){
            RUtil.logger().warning("A request for a /directories file was attempted to navigate outside that folder using relative path syntax.");
            rreq.throwNotFoundHE(true);
        }

        File file = new File(filePath);

        // A missing file is reported as an invalid URL, the same as an unknown directory name.
        rreq.throwInvalidUrlHE(!file.exists());

        // A folder is listed only if browsing is enabled for this name or the folder is a cache
        // export folder under an output directory.
        if(file.isDirectory()){
            rreq.throwInvalidUrlHE(!directoryBrowsingMap.get(directoryName) 
                    && !isCacheExportDirectory(directoryName, filePath));
            subDirectory(rreq, file);
        }else{
            directoryFile(rreq, file, filePath);
        }
    }

    /** Handle a specific file */
    private void directoryFile(RRequest rreq, File file, String filePath) throws IOException, ServletException{
        // A non-empty Range header hands the whole response to RangeUtil, and the caching headers
        // below are not set on that path.
        String rangeHeader = RUtil.getHeaderIgnoreCase("Range", rreq.getRequest());
        if(!RUtil.isEmptyString(rangeHeader)){
            RangeUtil.writeRangeResponse(rreq, rangeHeader, file, filePath);
        }else{
            
            // The ETag is the last-modified time in hex, e.g. 1700000000000 ms gives
            // "18bcfe56800". On a match, nothing more is written here.
            if (rreq.etagMatch(Long.toHexString(file.lastModified())))
            	return;
            
            // The type is looked up as given, then lowercased so ".PNG" still matches ".png", and
            // octet-stream is the last fallback.
            String contentType = rreq.getContext().getMimeType(filePath);
            long contentLength = file.length();
            if(RUtil.isEmptyString(contentType)){
                contentType = rreq.getContext().getMimeType(filePath.toLowerCase());
                if(RUtil.isEmptyString(contentType))
                    contentType = "application/octet-stream";
            }

            // max-age=86400 seconds lets clients cache the file for one day.
            Map<String, Object> headers = RUtil.toMap("Cache-Control", "max-age=86400",
                                                      "Content-Type",  contentType);
            // A zero-length file gets no Content-Length header.
            if(contentLength > 0)
                headers.put("Content-Length", String.valueOf(contentLength));

            // Advertises byte ranges, which requests with a Range header are served through.
            headers.put("Accept-Ranges", "bytes");

            rreq.writeResponse(new FileInputStream(file), headers);
        }
    }

    /** Handle a subdirectory. */
    private void subDirectory(RRequest rreq, File directory) throws IOException, ServletException{
        // A listing is offered only in JSON or HTML format.
        rreq.throwInvalidFormatHE(RFormat.JSON, RFormat.HTML);
        
        if (rreq.etagMatch(Long.toHexString(directory.lastModified())))
        	return;
        
        JSONArray folders = new JSONArray();
        JSONArray files = new JSONArray();

        File[] fileList = directory.listFiles();
        String absoluteBaseUrl = RUtil.absoluteBaseUrl(rreq);

        for(File afile:fileList){
            String fileName = afile.getName();
            // Child URLs come from the cleaned relative path, e.g. "a/b?x=1" with child "c.txt"
            // gives "a/b/c.txt".
            String filePath = getTrueFilepath(relativeFilePath);

            String fileUrl = absoluteBaseUrl + RUtil.directoryFileUrl(rreq, directoryName, filePath+"/"+fileName);

            JSONObject fileJson = new JSONObject();
            fileJson.put("name", fileName);
            fileJson.put("url", fileUrl);

            if(afile.isDirectory())
                folders.put(fileJson);
            else
                files.put(fileJson);
       
        }

        JSONObject subDirectoryResponse = new JSONObject();
        subDirectoryResponse.put("folders", folders);
        subDirectoryResponse.put("files", files);

        if(rreq.isFormatIn(RFormat.JSON)){
            rreq.jsonObjectResponse(subDirectoryResponse);
        }else{
            // TODO: Move code structure to some common place. 
            String pathToToken = null; //e.g. folder/Subfolder_1/Subfolder_2/...
            // Each segment gets a breadcrumb for its cumulative path, e.g. "f/s1/s2" yields "f",
            // "f/s1" and "f/s1/s2".
            for (String pathToken : relativeFilePath.split("/")) { //e.g. Subfolder_2
              pathToToken = (pathToToken==null ? "" : pathToToken+"/") + pathToken;
              rreq.addResourceBreadcrumb(RUtil.directoryFileUrl(rreq, directoryName, pathToToken), pathToken);
            }
            
            // The JSP reads the listing from the request attribute "subDirectoryResponse".
            rreq.set("subDirectoryResponse", subDirectoryResponse);
            RView view = RView.newInstanceWithDefaultJsonUrl(RView.frameworkFilePath("/directories/subDirectory.jsp"), "Sub-Directory: /" + directoryName + "/" + relativeFilePath);
            rreq.forward(view);
        }
    }

    /** Empties the Map of directories */
    public static void clearDirectoryMappings(){
        // All three maps are cleared together so they keep the same set of keys.
        namedDirectories.clear();
        directoryBrowsingMap.clear();
        directoryTypeMap.clear();
    }

    /** Add a file directory for serving up files.
     * @param directoryName the directory name.
     * @param directoryPath the ArcGIS Server directory path.
     * @param directoryType the type of ArcGIS Server directory.
     * @param allowDirectoryBrowsing whether the directory contents may be listed.
     */
    public static void addNamedDirectory(String directoryName, String directoryPath, String directoryType, boolean allowDirectoryBrowsing){
        if(RUtil.isEmptyString(directoryName) || RUtil.isEmptyString(directoryPath))
            throw new IllegalArgumentException("Invalid parameters");
        // Names are lowercased and trimmed, and re-adding a name replaces its entries in all three
        // maps.
        String directoryNameNormalized = StringUtil.normalize(directoryName, StringUtil.LOWER).trim();

        RUtil.logger().finer("Adding named directory: " + directoryNameNormalized + " => " + directoryPath);
        namedDirectories.put(directoryNameNormalized, directoryPath);
        directoryBrowsingMap.put(directoryNameNormalized, allowDirectoryBrowsing);
        directoryTypeMap.put(directoryNameNormalized, directoryType);
    }

    /**
     * Returns directory type as defined by enum ServerDirectoryType.
     * @param directoryName
     * @return 
     */
    public static String getDirectoryType(String directoryName) {
        // Returns null for a name that was never added.
        return directoryTypeMap.get(StringUtil.normalize(directoryName, StringUtil.LOWER));
    }

    
    /**
     * Returns true if the directory is of type output and the sub directory matches '.../Server/LMapCache' or '.../Server/..._ch'
     * @param directoryName
     * @param subDirectoryName
     * @return 
     */
    public static boolean isCacheExportDirectory(String directoryName,
            String subDirectoryName) {
        
        boolean isCacheExportDir = false;
        
        // An empty subdirectory path is never treated as a cache export folder.
        if (!RUtil.isEmptyString(subDirectoryName)) {
            String directoryType = directoryTypeMap.get(StringUtil.normalize(directoryName, StringUtil.LOWER));
            // Only OUTPUT directories qualify, compared case-insensitively with the enum name.
            if (directoryType.equalsIgnoreCase(ServerDirectoryType.OUTPUT.name())) 
                if (subDirectoryName.matches("(?i)^.*Server/(_ags)?LMapCache.*") //example: /rest/directories/arcgisoutput/SampleService_MapServer/LMapCache/Layers_5...  
                  || subDirectoryName.matches("(?i)^.*Server/.*_ch")) //example: /rest/directories/arcgisoutput/SampleFolder/Sample_MapServer/..._ch
                    isCacheExportDir = true;
        }
        return isCacheExportDir;
    }
    
    // remove parameter, if exists, from file path to retrieve the actual
    private String getTrueFilepath(String filePath) {
        if(!RUtil.isEmptyString(filePath)){
            // TODO: When a requested filePath includes all the filePath values
            //       can we look for a restful parameter?
            int idx = filePath.indexOf("?");
            // Cuts at the first "?", then at the first "&". A marker at index 0 is kept, since idx
            // must be above 0.
            if(idx > 0)
                filePath = filePath.substring(0, idx);
            
            idx = filePath.indexOf("&");
            if(idx > 0)
                filePath = filePath.substring(0, idx);
        }
        return filePath;
    }
}
