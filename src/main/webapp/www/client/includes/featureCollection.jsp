<%-- option=footprints of a service: a feature collection with the service's full extent as one polygon. --%>
<%@ page trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="org.json.*,com.esri.arcgis.rest.framework.RRequest" %><%
  RRequest rreq = RRequest.getInstance(request);
  JSONObject info = (JSONObject) rreq.get("serviceInfo");
  JSONObject e = info.optJSONObject("fullExtent") == null ? new JSONObject() : info.getJSONObject("fullExtent");
  double x0 = e.optDouble("xmin", 0), y0 = e.optDouble("ymin", 0), x1 = e.optDouble("xmax", 0), y1 = e.optDouble("ymax", 0);
  JSONObject geometry = new JSONObject().put("rings", new JSONArray().put(new JSONArray("[[" + x0 + "," + y0 + "],[" + x0 + "," + y1 + "],[" + x1 + "," + y1 + "],[" + x1 + "," + y0 + "],[" + x0 + "," + y0 + "]]")))
    .put("spatialReference", e.opt("spatialReference"));
  JSONObject feature = new JSONObject().put("geometry", geometry)
    .put("attributes", new JSONObject().put("name", rreq.getNamedToken("serviceName")).put("type", rreq.getNamedToken("serviceType")));
  JSONObject layer = new JSONObject()
    .put("layerDefinition", new JSONObject().put("name", "footprints").put("geometryType", "esriGeometryPolygon")
      .put("fields", new JSONArray("[{\"name\":\"name\",\"type\":\"esriFieldTypeString\"},{\"name\":\"type\",\"type\":\"esriFieldTypeString\"}]")))
    .put("featureSet", new JSONObject().put("geometryType", "esriGeometryPolygon").put("features", new JSONArray().put(feature)));
%><%= new JSONObject().put("layers", new JSONArray().put(layer)).toString() %>
