package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils;
import com.esri.arcgis.objectstore.ObjectProperties;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;

/**
 * A handler that serves an object from the object store.
 */
public class ObjectStoreFileHandler implements RHandler
{
    private String bucketName;
    private String objectName;

    /**
     * Initializes the ObjectStoreFileHandler
     *
     * @param bucketName Name of the bucket
     * @param objectName Name of the object
     */
    public ObjectStoreFileHandler(String bucketName, String objectName) {
        if (RUtil.isEmptyString(bucketName) || RUtil.isEmptyString(objectName)) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        this.bucketName = bucketName.toLowerCase();
        this.objectName = objectName;
    }

    /**
     * Services a GET request to retrieve an object store object
     *
     * @param rreq a Rest Request
     * @throws java.io.IOException if the error occurs while writing response
     * @throws jakarta.servlet.ServletException if there is a problem servicing the request
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        try {

            // Handle ranged requests for static files
            String rangeHeader = RUtil.getHeaderIgnoreCase("Range", rreq.getRequest());
            if (!RUtil.isEmptyString(rangeHeader)) {
                RangeUtil.writeRangeResponse(rreq, rangeHeader, bucketName, objectName);
                return;
            }

            //Get properties (validates if object exists)
            ObjectProperties props = ObjectStoreUtils.getObjectProperties(bucketName, objectName);

            String contentType = null;
            long contentLength = 0;
            long lastModified = 0;

            if (props != null) {
                if (props.getHeaders() != null) {
                    contentType = props.getHeaders().getContentType();
                }

                if(RUtil.isEmptyString(contentType)) {
                    contentType = "application/octet-stream";
                }

                contentLength = props.getObjectSize();
                lastModified = props.getLastModified();
            }

            // if caller sends etag, check it
            if ( rreq.etagMatch(Long.toHexString(lastModified))) return;

            Map<String,Object> headers = RUtil.toMap("Cache-Control", "max-age=86400", "Content-Type", contentType);
            if (contentLength > 0)
            {
                headers.put("Content-Length", String.valueOf(contentLength));
            }
            headers.put("Accept-Ranges", "bytes");

            InputStream stream = ObjectStoreUtils.getObjectAsInputStream(bucketName, objectName);
            if (stream == null)
            {
                //Stream is empty which implies object does not exist
                rreq.throwNotFoundHE(true);
                return;
            }

            rreq.writeResponse(stream, headers);

        }
        catch (Exception e) {
            RUtil.logger().log(Level.WARNING,  e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("does not exist"))
            {
                rreq.throwNotFoundHE(true);
                return;
            }
            throw new RuntimeException("Requested object could not be accessed");
        }
    }
}
