/*
 * Routes each geometry-service request to one of nineteen operation handlers or, when no operation
 * name matches, to a service description page. Every operation handler builds a view for its own
 * JSP and a GeometryServiceClient for the named service. It then runs an OperationTemplate whose
 * hooks check required parameters, normalise comma-delimited list parameters through the shared
 * static postGatherParams, call the client's handleRequest with the operation name, and expose the
 * response JSON as a request attribute. The default page uses a StaticResourceTemplate that
 * fetches the service resource instead. The class holds no fields, so the client, config and
 * template are created anew inside each call.
 */
package com.esri.client.app.geometryserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.geometry.GeometryServiceClient;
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
 * Holds no fields; every object a request needs is a local created inside service or the handler
 * it calls.
 */
public class GeometryServerHandler implements RHandler {

   // GeometryServerHandler dispatches geometry service operations to their handlers.

    /**
     * Handles the HTTP request.
     */
   @Override
   public void service(RRequest rreq) throws IOException, ServletException {
      // The named token is passed unchanged to whichever handler runs. Each handler builds its
      // GeometryServiceClient from it, and the default page also uses it in its title.
      String serviceName = rreq.getNamedToken("serviceName");

      // Operation names are tested in this fixed chain and the first match wins. The string given
      // to isOperation is what must match the request, not the Java method name. For example,
      // 'autoComplete' dispatches to the method autocomplete. Anything matching none of the
      // nineteen names falls through to geometryserver.
      if( rreq.isOperation("project") ) {
         project(rreq, serviceName);
      } else if( rreq.isOperation("simplify") ) {
         simplify(rreq, serviceName);
      } else if( rreq.isOperation("areasAndLengths") ) {
         areasAndLengths(rreq, serviceName);
      } else if( rreq.isOperation("autoComplete") ) {
         autocomplete(rreq, serviceName);
      } else if( rreq.isOperation("buffer") ) {
         buffer(rreq, serviceName);
      } else if( rreq.isOperation("convexHull") ) {
         convexHull(rreq, serviceName);
      } else if( rreq.isOperation("cut") ) {
         cut(rreq, serviceName);
      } else if( rreq.isOperation("densify") ) {
         densify(rreq, serviceName);
      } else if( rreq.isOperation("difference") ) {
         difference(rreq, serviceName);
      } else if( rreq.isOperation("distance") ) {
         distance(rreq, serviceName);
      } else if( rreq.isOperation("generalize") ) {
         generalize(rreq, serviceName);
      } else if( rreq.isOperation("intersect") ) {
         intersect(rreq, serviceName);
      } else if( rreq.isOperation("labelPoints") ) {
         labelPoints(rreq, serviceName);
      } else if( rreq.isOperation("lengths") ) {
         lengths(rreq, serviceName);
      } else if( rreq.isOperation("offset") ) {
         offset(rreq, serviceName);
      } else if( rreq.isOperation("relation") ) {
         relation(rreq, serviceName);
      } else if( rreq.isOperation("reshape") ) {
         reshape(rreq, serviceName);
      } else if( rreq.isOperation("trimExtend") ) {
         trimExtend(rreq, serviceName);
      } else if( rreq.isOperation("union") ) {
         union(rreq, serviceName);
      } else {
         // DEFAULT PAGE
         // Generic geometry service.
         geometryserver(rreq, serviceName);
      }
   }

