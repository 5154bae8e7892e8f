/*
 * Routes geocode service requests by operation name. findAddressCandidates, reverseGeocode,
 * geocodeAddresses and find each run an OperationTemplate, and any other request shows the service
 * description through a StaticResourceTemplate. Every branch builds a JSP view, a new
 * GeocodeServiceClient for the named service and a template Config, then runs an anonymous
 * template. Its doOperation or doResource calls the client, and its requestAttributes pairs the
 * client with the response JSON under a key for that operation. The branches differ in view path,
 * title, error messages and formats; find and findAddressCandidates also set the client on the
 * request beforehand.
 */
package com.esri.client.app.geocodeserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.geocodeserver.GeocodeServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * ArcGIS geocode server RHandler implementation.
 */
public class GeocodeServerHandler implements RHandler {    
    
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        
        // The checks run in this order and the first match wins; a request matching none of the
        // four names falls through to geocodeserver.
        if (rreq.isOperation("findAddressCandidates")) {
            findAddressCandidates(rreq, serviceName);
        } else if (rreq.isOperation("reverseGeocode")) {
            reverseGeocode(rreq, serviceName);
        } else if (rreq.isOperation("geocodeAddresses")) {
            geocodeAddresses(rreq, serviceName);
        } else if (rreq.isOperation("find")) {
            find(rreq, serviceName);
        } else {
            geocodeserver(rreq, serviceName);
        }
    }    
    
    /**
     * Runs reverseGeocode with HTML, JSON and KMZ output; the KMZ download is named
     * reverseGeocode.kmz.
     */
    private void reverseGeocode(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In reverseGeocode");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geocodeserver/reverseGeocode.jsp"), "Reverse Geocode: ("+serviceName+")");
        final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ);
        cfg.kmzFileName("reverseGeocode.kmz");
        cfg.paramsErrorMessage("Unable to perform reverse geocode operation");
        cfg.executionErrorMessage("Error performing reverse geocode operation");
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The empty resource path targets the service root, and the operation name selects
                // reverseGeocode. The params are those the template passes in, and the input is
                // built from the incoming request.
                return gsclient.handleRequest("", "reverseGeocode", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Exposes the client, and the parsed response JSON under reverseGeocodeResponse.
                return RUtil.toMap("geocodeServiceClient", gsclient,
                        "reverseGeocodeResponse", response.toResponseJson());
            }
        }.execute();
    }
    
    /**
     * Same shape as reverseGeocode but for findAddressCandidates.
     */
    private void findAddressCandidates(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In findAddressCandidates");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geocodeserver/findAddressCandidates.jsp"), "Find Address Candidates: ("+serviceName+")");
        final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
        // The client is set on the request as geocodeServiceClient before the template runs, as
        // well as being returned by requestAttributes.
        rreq.set("geocodeServiceClient", gsclient);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ);
        cfg.kmzFileName("findAddressCandidates.kmz");
        cfg.paramsErrorMessage("Unable to find address candidates");
        cfg.executionErrorMessage("Error finding address candidates");
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return gsclient.handleRequest("", "findAddressCandidates", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("geocodeServiceClient", gsclient,
                        "findAddressCandidatesResponse", response.toResponseJson());
            }
        }.execute();        
    }
    
    /**
     * Unlike the other three operations, find offers no KMZ format and sets no KMZ file name.
     */
    private void find(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In find");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geocodeserver/find.jsp"), "Find: ("+serviceName+")");
        final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
        // As in findAddressCandidates, the client is placed on the request before execute.
        rreq.set("geocodeServiceClient", gsclient);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform find operation");
        cfg.executionErrorMessage("Error performing find operation");
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return gsclient.handleRequest("", "find", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("geocodeServiceClient", gsclient,
                        "findResponse", response.toResponseJson());
            }
        }.execute();       
    }
    
    /**
     * Service description page; its title is the service name followed by (GeocodeServer).
     */
    private void geocodeserver(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In geocodeserver");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geocodeserver/geocodeserver.jsp"), serviceName + " (GeocodeServer)");
        // Adds a SOAP link formed from the SOAP service URL plus ?wsdl, next to the default JSON
        // link.
        view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
        final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // The service ETag is set on the config before execute, so the template has it when it
        // serves the resource.
        cfg.etag(gsclient.getServiceETag());
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("geocodeServiceClient", gsclient,
                        "serviceInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                // Returns the client's service resource JSON, which requestAttributes exposes as
                // serviceInfo together with the client.
                return gsclient.geocodeServiceResource();
            }
        }.execute();
    }
    
    /**
     * Follows the reverseGeocode pattern, with geocodeAddresses.kmz as its KMZ file name.
     */
    private void geocodeAddresses(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In geocodeAddresses");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geocodeserver/geocodeAddresses.jsp"), "Geocode Addresses: ("+serviceName+")");
        final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ);
        cfg.kmzFileName("geocodeAddresses.kmz");
        cfg.paramsErrorMessage("Unable to perform geocode addresses operation");
        cfg.executionErrorMessage("Error performing geocode addresses operation");
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Same call as the other operations, with geocodeAddresses as the operation name
                // at the service root.
                return gsclient.handleRequest("", "geocodeAddresses", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("geocodeServiceClient", gsclient,
                        "geocodeAddressesResponse", response.toResponseJson());
            }
        }.execute();
    }
}
