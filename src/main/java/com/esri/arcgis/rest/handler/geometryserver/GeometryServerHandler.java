/*
 * Serves the REST endpoints of a geometry service. service reads the service name from the URL,
 * runs the handler whose operation name matches, and otherwise renders the service's own resource
 * page. Each operation handler builds a JSP view, a GeometryServiceClient for the named service
 * and an OperationTemplate configuration that lists HTML and JSON. It then runs an anonymous
 * template whose hooks check required parameters, convert list parameters through the shared
 * static postGatherParams, call the client with the operation name, and hand the JSON answer to
 * the view. No state is kept between requests: every handler call creates its own view, client and
 * template.
 */
package com.esri.arcgis.rest.handler.geometryserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.geometry.GeometryServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/** Handler for Geometry Services. */
public class GeometryServerHandler implements RHandler {

  /**
   * Routes GeometryServer HTTP requests based on their operation suffix and returns the
   * appropriate view.
   *
   * @param rreq Incoming client request
   * @throws IOException if response writing fails
   */
  @Override
  public void service( RRequest rreq ) throws IOException, ServletException {
    // The service name comes from a named token in the request path, not from the operation. It is
    // passed unchanged to whichever handler runs, and that handler builds its own
    // GeometryServiceClient from it.
    String serviceName = rreq.getNamedToken("serviceName");
    // The checks run top to bottom and the first matching operation wins. Because every branch is
    // an else-if, one request triggers exactly one handler.
    if( rreq.isOperation("project") ) {
      project(rreq, serviceName);
    }
    else if( rreq.isOperation("simplify") ) {
      simplify(rreq, serviceName);
    }
    else if( rreq.isOperation("areasAndLengths") ) {
      areasAndLengths(rreq, serviceName);
    }
    else if( rreq.isOperation("autoComplete") ) {
      // The operation is matched as autoComplete but the Java method is named autocomplete. The
      // remote call inside it still sends the camel-case name autoComplete.
      autocomplete(rreq, serviceName);
    }
    else if( rreq.isOperation("buffer") ) {
      buffer(rreq, serviceName);
    }
    else if( rreq.isOperation("convexHull") ) {
      convexHull(rreq, serviceName);
    }
    else if( rreq.isOperation("cut") ) {
      cut(rreq, serviceName);
    }
    else if( rreq.isOperation("densify") ) {
      densify(rreq, serviceName);
    }
    else if( rreq.isOperation("difference") ) {
      difference(rreq, serviceName);
    }
    else if( rreq.isOperation("distance") ) {
      distance(rreq, serviceName);
    }
    else if( rreq.isOperation("generalize") ) {
      generalize(rreq, serviceName);
    }
    else if( rreq.isOperation("intersect") ) {
      intersect(rreq, serviceName);
    }
    else if( rreq.isOperation("labelPoints") ) {
      labelPoints(rreq, serviceName);
    }
    else if( rreq.isOperation("lengths") ) {
      lengths(rreq, serviceName);
    }
    else if( rreq.isOperation("offset") ) {
      offset(rreq, serviceName);
    }
    else if( rreq.isOperation("relation") ) {
      relation(rreq, serviceName);
    }
    else if( rreq.isOperation("reshape") ) {
      reshape(rreq, serviceName);
    }
    else if( rreq.isOperation("trimExtend") ) {
      trimExtend(rreq, serviceName);
    }
    else if( rreq.isOperation("union") ) {
      union(rreq, serviceName);
    }
    else if( rreq.isOperation("toGeoCoordinateString") ) {
      toGeoCoordinateString(rreq, serviceName);
    }
    else if( rreq.isOperation("fromGeoCoordinateString") ) {
      fromGeoCoordinateString(rreq, serviceName);
    }
    else if( rreq.isOperation("findTransformations") ) {
      findTransformations(rreq, serviceName);
    }
    else {
      // Anything that matches none of the operation names above lands here. It renders the service
      // resource through StaticResourceTemplate instead of running an operation.
      geometryserver(rreq, serviceName);
    }
  }

  /**
   * Runs the project operation with project.jsp as the page. It requires 'geometries' and exposes
   * the service's JSON answer to the view as projectResponse.
   */
  private void project( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/project.jsp"),
      "Project (GeometryServer)"
    );

