/*
 * Dispatches a request for a named symbol service to one of three paths, chosen by operation name:
 * generateImage, generateSymbol, or, for anything else, the service's own resource. Each path
 * builds a view, a SymbolServiceClient for the service name and a template Config. It then runs an
 * anonymous template subclass whose hooks check the parameters, call the client, and expose the
 * result as request attributes. The template's execute() fixes the order of those hooks. Both
 * operation paths add cache-control headers from the client before falling back to the template's
 * default response handling.
 */
package com.esri.arcgis.rest.handler.symbolserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.FileCleanupUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.symbolserver.SymbolServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class SymbolServerHandler implements RHandler
{

    @Override
    public void service(RRequest rreq) throws IOException, ServletException
    {
        // The service name comes from the request's named token. All three paths build their own
        // client from it, so one is created per request.
        String serviceName = rreq.getNamedToken("serviceName");

        if (rreq.isOperation("generateImage"))
        {
            generateImage(rreq, serviceName);
        }
        else if (rreq.isOperation("generateSymbol"))
        {
            generateSymbol(rreq, serviceName);
        }
        else
        {
            // Any request that is not one of the two operations gets the service resource
            // description instead.
            symbolserver(rreq, serviceName);
        }
    }

    /**
     * Handles generateImage operation.
     */
    private void generateImage(final RRequest rreq, String serviceName) throws IOException, ServletException
    {
        // The HTML view and its title. The template forwards to this view for HTML output and,
        // because no exceptionView is set, for validation and execution errors too.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/symbolserver/generateImage.jsp"),
            "generateImage (SymbolServer)");

        final SymbolServiceClient ssclient = new SymbolServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // IMAGE is listed first. formatCheck passes the first entry to throwInvalidFormatHE
        // separately from the rest.
        cfg.supportedFormats(RFormat.IMAGE, RFormat.HTML);
        cfg.paramsErrorMessage("Unable to generateImage");
        cfg.executionErrorMessage("Error executing generateImage");

        new OperationTemplate(cfg)
            {
                protected void paramsCheck(JSONObject params)
                {
                    // Only the key's presence is checked, not its content. The error is recorded
                    // rather than thrown, so the template's errorMessagesCheck stops the request
                    // after paramsCheck returns.
                    if (!params.has("webstyle"))
                    {
                        rreq.addErrorMessage("'webstyle' must be specified");
                    }
                };

                protected Map<String, Object> requestAttributes(AGSResponse response)
                {
                    return RUtil.toMap("generateImageResponse", response.toResponseJson());
                };

                protected AGSResponse doOperation(JSONObject params)
                {
                    // The gathered params go to the client unchanged, together with an input
                    // object built from the same request. If this throws, the template's
                    // handleException deals with it, and handleResponse never runs.
                    return ssclient.handleRequest("", "generateImage", params, ClientAppUtil.createAGSInput(rreq));
                };

                @Override
                protected void handleResponse(AGSResponse response) throws ServletException, IOException
                {
                    // This runs before super.handleResponse, so whatever it puts on the request is
                    // already in place when the format writer reads the request's Cache-Control
                    // value.
                    ClientAppUtil.setCacheControlHeaders(ssclient, rreq);
                    super.handleResponse(response);
                }
            }.execute();
    }

    /**
     * Handles generateSymbol operation.
     */
    private void generateSymbol(final RRequest rreq, String serviceName) throws IOException, ServletException
    {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/symbolserver/generateSymbol.jsp"),
            "generateSymbol (SymbolServer)");

        final SymbolServiceClient ssclient = new SymbolServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Only HTML and JSON are allowed, so handleResponse either writes JSON bytes or forwards
        // to this view.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to generateSymbol");
        cfg.executionErrorMessage("Error executing generateSymbol");

        new OperationTemplate(cfg)
            {
                protected void paramsCheck(JSONObject params)
                {
                    // A missing svgImage adds an error but checking continues. optJSONObject then
                    // yields null, so the upload-path check below is skipped.
                    if (!params.has("svgImage"))
                    {
                        rreq.addErrorMessage("'svgImage' must be specified");
                    }

                    JSONObject svgImage = params.optJSONObject("svgImage");
                    // The upload check applies only when svgImage is a JSON object that carries
                    // uploadedFilePath.
                    if (svgImage != null && svgImage.has("uploadedFilePath"))
                    {
                        String uploadedFilePath = svgImage.optString("uploadedFilePath", "");
                        // The suffix test ignores case. For example, "ICON.SVG" passes, while
                        // "icon.png" fails: that file is deleted in the background and an error is
                        // recorded, so doOperation never sees it.
                        if (!uploadedFilePath.toLowerCase().endsWith(".svg"))
                        {
                            FileCleanupUtil.deleteFileAsync(uploadedFilePath);
                            rreq.addErrorMessage("Invalid file input for svgImage parameter.");
                        }
                    }
                };

                protected Map<String, Object> requestAttributes(AGSResponse response)
                {
                    return RUtil.toMap("generateSymbolResponse", response.toResponseJson());
                };

                protected AGSResponse doOperation(JSONObject params)
                {
                    return ssclient.handleRequest("", "generateSymbol", params, ClientAppUtil.createAGSInput(rreq));
                };

                @Override
                protected void handleResponse(AGSResponse response) throws ServletException, IOException
                {
                    ClientAppUtil.setCacheControlHeaders(ssclient, rreq);
                    super.handleResponse(response);
                }

            }.execute();
    }

    /**
     * For symbolserver endpoint.
     */
    private void symbolserver(final RRequest rreq, String serviceName) throws IOException, ServletException
    {
        // The title includes the service name. For example, "roads" gives "roads (SymbolServer)".
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/symbolserver/symbolserver.jsp"),
            serviceName + " (SymbolServer)");

        final SymbolServiceClient ssclient = new SymbolServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

        new StaticResourceTemplate(cfg)
            {
                protected Map<String, Object> requestAttributes(JSONObject response)
                {
                    // Both the client and the resource JSON are handed to the view under these
                    // names.
                    return RUtil.toMap("symbolServiceClient", ssclient, "serviceInfo", response);
                }

                @Override
                protected JSONObject doResource()
                {
                    // The resource JSON comes straight from the client. StaticResourceTemplate
                    // decides how it is rendered for HTML or JSON.
                    return ssclient.symbolserverResource();
                }
            }.execute();
    }

}
