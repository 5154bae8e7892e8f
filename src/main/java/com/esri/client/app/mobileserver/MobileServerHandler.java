/*
 * Handles requests addressed to a mobile service as a whole. service sends "upload" and
 * "generateReplica" to methods built on OperationTemplate and describes the service through
 * StaticResourceTemplate for anything else. upload never contacts the mobile service: it turns an
 * uploaded file's stored path into an absolute URL and returns that as a JSON response.
 * generateReplica passes the parsed parameters to MobileServiceClient at the service root. Every
 * method allows HTML and JSON output and gives its JSP one attribute map.
 */
package com.esri.client.app.mobileserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.mobileserver.MobileServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.multipart.UploadedFile;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.ServletException;

public class MobileServerHandler implements RHandler {
    
    @Override
    public void service( RRequest rreq ) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        // Operations are tested in order; anything else, including no operation, gets the service
        // description.
        if (rreq.isOperation("upload")) {
            upload(rreq, serviceName);
        } else if (rreq.isOperation("generateReplica")) {
            generateReplica(rreq, serviceName);
        } else {
            mobileserver( rreq, serviceName );
        }
    }
    
    private void mobileserver( RRequest rreq, String serviceName ) throws IOException, ServletException {
        RUtil.logger().finest("In mobileserver");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mobileserver/mobileserver.jsp"), serviceName+" (MobileServer)");
        // Adds a link to the service's SOAP endpoint with "?wsdl" appended.
        view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq)+"?wsdl"));
        final MobileServiceClient client = new MobileServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(client.getServiceETag());
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String,Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("mobileServiceClient", client, "serviceInfo", response);
            }
            
            @Override
            protected JSONObject doResource() {
                // The service description returned here reaches mobileserver.jsp as serviceInfo.
                return client.mobileServiceResource();
            }
        }.execute();
    }
    
    private void upload( RRequest rreq, String serviceName ) throws IOException, ServletException {
        RUtil.logger().finest("In mobile service upload");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/upload.jsp"), "Upload : ("+serviceName+")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform upload operation");
        cfg.executionErrorMessage("Error performing upload operation");
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation( JSONObject params ) {
                // The parsed parameters carry the uploaded file's details as a JSON object under
                // "file".
                JSONObject uploadFileJson = (JSONObject)params.get("file");
                UploadedFile uploadedFile  = UploadedFile.fromJson(uploadFileJson);
                String filePath = uploadedFile.getUploadedFilePath();
                // An empty or missing stored path yields null instead of a response.
                if ( RUtil.isEmptyString(filePath)) {
                    return null;
                }
                // Keeps the text after the first "/", e.g. "abc/photo.jpg" becomes "photo.jpg";
                // with no "/", indexOf returns -1 and the whole path is kept.
                String fileName = filePath.substring(filePath.indexOf("/") + 1);
                // Absolute URL of the file in the "arcgisuploads" directory, built from the
                // request's base URL.
                String directoryFileUrl = RUtil.absoluteBaseUrl(rreq) + RUtil.directoryFileUrl(rreq, "arcgisuploads", fileName);
                JSONObject json = new JSONObject();
                json.put("url", directoryFileUrl);
                try {
                    // The body is {"url": ...} encoded as UTF-8, with null as the second argument.
                    return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
                } catch (UnsupportedEncodingException ignore) {
                    //should never occur
                    return null;
                }
            }

            @Override
            protected Map<String,Object> requestAttributes( AGSResponse response ) {
                return RUtil.toMap("uploadResponse", response.toResponseJson());
            }
        }.execute();
    }
    
	private void generateReplica(RRequest rreq, String serviceName) throws IOException, ServletException {
    	RUtil.logger().finest("In mobile server generateReplica");
        final MobileServiceClient msClient = new MobileServiceClient( serviceName );
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/generateReplica.jsp"), "Generate Replica : ("+serviceName+")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform generateReplica operation");
        cfg.executionErrorMessage("Error performing generateReplica operation");
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation( JSONObject params ) {
                // An empty path targets the service root rather than a layer.
                return msClient.handleRequest("", "generateReplica", params,ClientAppUtil.createAGSInput( rreq ));
            }
            @Override
            protected Map<String,Object> requestAttributes( AGSResponse response ) {
                return RUtil.toMap("generateReplicaResponse", response.toResponseJson());
            }
        }.execute();
    }
}
