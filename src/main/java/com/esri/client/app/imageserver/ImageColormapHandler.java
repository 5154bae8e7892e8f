/*
 * Serves the colormap of a named image service as either an HTML page or JSON. service takes the
 * serviceName path token and passes it to colormap, which builds a view on the colormap JSP, one
 * ImageServiceClient for that service, and a StaticResourceTemplate configured with the request,
 * the view, both formats and the service ETag. The anonymous template subclass fetches the
 * colormap through the client in doResource. It then exposes the client and the returned JSON to
 * the view under the attribute names imageServiceClient and colormap.
 */
package com.esri.client.app.imageserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class ImageColormapHandler implements RHandler {
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        colormap(rreq, serviceName);
    }

    private void colormap(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        RUtil.logger().finest("In imageserver colormap");

        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/colormap.jsp"), 
                serviceName + " (ImageServer)");
        // The client is final because both overridden template methods capture it, so the fetch
        // and the page attributes refer to the same service instance.
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag());
        StaticResourceTemplate template = new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("imageServiceClient", isclient, "colormap", response);
            }

            @Override
            protected JSONObject doResource() {
                // doResource builds its AGS input from the same request whose token selected the
                // service, so request parameters reach the colormap call.
                AGSResponse agsResponse = isclient.handleRequest("colormap", "", null, ClientAppUtil.createAGSInput(rreq, null, false));
                return agsResponse.toResponseJson();
            }
        };
        // Nothing is fetched until execute runs; the template calls the two overrides itself.
        template.execute();
    }
    
}
