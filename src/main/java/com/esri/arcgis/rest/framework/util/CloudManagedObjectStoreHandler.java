/*
 * Serves requests for objects in the services bucket of the object store, limited to keys under
 * arcgisoutput or arcgisjobs. service first validates the bucket and key, then picks one response
 * in this order: a byte range when a Range header is present, a one-file JSON listing for keys
 * ending in _folder, a JSON or HTML directory listing for cached tile folders, and otherwise the
 * object's bytes with caching headers. An HttpException passes through unchanged so its status
 * reaches the caller. Any other failure is logged and rethrown as ServletException. The
 * constructor fixes the bucket and key for each instance.
 */
package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.URLUtil;
import com.esri.arcgis.objectstore.ObjectProperties;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for handling the drilling into certain directories from the Object Stores.
 */
public class CloudManagedObjectStoreHandler implements RHandler
{

    private String bucketName;
    private String objectName;

    public CloudManagedObjectStoreHandler(String bucketName, String objectName)
    {
        // Both names must be non-empty. The bucket is lowercased, while the key keeps its case.
        if ( RUtil.isEmptyString(bucketName) || RUtil.isEmptyString(objectName))
            throw new IllegalArgumentException("Invalid parameters");

        this.bucketName = bucketName.toLowerCase();
        this.objectName = objectName;
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException
    {
        try
        {
            // Runs before any store access, so a rejected key never reaches the store.
            assertIfValidRequest();

            String rangeHeader = RUtil.getHeaderIgnoreCase("Range", rreq.getRequest());
            // Any non-empty Range header hands the whole response to RangeUtil, ahead of every
            // other branch.
            if(!RUtil.isEmptyString(rangeHeader)) {
                RangeUtil.writeRangeResponse (rreq,rangeHeader, bucketName, objectName);
                return;
            }

            if(objectName != null && objectName.endsWith("_folder")) {                
                String fileNameWithFolder = objectName.substring(objectName.lastIndexOf('/')+1);
                // For arcgisoutput/map/ExportMap/Dallas_Downtown.MapServer_folder this gives
                // Dallas_Downtown.MapServer, the only file named in the listing below.
                String baseFileName = fileNameWithFolder.substring(0,fileNameWithFolder.length()-"_folder".length()); 
                String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);

                // The request URL looks like:
                // http://myproject.example.com/context/rest/directories/arcgisoutput/map/ExportMap/Dallas_Downtown.MapServer_folder
                // Split the url with "/rest", append it to the requestContextUrl, then remove the _folder suffix
                String requestUrl = rreq.getRequest().getRequestURL().toString();
                String requestUriAfterContext = "";

                int restIndex = requestUrl.indexOf("/rest");
                if (restIndex != -1) {
                    requestUriAfterContext = requestUrl.substring(restIndex);
                }
                // replace removes every occurrence of _folder in the path, not only the suffix;
                // when the URL has no /rest, only the context URL remains.
                String url = requestContextUrl+ requestUriAfterContext.replace("_folder", "");
                RUtil.logger().log(Level.FINEST, "Returning export tiles folder JSON response for the url: " + url);
                String jsonString = String
                        .format("{\"folders\":[],\"files\":[{\"name\":\"%s\",\"url\":\"%s\"}]}", baseFileName, url);

                Map<String,Object> headers = RUtil.toMap("Content-Type","application/json;charset=UTF-8");
                rreq.writeByteArrayResponse(jsonString.getBytes("UTF-8"), headers);
                return;
            }

            //Check if objectName is a directory and if yes. List the directory and its contents
            try {
                // Errors while checking or listing are only logged, and the request then falls
                // through to serving the key as a file.
                if (isCacheExportDirectory(bucketName, objectName))
                {
                    // Show the directory listing for the cached tiles/export jobs folders
                    cloudDirectoryListing(rreq);
                    return;
                }
            }
            catch (Exception ex)
            {
                RUtil.logger().log(Level.WARNING, ex.getMessage());
            }

            //Check if it is a file in the block store
            ObjectProperties props = ObjectStoreUtils.getObjectProperties(bucketName, objectName);
            String contentType = null;
            long contentLength = 0;
            long lastModified = 0;

            // With no properties the content type stays null, the length stays 0 and the ETag is
            // derived from 0.
            if(props != null) {
                if( props.getHeaders() != null) {
                    contentType = props.getHeaders().getContentType();
                }
                if(RUtil.isEmptyString(contentType)) {
                    contentType = "application/octet-stream";
                }
                contentLength = props.getObjectSize();
                lastModified = props.getLastModified();
            }

            // The ETag is the hex form of the last-modified value, so 255 gives ff. When it
            // matches, nothing more is written here.
            if (rreq.etagMatch(Long.toHexString(lastModified))) {
                return;
            }
            // Responses may be cached for one day (86400 seconds). Content-Length is sent only for
            // a positive size, and Accept-Ranges tells clients they may send the Range requests
            // handled above.
            final Map<String,Object> headers = RUtil.toMap("Cache-Control","max-age=" + 86400,"Content-Type", contentType);
            if (contentLength > 0) {
                headers.put("Content-Length",String.valueOf(contentLength));
            }
            headers.put("Accept-Ranges","bytes");
            InputStream stream = ObjectStoreUtils.getObjectAsInputStream(bucketName, objectName);
            rreq.writeResponse(stream,headers);
        }
        catch (HttpException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            RUtil.logger().log(Level.WARNING, ex.getMessage());
            throw new ServletException(ex.getMessage(), ex);
        }
    }