   /**
    * Requires 'geometries' and stores the result under 'projectResponse'. Because the
    * postGatherParams hook is wired in, a comma-delimited 'geometries' string is rewritten as a
    * JSON array before the client sees params.
    */
   private void project(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In project");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/project.jsp"), "Project (GeometryServer)");

      // A fresh client is built per request from the service name. It is final because the
      // anonymous template below captures it, as it does the effectively final rreq.
      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName); 
      // Every operation handler offers HTML and JSON. The two messages separate a parameter
      // problem from a failure while running the operation.
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to project");
      cfg.executionErrorMessage("Error executing project");
      
      new OperationTemplate(cfg) {
         
         // Only records an error on rreq and returns. It never throws, so any decision to stop
         // after a missing key rests with OperationTemplate.
         @Override protected void paramsCheck(JSONObject params) {
            // Uses the same two-argument has(key, true) lookup as postGatherParams, so a key this
            // check accepts is also one the normaliser will find.
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            // The qualified name is needed: an unqualified call here would resolve to this
            // anonymous class's own postGatherParams and recurse into itself forever.
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            // The client response is turned into JSON and stored under 'projectResponse'. Renaming
            // the key changes the attribute the project.jsp view is handed.
            return RUtil.toMap("projectResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            // handleRequest gets an empty first argument, the operation name 'project', the
            // gathered params and an input built from this request. The input is created again on
            // each call.
            return gsclient.handleRequest("", "project", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Same flow as project, with 'simplify' as the operation name, simplify.jsp as the view and
    * 'simplifyResponse' as the attribute. 'geometries' is again the only required key.
    */
   private void simplify(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In simplify");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/simplify.jsp"), "Simplify (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to simplify");
      cfg.executionErrorMessage("Error executing simplify");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            // A string 'geometries' passes this check and is later rewritten by postGatherParams.
            // A value that is already a non-String, such as a JSON array, is left as it is.
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("simplifyResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "simplify", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'polygons' instead of 'geometries'. postGatherParams has no rule for 'polygons', so
    * the client receives it in whatever form it was gathered.
    */
   private void areasAndLengths(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In areasAndLengths");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/areas-and-lengths.jsp"), "Areas and Lengths (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to compute areas and lengths");
      cfg.executionErrorMessage("Error computing areas and lengths");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("polygons", true) )
               rreq.addErrorMessage("'polygons' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("areasAndLengthsResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            // The operation name sent to the client is 'areasAndLengths', and the result goes to
            // 'areasAndLengthsResponse'.
            return gsclient.handleRequest("", "areasAndLengths", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Reached for the operation name 'autoComplete'. The view is autocomplete.jsp and the attribute
    * is 'autocompleteResponse' with a lower-case c, while handleRequest receives 'autoComplete'.
    */
   private void autocomplete(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In autoComplete");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/autocomplete.jsp"), "Auto Complete (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to auto complete");
      cfg.executionErrorMessage("Error executing auto complete");
      
      new OperationTemplate(cfg) {
         
         // The two keys are checked independently. A request missing both collects two messages,
         // one for 'polygons' and one for 'polylines', rather than stopping at the first.
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("polygons", true) )
               rreq.addErrorMessage("'polygons' must be specified");
            if( !params.has("polylines", true) )
               rreq.addErrorMessage("'polylines' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("autocompleteResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "autoComplete", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'geometries' and writes 'bufferResponse'. Any 'distances' value is also normalised
    * by postGatherParams, the same as for every other operation.
    */
   private void buffer(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In buffer");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/buffer.jsp"), "Buffer (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform buffer");
      cfg.executionErrorMessage("Error executing buffer");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            // If the request carries distances=5,10 as text, the shared normaliser replaces it
            // with the JSON array parsed from that comma-delimited string before the client call.
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("bufferResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "buffer", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires only 'geometries'. The operation name is 'convexHull', the view is convex-hull.jsp
    * and the attribute is 'convexHullResponse'.
    */
   private void convexHull(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In convexHull");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/convex-hull.jsp"), "Convex Hull (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform convex hull");
      cfg.executionErrorMessage("Error executing convex hull");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            // Same attribute pattern as the other handlers: the operation name followed by
            // 'Response'.
            return RUtil.toMap("convexHullResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "convexHull", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'target' and 'cutter'. postGatherParams touches neither key, so both reach
    * handleRequest exactly as gathered.
    */
   private void cut(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In cut");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/cut.jsp"), "Cut (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform cut");
      cfg.executionErrorMessage("Error executing cut");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            // Missing 'target' and missing 'cutter' each add their own message, so an empty
            // request yields two.
            if( !params.has("target", true) )
               rreq.addErrorMessage("'target' must be specified");
            if( !params.has("cutter", true) )
               rreq.addErrorMessage("'cutter' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("cutResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "cut", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'geometries', which the normaliser may turn from a comma-delimited string into a
    * JSON array. The operation name is 'densify' and the attribute is 'densifyResponse'.
    */
   private void densify(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In densify");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/densify.jsp"), "Densify (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform densify");
      cfg.executionErrorMessage("Error executing densify");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("densifyResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            // Only the operation name and the attribute key differ from the other single-list
            // handlers.
            return gsclient.handleRequest("", "densify", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Needs both the 'geometries' list and a single 'geometry'. Only 'geometries' is rewritten from
    * a comma-delimited string; 'geometry' passes through untouched.
    */
   private void difference(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In difference");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/difference.jsp"), "Difference (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform difference");
      cfg.executionErrorMessage("Error executing difference");
      
      new OperationTemplate(cfg) {
         
         // Each key is checked on its own, so a request with 'geometries' but no 'geometry' gets
         // exactly one message.
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
            if( !params.has("geometry", true) )
               rreq.addErrorMessage("'geometry' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("differenceResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "difference", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'geometry1' and 'geometry2'. These are not the 'geometries1'/'geometries2' keys that
    * postGatherParams rewrites, so both distance inputs reach the client as gathered.
    */
   private void distance(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In distance");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/distance.jsp"), "Distance (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform distance");
      cfg.executionErrorMessage("Error executing distance");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            // A request missing both inputs receives two separate messages.
            if( !params.has("geometry1", true) )
               rreq.addErrorMessage("'geometry1' must be specified");
            if( !params.has("geometry2", true) )
               rreq.addErrorMessage("'geometry2' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("distanceResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "distance", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'geometries'. The operation name is 'generalize', the view is generalize.jsp and the
    * attribute is 'generalizeResponse'.
    */
   private void generalize(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In generalize");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/generalize.jsp"), "Generalize (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform generalize");
      cfg.executionErrorMessage("Error executing generalize");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("generalizeResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            // The response for this call is exposed as 'generalizeResponse'.
            return gsclient.handleRequest("", "generalize", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Has the same required pair as difference, 'geometries' plus 'geometry', with only the list
    * form normalised. The result goes to 'intersectResponse'.
    */
   private void intersect(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In intersect");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/intersect.jsp"), "Intersect (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform intersect");
      cfg.executionErrorMessage("Error executing intersect");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            // The check is the same pair as in difference, so changes to one rule are likely
            // needed in both places.
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
            if( !params.has("geometry", true) )
               rreq.addErrorMessage("'geometry' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("intersectResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "intersect", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'polygons', which is not normalised. The operation name is 'labelPoints', the view
    * is label-points.jsp and the attribute is 'labelPointsResponse'.
    */
   private void labelPoints(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In labelPoints");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/label-points.jsp"), "Label Points (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform label points");
      cfg.executionErrorMessage("Error executing label points");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("polygons", true) )
               rreq.addErrorMessage("'polygons' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("labelPointsResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "labelPoints", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'polylines', which postGatherParams leaves untouched. The result goes to
    * 'lengthsResponse'.
    */
   private void lengths(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In lengths");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/lengths.jsp"), "Lengths (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform lengths");
      cfg.executionErrorMessage("Error executing lengths");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("polylines", true) )
               rreq.addErrorMessage("'polylines' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("lengthsResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "lengths", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'geometries', which is normalised like the other geometry lists. The result goes to
    * 'offsetResponse'.
    */
   private void offset(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In offset");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/offset.jsp"), "Offset (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform offset");
      cfg.executionErrorMessage("Error executing offset");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("offsetResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "offset", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * The only operation whose required keys, 'geometries1' and 'geometries2', are both rewritten
    * by postGatherParams. A string value for either is replaced by a JSON array before the client
    * call.
    */
   private void relation(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In relation");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/relation.jsp"), "Relation (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform relation");
      cfg.executionErrorMessage("Error executing relation");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            // A request that supplies only one of the two lists still records a message for the
            // other.
            if( !params.has("geometries1", true) )
               rreq.addErrorMessage("'geometries1' must be specified");
            if( !params.has("geometries2", true) )
               rreq.addErrorMessage("'geometries2' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("relationResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "relation", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'target' and 'reshaper', neither of which is normalised. The result goes to
    * 'reshapeResponse'.
    */
   private void reshape(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In reshape");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/reshape.jsp"), "Reshape (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform reshape");
      cfg.executionErrorMessage("Error executing reshape");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("target", true) )
               rreq.addErrorMessage("'target' must be specified");
            if( !params.has("reshaper", true) )
               rreq.addErrorMessage("'reshaper' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("reshapeResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "reshape", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'polylines' and 'trimExtendTo', both passed through unchanged. The view is
    * trimExtend.jsp and the attribute is 'trimExtendResponse'.
    */
   private void trimExtend(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In trimExtend");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/trimExtend.jsp"), "Trim/Extend (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform trim/extend");
      cfg.executionErrorMessage("Error executing trim/extend");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            // The two checks are independent, so missing both keys gives two messages.
            if( !params.has("polylines", true) )
               rreq.addErrorMessage("'polylines' must be specified");
            if( !params.has("trimExtendTo", true) )
               rreq.addErrorMessage("'trimExtendTo' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("trimExtendResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "trimExtend", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Requires 'geometries', normalised like the other geometry lists. The result goes to
    * 'unionResponse'. This is the last named operation in the dispatch chain.
    */
   private void union(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In union");
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geometryserver/union.jsp"), "Union (GeometryServer)");

      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform union");
      cfg.executionErrorMessage("Error executing union");
      
      new OperationTemplate(cfg) {
         
         @Override protected void paramsCheck(JSONObject params) {
            if( !params.has("geometries", true) )
               rreq.addErrorMessage("'geometries' must be specified");
         }
         
         @Override protected void postGatherParams(JSONObject params) {
            GeometryServerHandler.postGatherParams(params);
         }

         @Override protected Map<String,Object> requestAttributes(AGSResponse response) {
            return RUtil.toMap("unionResponse", response.toResponseJson());
         }

         @Override protected AGSResponse doOperation(JSONObject params) {
            return gsclient.handleRequest("", "union", params, ClientAppUtil.createAGSInput(rreq));
         }
      }.execute();
   }

   /**
    * Serves every request whose operation matched none of the nineteen names.
    */
   private void geometryserver(RRequest rreq, String serviceName) throws IOException, ServletException {
      RUtil.logger().finest("In geometryserver");

      // Uses newInstanceWithDefaultJsonUrl rather than the plain newInstance used by the operation
      // handlers. The title embeds the service name, so a token of Utilities gives 'Utilities
      // (GeometryServer)'.
      RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geometryserver/geometryserver.jsp"), serviceName + " (GeometryServer)");
      // The SOAP link is whatever URL soapService returns for this request, with '?wsdl' appended.
      view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
      // Final because the anonymous template captures it. The same instance is also handed to the
      // view as an attribute.
      final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);
      
      // Unlike the operation configs, no parameter or execution error messages are set here; only
      // the HTML and JSON formats are configured.
      StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      
      new StaticResourceTemplate(cfg) {
         
         @Override protected Map<String,Object> requestAttributes(JSONObject response) {
            // Exposes both the client object itself and the fetched JSON, under
            // 'geometryServiceClient' and 'serviceInfo'.
            return RUtil.toMap("geometryServiceClient", gsclient,
                               "serviceInfo", response);
         }

         @Override protected JSONObject doResource() {
            // Returns the client's geometryserverResource JSON; no request parameters are read or
            // checked on this path.
            return gsclient.geometryserverResource();
         }
      }.execute();
   }

    /**
     * Rewrites up to four list parameters in place on the params object the template passed in. It
     * returns nothing, so callers see the change only through that same JSONObject. 'geometries',
     * 'geometries1' and 'geometries2' are rewritten only when their value is a String. 'distances'
     * is rewritten whenever the key is present.
     */
    private static final void postGatherParams(JSONObject params) {
        // Ensure comma delimited string is parsed into a proper JSON array.
        if(params.has("geometries", true)) {
            // The flagged opt returns the value the flagged has just found. Only a String triggers
            // the rewrite; any other type is left in place.
            Object geometries = params.opt("geometries", true);
            if(geometries instanceof String) {
                // When the plain one-argument has does not see the key, the entry matched by the
                // flagged lookup is removed first. The parsed array is then stored under the exact
                // name 'geometries'.
                if(!params.has("geometries"))
                    params.remove("geometries", true);
                // put under the exact key overwrites any value already there, so the original
                // string is replaced by the array that csvToJsonArray parses from it.
                params.put("geometries", RUtil.csvToJsonArray((String)geometries));
            }
        }

        // Ensure comma delimited string is parsed into a proper JSON array.
        if(params.has("geometries1", true)) {
            // Same rule as for 'geometries'. Of the handlers, only relation requires this key, but
            // the rewrite runs for every operation that supplies it.
            Object geometries = params.opt("geometries1", true);
            if(geometries instanceof String) {
                // Same two-step replacement: drop the flagged-lookup entry when the plain lookup
                // misses, then store the parsed array under the exact name.
                if(!params.has("geometries1"))
                    params.remove("geometries1", true);
                // A String such as a,b is replaced by its parsed JSON array under 'geometries1'.
                params.put("geometries1", RUtil.csvToJsonArray((String)geometries));
            }
        }

        // Ensure comma delimited string is parsed into a proper JSON array.
        if(params.has("geometries2", true)) {
            // Same rule again for the second list, which relation also requires.
            Object geometries = params.opt("geometries2", true);
            if(geometries instanceof String) {
                // The removal only happens when the plain has does not see 'geometries2', matching
                // the two keys above.
                if(!params.has("geometries2"))
                    params.remove("geometries2", true);
                // The parsed array replaces the string under the exact name 'geometries2'.
                params.put("geometries2", RUtil.csvToJsonArray((String)geometries));
            }
        }

        // Ensure comma delimited string is parsed into a proper JSON array.
        if(params.has("distances", true)) {
            // Unlike the three geometry keys, 'distances' is rebuilt whenever the flagged lookup
            // finds it, whatever its type.
            Object dist = params.opt("distances", true);
            // Holds the text that will be parsed; the branches below always assign it before use.
            String distances = null;
            if(dist instanceof String) {
                // A String value is parsed as it is.
                distances = (String)dist;
            }
            else {
                // Any other value is first turned into text. For example, a numeric 25 becomes
                // "25" and then goes through the same comma-delimited parsing.
                distances = String.valueOf(dist);
            }
            // As with the other keys, the entry matched by the flagged lookup is dropped when the
            // plain lookup misses it. The array is then stored under the exact name.
            if(!params.has("distances"))
                params.remove("distances", true);
            // The value is always a parsed array after this step, even when the input was already
            // some other type.
            params.put("distances", RUtil.csvToJsonArray(distances));
        }
    }

}
