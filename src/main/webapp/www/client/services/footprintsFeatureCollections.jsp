<%-- option=footprints of a folder: a feature collection with one row (name, type, url) per service. --%>
<%@ page trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="org.json.*,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.server.catalog.*" %><%
  RRequest rreq = RRequest.getInstance(request);
  ClientFolder folder = (ClientFolder) rreq.get("folder");
  String services = RUtil.absoluteBaseUrl(rreq) + request.getContextPath() + "/services/";
  JSONArray features = new JSONArray();
  for (ServiceInfo s : folder.getServices())
    features.put(new JSONObject().put("attributes", new JSONObject().put("name", s.getServiceName()).put("type", s.getServiceType())
      .put("url", services + RUtil.encodeUrl(s.getServiceName(), true) + "/" + s.getServiceType())));
  JSONObject layer = new JSONObject()
    .put("layerDefinition", new JSONObject().put("name", "footprints").put("fields",
      new JSONArray("[{\"name\":\"name\",\"type\":\"esriFieldTypeString\"},{\"name\":\"type\",\"type\":\"esriFieldTypeString\"},{\"name\":\"url\",\"type\":\"esriFieldTypeString\"}]")))
    .put("featureSet", new JSONObject().put("features", features));
%><%= new JSONObject().put("layers", new JSONArray().put(layer)).toString() %>