    /**
     * Matches keys, ignoring case, that contain Server/LMapCache or Server/_agsLMapCache, or that
     * end with Server/ followed by a name ending in _ch.
     */
    private boolean isCacheExportDirectory(String bucketName, String subDirectoryName) throws Exception
    {
        // Detect the case-insensitive cached tiles folder
        if (!RUtil.isEmptyString(subDirectoryName) && subDirectoryName.matches("(?i)^.*Server/(_ags)?LMapCache.*") ||
                subDirectoryName.matches("(?i)^.*Server/.*_ch"))
        {
            //Detect the pure directory
            if (ObjectStoreUtils.objectExist(bucketName, subDirectoryName)) {
                // A key that exists as an object is a file, so only a matching prefix with no
                // object of its own counts as a directory.
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void cloudDirectoryListing(RRequest rreq) throws Exception
    {
        // Listings exist only in JSON and HTML formats, and other formats are rejected before any
        // store call.
        rreq.throwInvalidFormatHE(RFormat.JSON, RFormat.HTML);

        String requestUrl = URLUtil.removeTrailingSlash(rreq.getRequest().getRequestURL().toString());
        String objectKey = URLUtil.removeTrailingSlash(objectName);
        // The last path segment of the key, for example cache for a/b/cache/.
        String subDir = objectKey.substring(objectKey.lastIndexOf("/") + 1);

        JSONArray files = new JSONArray();
        List<String> objectList = ObjectStoreUtils.listAllObjects(bucketName, objectName);
        for (String object : objectList) {
            if (StringUtil.isEmpty(object) || object.endsWith("/")) {
                continue;
            }
            // This local hides the objectName field inside the loop and holds only the key's last
            // segment. With subDir cache, x/cache/a.png is kept and x/cache/L00/a.png is dropped
            // by the check below.
            String objectName = object.substring(object.lastIndexOf("/") + 1);

            // LIST objects replies with the full object key, so check here if the files are in the same directory from which listing is achieved
            if(!object.contains(subDir + "/" + objectName)){
                continue;
            }

            JSONObject fileJson = new JSONObject();
            fileJson.put("name", objectName);
            fileJson.put("url", requestUrl + "/" + objectName);
            files.put(fileJson);
        }

        // Get sub folders
        JSONArray folders = new JSONArray();

        List<String> folderList = ObjectStoreUtils.listFolders(bucketName, objectName);
        for (String folderkey : folderList) {
            if(StringUtil.isEmpty(folderkey)) {
                continue;
            }
            
            //Get the actual folder name 
            String [] paths = folderkey.split("/");
            // split drops trailing empty strings, so a/b/ gives b, while a key made only of
            // slashes gives an empty array and folder stays null.
            String folder = null;
            if(paths != null && paths.length > 0) {
                if(paths.length == 1) {
                    folder = paths[0];
                } else {
                    folder = paths[paths.length-1];
                }
            }

            JSONObject folderJson = new JSONObject();
            folderJson.put("name", folder);
            folderJson.put("url", requestUrl + "/" + folder);
            folders.put(folderJson);
        }

        JSONObject subDirectoryResponse = new JSONObject();
        subDirectoryResponse.put("folders", folders);
        subDirectoryResponse.put("files", files);

        // JSON clients get the listing directly. HTML clients get breadcrumbs and the
        // subDirectory.jsp view, with the listing set as a request attribute.
        if (rreq.isFormatIn(RFormat.JSON))
        {
            rreq.jsonObjectResponse(subDirectoryResponse);
            return;
        }
        String pathToToken = null;
        //construct the breadcrumb
        for(String pathToken : objectName.split("/")) {
            // Builds cumulative prefixes: arcgisoutput/map/x adds breadcrumbs for arcgisoutput,
            // arcgisoutput/map and arcgisoutput/map/x.
            pathToToken = (pathToToken == null) ? "" : pathToToken + "/";
            pathToToken += pathToken;
            rreq.addResourceBreadcrumb(RUtil.directoryFileUrl(rreq, bucketName, pathToToken), pathToken);
        }
        rreq.set("subDirectoryResponse", subDirectoryResponse);
        RView view = RView.newInstanceWithDefaultJsonUrl(RView.frameworkFilePath("/directories/subDirectory.jsp"), "Sub-Directory: /"+bucketName + "/" +objectName );
        rreq.forward(view);
    }

    /**
     * The constructor lowercased the bucket, so only services passes the first check. Keys
     * containing /metadata/esriinternal are refused in any letter case.
     */
    private void assertIfValidRequest() {
        //Only allow jobs/tiles folders under arcgisoutput/arcgisjobs folders under the services bucket
        if (!bucketName.equalsIgnoreCase("services")) {
            throw new HttpException(403, "Unable to identify the resource");
        }

        // Avoid the ESRI metadata uploaded files
        if(!StringUtil.isEmpty(objectName) && (objectName.toLowerCase(Locale.ENGLISH)).contains("/metadata/esriinternal")) {
            throw new HttpException(403, "Access to this resource is not allowed");
        }

        // After trailing slashes are removed the key must still contain a slash, so a bare
        // top-level folder such as arcgisoutput is refused.
        String dirPath = URLUtil.removeTrailingSlash(objectName);
        int slashIndex = dirPath.indexOf('/');
        if (slashIndex < 0) {
            throw new HttpException(403, "Access to this resource is not allowed");
        }
        String dirName = dirPath.substring(0, slashIndex);
        // The top-level directory must be arcgisoutput or arcgisjobs
        if (StringUtil.isEmpty(dirName)) {
            return;
        } else if (!(dirName.equalsIgnoreCase("arcgisoutput") || dirName.equalsIgnoreCase("arcgisjobs"))){
            throw new HttpException(403, "Access to this resource is not allowed");
        }
    }
}
