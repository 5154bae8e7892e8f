/*
 * Serves REST requests addressed to a server object extension by resolving the URI tokens into a
 * CustomRequest and then dispatching. A matched operation is invoked with the request parameters;
 * otherwise the resolved resource is fetched, or, with f=schema, the extension's schema is
 * returned as JSON. Operation and resource requests both go through OperationTemplate. Its hooks
 * call the ExtensionClient, expose the CustomRequest and response JSON to the JSP views, and
 * stream non-JSON replies as raw bytes.
 */
package com.esri.arcgis.rest.handler.custom;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.exts.ExtensionClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles REST requests to custom server object extensions: resources,
 * operations and, with f=schema, the extension's schema.
 */
public class CustomServerObjectHandler implements RHandler
{
    public CustomServerObjectHandler(
             String serviceName, String serviceType, List<String> uriTokens)
    {
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        // Copied because CustomRequest removes tokens from the list it parses, which leaves the
        // constructor argument untouched.
        this.uriTokens = new ArrayList<String>(uriTokens);
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException
    {
        // A new ExtensionClient is created for each request.
        ExtensionClient extClient = new ExtensionClient(serviceName, serviceType, null);
        extensions(rreq, extClient, uriTokens);
    }

    /**
     * The path is resolved inside the CustomRequest constructor, so an invalid path ends there
     * before either branch runs.
     */
    public void extensions(RRequest rreq, ExtensionClient extClient, List<String> uriTokens)
      throws ServletException, IOException
    {
        CustomRequest customRequest = new CustomRequest(rreq, extClient, uriTokens);

        // A non-empty operation name means the path ended in an operation; anything else is
        // treated as a resource request.
        if (!ClientUtil.isEmptyString(customRequest.getOperationName()))
           handleOperation(rreq, customRequest);
        else
           getResource(rreq, customRequest);
    }

    private void getResource(RRequest rreq, CustomRequest customRequest)
      throws ServletException, IOException
    {
        final String resourceName = customRequest.getResourceName();
        // Title for the resource view: the serviceName URL token, plus ': ' and the resource
        // display name when there is one, e.g. svc: kb: k1.
        final String displayName =
          rreq.getNamedToken("serviceName")
          + (ClientUtil.isEmptyString(customRequest.getResourceDisplayName()) ?
              ""
            : ": " + customRequest.getResourceDisplayName());

        // The schema branch is checked before the resource is fetched, so f=schema never calls the
        // extension's request handler.
        if (rreq.getFormat() == RFormat.SCHEMA)
        {
            getSchema(rreq, customRequest);
            return;
        }

       final ExtensionClient extClient = customRequest.getExtensionClient();

        RView view = RView.newInstanceWithDefaultJsonUrl(
                               ClientAppUtil.clientFilePath("/custom/customResource.jsp"),
                                displayName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Resource requests may carry no parameters, so an empty query string must not be
        // rejected.
        cfg.emptyQueryStringAllowed(true);

        if (ClientUtil.isEmptyString(resourceName)) // i.e., call on service root
          view.addLink(new RLink("SCHEMA", "?f=schema"));

        new OperationTemplate(cfg)
        {
          @Override
          protected Map<String, Object> requestAttributes(AGSResponse response)
          {
              return RUtil.toMap("customResource", response.toResponseJson(),
                                 "customRequest", customRequest);
          }

          @Override
          protected AGSResponse doOperation(JSONObject params)
          {
             // An empty operation name with null parameters asks the extension for the resource
             // itself; the requested output format is still forwarded.
             AGSResponse response = 
                        extClient.handleRequest(
                                    resourceName,
                                    "", //empty operation name
                                    null, //no params
                                    ClientAppUtil.createAGSInput(rreq, ClientAppUtil.toOutputFormat(rreq), false));
             return response;
          }
          @Override
          protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException
          {
            // Non-JSON replies are written as bytes; without a Content-Type property the reply is
            // sent as application/octet-stream.
            String contentType = response.getResponseProperties().optString("Content-Type", "application/octet-stream");
            String contentDisposition = response.getResponseProperties().optString("Content-Disposition");
            rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", contentType, "Content-Disposition", contentDisposition));
          }
       }.execute();
    }

    private void handleOperation(RRequest rreq, CustomRequest customRequest)
      throws ServletException, IOException
    {
        // An operation with declared parameters gets the view that renders them.
        boolean hasParams = !ClientUtil.isEmptyCollection(customRequest.getOperationParameters());
        final ExtensionClient extClient = customRequest.getExtensionClient();

        final RView view;
        final String contentJsp =
          hasParams ? "/custom/customOperationWithParams.jsp"
                : "/custom/customOperation.jsp";

        rreq.set("customRequest", customRequest);

        // Falls back to the service name when the operation sits on the service root, giving
        // titles such as query( svc ).
        final String contentJspDisplayName =
          ClientUtil.isEmptyString(customRequest.getResourceDisplayName()) ?
            serviceName
          : customRequest.getResourceDisplayName();

        view =
          RView.newInstance(ClientAppUtil.clientFilePath(contentJsp),
            customRequest.getOperationName() + "( " + contentJspDisplayName + " )");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

        new OperationTemplate(cfg)
        {
          @Override
          protected AGSResponse doOperation(JSONObject params)
          {
             // Sends the resolved resource path and operation name, together with the params the
             // template passes in.
             AGSResponse response = 
                 extClient.handleRequest(
                     customRequest.getResourceName(),
                     customRequest.getOperationName(),
                     params,
                     ClientAppUtil.createAGSInput(rreq));

            return response;
          }

          @Override
          protected Map<String, Object> requestAttributes(AGSResponse response)
          { // objects made available to the response layout files
            return RUtil.toMap("customRequest", customRequest,
                               "customResponse", response.toResponseJson());
          }
          @Override
          protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException
          {
             String contentType = response.getResponseProperties().optString("Content-Type", "application/octet-stream");
             String contentDisposition = response.getResponseProperties().optString("Content-Disposition");
             rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", contentType, "Content-Disposition", contentDisposition));
          }
         }.execute();
    }

    /**
     * Returns the extension's full schema whichever resource the path named, and writes it
     * directly as JSON without a view.
     */
    private void getSchema(RRequest rreq, CustomRequest extReq)
      throws ServletException, IOException
    {
        final ExtensionClient extClient = extReq.getExtensionClient();

        // No view is supplied, because handleResponse writes the JSON itself.
        StaticResourceTemplate.Config cfg =
          new StaticResourceTemplate.Config(rreq, null);

        new StaticResourceTemplate(cfg)
        {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response)
            { return Collections.<String, Object>emptyMap(); }

            @Override
            protected JSONObject doResource()
            { return extClient.getSchema(); }

            @Override
            protected void handleResponse(JSONObject response)
              throws ServletException, IOException
            {
                rreq.jsonObjectResponse(response);
            }
        }.execute();
    }

    private String serviceName, serviceType;
    private List<String> uriTokens;
}
