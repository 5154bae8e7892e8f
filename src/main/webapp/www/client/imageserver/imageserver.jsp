<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  // a tiles-only cache (capabilities TilesOnly) offers its tiles alone: no operation on its rasters
  JSONObject info = (JSONObject) RRequest.getInstance(request).get("serviceInfo");
  boolean tilesOnly = info != null && info.optString("capabilities").contains("TilesOnly");
  if (!tilesOnly) {
%><r:ops names="exportImage?bbox=,query,identify,measure,computeHistograms,computeStatisticsHistograms,getSamples,legend,histograms,statistics,download,find,rasterAttributeTable,keyProperties"/><% } %>
<r:ops label="Other formats" names='<%= tilesOnly ? "?f=jsapi" : "?f=kmz,?f=jsapi" %>'/>
<r:json name="serviceInfo" links="true"/>
<r:json name="viewId" links="true"/>
