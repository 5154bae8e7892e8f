/*
 * Routes each request for an image service to one handler per operation name, and otherwise to the
 * footprints feature collection or the service's description page. Each handler builds its own
 * ImageServiceClient from the service name, so no state is kept on the handler between requests.
 * Most handlers configure an OperationTemplate with a JSP view, allowed formats and two error
 * messages, then override doOperation to forward the request parameters to the client's
 * handleRequest. They also override requestAttributes to hand the client and the JSON response to
 * the view. Resources that only read service information (cacheInfo and the description page) use
 * StaticResourceTemplate with doResource instead, and file streams the result itself.
 */
package com.esri.client.app.imageserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * RHandler responsible for handling requests to ImageServer services.
 */
public class ImageServerHandler implements RHandler {
    
    /**
     * Operation names are tested in a fixed order and the first match wins, so a request naming
     * one of these operations never reaches the option check or the description page below.
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // The named token is passed unchanged to every handler, where it becomes both the client's
        // service name and part of each page title.
        String serviceName = rreq.getNamedToken("serviceName");

        // check if this an operation request
        if (rreq.isOperation("exportImage")) {
            exportImage(rreq, serviceName);
            // Each branch returns straight away; control reaches the option check only when the
            // request names none of the fourteen operations listed.
            return;
        } else if (rreq.isOperation("query")) {
            query(rreq, serviceName);
            return;
        } else if (rreq.isOperation("identify")) {
            identify(rreq, serviceName);
            return;
        } else if (rreq.isOperation("download")) {
            download(rreq, serviceName);
            return;
        } else if (rreq.isOperation("file")) {
            file(rreq, serviceName);
            return;    
        } else if (rreq.isOperation("add")) {
            add(rreq, serviceName);
            return;
        } else if (rreq.isOperation("update")) {
            update(rreq, serviceName);
            return;
        } else if (rreq.isOperation("delete")) {
            delete(rreq, serviceName);
            return;
        } else if (rreq.isOperation("measure")) {
            measure(rreq, serviceName);
            return;
        } else if (rreq.isOperation("computeHistograms")) {
            computeHistograms(rreq, serviceName);
            return;
        } else if (rreq.isOperation("createView")) {
            createView(rreq, serviceName);
            return;
        } else if (rreq.isOperation("updateView")) {
            updateView(rreq, serviceName);
            return;
        } else if (rreq.isOperation("deleteView")) {
            deleteView(rreq, serviceName);
            return;
        } else if (rreq.isOperation("cacheInfo") ) {
            cacheInfo(rreq, serviceName);
            return;
        }
        
        // check whether the footprints feature collection should be generated
        String option = rreq.param("option");
        // The empty-string guard runs before equalsIgnoreCase, so a missing option falls through
        // to the description page, while "footprints" in any letter case (for example
        // "FootPrints") selects the feature collection.
        if (!RUtil.isEmptyString(option) && option.equalsIgnoreCase("footprints")) {
            getFeatureCollection(rreq, serviceName);
        } else {
            // return imageserver info
            imageserver(rreq, serviceName);
        }
    }

    /**
     * Compute histograms for an image service.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void computeHistograms(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In computeHistograms");
        RView view = RView.newInstance(
            ClientAppUtil.clientFilePath("/imageserver/computeHistograms.jsp"), "Compute Histograms: (" + serviceName + ")"
        );
        // The client is final so the anonymous template subclass below can capture it and reuse
        // the same instance in both hooks.
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
              
        // The config pairs the request with the JSP view and allows only HTML and JSON output. The
        // first message is used when the parameters cannot be processed and the second when the
        // operation itself fails.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeHistograms operation");
        cfg.executionErrorMessage("Error performing computeHistograms operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // An empty resource name with operation "computeHistograms" targets the service
                // root. The AGS input is rebuilt from the request at the time the hook is called.
                return isclient.handleRequest("", "computeHistograms", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The response is converted to JSON here, once per call, and stored next to the
                // client under keys named after the operation.
                return RUtil.toMap(
                    "imageServiceClient", isclient,
                    "computeHistogramsResponse", response.toResponseJson()
                );
            }   
        }.execute();
    }
    
    /**
     * Performs the measure operation on an image service.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void measure(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In measure");
        RView view = RView.newInstance(
            ClientAppUtil.clientFilePath("/imageserver/measure.jsp"), "Measure: (" + serviceName + ")"
        );
        // Measure follows the same pattern as computeHistograms; only the JSP path, title,
        // operation name, messages and attribute key differ.
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
              
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform measure operation");
        cfg.executionErrorMessage("Error performing measure operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The request parameters go through unchanged, because no paramsCheck override is
                // supplied here.
                return isclient.handleRequest("", "measure", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                    "imageServiceClient", isclient,
                    "measureResponse", response.toResponseJson()
                );
            }   
        }.execute();
    }
    
    /**
     * Downloads an individual file from the image service by ID or raster ID.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void file(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In file");
        
        // File downloads skip the template entirely: this method validates, calls the client and
        // writes the bytes itself, with no view or format negotiation.
        ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        // All request parameters are converted to one JSON object and forwarded as is, including
        // whichever of "id" or "rasterId" was given.
        JSONObject params = rreq.paramsToJson();
                
        // Either key is enough and both may be present. The request is refused with 404 only when
        // neither exists, before any call to the service.
        if (!params.has("id") && !params.has("rasterId")) {
            throw new HttpException(404, "ID or Raster ID parameter missing.");
        }
        
        // Here "file" is the resource name and the operation name is empty, the reverse of the
        // other operations in this class.
        AGSResponse response = isclient.handleRequest("file", "", params, ClientAppUtil.createAGSInput(rreq));
        
        JSONObject jsonResponse = response.toResponseJson();
        // A missing "isURL" flag defaults to false, which makes outputPath be read as a local file
        // path rather than a URL.
        boolean isUrl = RUtil.bool(jsonResponse.optBoolean("isURL"), false);
        String outputPath = jsonResponse.optString("outputPath");
        // The name only labels the download; if the response has no "name", the attachment is
        // called "file".
        String name = jsonResponse.optString("name", "file");
        
        // An empty or absent outputPath leaves nothing to stream, so it becomes a 500 error
        // instead of an empty download.
        if (ClientUtil.isEmptyString(outputPath)) {
            throw new HttpException(500, "Error downloading file.");
        }
        
        // The content type comes from the response when present and falls back to a generic binary
        // type, so the header is set even for unknown files.
        rreq.getResponse().setContentType(jsonResponse.optString("contentType", "application/octet-stream"));
        // The name is inserted between quotes exactly as the service returned it; for a name of
        // report.tif the header becomes attachment; filename="report.tif".
        Map<String, Object> headers = RUtil.toMap("Content-Disposition", "attachment; filename=\"" + name + "\"");
        
        // With isURL true the bytes are read from the remote stream opened on outputPath;
        // otherwise they are read from the file at that path.
        if (isUrl) {
            rreq.writeResponse(new URL(outputPath).openStream(), headers);
        } else {
            rreq.writeFile(new File(outputPath), headers);
        }
    }
    
    /**
     * Adds rasters to an image service based on the input parameters.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void add(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In add");
        RView view = RView.newInstance(
            ClientAppUtil.clientFilePath("/imageserver/addRasters.jsp"), "Add Rasters: (" + serviceName + ")"
        );
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        // The client is put on the request before the template runs, so it is available as an
        // attribute even on paths where requestAttributes is not reached.
        rreq.set("imageServiceClient", isclient);
              
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // Adding rasters is restricted to POST, unlike query, identify and the other read
        // operations.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add rasters operation");
        cfg.executionErrorMessage("Error performing add rasters operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // 'file#' parameters must be added to an array 'files' since they are
                // passed in this way to the server
                JSONArray paramNames = params == null ? null : params.names();
                // A null params object gives a length of zero, so the loop is skipped. The later
                // put is also skipped because files stays empty, which avoids dereferencing null.
                int paramLen = paramNames == null ? 0 : paramNames.length();
                
                JSONArray files = new JSONArray();
                
                // gather all 'file#' parameters together into 'files' array
                for (int i = 0; i < paramLen; i++) {
                    // The names array is taken before any removal, so deleting keys from params
                    // inside the loop does not change which names are visited.
                    String paramName = paramNames.optString(i);
                    // file#, e.g. file1, file10
                    if (paramName.matches("(?i)^file\\d+$")) {  
                        // The pattern is anchored and case-insensitive and needs at least one
                        // digit. For names file1, FILE2, file10, file and fileA, the values of the
                        // first three move into files in the order names() listed them, while
                        // "file" and "fileA" stay as separate parameters.
                        files.put(params.remove(paramName));
                    }
                }
                
                // When no numbered file parameter exists, no "files" key is added, so an existing
                // "files" parameter sent by the client is kept.
                if (files.length() > 0) {
                    params.put("files", files);
                }
                
                // The params object has been modified in place, so the service receives the
                // gathered "files" array and no longer sees the individual file# keys.
                return isclient.handleRequest("", "add", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                    "imageServiceClient", isclient,
                    "addRastersResponse", response.toResponseJson()
                );
            }   
        }.execute();
    }
    
    /**
     * Updates rasters of an image service based on the input parameters.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void update(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In update");
        RView view = RView.newInstance(
            ClientAppUtil.clientFilePath("/imageserver/update.jsp"), "Update Raster: (" + serviceName + ")"
        );
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
              
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // Update is POST-only like add and delete, and it regroups file parameters the same way.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform update raster operation");
        cfg.executionErrorMessage("Error performing update raster operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // 'file#' parameters must be added to an array 'files' since they are
                // passed in this way to the server
                JSONArray paramNames = params == null ? null : params.names();
                int paramLen = paramNames == null ? 0 : paramNames.length();
                
                // A fresh array is used on every call; if "files" was already a parameter and
                // numbered files exist, the put below replaces the old value.
                JSONArray files = new JSONArray();
                
                // gather all 'file#' parameters together into 'files' array
                for (int i = 0; i < paramLen; i++) {
                    String paramName = paramNames.optString(i);
                    // file#, e.g. file1, file10
                    if (paramName.matches("(?i)^file\\d+$")) {  
                        // The removed value is appended as is, so a numbered parameter holding
                        // JSON text stays a string inside the array.
                        files.put(params.remove(paramName));
                    }
                }
                
                if (files.length() > 0) {
                    params.put("files", files);
                }
                
                // The same regrouped params are sent with the operation name "update".
                return isclient.handleRequest("", "update", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                    "imageServiceClient", isclient,
                    "updateResponse", response.toResponseJson()
                );
            }   
        }.execute();
    }
    
    /**
     * Deletes rasters based on the input parameters.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void delete(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In delete");
        RView view = RView.newInstance(
            ClientAppUtil.clientFilePath("/imageserver/delete.jsp"), "Delete Rasters: (" + serviceName + ")"
        );
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
              
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // Delete is POST-only but, unlike add and update, forwards its parameters without
        // regrouping file# keys.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete rasters operation");
        cfg.executionErrorMessage("Error performing delete rasters operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Any raster selection parameters go through untouched; the template's own
                // parameter handling is the only processing.
                return isclient.handleRequest("", "delete", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                    "imageServiceClient", isclient,
                    "deleteResponse", response.toResponseJson()
                );
            }   
        }.execute();
    }
    
    /**
     * Downloads rasters of an image service based on the input parameters.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void download(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In download");
        RView view = RView.newInstance(
            ClientAppUtil.clientFilePath("/imageserver/download.jsp"), "Download Rasters: (" + serviceName + ")"
        );
        // Download is not restricted to POST, even though it shares the structure of the editing
        // operations.
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
              
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform download rasters operation");
        cfg.executionErrorMessage("Error performing download rasters operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The result is returned for display, not streamed; individual files are fetched
                // through the separate file operation.
                return isclient.handleRequest("", "download", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                    "imageServiceClient", isclient,
                    "downloadResponse", response.toResponseJson()
                );
            }   
        }.execute();
    }
    
    /**
     * Performs the identify operation on an image service.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void identify(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In identify");
        
        RView view = RView.newInstance(
            ClientAppUtil.clientFilePath("/imageserver/identify.jsp"), "Identify: (" + serviceName + ")"
        );
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
              
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform identify operation");
        cfg.executionErrorMessage("Error performing identify operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Identify forwards parameters unchanged and exposes the result under
                // "identifyResponse".
                return isclient.handleRequest("", "identify", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                    "imageServiceClient", isclient,
                    "identifyResponse", response.toResponseJson()
                );
            }   
        }.execute();
    }
    
    /**
     * Returns the cache storage info and spatial reference domain of this service.
     * @param rreq of this service
     * @param serviceName for which needs cacheInfo information
     * @throws IOException 
     * @throws ServletException 
     */
    private void cacheInfo(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In cacheInfo");
        
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
              
        // A static resource with a null view and JSON as its only format means this resource has
        // no HTML page.
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.executionErrorMessage("Error performing cacheInfo operation");
        // An ETag is attached only when security is enabled and the output is not HTML, the same
        // rule the description page uses.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            cfg.etag(isclient.getServiceETag());
        }
        
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // Returning null supplies no request attributes, which fits the absence of a view
                // for this resource.
                return null;
            }
            
            @Override
            protected JSONObject doResource() {
                JSONObject cacheInfo = new JSONObject();
                // Two separate client calls build the result; the storage info and spatial
                // reference domain go into one new object under fixed keys.
                JSONObject storageInfo = isclient.getCacheStorageInfo();
                cacheInfo.put("storageInfo", storageInfo);
            
                JSONObject spatialReferenceDomain = isclient.getSpatialReferenceDomain();
                cacheInfo.put("spatialReferenceDomain", spatialReferenceDomain);
       
                return cacheInfo;
            }    
        }.execute();
    }
    
    /**
     * Performs the query operation on an image service.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void query(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In query");
        
        RView view = RView.newInstance(
            ClientAppUtil.clientFilePath("/imageserver/query.jsp"), "Query: (" + serviceName + ")"
        );
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
              
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform query operation");
        cfg.executionErrorMessage("Error performing query operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Query forwards parameters unchanged and exposes the result under
                // "queryResponse".
                return isclient.handleRequest("", "query", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                    "imageServiceClient", isclient,
                    "queryResponse", response.toResponseJson()
                );
            }   
        }.execute();
    }
    
    /**
     * Exports an image from the image service. The parameter bbox must be specified,
     * other parameters will be assigned default values if missing.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void exportImage(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In exportImage");
        RView view = RView.newInstance(
            ClientAppUtil.clientFilePath("/imageserver/exportImage.jsp"), "Export Image (" + serviceName + ")"
        );
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        // The client is set on the request up front as well, so the KMZ branch in handleResponse,
        // which bypasses requestAttributes, still finds it.
        rreq.set("imageServiceClient", isclient);
              
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Export adds IMAGE and KMZ to the usual HTML and JSON, the only operation here whose
        // output can be a binary image or a KMZ file.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.IMAGE, RFormat.KMZ);
        cfg.paramsErrorMessage("Unable to export image");
        cfg.executionErrorMessage("Error exporting image");
        // The MIME type is chosen from the raw "format" parameter before paramsCheck runs. Using
        // the same "jpgpng" default as paramsCheck keeps the content type and the requested format
        // consistent when the parameter is absent.
        cfg.imageContentType(ClientUtil.getImageMimeType(rreq.param("format", "jpgpng")));
        
        new OperationTemplate(cfg) {
            @Override
            protected void paramsCheck(JSONObject params) {
                // check for required parameters        
                if (!params.has("bbox", true)) {
                   // A missing bbox only records an error message and does not return, so the
                   // defaults below are still applied.
                   rreq.addErrorMessage("bbox must be specified");
                }
                
                // set defaults for missing parameter values
                if (!params.has("size", true)) {
                    // The defaults are written into params, so the service always receives a size
                    // and a format; for example a request without size is sent with 400,400.
                    params.put("size", "400,400");
                }
                if (!params.has("format", true)) {
                    params.put("format", "jpgpng");
                }
                // For KMZ output, imageSR is overwritten unconditionally, replacing any spatial
                // reference the client asked for.
                if (rreq.getFormat() == RFormat.KMZ) {
                    // need WGS84 geographic SR for KML-based files
                    params.put("imageSR", 4326);
                }
            }

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The params reaching this call already carry the defaults and the KMZ override
                // from paramsCheck.
                return isclient.handleRequest("", "exportImage", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                    "imageServiceClient", isclient,
                    "exportResponse", response.toResponseJson()
                );
            }  
            
            @Override
            protected void handleResponse(AGSResponse response) 
                    throws ServletException, IOException {
                // The format is read from the request, not from params, so it is the response
                // format that chooses KMZ, not the image "format" parameter.
                if (rreq.getFormat() == RFormat.KMZ) {
                    // The KMZ path writes through its own JSP instead of the template's normal
                    // response, so the export result must be placed on the request here under the
                    // key that JSP is given.
                    rreq.set("exportResponse", response.toResponseJson());
                    ClientAppUtil.writeKmzResponseFromJsp(
                        rreq, 
                        ClientAppUtil.clientFilePath("/imageserver/exportImageKMZ.jsp"),
                        "exportImage.kmz"
                    );
                } else {
                    // All other formats fall back to the template's standard handling of the
                    // response.
                    super.handleResponse(response);
                }
            }
        }.execute();
    }
    

    /**
     * Creates a view on the service; with no JSP view, JSON is the only possible output.
     */
    private void createView(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In createView");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);

        // Unlike the operations above, the view operations pass a null view and set
        // emptyQueryStringAllowed to false and gatherParams to true.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform createView operation");
        cfg.executionErrorMessage("Error performing createView operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "createView", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // No attributes are returned, since there is no page to populate.
                return null;
            }
        }.execute();
    }

    /**
     * Same configuration as createView; only the operation name and messages differ.
     */
    private void deleteView(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In deleteView");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform deleteView operation");
        cfg.executionErrorMessage("Error performing deleteView operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "deleteView", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }
        }.execute();
    }

    /**
     * Same configuration as createView and deleteView, sending operation "updateView".
     */
    private void updateView(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In updateView");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform updateView operation");
        cfg.executionErrorMessage("Error performing updateView operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "updateView", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }
        }.execute();
    }

    /**
     * Display image service.
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException 
     */
    private void imageserver(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In imageserver");
        // This view factory variant is the only one used here that carries a default JSON URL; it
        // serves the service's description page.
        RView view = RView.newInstanceWithDefaultJsonUrl(
            ClientAppUtil.clientFilePath("/imageserver/imageserver.jsp"), serviceName + " (ImageServer)"
        );
        // The SOAP link is always added; the other three links depend on what the client reports
        // about the service.
        view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
        
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        // WMS and WCS links are built on the SOAP service URL, while the WMTS link below uses the
        // REST service URL.
        if (isclient.supportsExtension("WMSServer")) {
            view.addLink(new RLink("WMS", ClientUrlUtil.soapService(rreq) + "/WMSServer?request=GetCapabilities&service=WMS"));
        }
        
        if (isclient.supportsExtension("WCSServer")) {
            view.addLink(new RLink("WCS", ClientUrlUtil.soapService(rreq) + "/WCSServer?request=GetCapabilities&service=WCS"));
        }
        
        // A WMTS capabilities link is offered only for cached services.
        if (isclient.isCached()) {
            view.addLink(new RLink("WMTS", ClientUrlUtil.service(rreq) + "/WMTS/1.0.0/WMTSCapabilities.xml"));
        }
        
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.JSAPI, RFormat.LAYER);
        // The ETag is skipped for HTML pages and for requests without security, so only secured
        // non-HTML output is validated against the service's ETag.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            cfg.etag(isclient.getServiceETag());
        }
        
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap(
                   "imageServiceClient", isclient,
                   "serviceInfo", response
                );
            }

            @Override
            protected JSONObject doResource() {
                // The service resource JSON is both the output for the plain formats and the
                // "serviceInfo" attribute given to the page.
                return isclient.imageServiceResource();
            }  
            
            @Override
            protected void handleOtherResponse(JSONObject response)
                throws ServletException, IOException {
                String fname = null;
                
                // This hook handles the formats that are neither HTML nor JSON: LAYER and KMZ get
                // their own branches, and JSAPI and any other format forward to the JSAPI page.
                switch (rreq.getFormat()) {
                    case LAYER:
                        JSONObject json = new JSONObject();
                        // The "v" parameter is copied only when it is non-empty, so an empty v is
                        // left out of the request instead of being sent as an empty string.
                        if (!RUtil.isEmptyString(rreq.param("v"))) {
                            json.put("v", rreq.param("v"));
                        }
                        // "secure" is sent as the string "true" or "false", depending on whether a
                        // user is present in the request.
                        if (ClientAppUtil.isUserPresentInRequest(rreq)) {
                            json.put("secure", "true");
                        } else {
                            json.put("secure", "false");
                        }
                        // Empty resource and operation names target the service root with the
                        // LAYER format, and the raw response bytes are returned as the layer file.
                        AGSResponse agsResponse = isclient.handleRequest("", "", json, ClientAppUtil.createAGSInput(rreq));
                        // Slashes and spaces are replaced so the service name is usable as a file
                        // name; for example "Folder/My Image" becomes "Folder_My_Image", which
                        // gives Folder_My_Image.lyr.
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        rreq.writeByteArrayResponse(
                                agsResponse.getResponse(),
                                RUtil.toMap(
                                        "Content-Type", "application/octet-stream",
                                        "Content-Disposition", "attachment; filename=\"" + fname + ".lyr\"")
                        );
                        break;
                        
                    case KMZ:
                        // The same name cleanup is used for KMZ, producing for example
                        // Folder_My_Image.kmz.
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        ClientAppUtil.writeKmzResponseFromJsp(
                            rreq, 
                            ClientAppUtil.clientFilePath("/imageserver/imageserverKMZ.jsp"), 
                            fname + ".kmz"
                        );
                        break;
                        
                    case JSAPI:
                    // JSAPI and every other unmatched format share the forward, so any extra
                    // format also ends at the JSAPI page.
                    default:
                        rreq.getRequest().getRequestDispatcher(
                            ClientAppUtil.clientFilePath("/imageserver/imageserverJSAPI.jsp")
                        ).forward(rreq.getRequest(), rreq.getResponse());
                        break;
                }
            }
        }.execute();
    }
    
    /**
     * Builds the footprints output from two client calls, the service resource and the item info,
     * and writes no data itself.
     */
    private void getFeatureCollection(RRequest rreq, String serviceName) throws ServletException, IOException {
        ImageServiceClient client = new ImageServiceClient(serviceName);
        
        // for jsonp request, insert JSON into jsonp wrapper (callback)
        rreq.set("serviceInfo", client.imageServiceResource());
        rreq.set("itemInfo", client.getItemInfo());
        // The inner page path is passed as an attribute; callback.jsp is given it as "jspPage",
        // and the feature collection page renders the attributes set above.
        rreq.set("jspPage", "/includes/featureCollection.jsp");
        // The response is written through the callback page, which wraps the JSON for JSONP
        // requests.
        ClientAppUtil.writeJsonResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/includes/callback.jsp"));
    }
}
