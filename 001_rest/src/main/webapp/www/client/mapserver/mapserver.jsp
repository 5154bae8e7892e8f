<%-- A map service: its description with links to its layers and tables, and its operations. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  RRequest rreq = RRequest.getInstance(request);
  // a tiles-only cache (capabilities TilesOnly) has no legend and no layer resources
  JSONObject info = (JSONObject) rreq.get("serviceInfo");
  boolean tilesOnly = info != null && info.optString("capabilities").contains("TilesOnly");
  String ops = tilesOnly ? "layers,export?bbox=,identify,find" : "layers,legend,export?bbox=,identify,find";
  if (Boolean.TRUE.equals(rreq.get("supportsKMLExtension")))
    ops += ",generateKml";
%><r:ops names="<%= ops %>"/>
<r:ops label="Other formats" names="?f=kmz,?f=jsapi"/>
<r:json name="serviceInfo" links="<%= !tilesOnly %>"/>
<r:json name="supportedExtensions" label="Supported Extensions"/>