    // A new client is created on every request for the named service. The anonymous template below
    // captures it, so it must stay final or effectively final.
    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    // Only HTML and JSON are listed here, and every handler in this class lists exactly the same
    // pair.
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to project");
    cfg.executionErrorMessage("Error executing project");

    new OperationTemplate(cfg) {

      // A missing key is only recorded as an error message on the request. This hook neither
      // throws nor returns a flag, so whether doOperation is skipped is left to OperationTemplate.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        // Delegates to the shared static normaliser. Comma-separated string values of geometries,
        // geometries1, geometries2 and distances are replaced in place on params by JSON arrays.
        GeometryServerHandler.postGatherParams(params);
      }

      // The client's AGSResponse is turned into JSON with toResponseJson. It is stored under
      // projectResponse, the single attribute this operation puts on the request.
      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "projectResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        // Forwards the gathered params with an AGS input built fresh from the current request. The
        // operation string here must match the geometry service's own operation name, not the Java
        // method name.
        return gsclient.handleRequest(
          "", "project", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Follows the same flow as project, with simplify.jsp as the page, 'geometries' required, and
   * the result under simplifyResponse.
   */
  private void simplify( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/simplify.jsp"),
      "Simplify (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to simplify");
    cfg.executionErrorMessage("Error executing simplify");

    new OperationTemplate(cfg) {

      @Override protected void paramsCheck( JSONObject params ) {
        // Only 'geometries' is checked; any other simplify options pass through to the client
        // unchecked.
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "simplifyResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "simplify", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Follows the same flow for areasAndLengths, with areas-and-lengths.jsp as the page and the
   * result under areasAndLengthsResponse.
   */
  private void areasAndLengths( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/areas-and-lengths.jsp"),
      "Areas and Lengths (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to compute areas and lengths");
    cfg.executionErrorMessage("Error computing areas and lengths");

    new OperationTemplate(cfg) {

      @Override protected void paramsCheck( JSONObject params ) {
        // Here the required key is 'polygons', not 'geometries'. postGatherParams still runs but
        // leaves 'polygons' untouched, so the value reaches the client exactly as gathered.
        if( !params.has("polygons") ) {
          rreq.addErrorMessage("'polygons' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "areasAndLengthsResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "areasAndLengths", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Handles the operation matched as autoComplete, with autocomplete.jsp as the page and the
   * result under autocompleteResponse.
   */
  private void autocomplete( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/autocomplete.jsp"),
      "Auto Complete (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to auto complete");
    cfg.executionErrorMessage("Error executing auto complete");

    new OperationTemplate(cfg) {

      // 'polygons' and 'polylines' are checked independently. A request missing both gets two
      // error messages, one per key, rather than stopping at the first.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("polygons") ) {
          rreq.addErrorMessage("'polygons' must be specified");
        }
        if( !params.has("polylines") ) {
          rreq.addErrorMessage("'polylines' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "autocompleteResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "autoComplete", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs buffer with buffer.jsp as the page, 'geometries' required, and the result under
   * bufferResponse.
   */
  private void buffer( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/buffer.jsp"),
      "Buffer (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform buffer");
    cfg.executionErrorMessage("Error executing buffer");

    new OperationTemplate(cfg) {

      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        // If the request carries 'distances', the shared normaliser always rewrites it as a JSON
        // array. For example, a bare number 10 first becomes the text "10" and is then converted.
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "bufferResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "buffer", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs convexHull with convex-hull.jsp as the page, 'geometries' required, and the result under
   * convexHullResponse.
   */
  private void convexHull( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/convex-hull.jsp"),
      "Convex Hull (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform convex hull");
    cfg.executionErrorMessage("Error executing convex hull");

    new OperationTemplate(cfg) {

      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "convexHullResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "convexHull", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs cut with cut.jsp as the page and the result under cutResponse.
   */
  private void cut( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/cut.jsp"),
      "Cut (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform cut");
    cfg.executionErrorMessage("Error executing cut");

    new OperationTemplate(cfg) {

      // 'target' and 'cutter' are both required, each with its own message. postGatherParams
      // rewrites neither key, so they reach the client as gathered.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("target") ) {
          rreq.addErrorMessage("'target' must be specified");
        }
        if( !params.has("cutter") ) {
          rreq.addErrorMessage("'cutter' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "cutResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "cut", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs densify with densify.jsp as the page, 'geometries' required, and the result under
   * densifyResponse.
   */
  private void densify( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/densify.jsp"),
      "Densify (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform densify");
    cfg.executionErrorMessage("Error executing densify");

    new OperationTemplate(cfg) {

      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "densifyResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "densify", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs difference with difference.jsp as the page and the result under differenceResponse.
   */
  private void difference( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/difference.jsp"),
      "Difference (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform difference");
    cfg.executionErrorMessage("Error executing difference");

    new OperationTemplate(cfg) {

      // Needs both the list 'geometries' and the single 'geometry'. Only the list is converted
      // from comma-separated text by postGatherParams; 'geometry' is passed through as gathered.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
        if( !params.has("geometry") ) {
          rreq.addErrorMessage("'geometry' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "differenceResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "difference", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs distance with distance.jsp as the page and the result under distanceResponse.
   */
  private void distance( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/distance.jsp"),
      "Distance (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform distance");
    cfg.executionErrorMessage("Error executing distance");

    new OperationTemplate(cfg) {

      // The keys are geometry1 and geometry2, not geometries1 and geometries2. The normaliser
      // therefore leaves both values exactly as they were gathered.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometry1") ) {
          rreq.addErrorMessage("'geometry1' must be specified");
        }
        if( !params.has("geometry2") ) {
          rreq.addErrorMessage("'geometry2' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "distanceResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "distance", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs generalize with generalize.jsp as the page, 'geometries' required, and the result under
   * generalizeResponse.
   */
  private void generalize( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/generalize.jsp"),
      "Generalize (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform generalize");
    cfg.executionErrorMessage("Error executing generalize");

    new OperationTemplate(cfg) {

      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "generalizeResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "generalize", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs intersect with intersect.jsp as the page and the result under intersectResponse.
   */
  private void intersect( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/intersect.jsp"),
      "Intersect (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform intersect");
    cfg.executionErrorMessage("Error executing intersect");

    new OperationTemplate(cfg) {

      // Like difference, this requires the list 'geometries' plus the single 'geometry', and only
      // the list is converted by the normaliser.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
        if( !params.has("geometry") ) {
          rreq.addErrorMessage("'geometry' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "intersectResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "intersect", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs labelPoints with label-points.jsp as the page and the result under labelPointsResponse.
   */
  private void labelPoints( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/label-points.jsp"),
      "Label Points (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform label points");
    cfg.executionErrorMessage("Error executing label points");

    new OperationTemplate(cfg) {

      // Only 'polygons' is required, and it is not one of the keys postGatherParams converts.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("polygons") ) {
          rreq.addErrorMessage("'polygons' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "labelPointsResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "labelPoints", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs lengths with lengths.jsp as the page and the result under lengthsResponse.
   */
  private void lengths( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/lengths.jsp"),
      "Lengths (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform lengths");
    cfg.executionErrorMessage("Error executing lengths");

    new OperationTemplate(cfg) {

      // 'polylines' is required and passed to the client as gathered, since the normaliser does
      // not touch it.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("polylines") ) {
          rreq.addErrorMessage("'polylines' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "lengthsResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "lengths", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs offset with offset.jsp as the page, 'geometries' required, and the result under
   * offsetResponse.
   */
  private void offset( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/offset.jsp"),
      "Offset (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform offset");
    cfg.executionErrorMessage("Error executing offset");

    new OperationTemplate(cfg) {

      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "offsetResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "offset", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs relation with relation.jsp as the page and the result under relationResponse.
   */
  private void relation( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/relation.jsp"),
      "Relation (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform relation");
    cfg.executionErrorMessage("Error executing relation");

    new OperationTemplate(cfg) {

      // geometries1 and geometries2 are converted separately by the normaliser. If one arrives as
      // "1, 2" and the other as a JSON array, the string is converted and the array is kept as it
      // is.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries1") ) {
          rreq.addErrorMessage("'geometries1' must be specified");
        }
        if( !params.has("geometries2") ) {
          rreq.addErrorMessage("'geometries2' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "relationResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "relation", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs reshape with reshape.jsp as the page and the result under reshapeResponse.
   */
  private void reshape( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/reshape.jsp"),
      "Reshape (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform reshape");
    cfg.executionErrorMessage("Error executing reshape");

    new OperationTemplate(cfg) {

      // 'target' and 'reshaper' are required, and neither is rewritten by postGatherParams.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("target") ) {
          rreq.addErrorMessage("'target' must be specified");
        }
        if( !params.has("reshaper") ) {
          rreq.addErrorMessage("'reshaper' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "reshapeResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "reshape", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs trimExtend with trimExtend.jsp as the page and the result under trimExtendResponse.
   */
  private void trimExtend( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/trimExtend.jsp"),
      "Trim/Extend (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform trim/extend");
    cfg.executionErrorMessage("Error executing trim/extend");

    new OperationTemplate(cfg) {

      @Override protected void paramsCheck( JSONObject params ) {
        // 'polylines' and 'trimExtendTo' are each reported separately when missing.
        if( !params.has("polylines") ) {
          rreq.addErrorMessage("'polylines' must be specified");
        }
        if( !params.has("trimExtendTo") ) {
          rreq.addErrorMessage("'trimExtendTo' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "trimExtendResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "trimExtend", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs union with union.jsp as the page, 'geometries' required, and the result under
   * unionResponse.
   */
  private void union( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/union.jsp"),
      "Union (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform union");
    cfg.executionErrorMessage("Error executing union");

    new OperationTemplate(cfg) {

      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("geometries") ) {
          rreq.addErrorMessage("'geometries' must be specified");
        }
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "unionResponse", response.toResponseJson()
        );
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "union", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Renders the service's own resource instead of an operation. It uses StaticResourceTemplate, so
   * no parameters are checked and no error messages are configured.
   */
  private void geometryserver( RRequest rreq, String serviceName ) throws IOException, ServletException {

    // Only this view uses newInstanceWithDefaultJsonUrl, and only its title includes the service
    // name; the operation titles are fixed text.
    RView view = RView.newInstanceWithDefaultJsonUrl(
      ClientAppUtil.clientFilePath("/geometryserver/geometryserver.jsp"),
      serviceName + " (GeometryServer)"
    );
    // The SOAP link is the request's SOAP service URL with ?wsdl appended.
    view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

    new StaticResourceTemplate(cfg) {

      // The view receives the client object itself under geometryServiceClient, alongside the
      // resource JSON under serviceInfo.
      @Override protected Map<String, Object> requestAttributes( JSONObject response ) {
        return RUtil.toMap(
          "geometryServiceClient", gsclient,
          "serviceInfo", response
        );
      }

      // The resource JSON comes straight from the client's geometryserverResource call; nothing is
      // filtered or added here.
      @Override protected JSONObject doResource() {
        return gsclient.geometryserverResource();
      }

    }.execute();

  }

  /**
   * Normalises list parameters in place for every operation handler. For geometries, geometries1
   * and geometries2, a String value is replaced by the JSON array that RUtil.csvToJsonArray builds
   * from it, and any other value type is kept. 'distances' is rewritten whatever its type. Keys
   * that are absent are never added, so operations that use none of these keys see params
   * unchanged.
   */
  private static void postGatherParams( final JSONObject params ) {
    // has guards each block, so a request without the key skips it and no entry is created.
    if( params.has("geometries") ) {
      Object geometries = params.opt("geometries");
      // Only String values are converted. A value already parsed as a JSON array fails this
      // instanceof test and is kept as it is.
      if( geometries instanceof String ) {
        if( !params.has("geometries") ) {
          params.remove("geometries");
        }
        // Should have format something like "1, 2, 3"
        params.put("geometries", RUtil.csvToJsonArray((String) geometries));
      }
    }
    // Applies the same String-only conversion to geometries1, one of the two lists relation
    // requires.
    if( params.has("geometries1") ) {
      Object geometries = params.opt("geometries1");
      if( geometries instanceof String ) {
        if( !params.has("geometries1") ) {
          params.remove("geometries1");
        }
        // Should have format something like "1, 2, 3"
        params.put("geometries1", RUtil.csvToJsonArray((String) geometries));
      }
    }
    // Applies the same String-only conversion to geometries2, the second list relation requires.
    if( params.has("geometries2") ) {
      Object geometries = params.opt("geometries2");
      if( geometries instanceof String ) {
        if( !params.has("geometries2") ) {
          params.remove("geometries2");
        }
        // Should have format something like "1, 2, 3"
        params.put("geometries2", RUtil.csvToJsonArray((String) geometries));
      }
    }
    // Unlike the geometry lists, distances is converted whatever its type. A String is used
    // directly; anything else is first turned into text, so the number 10 becomes "10" and 2.5
    // becomes "2.5" before conversion.
    if( params.has("distances") ) {
      Object dist = params.opt("distances");
      String distances = null;
      if( dist instanceof String ) {
        distances = (String) dist;
      }
      else {
        // String.valueOf covers every non-String value, so by the time it is converted, distances
        // is always text.
        distances = String.valueOf(dist);
      }
      if( !params.has("distances") ) {
        params.remove("distances");
      }
      // Should have format something like "1, 2, 3"
      params.put("distances", RUtil.csvToJsonArray(distances));
    }
  }

  /**
   * Runs toGeoCoordinateString with toGeoCoordinateString.jsp as the page and the result under
   * toGeoCoordinateStringResponse.
   */
  private void toGeoCoordinateString( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/toGeoCoordinateString.jsp"),
      "ToGeoCoordinateString (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform toGeoCoordinateString");
    cfg.executionErrorMessage("Error executing toGeoCoordinateString");

    new OperationTemplate(cfg) {

      // Three keys are required: sr, coordinates and conversionType. Each is reported separately
      // when missing, and none is among the keys the normaliser rewrites.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("sr") ) {
          rreq.addErrorMessage("'sr' must be specified");
        }
        if( !params.has("coordinates") ) {
          rreq.addErrorMessage("'coordinates' must be specified");
        }
        if( !params.has("conversionType") ) {
          rreq.addErrorMessage("'conversionType' must be specified");
        }
      }

      // requestAttributes is declared before postGatherParams here. The order of overrides in the
      // class body has no effect on when the template calls them.
      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "toGeoCoordinateStringResponse", response.toResponseJson()
        );
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "toGeoCoordinateString", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs fromGeoCoordinateString with fromGeoCoordinateString.jsp as the page and the result under
   * fromGeoCoordinateStringResponse.
   */
  private void fromGeoCoordinateString( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/fromGeoCoordinateString.jsp"),
      "FromGeoCoordinateString (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform fromGeoCoordinateString");
    cfg.executionErrorMessage("Error executing fromGeoCoordinateString");

    new OperationTemplate(cfg) {

      // sr, strings and conversionType are required. 'strings' is passed to the client as
      // gathered, since the normaliser leaves it alone.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("sr") ) {
          rreq.addErrorMessage("'sr' must be specified");
        }
        if( !params.has("strings") ) {
          rreq.addErrorMessage("'strings' must be specified");
        }
        if( !params.has("conversionType") ) {
          rreq.addErrorMessage("'conversionType' must be specified");
        }
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "fromGeoCoordinateStringResponse", response.toResponseJson()
        );
      }

      @Override protected void postGatherParams( JSONObject params ) {
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "fromGeoCoordinateString", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

  /**
   * Runs findTransformations with findTransformations.jsp as the page and the result under
   * findTransformationsResponse.
   */
  private void findTransformations( RRequest rreq, String serviceName ) throws IOException, ServletException {

    RView view = RView.newInstance(
      ClientAppUtil.clientFilePath("/geometryserver/findTransformations.jsp"),
      "FindTransformations (GeometryServer)"
    );

    final GeometryServiceClient gsclient = new GeometryServiceClient(serviceName);

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform findTransformations");
    cfg.executionErrorMessage("Error executing findTransformations");

    new OperationTemplate(cfg) {

      // Both spatial references, inSR and outSR, must be present, and each missing one adds its
      // own message.
      @Override protected void paramsCheck( JSONObject params ) {
        if( !params.has("inSR") ) {
          rreq.addErrorMessage("'inSR' must be specified");
        }
        if( !params.has("outSR") ) {
          rreq.addErrorMessage("'outSR' must be specified");
        }
      }

      @Override protected Map<String, Object> requestAttributes( AGSResponse response ) {
        return RUtil.toMap(
          "findTransformationsResponse", response.toResponseJson()
        );
      }

      @Override protected void postGatherParams( JSONObject params ) {
        // postGatherParams still runs here, but it changes params only if the request also happens
        // to carry one of the four list keys it converts.
        GeometryServerHandler.postGatherParams(params);
      }

      @Override protected AGSResponse doOperation( JSONObject params ) {
        return gsclient.handleRequest(
          "", "findTransformations", params, ClientAppUtil.createAGSInput(rreq)
        );
      }

    }.execute();

  }

}
