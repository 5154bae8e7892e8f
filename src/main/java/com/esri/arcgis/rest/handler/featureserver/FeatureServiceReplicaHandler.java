/*
 * Serves a feature service's replica resources: a request with a replica name gets that one
 * replica's information, and any other request gets the list of all replicas. The entry method
 * checks the client application first and rejects a disallowed one with 403 before either branch
 * runs. Both branches build a JSP view and a FeatureServiceClient for the named service, then run
 * a StaticResourceTemplate limited to HTML and JSON. They differ in where the backend call
 * happens: the single replica is fetched in doResource and handed to the template as JSON, while
 * the list is fetched and written directly in handleResponse.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureServiceReplicaHandler implements RHandler {
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String replicaName = rreq.getNamedToken("replicaName");
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        // A disallowed application ends the request here with a 403, before any backend call is
        // made.
        if (!ClientAppUtil.isAppIdAllowedForService(rreq)) {
            throw new HttpException(403, "The service request is not allowed from this application");
        }
        // An empty replica name token selects the list of all replicas, and a non-empty one
        // selects that single replica.
        if (!RUtil.isEmptyString(replicaName)) {
            replica(rreq, serviceName, replicaName);
        } else {
            replicas(rreq, serviceName);
        }
    }

    private void replicas(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        RUtil.logger().finest("In feature server replicas");
        final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/replicas.jsp"),
                "All Replica (" + serviceName + ")");
        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        new StaticResourceTemplate(cfg) {
            // No attributes are returned here because handleResponse stores the replicas attribute
            // itself before it forwards to the view.
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }

            // The replica list is fetched and written in handleResponse instead.
            @Override
            protected JSONObject doResource() {
                return null;
            }

            @Override
            protected void handleResponse(JSONObject response) throws ServletException, IOException {
                AGSInput input = ClientAppUtil.createAGSInput(rreq);
                // The absolute base URL is joined with the base context URL and set on the input
                // before the backend call, so the call carries this request's context address.
                String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true) + ClientUrlUtil.baseContextUrl(rreq, true);
                input.updateRequestContextUrl(requestContextUrl);
                JSONObject params = rreq.paramsToJson();

                // The replicas resource is called with an empty operation, and the request
                // parameters are passed through as JSON.
                AGSResponse agsResponse = featureServiceClient.handleRequest("replicas", "", params, input);
                switch (rreq.getFormat()) {
                    // JSON requests get the backend bytes written out as they are, without being
                    // parsed.
                    case JSON:
                        rreq.writeByteArrayResponse(agsResponse.getResponse(), RUtil.toMap(
                                "Content-Type", "application/json;charset=UTF-8"));
                        break;
                    default:
                        // For HTML, the bytes are decoded as UTF-8 and parsed as a JSON array for
                        // the JSP. The JSONArray constructor throws if the body is not an array.
                        JSONArray jsonArray = new JSONArray(new String(agsResponse.getResponse(), StandardCharsets.UTF_8));
                        rreq.set("replicas", jsonArray);
                        rreq.forward(view);
                        break;
                }
            }
        }.execute();
    }

    /**
     * Fetches one replica by appending its name to the replicas path; the template then passes the
     * result to the JSP as replicaInfo or returns it as JSON.
     */
    private void replica(final RRequest rreq, final String serviceName, final String replicaName) throws ServletException, IOException {
        RUtil.logger().finest("In feature server replica");
        final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/replica.jsp"), replicaName);
        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("replicaInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                AGSInput input = ClientAppUtil.createAGSInput(rreq);
                JSONObject params = rreq.paramsToJson();
                String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true) + ClientUrlUtil.baseContextUrl(rreq, true);
                input.updateRequestContextUrl(requestContextUrl);
                // For example, a replicaName of "r1" requests "replicas/r1" with an empty
                // operation.
                AGSResponse agsResponse = featureServiceClient.handleRequest("replicas/" + replicaName, "", params, input);
                return agsResponse.toResponseJson();
            }
        }.execute();
    }
}
