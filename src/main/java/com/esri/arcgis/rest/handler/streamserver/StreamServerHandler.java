/*
 * Routes requests for one stream service by operation name: broadcast and subscribe render HTML
 * pages, and any other operation renders the service description page. Each path reads the
 * serviceName, folderName and serviceType tokens and builds a StreamServiceClient from them. It
 * then runs an anonymous StaticResourceTemplate whose doResource fetches the service JSON through
 * doTransform and whose requestAttributes hand that JSON, plus derived URLs, to a JSP.
 * canBroadcast blocks the broadcast page for anyone who is not an admin or super user, and the
 * description page calls it only to fill an attribute. getOperationEndpoint picks a websocket URL
 * from the service JSON that matches the request protocol.
 */
package com.esri.arcgis.rest.handler.streamserver;

import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.streamserver.StreamServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * StreamServerHandler class that hosts methods for handling requests run against a Stream Service.
 */
public class StreamServerHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Only the exact names broadcast and subscribe get their own pages; a request with no
        // operation, or any other name, falls through to the description page.
        if (rreq.isOperation("broadcast")) {
            this.broadcast(rreq);
        } else if (rreq.isOperation("subscribe")) {
            this.subscribe(rreq);
        } else {
            this.streamserver(rreq);
        }
    }

    /**
     * The /StreamServer endpoint - responds using a jsp
     */
    private void streamserver(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String folder = rreq.getNamedToken("folderName");
        String type = rreq.getNamedToken("serviceType");

        RUtil.logger().finest("In streamserver");

        // The page title is the service name with a suffix, so a service named Traffic shows
        // "Traffic (StreamServer)".
        final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/streamserver/streamserver.jsp"),
                serviceName + " (StreamServer)");
        StreamServiceClient client = new StreamServiceClient(folder, serviceName, type, rreq.getRequest(), rreq.getResponse());

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.JSAPI);
        // The template calls doResource to get the service JSON and passes that JSON to
        // requestAttributes, so the attributes below always describe the resource that was just
        // fetched.
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {

                // canBroadcast authenticates and authorizes again each time this page renders, and
                // its result only fills an attribute. The map viewer link URL-encodes the absolute
                // service URL so it can be passed as a single query value.
                return RUtil.toMap("streamServiceClient", client,
                        "serviceInfo", response,
                        "canBroadcast", StreamServerHandler.this.canBroadcast(folder, serviceName, type, rreq),
                        "broadcastJSPUrl", ClientUrlUtil.service(rreq) + "/broadcast",
                        "subscribeJSPUrl", ClientUrlUtil.service(rreq) + "/subscribe",
                        "jsViewerURL", RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq) + "?f=jsapi",
                        "arcgisViewerURL", "https://www.arcgis.com/apps/mapviewer/index.html?url=" + RUtil.encodeUrl(RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq), false));

            }

            @Override
            protected JSONObject doResource() {
                return StreamServerHandler.this.doTransform(rreq, client.streamServiceResource());
            }

            @Override
            protected void handleOtherResponse(JSONObject response) throws ServletException, IOException {
                // This switch has only a default case, so every format that reaches this method is
                // forwarded to the JSAPI JSP.
                switch (rreq.getFormat()) {
                    default:
                        rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath("/streamserver/streamserverJSAPI.jsp")).forward(rreq.getRequest(), rreq.getResponse());
                }

            }

        }.execute();
    }

    /**
     * The /StreamServer/broadcast endpoint
     */
    private void broadcast(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String folder = rreq.getNamedToken("folderName");
        String type = rreq.getNamedToken("serviceType");

        // A caller who is not an admin or super user gets a RuntimeException before any client or
        // view is built.
        if (canBroadcast(folder, serviceName, type, rreq) != true) {
            throw new RuntimeException("Cannot broadcast");
        }
        StreamServiceClient client = new StreamServiceClient(folder, serviceName, type, rreq.getRequest(), rreq.getResponse());

        final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/streamserver/streambroadcast.jsp"),
                serviceName + " (StreamServer)");

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML);
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {

                // broadcastUrl is derived from the fetched service JSON, so a missing or malformed
                // streamUrls entry makes getOperationEndpoint throw while the page is rendered.
                return RUtil.toMap("streamServiceClient", client,
                        "serviceInfo", response,
                        "broadcastUrl", StreamServerHandler.this.getOperationEndpoint(rreq, response, "broadcast"));

            }

            @Override
            protected JSONObject doResource() {
                return StreamServerHandler.this.doTransform(rreq, client.streamServiceResource());
            }

        }.execute();
    }

    /**
     * The /StreamServer/subscribe endpoint
     */
    private void subscribe(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String folder = rreq.getNamedToken("folderName");
        String type = rreq.getNamedToken("serviceType");

        // Unlike broadcast, this path runs no permission check of its own before building the
        // client.
        StreamServiceClient client = new StreamServiceClient(folder, serviceName, type, rreq.getRequest(), rreq.getResponse());

        final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/streamserver/streamsubscribe.jsp"),
                serviceName + " (StreamServer)");

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML);
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {

                return RUtil.toMap("streamServiceClient", client,
                        "serviceInfo", response,
                        "subscribeUrl", StreamServerHandler.this.getOperationEndpoint(rreq, response, "subscribe"));

            }

            @Override
            protected JSONObject doResource() {
                return StreamServerHandler.this.doTransform(rreq, client.streamServiceResource());
            }

        }.execute();
    }

    /**
     * Returns true only when authentication with agstoken and authorization on this folder,
     * service and type both finish without an exception and the user is an admin or super user.
     * Every exception is caught and yields false.
     */
    private boolean canBroadcast(String folder, String serviceName, String type, RRequest rreq) {

        boolean canBroadcast = false;
        try {
            Resource res = new Resource(folder, serviceName, type);
            WebSecurityManager wsmgr = new WebSecurityManager(rreq.getRequest(), rreq.getResponse());
            wsmgr.authenticate(new String[]{"agstoken"});
            wsmgr.authorize(res, null);
            if (wsmgr.isUserAdmin() || wsmgr.isSuperUser()) {
                return true;
            }
        } catch (Exception e) {
            // Leave default canBroadcast == false
        }
        return canBroadcast;
    }

    private String getOperationEndpoint(RRequest rreq, JSONObject serviceInfo, String opName) {
        try {
            // Determine the current protocol requested, http or https as that determines ws or wss
            String protocol = (new URL(rreq.getRequest().getRequestURL().toString())).getProtocol();

            // Get endpoint information.
            JSONObject wsEndPointJson = serviceInfo.getJSONArray("streamUrls").getJSONObject(0);
            Map<String, String> urls = new HashMap<String, String>();

            // Collect the ws and wss urls among the streamUrls returned
            JSONArray allWsUrls = wsEndPointJson.getJSONArray("urls");
            // The wss prefix is tested first because a wss URL also starts with ws. When several
            // URLs share a scheme, the later one replaces the earlier one in the map.
            for (int i = 0; i < allWsUrls.length(); i++) {
                String theUrl = allWsUrls.getString(i);
                if (theUrl.startsWith("wss")) {
                    urls.put("wss", theUrl);
                } else if (theUrl.startsWith("ws")) {
                    urls.put("ws", theUrl);
                }
            }

            String wsUrl = "";
            // A plain http request gets the ws URL, or wss when no ws URL is listed. Any other protocol gets wss.
            if (protocol.equals("http")) {
                wsUrl = urls.getOrDefault("ws", urls.get("wss"));
            } else {
                wsUrl = urls.get("wss");
            }

            // Any other operation name leaves the chosen URL without a path suffix.
            switch (opName) {
                case "broadcast":
                    wsUrl = wsUrl + "/broadcast";
                    break;
                case "subscribe":
                    wsUrl = wsUrl + "/subscribe";
                    break;
            }

            // Append the token when one is present
            if (!wsEndPointJson.optString("token").equals("")) {
                wsUrl = wsUrl + "?token=" + wsEndPointJson.getString("token");
            }

            return wsUrl;
        } catch (Exception ex) {
            // Any failure is wrapped in an unchecked exception, for example a request URL that
            // cannot be parsed or service JSON without streamUrls or urls.
            throw new RuntimeException(ex);
        }
    }

    /* Re-applies the keepLatestArchive featuresUrl to the service info */
    private JSONObject doTransform(RRequest rreq, JSONObject serviceInfo) {
        // The service JSON is changed in place and the same object is returned, so the template
        // receives the instance that was passed in.
        JSONObject archiveJson = serviceInfo.optJSONObject("keepLatestArchive");
        if (archiveJson != null) {
            String featuresUrl = archiveJson.optString("featuresUrl");
            if (featuresUrl != null) {
                archiveJson.put("featuresUrl", featuresUrl);
                serviceInfo.put("keepLatestArchive", archiveJson);
            }
        }
        return serviceInfo;
    }

}
