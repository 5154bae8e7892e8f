<%-- A map service: its description with links to its layers and tables, and its operations. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  RRequest rreq = RRequest.getInstance(request);
  // a tiles-only cache (capabilities TilesOnly) offers its tiles alone: no layers, legend or map operations, no KML of its map
  JSONObject info = (JSONObject) rreq.get("serviceInfo");
  boolean tilesOnly = info != null && info.optString("capabilities").contains("TilesOnly");
  String ops = "layers,legend,export?bbox=,identify,find";
  if (Boolean.TRUE.equals(rreq.get("supportsKMLExtension")))
    ops += ",generateKml";
  if (!tilesOnly) {
%><r:ops names="<%= ops %>"/><% } %>
<r:ops label="Other formats" names='<%= tilesOnly ? "?f=jsapi" : "?f=kmz,?f=jsapi" %>'/>
<r:json name="serviceInfo" links="<%= !tilesOnly %>"/>
<r:json name="supportedExtensions" label="Supported Extensions"/>
