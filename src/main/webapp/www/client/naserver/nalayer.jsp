<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  // each layer type's own solve operation, as NALayerHandler takes it (esriNAServerRouteLayer: solve, ...)
  JSONObject layer = (JSONObject) RRequest.getInstance(request).get("networkLayer");
  String type = layer == null ? "" : layer.optString("layerType").toLowerCase().replaceFirst("^esrinaserver(.*)layer$", "$1");
  String solve = java.util.Map.of("route", "solve", "closestfacility", "solveClosestFacility", "servicearea", "solveServiceArea",
    "odcostmatrix", "solveODCostMatrix").getOrDefault(type, "");
  if (!solve.isEmpty()) {
%><r:ops names="<%= solve %>"/><% } %>
<r:json name="networkLayer" links="true"/>
