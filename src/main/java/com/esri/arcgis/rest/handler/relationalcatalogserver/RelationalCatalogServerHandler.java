/*
 * Serves REST requests for a relational catalog service. service builds a breadcrumb trail and a
 * relative path from the path tokens given at construction. Any path with an "entities" segment
 * then goes to action, which runs an operation on the service client; every other path goes to
 * describe, which renders the service's resource. Both branches first fetch the resource in the
 * request's format and hand a null result to the request's invalid-URL check. _uri is set in
 * service and read later by the operation in action, so service must run first.
 */
package com.esri.arcgis.rest.handler.relationalcatalogserver;

import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.relationalcatalogserver.RelationalCatalogServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RelationalCatalogServerHandler implements RHandler
{

   /**
    * Resolved once, when the class loads, through the type manager lookup; describe puts it in the
    * page title.
    */
   public static final String RELATIONAL_CATALOG_SERVICE_NAME = TypeManager.getTypeManager()
         .getServiceTypeByCLSID("esriFakeProgID.RelationalCatalogServer");

   public static final String ENTITIES = "entities";
   /**
    * Path segments after the service name, kept for the handler's lifetime; displayName reads the
    * last one or two of them.
    */
   private List<String> _tokens;
   /**
    * Slash-joined trimmed tokens without a leading slash; stays null when there are no tokens.
    */
   private String _uri;

   public RelationalCatalogServerHandler(List<String> tokens)
   {
      _tokens = tokens;
   }

   @Override
   public void service(RRequest rreq) throws IOException, ServletException
   {
      String serviceName = rreq.getNamedToken("serviceName");
      if (_tokens.size() > 0)
      {
         _uri = "";
         // Each token is trimmed and appended, so each breadcrumb links to the service URL plus
         // the path up to and including that token.
         for (String token : _tokens)
         {
            token = token.trim();
            _uri += "/" + token;
            rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + _uri, token);
         }
         // Drops the slash added before the first token, so "/entities/fields" becomes
         // "entities/fields".
         _uri = _uri.substring(1);
      }
      // Unlike _uri, PATH joins the tokens as given, without trimming.
      rreq.set("PATH", RUtil.joinStrings(_tokens, "/"));

      // contains matches whole segments only, so "entities" anywhere in the path selects the
      // operation branch.
      if (_tokens.contains(ENTITIES))
         this.entities(rreq, serviceName);
      else
         this.describe(rreq, serviceName);
   }

   private void describe(RRequest rreq, String serviceName) throws IOException, ServletException
   {
      RView view = RView.newInstanceWithDefaultJsonUrl(
            ClientAppUtil.clientFilePath("/relationalcatalogserver/relationalcatalogserver.jsp"),
            serviceName + " (" + RELATIONAL_CATALOG_SERVICE_NAME + ")");

      final RelationalCatalogServiceClient client = new RelationalCatalogServiceClient(serviceName, _tokens);
      final JSONObject resource = client.resource(rreq.getFormat().getName());
      rreq.throwInvalidUrlHE(resource == null);

      StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      new StaticResourceTemplate(cfg)
      {

         @Override
         protected Map<String, Object> requestAttributes(JSONObject response)
         {
            return RUtil.toMap("resource", resource, "serviceConfig", client.serviceConfig(), "itemInfo", client.itemInfo());
         }

         @Override
         protected JSONObject doResource()
         {
            // Fetches the resource again instead of reusing the copy above, and removes
            // adminClientInfo unless the request has an admin token; the HTML attributes still use
            // the first, unstripped copy.
            JSONObject resource = client.resource(rreq.getFormat().getName());
            if (rreq.getNamedToken("admin") == null)
            {
               resource.remove("adminClientInfo");
            }
            return resource;
         }

      }.execute();
   }

   private void entities(RRequest rreq, String serviceName) throws IOException, ServletException
   {
      action(rreq, serviceName, ENTITIES);
   }

   private void action(RRequest rreq, String serviceName, String actionName) throws IOException, ServletException
   {
      RView view = RView.newInstanceWithDefaultJsonUrl(
            ClientAppUtil.clientFilePath("/relationalcatalogserver/rcsResource.jsp"),
            displayName(actionName) + ": (" + serviceName + ")");

      final RelationalCatalogServiceClient client = new RelationalCatalogServiceClient(serviceName, _tokens);
      // Final local so the anonymous template can read the action name.
      final String action = actionName;
      final JSONObject resource = client.resource(rreq.getFormat().getName());
      rreq.throwInvalidUrlHE(resource == null);

      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.gatherParams(false);
      new OperationTemplate(cfg)
      {
         @Override
         protected AGSResponse doOperation(JSONObject params)
         {
            // Passes the relative path built in service, so the operation targets the same
            // segments shown in the breadcrumbs.
            return client.handleRequest(_uri, action, params, ClientAppUtil.createAGSInput(rreq));
         }

         @Override
         protected Map<String, Object> requestAttributes(AGSResponse response)
         {
            return RUtil.toMap("resource", resource, "rcsResponse", response.toResponseJson(), "parentUrl",
                  ClientUrlUtil.service(rreq), "itemInfo", client.itemInfo());
         }

      }.execute();
   }

   /**
    * Builds the title label: a last token of "entities", "fields" or "relatedEntities" is
    * capitalized ("fields" gives "Fields"); any other last token gives "Entity" when it sits
    * directly under "entities" (tokens ["entities","Parcels"] give "Entity"), else actionName.
    * Only the second case reads the token before last, and action is reached only when "entities"
    * is a token, so a single-token list here is exactly "entities".
    */
   private String displayName(String actionName)
   {
      String last = _tokens.get(_tokens.size() - 1);
      String name = last.substring(0, 1).toUpperCase() + last.substring(1);
      if (!last.equals(ENTITIES) && !last.equals("fields") && !last.equals("relatedEntities"))
      {
         String parentName = _tokens.get(_tokens.size() - 2);
         if (parentName.equalsIgnoreCase(ENTITIES))
            name = "Entity";
         else
            name = actionName;
      }
      return name;
   }
}
